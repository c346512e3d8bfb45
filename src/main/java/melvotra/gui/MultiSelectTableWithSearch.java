/*
 * Shows a search field above a two-column table for picking several objects from a list, with a
 * tri-state checkbox per row, a header checkbox that selects or clears every visible row, and a
 * label counting selected objects. The search field's observer calls updateTable, which filters
 * the full list and hands the result, with the current selection, to ObjTableModel. Each model
 * event reaches handleTableChanged, which refreshes the count and the header checkbox. A
 * one-permit semaphore keeps handleTableChanged from syncing the header checkbox while the
 * select-all action is applying its change.
 */
package melvotra.gui;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.function.Function;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import melvotra.Intl;
import melvotra.gui.table.guiTable;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theUtil;

public class MultiSelectTableWithSearch<T> {
	// /////////////////////////////////////////////////////////////////////////
	// Data
	// /////////////////////////////////////////////////////////////////////////
	private final guiPanel d_component;
	/**
	 * The search field pulls candidates from d_availObjs through a lambda, so it sees whatever
	 * list setObjs stored most recently.
	 */
	private final SearchField<T> d_filter;
	private final guiTable d_table;
	private final BooleanRenderer d_enabledRend;
	private final guiLabel d_countLbl;
	/**
	 * One permit; whoever holds it (select-all action or handleTableChanged) blocks the other from
	 * running its guarded part.
	 */
	private final Semaphore d_lock;
	private Function<T, String> d_format;
	/**
	 * Full, unfiltered list; the model only holds the filtered subset that is currently shown.
	 */
	private List<T> d_availObjs;
	private final ObjTableModel<T> d_tableModel;

