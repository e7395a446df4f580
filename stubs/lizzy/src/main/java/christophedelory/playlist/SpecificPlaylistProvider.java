/*
 * Stand-in for the Lizzy playlist library, which no registry here serves: only the members that
 * the project calls, written from its callers.
 */
package christophedelory.playlist;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Reads and makes the playlists of one file format.
 */
public interface SpecificPlaylistProvider {

    /**
     * The file name endings of the format, lower case with their dot.
     */
    String[] getExtensions();

    SpecificPlaylist readFrom(BufferedReader reader) throws IOException;

    SpecificPlaylist toSpecificPlaylist(Playlist playlist);
}
