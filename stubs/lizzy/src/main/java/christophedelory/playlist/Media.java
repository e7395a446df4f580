/*
 * Stand-in for the Lizzy playlist library, which no registry here serves: only the members that
 * the project calls, written from its callers.
 */
package christophedelory.playlist;

import christophedelory.content.Content;

/**
 * One entry of a playlist.
 */
public class Media {

    private Content source;

    public Content getSource() {
        return source;
    }

    public void setSource(Content source) {
        this.source = source;
    }
}
