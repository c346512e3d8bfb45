package melvotra.gui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.UIManager;

/** A check box with three states: 0 clear, 1 checked, 2 partial. A click makes it checked or clear. */
public class guiMultiStateCheckBox extends JCheckBox {
	private static final long serialVersionUID = 1L;

	private int d_state;

	public guiMultiStateCheckBox() {
		Icon box = UIManager.getIcon("CheckBox.icon");
		setIcon(new Icon() {
			public void paintIcon(Component c, Graphics g, int x, int y) {
				box.paintIcon(c, g, x, y);
				if (d_state == 2) {
					// partial: a dash in the box
					g.setColor(c.getForeground());
					// For a 16-pixel icon, the dash starts at x + 4 and y + 7, and is 8 wide and 2
					// high.
					g.fillRect(x + getIconWidth() / 4, y + getIconHeight() / 2 - 1, getIconWidth() / 2, 2);
				}
			}

			public int getIconWidth() {
				return box.getIconWidth();
			}

			public int getIconHeight() {
				return box.getIconHeight();
			}
		});
		// Every selection change sets state 0 or 1, including the change made by setSelected in
		// setState.
		addItemListener(e -> d_state = isSelected() ? 1 : 0);
	}

	public int getState() {
		return d_state;
	}

	public void setState(int state) {
		setSelected(state == 1);
		// Set after setSelected, so the item listener does not overwrite state 2.
		d_state = state;
	}
}
