package melvotra.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

class SecondClickRenameTest {
	private final List<Object> d_renamed = new ArrayList<>();
	private JTree d_tree;
	private RenameListener d_listener;

	/** Renames on a second press with the same button on the same path. */
	private class RenameListener extends SecondClickRenameListener {
		RenameListener(JTree tree) {
			super(tree);
		}

		@Override
		protected boolean canRename(MouseEvent evt, int button, TreePath clickedNodePath, TreePath prevClickPath) {
			// Both presses must use the same button and fall on the same path.
			return button == evt.getButton() && clickedNodePath.equals(prevClickPath);
		}

		@Override
		protected Action getRenameAction(TreePath clickPath) {
			return new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					d_renamed.add(clickPath.getLastPathComponent());
				}
			};
		}
	}

	/** Runs the presses on the event thread, as the tree gets them. */
	private void onTree(Runnable presses) throws Exception {
		// The listener and the event queue are both used on the event thread, as they are in a
		// running tree.
		SwingUtilities.invokeAndWait(() -> {
			DefaultMutableTreeNode root = new DefaultMutableTreeNode("root");
			root.add(new DefaultMutableTreeNode("a"));
			root.add(new DefaultMutableTreeNode("b"));
			d_tree = new JTree(root);
			d_tree.setSize(200, 200);
			d_listener = new RenameListener(d_tree);
			presses.run();
		});
	}

	private void press(int row) {
		Rectangle r = d_tree.getRowBounds(row);
		// The press lands just inside the row's left edge, on the row's label.
		press(new Point(r.x + 2, r.y + r.height / 2));
	}

	/** The press goes to the listener alone: the tree UI's press handling needs a display. */
	private void press(Point p) {
		d_listener.mousePressed(new MouseEvent(d_tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
				InputEvent.BUTTON1_DOWN_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1));
	}

	private Object node(int row) {
		return d_tree.getPathForRow(row).getLastPathComponent();
	}

	@Test
	void secondPressOnAPathRenamesIt() throws Exception {
		onTree(() -> {
			press(1);
			assertEquals(List.of(), d_renamed);
			// This is the second press on the same row.
			press(1);
			assertEquals(List.of(node(1)), d_renamed);

			d_tree.setSelectionRow(1);
			// A press on empty space clears the selection.
			press(new Point(5, 190)); // empty space
			assertNull(d_tree.getSelectionPath());
		});
	}

	@Test
	void pressesThatStartOverDoNotRename() throws Exception {
		onTree(() -> {
			press(1);
			press(1);
			press(1); // the rename started over
			press(new Point(5, 190));
			press(1); // the press on empty space started over
			// The path differs from the last press, so there is no rename.
			press(2);
			assertEquals(List.of(node(1)), d_renamed);

			// This second press on row 2 renames it.
			press(2);
			assertEquals(List.of(node(1), node(2)), d_renamed);
			press(2);
			// a double click: its next press is already queued
			Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new MouseEvent(new JLabel(),
					MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 0, 0, 1, false, MouseEvent.BUTTON1));
			// This would rename, but the press waiting in the queue makes it part of a double
			// click.
			press(2);
			assertEquals(List.of(node(1), node(2)), d_renamed);
		});
	}
}
