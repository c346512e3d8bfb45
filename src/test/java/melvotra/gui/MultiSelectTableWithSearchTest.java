/*
 * Drives the multi-select table control without a display. It builds the control, finds its search
 * field, table and count label, lays them out by hand, and sends synthetic mouse events. Column 0
 * holds each row's state, read as 1 selected, 2 semi-selected and 0 neither; column 1 holds the
 * formatted text. The tests follow clicks on row text, check boxes and the header through to
 * isSelected, isDeselected and the count label. They include search filtering, which hides rows
 * without changing their state.
 */
package melvotra.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

class MultiSelectTableWithSearchTest {
	private final String alpha = "alpha", beta = "beta", gamma = "gamma", delta = "delta";
	private MultiSelectTableWithSearch<String> d_control;
	private SearchField<?> d_field;
	private JTable d_table;
	private JLabel d_count;

	/** Finds the three parts of the control and lays them out as a window does. */
	private void place(List<String> avail, List<String> sel, List<String> semiSel) {
		// The formatter gives each row its displayed text, "Item " plus the value, and that text
		// is what the search matches.
		d_control = new MultiSelectTableWithSearch<>("Name", s -> "Item " + s);
		d_control.setObjs(avail, sel, semiSel);
		JComponent editor = d_control.getEditor();
		// The editor's parts come in this order: search field, scrolling table, then a panel whose
		// first child is the count label.
		assertEquals(3, editor.getComponentCount());
		d_field = (SearchField<?>) editor.getComponent(0);
		JScrollPane scroll = (JScrollPane) editor.getComponent(1);
		d_table = (JTable) scroll.getViewport().getView();
		d_count = (JLabel) ((Container) editor.getComponent(2)).getComponent(0);
		// what the table does when its window shows, and the window's layout
		scroll.setColumnHeaderView(d_table.getTableHeader());
		editor.setSize(400, 300);
		// With no window, nothing lays the parts out, so each container is laid out here. The loop
		// below fails if any part got zero size.
		layout(editor);
		for (Component part : editor.getComponents()) {
			assertTrue(part.getWidth() > 0 && part.getHeight() > 0);
		}
	}

