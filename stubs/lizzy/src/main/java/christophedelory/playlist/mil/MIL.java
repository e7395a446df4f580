/*
 * Stand-in for the Lizzy playlist library, which no registry here serves: only the members that
 * the project calls, written from its callers.
 */
package christophedelory.playlist.mil;

import christophedelory.playlist.m3u.M3U;

/**
 * A MIL playlist: one guid://<media id> a line, laid out as an M3U file is.
 */
public class MIL extends M3U {
}
