/*
 * Single-selection JTable over a FirmwaresTableModel that lists firmware files and their header
 * fields. After each new file list, packColumns pins every column but the first to the widest of
 * its cells and header plus a margin. String cells are edited through an inner editor that picks a
 * formatter by column: OTAUHexFormatter with "4" for columns 1 and 2, a 32-character mask for the
 * header string, and OTAUHexFormatter with "2" for the rest.
 */
package com.calrotec.wsnlibrary.service.bootloader.otau.ui;

import com.calrotec.wsnlibrary.syslogger.SysLogger;

import java.awt.Component;
import java.text.ParseException;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.JFormattedTextField;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.MaskFormatter;

public class FirmwaresTable extends JTable {

	private SysLogger logger = SysLogger.getLogger(getClass());
	private FirmwaresTableModel model = new FirmwaresTableModel();

	public FirmwaresTable() {
		setModel(model);
		setAutoResizeMode(AUTO_RESIZE_NEXT_COLUMN);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// install cell editor
		setDefaultEditor(String.class, new CellEditor());
	}

	public FirmwareFile getSelectedFirmwareFile() {
		int selectedIndex = getSelectedRow();
		// No sorter or filter is installed, so the view row index is used directly on the model's
		// list.
		return selectedIndex >= 0 ? model.getFirmwareFiles().get(selectedIndex) : null;
	}

	public void setFirmwareFiles(List<FirmwareFile> imageFiles) {
		model.setFirmwareFiles(imageFiles);
		packColumns();
	}

	public synchronized void packColumns() {
		try {
			// Starts at 1 so the file-name column stays free and takes up the remaining width
			// under AUTO_RESIZE_NEXT_COLUMN.
			for (int i = 1; i < getColumnCount(); i++) {
				// Equal min, max and preferred widths fix the column. Example: widest content 60
				// px with spacing 1 gives 61, set as 71.
				int width = getColumnWidth(i) + 10;
				getColumnModel().getColumn(i).setMinWidth(width);
				getColumnModel().getColumn(i).setMaxWidth(width);
				getColumnModel().getColumn(i).setPreferredWidth(width);
				getColumnModel().getColumn(i).setWidth(width);
			}
		} catch (Exception ex) {
		}
	}

	private int getColumnWidth(int i) {
		// Get maximum width of column data
		TableCellRenderer renderer = getDefaultRenderer(getModel().getColumnClass(i));
		int width = 0;
		int rowCount = getModel().getRowCount();
		for (int j = 0; j < rowCount; j++) {
			// Each cell is rendered with the column's default renderer only to measure its
			// preferred width.
			Component component = renderer.getTableCellRendererComponent(this, getModel().getValueAt(j, i), true, true, j, i);
			width = Math.max(width, component.getPreferredSize().width);
		}

		// Get width of column header
		renderer = getTableHeader().getDefaultRenderer();
		Component c = renderer.getTableCellRendererComponent(this, getTableHeader().getColumnModel().getColumn(i)
				.getHeaderValue(), true, true, 0, i);
		width = Math.max(width, c.getPreferredSize().width);

		// Add margin
		width += getIntercellSpacing().width;

		return width;
	}

	private class CellEditor extends AbstractCellEditor implements TableCellEditor {
		private static final long serialVersionUID = 7067633545336077189L;
		private JFormattedTextField textField;

		public CellEditor() {
			textField = new JFormattedTextField();
		}

		@Override
		public Object getCellEditorValue() {
			return textField.getText();
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			try {
				JFormattedTextField.AbstractFormatter af = null;
				switch (column) {
				case 1: // fall through
				case 2:
					af = new OTAUHexFormatter("4");
					break;

				case 7:
					af = new MaskFormatter("********************************");
					break;

				default:
					af = new OTAUHexFormatter("2");
					break;
				}
				// A new field per edit, so getCellEditorValue reads the text of the field handed
				// out most recently.
				textField = new JFormattedTextField(af);
				textField.setValue(value);
			} catch (ParseException e) {
				logger.error("Could not instantiate new mask formatter", e);
			}
			return textField;
		}
	}
}
