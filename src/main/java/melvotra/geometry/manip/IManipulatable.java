package melvotra.geometry.manip;

import java.util.Collection;

/**
 * Something with handles that tools drag to change it.
 */
public interface IManipulatable {
    public Collection<? extends IHandle> generateManipHandles();
}
