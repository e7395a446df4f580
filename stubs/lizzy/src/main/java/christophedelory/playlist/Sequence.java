/*
 * Stand-in for the Lizzy playlist library, which no registry here serves: only the members that
 * the project calls, written from its callers.
 */
package christophedelory.playlist;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of media entries.
 */
public class Sequence {

    private final List<Media> components = new ArrayList<>();

    public void addComponent(Media media) {
        components.add(media);
    }

    public List<Media> getComponents() {
        return components;
    }
}
