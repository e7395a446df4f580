/*
 * Stand-in for the Lizzy playlist library, which no registry here serves: only the members that
 * the project calls, written from its callers.
 */
package christophedelory.playlist;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A playlist in one file format.
 */
public interface SpecificPlaylist {

    Playlist toPlaylist();

    /**
     * Writes the playlist in its format; a null encoding means UTF-8.
     */
    void writeTo(OutputStream out, String encoding) throws IOException;
}
