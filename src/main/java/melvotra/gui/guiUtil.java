package melvotra.gui;

import java.util.function.Consumer;
import java.util.function.Supplier;

/** Swing helpers. */
public class guiUtil {
	/**
	 * Removes the listeners that get gives, until the returned stripper restores them.
	 */
	public static <L> IListenerStripper stripListeners(Consumer<L> add, Supplier<L[]> get, Consumer<L> remove) {
		// Taken before anything is removed, so restore adds back these same listeners in this
		// order.
		L[] listeners = get.get();
		for (L listener : listeners) {
			remove.accept(listener);
		}
		return () -> {
			for (L listener : listeners) {
				add.accept(listener);
			}
		};
	}
}
