package melvotra.gui;

/** Holds the listeners taken off a component, to put them back. */
@FunctionalInterface
public interface IListenerStripper {
	/** Adds the stripped listeners back, in their order. */
	void restore();
}