	// /////////////////////////////////////////////////////////////////////////
	// Construction
	// /////////////////////////////////////////////////////////////////////////
	public MultiSelectTableWithSearch(String desc, Function<T, String> format) {
		d_format = format;
		d_availObjs = Collections.emptyList();
		d_filter = new SearchField<>(() -> d_availObjs.stream(), obj -> d_format.apply(obj));
		// Every filter change re-runs updateTable with the model's current selection, so selected
		// objects hidden by the filter stay selected.
		d_filter.addObserver((fld, evt) -> updateTable(), false);
		d_lock = new Semaphore(1);
		d_countLbl = new guiLabel("test");
		d_countLbl.setFont(d_countLbl.getFont().deriveFont(Font.BOLD));
		d_tableModel = new ObjTableModel<>();
		d_table = new guiTable(d_tableModel, ListSelectionModel.SINGLE_SELECTION);
		d_table.setRowSelectionAllowed(true);
		d_table.setColumnSelectionAllowed(false);
		d_table.setShowVerticalLines(false);
		d_enabledRend = new BooleanRenderer();

		// column 0 is Enabled state of Object
		TableColumn enabledCol = d_table.getColumnModel().getColumn(0);
		// BooleanRenderer ignores this value and paints its own checked state instead.
		enabledCol.setHeaderValue(Boolean.FALSE);
		enabledCol.setHeaderRenderer(d_enabledRend);
		enabledCol.setCellRenderer(new MultiStateRenderer());
		enabledCol.setCellEditor(new MultiStateCellEditor());

		// column 1 is the actual Object itself
		TableColumn objCol = d_table.getColumnModel().getColumn(1);
		objCol.setHeaderValue(desc);
		// Clicking a name cell toggles its state cell through the model: null, 0 (none) or 2
		// (semi) become 1, and 1 becomes 0. For example, 2 becomes 1, which setValueAt turns into
		// a plain selection.
		MouseAdapter selColList = new MouseAdapter() {

			public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e)) {
					int col = d_table.columnAtPoint(e.getPoint());
					if (col == 1) {
						// toggle ele select in column 0
						int row = d_table.rowAtPoint(e.getPoint());
						Integer val = (Integer) d_table.getValueAt(row, 0);
						val = (val == null ? 1 : (val == 0 || val == 2 ? 1 : 0));
						d_table.setValueAt(val, row, 0);
					}
				}
			}
		};
		d_table.addMouseListener(selColList);
		objCol.setCellRenderer(new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

				super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				// Column 1 holds the object itself, so the cell text comes from the format
				// function rather than toString.
				setText(d_format.apply((T) value));
				return this;

			}
		});

		// attach listener to handle select all
		d_enabledRend.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// If the permit is already taken, this click is dropped instead of waiting.
				if (!d_lock.tryAcquire()) {
					return;
				}

				// Listeners are detached so the rows-updated event fired by setSelObjs reaches
				// nobody mid-change; after restore, handleTableChanged is called once explicitly.
				IListenerStripper listeners = stripModelListeners(d_table);
				// Starts from the whole selection, including rows the filter hides, and adds or
				// removes only visible rows. With selection {a, x} and visible rows {a, b}:
				// checking gives {a, x, b}, and unchecking gives {x}.
				Set<T> allSel = new LinkedIdentityHashSet<>(getModel().getSelObjs());
				List<T> shownObjs = getModel().getAvailObjs();

				// doClick has already toggled the box before firing this action, so isSelected is
				// the new state.
				if (d_enabledRend.isSelected()) {
					allSel.addAll(shownObjs);
				} else {
					allSel.removeAll(shownObjs);
				}

				getModel().setSelObjs(allSel);
				// The permit is released before handleTableChanged runs, so that call can acquire
				// it and sync the header box.
				d_lock.release();
				listeners.restore();
				handleTableChanged();
			}
		});

		// attach listener to handle changing from elsewhere
		d_table.getModel().addTableModelListener(new TableModelListener() {
			// Fires for every model event, whether from a cell edit, a filter change or setObjs.
			public void tableChanged(TableModelEvent e) {
				handleTableChanged();
			}
		});

		// put the table in a scroll bar
		JScrollPane sp = new JScrollPane(d_table);
		sp.setPreferredSize(new java.awt.Dimension(300, 150));

		// layout the rest of the GUI
		d_component = new guiPanel();
		GridBagHelper gb = new GridBagHelper(d_component);

		gb.addFilledRow(d_filter);

		gb.addRow(sp, new double[] { 1d, 1d });

		guiPanel gbpnl = new guiPanel();
		GridBagHelper gbcount = new GridBagHelper(gbpnl);
		gbcount.addRow(d_countLbl);
		gb.addRow(gbpnl, GridBagHelper.Anchor.CENTER, GridBagConstraints.NONE);
		// Sizes the state column from its header checkbox's preferred width.
		enabledCol.sizeWidthToFit();
	}



	/**
	 * Returns the panel that holds the search field, the scrolling table and the count label.
	 */
	public JComponent getEditor() {
		return d_component;
	}



	private ObjTableModel<T> getModel() {
		return d_tableModel;
	}



	// /////////////////////////////////////////////////////////////////////////
	// Implementation
	// /////////////////////////////////////////////////////////////////////////

	private void handleTableChanged() {
		// Counts the whole selection, not just visible rows. With 3 objects selected and the
		// filter showing one of them, the label reads "3 rows selected".
		int count = getModel().getEnabledCount();
		String text = count == 1 ? Intl.intl("1 row selected")
				: String.format(Intl.intl("%d rows selected"), count);
		d_countLbl.setText(text);

		// Fails while the select-all action holds the permit; the count above is updated in either
		// case.
		if (!d_lock.tryAcquire()) {
			return;
		}

		// areAllEnabled is false when no rows are visible, so an empty filter result unchecks the
		// header box.
		boolean allEnabled = getModel().areAllEnabled();
		d_enabledRend.setSelected(allEnabled);
		d_table.getTableHeader().repaint();
		d_table.repaint();
		d_lock.release();
	}


	/**
	 * Removes every table-model listener from the model; the caller restores them through the
	 * returned stripper.
	 */
	private IListenerStripper stripModelListeners(JTable table) {
		ObjTableModel<T> model = getModel();
		return guiUtil.stripListeners(model::addTableModelListener, model::getTableModelListeners,
				model::removeTableModelListener);
	}



	/**
	 * Both collections are copied, so later changes by the caller do not reach the table.
	 */
	public void setObjs(Collection<T> available, Collection<T> selected) {
		d_availObjs = new ArrayList<>(available);
		updateTable(new HashSet<>(selected));
	}

	/**
	 * Semi-selected objects are applied after selected ones, and setSemiSelObjs removes them from
	 * the selection. An object passed in both ends up semi-selected.
	 */
	public void setObjs(Collection<T> available, Collection<T> selected, Collection<T> semiSelected) {
		d_availObjs = new ArrayList<T>(available);
		updateTable(new HashSet<>(selected), new HashSet<>(semiSelected));
	}



	private void updateTable() {
		Set<T> objs = getModel().getSelObjs();
		updateTable(objs);
	}

	private void updateTable(Set<T> objs) {
		// Filter available objects
		Collection<T> availObjs = theUtil.filter(d_availObjs, d_filter.getFilter());
		ObjTableModel<T> model = getModel();
		// A null selection is treated as empty; fireTableDataChanged inside setAvailObjs lets the
		// table pick up the new row count.
		model.setAvailObjs(new ArrayList<>(availObjs), objs != null ? objs : Collections.emptySet());
		handleTableChanged();
	}

	private void updateTable(Set<T> objs, Set<T> semiSelObjs) {
		updateTable(objs);
		ObjTableModel<T> model = getModel();
		model.setSemiSelObjs(semiSelObjs);
		handleTableChanged();		
	}

	/**
	 * Checks the whole selection, whether or not the filter currently shows the object.
	 */
	public boolean isSelected(Object obj) {
		return getModel().getSelObjs().contains(obj);
	}

	/**
	 * True only when the object is neither selected nor semi-selected.
	 */
	public boolean isDeselected(Object obj) {
		return !getModel().getSelObjs().contains(obj) && !getModel().getSemiSelObjs().contains(obj);

	}

	// /////////////////////////////////////////////////////////////////////////
	// Implementation
	// /////////////////////////////////////////////////////////////////////////

	private static class ObjTableModel<T> extends AbstractTableModel {
		private static final long serialVersionUID = 1;

		/**
		 * Filtered rows currently shown, in row order.
		 */
		private List<T> d_availObjs;
		/**
		 * Selected and semi-selected objects; the setters below remove each set's members from the
		 * other, keeping them apart.
		 */
		private Set<T> d_selObjs;
		private Set<T> d_semiSelObjs;

		public ObjTableModel() {
			this(Collections.emptyList(), Collections.emptySet(), Collections.emptySet());
		}

		public ObjTableModel(List<T> availObjs, Collection<T> initSelObjs, Collection<T> initSemiSelObjs) {
			d_availObjs = availObjs;
			d_selObjs = new LinkedIdentityHashSet<>(initSelObjs);
			d_semiSelObjs = new LinkedIdentityHashSet<>(initSemiSelObjs);
		}


		@Override
		public Class<?> getColumnClass(int columnIndex) {
			switch (columnIndex) {
			case 0:
				return Integer.class;
			case 1:
				return Object.class;
			default:
				return super.getColumnClass(columnIndex);
			}
		}

		public void setAvailObjs(List<T> objs, Collection<T> selObjs) {
			d_availObjs = objs;
			// The selection is copied unless the caller passed the model's own set object.
			if (selObjs != d_selObjs ) {
				d_selObjs = new LinkedIdentityHashSet<>(selObjs);
			}
			fireTableDataChanged();
		}

		public void setSelObjs(Collection<T> selObjs) {
			d_selObjs = new LinkedIdentityHashSet<>(selObjs);
			// refresh data for selObjs and semiSelObjs; remove semiSelObj from
			// selObjs and vice versa
			d_semiSelObjs.removeAll(d_selObjs);

			// The guard avoids firing an update for the range 0 to -1 when no rows are shown.
			if (!d_availObjs.isEmpty())
				fireTableRowsUpdated(0, d_availObjs.size() - 1);
		}

		public void setSemiSelObjs(Collection<T> semiSelObjs) {
			d_semiSelObjs = new LinkedIdentityHashSet<>(semiSelObjs);
			// refresh data for selObjs and semiSelObjs; remove semiSelObj from
			// selObjs and vice versa
			d_selObjs.removeAll(d_semiSelObjs);

			if (!d_availObjs.isEmpty())
				fireTableRowsUpdated(0, d_availObjs.size() - 1);
		}

		public List<T> getAvailObjs() {
			return Collections.unmodifiableList(d_availObjs);
		}

		public Set<T> getSelObjs() {
			return Collections.unmodifiableSet(d_selObjs);
		}

		public Set<T> getSemiSelObjs() {
			return Collections.unmodifiableSet(d_semiSelObjs);
		}

		// /////////////////////////////////////////////////////////////////////
		// TableModel interface
		// /////////////////////////////////////////////////////////////////////
		@Override
		public boolean isCellEditable(int row, int column) {
			return column == 0;
		}

		@Override
		public int getRowCount() {
			return d_availObjs.size();
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			Object obj = d_availObjs.get(rowIndex);
			switch (columnIndex) {
			case 0:
				// State code: 2 if semi-selected (checked first), 1 if selected, otherwise 0.
				return d_semiSelObjs.contains(obj) ? 2 : (d_selObjs.contains(d_availObjs.get(rowIndex)) ? 1 : 0);
			case 1:
				return d_availObjs.get(rowIndex);
			}
			return null;
		}

		/**
		 * Maps an edited value to on or off. A Boolean passes through, an Integer is on only if it
		 * equals 1 (so 0 and 2 are off), and anything else is on.
		 */
		public Boolean getBoolVal(Object aValue) {
			if (aValue instanceof Boolean) {
				return (Boolean) aValue;
			} else if (aValue instanceof Integer) {
				return aValue.equals(1);
			} else {
				return true;
			}
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			switch (columnIndex) {
			case 0:
				Boolean bval = getBoolVal(aValue);
				// On moves the row's object from semi-selected to selected; off removes it from
				// both sets.
				if (bval != null && bval) {
					d_semiSelObjs.remove(d_availObjs.get(rowIndex));
					d_selObjs.add(d_availObjs.get(rowIndex));
				} else {
					d_selObjs.remove(d_availObjs.get(rowIndex));
					d_semiSelObjs.remove(d_availObjs.get(rowIndex));
				}
				// This event reaches the tableChanged listener, which updates the count and header
				// box.
				fireTableCellUpdated(rowIndex, columnIndex);
				break;
			default:
				assert (false);
			}
		}



		/**
		 * True only if there is at least one visible row and every visible row is selected.
		 */
		public boolean areAllEnabled() {
			return !d_availObjs.isEmpty() && d_availObjs.stream()
					.allMatch(o -> d_selObjs.contains(o));
		}

		/**
		 * Size of the whole selection, including hidden rows.
		 */
		public int getEnabledCount() {
			return d_selObjs.size();
		}
	}


	/**
	 * Header checkbox for the state column; clicks on the header toggle it and fire its action
	 * listeners.
	 */
	private static class BooleanRenderer extends JCheckBox implements TableCellRenderer, MouseListener {
		private static final long serialVersionUID = 1L;

		public BooleanRenderer() {
			setHorizontalAlignment(SwingConstants.CENTER);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			if (table != null) {
				boolean enabled = table.isEnabled();
				JTableHeader header = table.getTableHeader();
				if (header != null) {
					// The listener is removed and re-added on every paint, so it is registered at
					// most once.
					header.removeMouseListener(this);
					header.addMouseListener(this);
				}
				setEnabled(enabled);
			}
			return this;
		}

		// /////////////////////////////////////////////////////////////////////
		// MouseListener interface
		// /////////////////////////////////////////////////////////////////////

		@Override
		public void mouseClicked(MouseEvent e) {
			JTableHeader header = (JTableHeader) e.getSource();
			int col = header.columnAtPoint(e.getPoint());
			// Only reacts in a column whose header renderer is this box; doClick(0) toggles it and
			// fires the select-all action.
			if (col >= 0 && header.getColumnModel().getColumn(col).getHeaderRenderer() == this)
				doClick(0);
		}

		@Override
		public void mouseEntered(MouseEvent e) { /* nada */
		}

		@Override
		public void mouseExited(MouseEvent e) { /* nada */
		}

		@Override
		public void mousePressed(MouseEvent e) { /* nada */
		}

		@Override
		public void mouseReleased(MouseEvent e) { /* nada */
		}
	}

	/**
	 * Paints each state cell as a multi-state box set from the Integer code, using the table's
	 * selection colours.
	 */
	private static class MultiStateRenderer extends guiMultiStateCheckBox implements TableCellRenderer, MouseListener {

	    /**
	     * One-pixel empty border used for cells without focus.
	     */
	    private static final Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

		public MultiStateRenderer() {
			setHorizontalAlignment(SwingConstants.CENTER);
	        setBorderPainted(true);

		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			if (value != null && value instanceof Integer) {
				setState((Integer) value);
			}
			if (table != null) {
				boolean enabled = table.isEnabled();
				JTableHeader header = table.getTableHeader();
				if (header != null) {
					header.removeMouseListener(this);
					header.addMouseListener(this);
				}
				setEnabled(enabled);
			}
            if (isSelected) {
                setForeground(table.getSelectionForeground());
                super.setBackground(table.getSelectionBackground());
            } else {
                setForeground(table.getForeground());
                setBackground(table.getBackground());
            }

            if (hasFocus) {
                // The focused cell takes the look-and-feel's focus border.
                setBorder( UIManager.getBorder("Table.focusCellHighlightBorder") );
            } else {
                setBorder(noFocusBorder);
            }
			return this;
		}

		// /////////////////////////////////////////////////////////////////////
		// MouseListener interface
		// /////////////////////////////////////////////////////////////////////

		@Override
		public void mouseClicked(MouseEvent e) {
			doClick(0);
		}

		@Override
		public void mouseEntered(MouseEvent e) { /* nada */
		}

		@Override
		public void mouseExited(MouseEvent e) { /* nada */
		}

		@Override
		public void mousePressed(MouseEvent e) { /* nada */
		}

		@Override
		public void mouseReleased(MouseEvent e) { /* nada */
		}
	}


	/**
	 * Editor for the state column; the Integer it returns goes to the model's setValueAt, where
	 * only 1 selects the row.
	 */
	private static class MultiStateCellEditor extends DefaultCellEditor  implements TableCellEditor{
		private guiMultiStateCheckBox d_checkBox;

		MultiStateCellEditor() {
			super(new guiMultiStateCheckBox());
			d_checkBox = (guiMultiStateCheckBox) getComponent();
			d_checkBox.setHorizontalAlignment(SwingConstants.CENTER);
		}


		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
				int row, int column) {
			// Reads the current state from the table at this row and column rather than from the
			// value argument.
			d_checkBox.setState(((Integer) table.getValueAt(row, column)));
			return d_checkBox;
		}


		@Override
		public Object getCellEditorValue() {
			return d_checkBox.getState();
		}
	}

}
