/*
 * Stand-in for the Lizzy playlist library, which no registry here serves: only the members that
 * the project calls, written from its callers.
 */
package christophedelory.playlist.mil;

import christophedelory.playlist.m3u.M3UProvider;

/**
 * Reads .mil files: blank lines and lines starting with # are skipped.
 */
public class MILProvider extends M3UProvider {

    @Override
    public String[] getExtensions() {
        return new String[]{".mil"};
    }

    @Override
    protected MIL newPlaylist() {
        return new MIL();
    }
}
