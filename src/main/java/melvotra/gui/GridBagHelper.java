package melvotra.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

/** Lays components out one row below the other in a GridBagLayout. */
public class GridBagHelper {
	/** Where a component sits in its row. */
	public enum Anchor {
		CENTER(GridBagConstraints.CENTER);

		private final int d_anchor;

		Anchor(int anchor) {
			d_anchor = anchor;
		}
	}

	private final Container d_container;
	/**
	 * The next row index. Each component takes one row, always in column 0.
	 */
	private int d_row;

	public GridBagHelper(Container container) {
		d_container = container;
		container.setLayout(new GridBagLayout());
	}

	/** Adds a row that takes the width. */
	public void addFilledRow(Component comp) {
		// weightx 1 lets the row take extra width; weighty 0 gives it no extra height.
		add(comp, Anchor.CENTER, GridBagConstraints.HORIZONTAL, 1, 0);
	}

	/** Adds a row at its preferred size. */
	public void addRow(Component comp) {
		addRow(comp, Anchor.CENTER, GridBagConstraints.NONE);
	}

	/** Adds a row that fills both ways, taking extra space by weights {x, y}. */
	public void addRow(Component comp, double[] weights) {
		// weights must hold at least two entries.
		add(comp, Anchor.CENTER, GridBagConstraints.BOTH, weights[0], weights[1]);
	}

	/** Adds a row at anchor, with a GridBagConstraints fill. */
	public void addRow(Component comp, Anchor anchor, int fill) {
		// Zero weights: the row takes no extra space.
		add(comp, anchor, fill, 0, 0);
	}

	private void add(Component comp, Anchor anchor, int fill, double weightx, double weighty) {
		d_container.add(comp, new GridBagConstraints(0, d_row++, 1, 1, weightx, weighty, anchor.d_anchor, fill,
				new Insets(0, 0, 0, 0), 0, 0));
	}
}
