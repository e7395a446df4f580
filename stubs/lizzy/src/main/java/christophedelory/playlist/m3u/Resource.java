/*
 * Stand-in for the Lizzy playlist library, which no registry here serves: only the members that
 * the project calls, written from its callers.
 */
package christophedelory.playlist.m3u;

/**
 * One location of a playlist file.
 */
public class Resource {

    private final String location;

    public Resource(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }
}