	/**
	 * Lays out each parent before its children, so a child's size is set before its own children
	 * are placed.
	 */
	private static void layout(Component c) {
		c.doLayout();
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				layout(child);
			}
		}
	}

	private static void mouse(Component c, Rectangle r, int... ids) {
		// Every event lands at the rectangle's centre. Only presses carry the button-down
		// modifier.
		int x = (int) r.getCenterX(), y = (int) r.getCenterY();
		for (int id : ids) {
			int mods = id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0;
			c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mods, x, y, 1, false, MouseEvent.BUTTON1));
		}
	}

	/** Clicks a row's text. Only the click is sent: the table UI's press handling needs a display. */
	private void clickText(int row) {
		mouse(d_table, d_table.getCellRect(row, 1, false), MouseEvent.MOUSE_CLICKED);
	}

	/** Clicks a row's check box: the table starts the edit on the press and passes it to the box. */
	private void clickBox(int row) {
		assertTrue(d_table.editCellAt(row, 0));
		Component box = d_table.getEditorComponent();
		mouse(box, new Rectangle(box.getSize()), MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED);
	}

	private void clickHeader() {
		mouse(d_table.getTableHeader(), d_table.getTableHeader().getHeaderRect(0), MouseEvent.MOUSE_CLICKED);
	}

	/**
	 * Reads column 1 of each visible row, so the list follows the current search filter.
	 */
	private List<Object> shown() {
		List<Object> rows = new ArrayList<>();
		for (int row = 0; row < d_table.getRowCount(); row++) {
			rows.add(d_table.getValueAt(row, 1));
		}
		return rows;
	}

	@Test
	void userSearchesClicksRowsAndSelectsAllShown() {
		place(List.of(alpha, beta, gamma, delta), List.of(alpha), List.of(beta));
		assertEquals("1 row selected", d_count.getText());
		// alpha was passed as selected and beta as semi-selected, giving 1 and 2. The rest are 0.
		assertEquals(List.of(1, 2, 0, 0), List.of(d_table.getValueAt(0, 0), d_table.getValueAt(1, 0),
				d_table.getValueAt(2, 0), d_table.getValueAt(3, 0)));

		d_field.setText("iTEM B"); // the formatted text, any case
		assertEquals(List.of(beta), shown());
		// "TA" matches only the text of beta and delta.
		d_field.setText("TA");
		assertEquals(List.of(beta, delta), shown());

		clickText(0); // text of the semi-selected beta
		assertTrue(d_control.isSelected(beta));
		clickBox(1); // check box of delta
		assertTrue(d_control.isSelected(delta));
		// alpha, hidden by the search, still counts toward the 3.
		assertEquals("3 rows selected", d_count.getText());

		clickHeader(); // all shown were selected: clears them, keeps the hidden alpha
		assertTrue(d_control.isDeselected(beta) && d_control.isDeselected(delta));
		assertTrue(d_control.isSelected(alpha));
		assertEquals("1 row selected", d_count.getText());
		// With none of the shown rows selected, a header click selects them back.
		clickHeader();
		assertEquals("3 rows selected", d_count.getText());
		mouse(d_table.getTableHeader(), d_table.getTableHeader().getHeaderRect(1), MouseEvent.MOUSE_CLICKED);
		assertEquals("3 rows selected", d_count.getText()); // the description's header selects nothing

		d_field.setText("");
		assertEquals(List.of(alpha, beta, gamma, delta), shown());
		assertTrue(d_control.isDeselected(gamma));
		clickText(2); // the table is still heard after the header's change
		assertEquals("4 rows selected", d_count.getText());
	}

	@Test
	void clicksTakeTheThirdStateToCheckedThenClear() {
		// Both rows start semi-selected, neither selected nor deselected.
		place(List.of(alpha, beta), List.of(), List.of(alpha, beta));
		assertFalse(d_control.isSelected(alpha) || d_control.isDeselected(alpha));
		// From the third state one click checks the row and a second clears it. Text clicks follow
		// the same cycle.
		clickBox(0);
		assertEquals(1, d_table.getValueAt(0, 0));
		clickBox(0);
		assertEquals(0, d_table.getValueAt(0, 0));
		assertTrue(d_control.isDeselected(alpha));
		clickText(1);
		assertEquals(1, d_table.getValueAt(1, 0));
		clickText(1);
		assertTrue(d_control.isDeselected(beta));
		assertEquals("0 rows selected", d_count.getText());
	}

	@Test
	void rowsAreToldApartByIdentity() {
		// An equal but distinct String: selection must follow the object, not equals.
		String twin = new String(alpha);
		place(List.of(alpha, twin), List.of(alpha), List.of());
		assertTrue(d_control.isSelected(alpha));
		assertFalse(d_control.isSelected(twin));
		clickText(1);
		// Selecting the twin adds a second row to the count.
		assertEquals("2 rows selected", d_count.getText());
	}

	@Test
	void headerOverNoShownRowsSelectsNothing() {
		place(List.of(alpha, beta), List.of(alpha), List.of());
		// A filter matching nothing leaves no rows. The header box then shows unchecked, and
		// clicking it changes nothing.
		d_field.setText("zzz");
		assertEquals(List.of(), shown());
		JCheckBox headerBox = (JCheckBox) d_table.getColumnModel().getColumn(0).getHeaderRenderer();
		assertFalse(headerBox.isSelected());
		clickHeader();
		assertEquals("1 row selected", d_count.getText());
		d_field.setText("");
		// beta was hidden, not clicked, and stays deselected.
		assertTrue(d_control.isDeselected(beta));
	}
}
