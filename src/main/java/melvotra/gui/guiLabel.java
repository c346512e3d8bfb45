/*
 * A JLabel showing the given text, used as the program's label type.
 */
package melvotra.gui;

import javax.swing.JLabel;

/** The program's label. */
public class guiLabel extends JLabel {
	private static final long serialVersionUID = 1L;

	public guiLabel(String text) {
		super(text);
	}
}
