/*
 * A JPanel subclass adding no behaviour; serialVersionUID fixes its serial form.
 */
package melvotra.gui;

import javax.swing.JPanel;

/** The program's panel. */
public class guiPanel extends JPanel {
	private static final long serialVersionUID = 1L;
}
