/*
 * Swing preferences page for the demo node, with a time-format text field, an identity-duration
 * number field and a five-column parameter table (name, format, store mode, node flag, link flag).
 * createComponent builds these widgets from the values in getStorage(), and uses
 * DEFAULT_PARAMETERS when no parameter count is stored. Any edit calls firePreferencesChanged.
 * flush writes the widgets back under the same key scheme that writeDefaultSettings uses,
 * setDefaults reloads the widgets from storage, and isDirty compares the two. All three skip each
 * widget until createComponent has created it.
 */
package com.calrotec.wsnlibrary.netmodel.wsndemo.ui;

import com.calrotec.wsnlibrary.RunInfo;
import com.calrotec.wsnlibrary.netmodel.wsndemo.WSNDemoNode;
import com.calrotec.wsnlibrary.ui.AbstractPreferencesPage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.prefs.Preferences;

import javax.swing.AbstractCellEditor;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class WSNDemoNodePreferences extends AbstractPreferencesPage{

	/**
	 * Stays null until createComponent runs, so flush, setDefaults and isDirty test for null
	 * before using it or the other widget fields.
	 */
	private JTextField timeFormat = null;
	private JTable nodeParameters;
	private JFormattedTextField identityDuration;
	/**
	 * Held only while createComponent builds the widgets.
	 */
	private ReentrantLock lock = new ReentrantLock();

	// Columns: name, format, store mode (0 never, 1 each next, 2 each changed), shown on node, shown on link
	private static final Object[][] DEFAULT_PARAMETERS = new Object[][] { 
			{ "FullAddress", "%X", 0, false, false }, 
			{ "ShortAddress", "0x%04X", 2, false, false },
			{ "LQI", "%d", 1, false, true },
			{ "RSSI", "%d", 1, false, true },
			{ "Light", "%d", 1, true, false },
			{ "Temperature", "%d", 1, true, false }, 
			{ "Battery", "%5.2f", 1, true, false }			
	};

	/**
	 * The column classes pick the table's renderers and editors: column 2 (store mode) reports
	 * Integer and gets the combo box, and columns 3 and 4 report Boolean and get check boxes. Name
	 * and format fall back to the default text editing.
	 */
	private class TableModel extends DefaultTableModel {
		private static final long serialVersionUID = -5578206043668455889L;

		public TableModel(Object[][] os, Object[] headers) {
			super(os, headers);
		}

		@Override
		public Class<?> getColumnClass(int column) {
			if (column == 2)
				return Integer.class;
			else if (column > 2)
				return Boolean.class;
			else
				return super.getColumnClass(column);
		}
	}

	private class TableIntegerEditor extends AbstractCellEditor implements TableCellEditor {

		private static final long serialVersionUID = -2573332952795162599L;

		/**
		 * The combo index is the stored mode itself: 0 Never, 1 Each next, 2 Each changed.
		 */
		final JComboBox comboBox = new JComboBox(new String[] { "Never", "Each next", "Each changed" });

		public TableIntegerEditor() {
			comboBox.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent arg0) {
					// Ends editing as soon as an entry is picked, so the choice reaches the model
					// and its listener without a further click.
					stopCellEditing();
				}
			});
		}

		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			// A stored mode above 2 has no entry, so it opens as Never (index 0).
			if ((Integer) value > 2)
				value = 0;

			comboBox.setSelectedIndex((Integer) value);
			return comboBox;
		}

		public Object getCellEditorValue() {
			// Autoboxed to Integer to match the column class, which the Integer casts in flush
			// rely on.
			return comboBox.getSelectedIndex();
		}

	}

	private class TableBooleanEditor extends AbstractCellEditor implements TableCellEditor {

		private static final long serialVersionUID = -2573332952795162599L;

		private final JCheckBox checkBox = new JCheckBox();

		public TableBooleanEditor() {
			checkBox.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent arg0) {
					stopCellEditing();
				}
			});
			checkBox.setToolTipText("Can be displayed on node");
		}

		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			checkBox.setSelected((Boolean) value);
			return checkBox;
		}

		public Object getCellEditorValue() {
			return checkBox.isSelected();
		}

	}

	public WSNDemoNodePreferences() {
		super(WSNDemoNode.class);
	}

	/**
	 * Creates default preferences for demo node
	 */
	public final static void writeDefaultSettings() {
		// Each parameter's settings are keyed by its name, not its row. For the ShortAddress row
		// at index 1 this writes param_1=ShortAddress, par_ShortAddress=0x%04X,
		// par_h_ShortAddress=2, and false under both par_n_ and par_l_. Two rows with the same
		// name share keys, so the later row wins.
		Preferences userPreferences = RunInfo.get().getUserPreferences(WSNDemoNode.class);

		userPreferences.putInt("parCount", DEFAULT_PARAMETERS.length);

		for (int i = 0; i < DEFAULT_PARAMETERS.length; i++) {
			String s = (String) DEFAULT_PARAMETERS[i][0];

			userPreferences.put("param_" + i, s);
			userPreferences.put("par_" + s, (String) DEFAULT_PARAMETERS[i][1]);
			userPreferences.putInt("par_h_" + s, (Integer) DEFAULT_PARAMETERS[i][2]);
			userPreferences.putBoolean("par_n_" + s, (Boolean) DEFAULT_PARAMETERS[i][3]);
			userPreferences.putBoolean("par_l_" + s, (Boolean) DEFAULT_PARAMETERS[i][4]);
		}
	}

	public JComponent createComponent() {
		Box vert = Box.createVerticalBox();
		lock.lock();
		try {
			JPanel horizontalTime = new JPanel(new BorderLayout());

			timeFormat = new JTextField();
			timeFormat.setPreferredSize(new Dimension(100, 25));
			// Uses HH:mm:ss.SSS when no time format is stored.
			timeFormat.setText(String.valueOf(getStorage().get("TimeFormat", "HH:mm:ss.SSS")));
			timeFormat.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent arg0) {
					firePreferencesChanged();
				}
			});

			timeFormat.addFocusListener(new FocusListener() {

				public void focusLost(FocusEvent arg0) {
					firePreferencesChanged();
				}

				public void focusGained(FocusEvent arg0) {
				}
			});

			horizontalTime.add(new JLabel("Time format"));
			horizontalTime.add(timeFormat, BorderLayout.EAST);
			horizontalTime.setMaximumSize(new Dimension(10000, 25));

			vert.add(horizontalTime);
			
			JPanel horizontalIdentity = new JPanel(new BorderLayout());
			// DecimalFormat parses the typed text into a Number, which flush and isDirty narrow
			// with intValue.
			identityDuration = new JFormattedTextField(new DecimalFormat());
			identityDuration.setPreferredSize(new Dimension(100, 25));
			// Uses 3000 when no identity duration is stored.
			identityDuration.setValue(getStorage().getInt("IdentityDuration", 3000));
			identityDuration.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent arg0) {
					try {
						// Moves the typed text into the field's value so that flush and isDirty
						// see it. If parsing fails, the previous value stays and the change is
						// still announced.
						identityDuration.commitEdit();
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					firePreferencesChanged();
				}
			});

			identityDuration.addFocusListener(new FocusListener() {

				public void focusLost(FocusEvent arg0) {
					try {
						identityDuration.commitEdit();
					} catch (ParseException e) {
						e.printStackTrace();
					}
					firePreferencesChanged();
				}

				public void focusGained(FocusEvent arg0) {
				}
			});

			horizontalIdentity.add(new JLabel("Identity duration"));
			horizontalIdentity.add(identityDuration, BorderLayout.EAST);
			horizontalIdentity.setMaximumSize(new Dimension(10000, 25));

			vert.add(horizontalIdentity);
			
			
			// A missing or zero count means nothing has been saved yet, and the table starts from
			// DEFAULT_PARAMETERS.
			int parCount = getStorage().getInt("parCount", 0);

			Object[][] rows;

			if (parCount > 0) {
				rows = new Object[parCount][5];
				for (int i = 0; i < parCount; i++) {
					// A missing name falls back to its own key, e.g. param_3. The other columns
					// are then looked up under that name.
					rows[i][0] = getStorage().get("param_" + i, "param_" + i);
					rows[i][1] = getStorage().get("par_" + rows[i][0], "0x%X");
					rows[i][2] = getStorage().getInt("par_h_" + rows[i][0], 0);
					rows[i][3] = getStorage().getBoolean("par_n_" + rows[i][0], false);
					rows[i][4] = getStorage().getBoolean("par_l_" + rows[i][0], false);
				}
			} else {
				// DefaultTableModel copies these arrays into its own vectors, so table edits do
				// not alter the static defaults.
				rows = DEFAULT_PARAMETERS;
			}

			TableModel tm = new TableModel(rows, new Object[] { "Parameter", "Format", "Stored", "Node", "Link" });

			// Fires on every cell edit, added row and removed row, so the page is told of all
			// table changes.
			tm.addTableModelListener(new TableModelListener() {

				public void tableChanged(TableModelEvent arg0) {
					firePreferencesChanged();
				}
			});

			nodeParameters = new JTable(tm);
			nodeParameters.setRowHeight(25);

			nodeParameters.setDefaultRenderer(Integer.class, new TableCellRenderer() {
				final JComboBox comboBox = new JComboBox(new String[] { "Never", "Each next", "Each changed" });

				// A null or out-of-range mode is shown as Never, the same way the editor opens it.
				public Component getTableCellRendererComponent(JTable list, Object value, boolean isSelected, boolean cellHasFocus, int index, int column) {
					if (value == null || (Integer) value > 2)
						value = 0;

					comboBox.setSelectedIndex((Integer) value);

					return comboBox;
				}
			});

			nodeParameters.setDefaultEditor(Integer.class, new TableIntegerEditor());

			// Node parameter
			TableCellRenderer nodeRenderer = new TableCellRenderer() {

				final JCheckBox checkBox = new JCheckBox();

				// A null cell, such as a padded row before it is filled, shows as unchecked rather
				// than failing the Boolean cast.
				public Component getTableCellRendererComponent(JTable list, Object value, boolean isSelected, boolean cellHasFocus, int row, int column) {
					if (value == null) {
						checkBox.setSelected(false);
					} else
						checkBox.setSelected((Boolean) value);

					checkBox.setToolTipText("Parameter can be displayed on node");

					// Centers the box so it sits in the middle of the narrow 40-pixel column.
					checkBox.setHorizontalAlignment(JCheckBox.CENTER);
					checkBox.setVerticalAlignment(JCheckBox.CENTER);

					return checkBox;
				}
			};

			// Link parameter
			TableCellRenderer linkRenderer = new TableCellRenderer() {

				final JCheckBox checkBox = new JCheckBox();

				public Component getTableCellRendererComponent(JTable list, Object value, boolean isSelected, boolean cellHasFocus, int row, int column) {

					if (value == null) {
						checkBox.setSelected(false);
					} else
						checkBox.setSelected((Boolean) value);

					checkBox.setToolTipText("Parameter can be displayed on link");

					checkBox.setHorizontalAlignment(JCheckBox.CENTER);
					checkBox.setVerticalAlignment(JCheckBox.CENTER);

					return checkBox;
				}
			};

			// Serves both the Node and Link columns, because both report Boolean.
			nodeParameters.setDefaultEditor(Boolean.class, new TableBooleanEditor());

			// Columns are looked up by header text, so renaming a header here also needs the same
			// change in the array passed to TableModel.
			nodeParameters.getColumn("Node").setCellRenderer(nodeRenderer);
			nodeParameters.getColumn("Link").setCellRenderer(linkRenderer);

			nodeParameters.getColumn("Node").setMaxWidth(40);
			nodeParameters.getColumn("Link").setMaxWidth(40);

			vert.add(new JScrollPane(nodeParameters));

			Box horizontalButtons = Box.createHorizontalBox();

			horizontalButtons.add(Box.createHorizontalGlue());
			JButton addButton = new JButton("Add");
			addButton.addActionListener(new ActionListener() {

				// A new row is named "param", so several added rows share the same per-name keys
				// until they are renamed.
				public void actionPerformed(ActionEvent arg0) {
					((DefaultTableModel) nodeParameters.getModel()).addRow(new Object[] { "param", "0x%X", 0, true, false });
					((DefaultTableModel) nodeParameters.getModel()).fireTableDataChanged();
				}
			});
			horizontalButtons.add(addButton);
			horizontalButtons.add(Box.createHorizontalGlue());

			JButton removeButton = new JButton("Remove");
			removeButton.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent arg0) {
					// Without a row sorter, the view row index equals the model row index passed
					// to removeRow.
					int selectedRow = nodeParameters.getSelectedRow();
					// Nothing to remove when no row is selected
					if (selectedRow < 0)
						return;
					((DefaultTableModel) nodeParameters.getModel()).removeRow(selectedRow);
					((DefaultTableModel) nodeParameters.getModel()).fireTableDataChanged();
				}
			});
			horizontalButtons.add(removeButton);
			horizontalButtons.add(Box.createHorizontalGlue());

			vert.add(horizontalButtons);

		} finally {
			lock.unlock();
		}

		return vert;
	}

	/**
	 * Saves the widgets and then calls flushStorage. Unset widgets are skipped.
	 */
	public void flush() {
		if (timeFormat != null)
			getStorage().put("TimeFormat", timeFormat.getText());

		if (identityDuration != null)
			getStorage().putInt("IdentityDuration",((Number) identityDuration.getValue()).intValue());
 		
		if (nodeParameters != null) {
			// Only the first parCount param_ entries are read back, so leftover entries from a
			// longer earlier table are ignored.
			getStorage().putInt("parCount", nodeParameters.getRowCount());

			for (int i = 0; i < nodeParameters.getRowCount(); i++) {
				String name = (String) nodeParameters.getValueAt(i, 0);

				getStorage().put("param_" + i, name);
				getStorage().put("par_" + name, (String) nodeParameters.getValueAt(i, 1));
				// The mode cell must hold an Integer, which both the combo editor and the defaults
				// supply.
				getStorage().putInt("par_h_" + name, (Integer) nodeParameters.getValueAt(i, 2));
				getStorage().putBoolean("par_n_" + name, (Boolean) nodeParameters.getValueAt(i, 3));
				getStorage().putBoolean("par_l_" + name, (Boolean) nodeParameters.getValueAt(i, 4));
			}
		}
		
		// Pushes the written values through the base page's storage flush.
		flushStorage();
	}

	/**
	 * Path under which the page is listed, WSNDemo/WSNDemoNode.
	 */
	public String getPath() {
		return "WSNDemo/WSNDemoNode";
	}

	/**
	 * Restores the widgets from the stored values, using the same fallbacks as createComponent.
	 * DEFAULT_PARAMETERS is used only when no parameter count is stored.
	 */
	public void setDefaults() {
		if (timeFormat != null)
			timeFormat.setText(String.valueOf(getStorage().get("TimeFormat", "HH:mm:ss.SSS")));

		if (identityDuration != null)
			identityDuration.setValue(getStorage().getInt("IdentityDuration", 3000));

		if (nodeParameters != null) {
			int parCount = getStorage().getInt("parCount", 0);
			// setRowCount drops extra rows or adds null rows, and the loop then fills every cell
			// of each row.
			if (parCount > 0) {
				((DefaultTableModel) nodeParameters.getModel()).setRowCount(parCount);

				for (int i = 0; i < parCount; i++) {
					String name = getStorage().get("param_" + i, "param_" + i);

					nodeParameters.setValueAt(name, i, 0);
					nodeParameters.setValueAt(getStorage().get("par_" + name, "0x%X"), i, 1);
					nodeParameters.setValueAt(getStorage().getInt("par_h_" + name, 0), i, 2);
					nodeParameters.setValueAt(getStorage().getBoolean("par_n_" + name, false), i, 3);
					nodeParameters.setValueAt(getStorage().getBoolean("par_l_" + name, false), i, 4);
				}
			} else {

				((DefaultTableModel) nodeParameters.getModel()).setRowCount(DEFAULT_PARAMETERS.length);
				
				// Copies every default cell into the model, including the store mode and both
				// flags.
				for (int i = 0; i < DEFAULT_PARAMETERS.length; i++)
					for (int j = 0; j < DEFAULT_PARAMETERS[i].length; j++)
						nodeParameters.setValueAt(DEFAULT_PARAMETERS[i][j], i, j);
			}
		}
	}

	/**
	 * Reports whether any widget differs from storage. It stops at the first mismatch.
	 */
	public boolean isDirty() {
		// The null fallback makes a missing stored format count as a change.
		if (timeFormat != null && !timeFormat.getText().equals(getStorage().get("TimeFormat", null)))
			return true;

		// The -1 fallback makes a missing stored duration count as a change, since the field's
		// default is 3000.
		if (identityDuration != null && ((Number)identityDuration.getValue()).intValue() != getStorage().getInt("IdentityDuration", -1))
			return true;
		
		
		if (nodeParameters != null) {
			// A missing count (-1) never equals a row count, so an unsaved table is always dirty.
			// With 7 rows and a stored count of 6, this returns true at once.
			if (getStorage().getInt("parCount", -1) != nodeParameters.getRowCount())
				return true;

			for (int i = 0; i < nodeParameters.getRowCount(); i++) {
				String name = (String) nodeParameters.getValueAt(i, 0);

				// Row order matters: the same names in a new order count as a change.
				if (!name.equals(getStorage().get("param_" + i, null)))
					return true;

				if (!nodeParameters.getValueAt(i, 1).equals(getStorage().get("par_" + name, null)))
					return true;

				// The cell's Integer is compared with the autoboxed stored int, and a missing mode
				// (-1) never matches.
				if (!nodeParameters.getValueAt(i, 2).equals(getStorage().getInt("par_h_" + name, -1)))
					return true;

				// A missing flag reads as false, so an unchecked cell without a stored key does
				// not count as a change.
				if (!nodeParameters.getValueAt(i, 3).equals(getStorage().getBoolean("par_n_" + name, false)))
					return true;

				if (!nodeParameters.getValueAt(i, 4).equals(getStorage().getBoolean("par_l_" + name, false)))
					return true;
			}
		}

		return false;
	}

}
