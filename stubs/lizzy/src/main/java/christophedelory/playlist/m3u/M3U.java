/*
 * Stand-in for the Lizzy playlist library, which no registry here serves: only the members that
 * the project calls, written from its callers.
 */
package christophedelory.playlist.m3u;

import christophedelory.content.Content;
import christophedelory.playlist.Media;
import christophedelory.playlist.Playlist;
import christophedelory.playlist.SpecificPlaylist;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An M3U playlist: one location a line.
 */
public class M3U implements SpecificPlaylist {

    private final List<Resource> resources = new ArrayList<>();

    public List<Resource> getResources() {
        return resources;
    }

    @Override
    public Playlist toPlaylist() {
        return toPlaylist(resources);
    }

    @Override
    public void writeTo(OutputStream out, String encoding) throws IOException {
        Writer writer = writer(out, encoding);
        for (Resource resource : resources) {
            writer.write(resource.getLocation() + "\n");
        }
        writer.flush();
    }

    public static Playlist toPlaylist(List<Resource> resources) {
        Playlist playlist = new Playlist();
        for (Resource resource : resources) {
            Media media = new Media();
            media.setSource(new Content(resource.getLocation()));
            playlist.getRootSequence().addComponent(media);
        }
        return playlist;
    }

    public static Writer writer(OutputStream out, String encoding) throws IOException {
        return new OutputStreamWriter(out, encoding != null ? encoding : StandardCharsets.UTF_8.name());
    }
}
