package melvotra.gui;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * Turns a press on a tree row into a rename when canRename accepts it against the previous press,
 * unless the press is part of a double click.
 */
public abstract class SecondClickRenameListener extends MouseAdapter {
	protected int mouseButtonNumber = -1;
	protected TreePath secondClickPath = null;
	protected JTree d_tree;

	public SecondClickRenameListener(JTree tree) {
		d_tree = tree;
	}

	@Override
	public void mousePressed(MouseEvent evt) {
		TreePath clickPath = d_tree.getPathForLocation(evt.getX(), evt.getY());
		// A press on empty space resets the remembered button, so the next press counts as a first
		// click.
		if (clickPath == null) {
			d_tree.clearSelection();
			mouseButtonNumber = -1;
			return;
		}
		if (canRename(evt, mouseButtonNumber, clickPath, secondClickPath)) {
			// check for double click: another mouse press already queued
			boolean nextEventDoubleClick = false;
			EventQueue eq = Toolkit.getDefaultToolkit().getSystemEventQueue();
			// Another press already queued means a double click is under way, and that must not
			// start a rename.
			AWTEvent evtNext = eq.peekEvent(MouseEvent.MOUSE_PRESSED);
			if (evtNext != null) {
				nextEventDoubleClick = true;
			}

			// Cleared so a third press starts over instead of renaming again.
			mouseButtonNumber = -1;
			// trigger rename operation
			if (!nextEventDoubleClick) {
				Action a = getRenameAction(clickPath);
				if (a != null) {
					a.actionPerformed(
							new ActionEvent(evt.getSource(), evt.getID(), evt.paramString()));
				}
			}
		} else {
			// Remembered for canRename on the next press.
			mouseButtonNumber = evt.getButton();
			secondClickPath = d_tree.getPathForLocation(evt.getX(), evt.getY());
		}
	}

	/*
	 * Check whether the user just did a second left click on label. Handle this
	 * as rename item command
	 */
	protected abstract boolean canRename(MouseEvent evt, int button, TreePath clickedNodePath,
			TreePath prevClickPath);

	/*
	 * Obtain an Action for renaming.
	 */
	protected abstract Action getRenameAction(TreePath clickPath);

}
