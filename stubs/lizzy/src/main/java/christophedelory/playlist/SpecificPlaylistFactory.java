/*
 * Stand-in for the Lizzy playlist library, which no registry here serves: only the members that
 * the project calls, written from its callers.
 */
package christophedelory.playlist;

import christophedelory.playlist.m3u.M3UProvider;
import christophedelory.playlist.mil.MILProvider;
import christophedelory.playlist.pls.PLSProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Finds the format of a playlist file by the ending of its name.
 */
public class SpecificPlaylistFactory {

    private static final SpecificPlaylistFactory INSTANCE = new SpecificPlaylistFactory();

    private final List<SpecificPlaylistProvider> providers = List.of(new M3UProvider(), new PLSProvider(), new MILProvider());

    public static SpecificPlaylistFactory getInstance() {
        return INSTANCE;
    }

    /**
     * The provider whose ending the name has, or null.
     */
    public SpecificPlaylistProvider findProviderByExtension(String name) {
        String lowerName = name.toLowerCase();
        for (SpecificPlaylistProvider provider : providers) {
            for (String extension : provider.getExtensions()) {
                if (lowerName.endsWith(extension)) {
                    return provider;
                }
            }
        }
        return null;
    }

    /**
     * Reads a playlist file in the given charset, UTF-8 when it is null. Null for a format it does
     * not know; FileNotFoundException for a missing file.
     */
    public SpecificPlaylist readFrom(File file, String encoding) throws IOException {
        SpecificPlaylistProvider provider = findProviderByExtension(file.getName());
        if (provider == null) {
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file),
                encoding != null ? encoding : StandardCharsets.UTF_8.name()))) {
            return provider.readFrom(reader);
        }
    }
}
