package melvotra.gui.table;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/** The program's table. */
public class guiTable extends JTable {
	private static final long serialVersionUID = 1L;

	/** A table over model, with a ListSelectionModel selection mode. */
	public guiTable(TableModel model, int selectionMode) {
		super(model);
		// selectionMode is a ListSelectionModel constant, such as SINGLE_SELECTION.
		setSelectionMode(selectionMode);
	}
}
