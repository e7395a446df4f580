/*
 * Stand-in for the Lizzy playlist library, which no registry here serves: only the members that
 * the project calls, written from its callers.
 */
package christophedelory.playlist.pls;

import christophedelory.playlist.Playlist;
import christophedelory.playlist.SpecificPlaylist;
import christophedelory.playlist.m3u.M3U;
import christophedelory.playlist.m3u.Resource;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A PLS playlist: a [playlist] section of FileN= entries.
 */
public class PLS implements SpecificPlaylist {

    private final List<Resource> resources = new ArrayList<>();

    public List<Resource> getResources() {
        return resources;
    }

    @Override
    public Playlist toPlaylist() {
        return M3U.toPlaylist(resources);
    }

    @Override
    public void writeTo(OutputStream out, String encoding) throws IOException {
        Writer writer = M3U.writer(out, encoding);
        writer.write("[playlist]\n");
        for (int i = 0; i < resources.size(); i++) {
            writer.write("File" + (i + 1) + "=" + resources.get(i).getLocation() + "\n");
        }
        writer.write("NumberOfEntries=" + resources.size() + "\nVersion=2\n");
        writer.flush();
    }
}
