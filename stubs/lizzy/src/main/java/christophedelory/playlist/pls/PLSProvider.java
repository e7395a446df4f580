/*
 * Stand-in for the Lizzy playlist library, which no registry here serves: only the members that
 * the project calls, written from its callers.
 */
package christophedelory.playlist.pls;

import christophedelory.playlist.Playlist;
import christophedelory.playlist.SpecificPlaylistProvider;
import christophedelory.playlist.m3u.M3UProvider;
import christophedelory.playlist.m3u.Resource;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads .pls files: the FileN= entries in the order of N; other keys are skipped.
 */
public class PLSProvider implements SpecificPlaylistProvider {

    private static final Pattern FILE_ENTRY = Pattern.compile("(?i)File(\\d+)\\s*=(.*)");

    @Override
    public String[] getExtensions() {
        return new String[]{".pls"};
    }

    @Override
    public PLS readFrom(BufferedReader reader) throws IOException {
        Map<Integer, String> entries = new TreeMap<>();
        String line;
        while ((line = reader.readLine()) != null) {
            Matcher matcher = FILE_ENTRY.matcher(line.trim());
            if (matcher.matches() && !matcher.group(2).trim().isEmpty()) {
                entries.put(Integer.valueOf(matcher.group(1)), matcher.group(2).trim());
            }
        }
        PLS pls = new PLS();
        entries.values().forEach(location -> pls.getResources().add(new Resource(location)));
        return pls;
    }

    @Override
    public PLS toSpecificPlaylist(Playlist playlist) {
        PLS pls = new PLS();
        M3UProvider.addResources(playlist, pls.getResources());
        return pls;
    }
}
