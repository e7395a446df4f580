/*
 * Stand-in for the Lizzy playlist library, which no registry here serves: only the members that
 * the project calls, written from its callers.
 */
package christophedelory.playlist.m3u;

import christophedelory.playlist.Media;
import christophedelory.playlist.Playlist;
import christophedelory.playlist.SpecificPlaylistProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;

/**
 * Reads .m3u and .m3u8 files: blank lines and lines starting with # are skipped.
 */
public class M3UProvider implements SpecificPlaylistProvider {

    @Override
    public String[] getExtensions() {
        return new String[]{".m3u", ".m3u8"};
    }

    /**
     * The empty playlist of this format.
     */
    protected M3U newPlaylist() {
        return new M3U();
    }

    @Override
    public M3U readFrom(BufferedReader reader) throws IOException {
        M3U m3u = newPlaylist();
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.replace("\uFEFF", "").trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                m3u.getResources().add(new Resource(line));
            }
        }
        return m3u;
    }

    @Override
    public M3U toSpecificPlaylist(Playlist playlist) {
        M3U m3u = newPlaylist();
        addResources(playlist, m3u.getResources());
        return m3u;
    }

    public static void addResources(Playlist playlist, List<Resource> resources) {
        for (Media media : playlist.getRootSequence().getComponents()) {
            resources.add(new Resource(media.getSource().toString()));
        }
    }
}
