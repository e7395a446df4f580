/*
 * Stand-in for the Lizzy playlist library, which no registry here serves: only the members that
 * the project calls, written from its callers.
 */
package christophedelory.content;

/**
 * The location of a media item, as written in a playlist.
 */
public class Content {

    private final String url;

    public Content(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return url;
    }
}
