/*
 * Stand-in for the Lizzy playlist library, which no registry here serves: only the members that
 * the project calls, written from its callers.
 */
package christophedelory.playlist;

/**
 * A playlist independent of any file format.
 */
public class Playlist {

    private final Sequence rootSequence = new Sequence();

    public Sequence getRootSequence() {
        return rootSequence;
    }

    /**
     * Drops the entries that have no source, which no format can write.
     */
    public void normalize() {
        rootSequence.getComponents().removeIf(media -> media.getSource() == null);
    }
}
