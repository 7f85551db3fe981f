/*
 * Table model with Time and Value columns and one row for each stored value of a history
 * parameter. Rows are read from the parameter on each call. Both display formats come from the
 * user preferences for the node class.
 */
package com.calrotec.wsnlibrary.netmodel.ui.components.history;

import com.calrotec.wsnlibrary.RunInfo;
import com.calrotec.wsnlibrary.netmodel.HistoryNodeParameter;
import com.calrotec.wsnlibrary.netmodel.HistoryValue;

import java.text.SimpleDateFormat;
import java.util.prefs.Preferences;

import javax.swing.table.AbstractTableModel;

public class ParameterHistoryTableModel extends AbstractTableModel {

	private String[] nodeNames = { "Time", "Value" };
	private static final long serialVersionUID = -4005328703203555263L;
	private HistoryNodeParameter historyNodeParameter = null;
	private SimpleDateFormat format;
	private Preferences prefs;

	public ParameterHistoryTableModel(Class<?> nodeClass) {
		// The time pattern is fixed here, but the value pattern is looked up again for every cell.
		prefs = RunInfo.get().getUserPreferences(nodeClass);
		format = new SimpleDateFormat(prefs.get("TimeFormat",
				"HH:mm:ss.SSS"));
	}

	@Override
	public int getColumnCount() {
		return 2;
	}

	@Override
	public int getRowCount() {
		int res = 0;
		// With no parameter set, the table is empty.
		if (historyNodeParameter != null)
			res = historyNodeParameter.getValuesCount();
		return res;
	}

	@Override
	public Object getValueAt(int row, int col) {
		Object res = null;
		if (historyNodeParameter != null) {
			HistoryValue val = historyNodeParameter.getValue(row);
			if (col == 0) {
				// The long time is boxed, and DateFormat formats a Number as milliseconds since
				// the epoch.
				res = format.format(val.getTime());
			} else {
				// The pattern key is built from the parameter name; for example, "temp" is looked
				// up as "par_temp" and falls back to "%d".
				res = val.getValue().toString(
						prefs.get("par_" + historyNodeParameter.getName(),
								"%d"));
			}
		}
		return res;
	}

	public void setParameter(HistoryNodeParameter historyParameter) {
		this.historyNodeParameter = historyParameter;
		// A structure change makes the JTable rebuild both its columns and its rows for the new
		// parameter.
		this.fireTableStructureChanged();

	}

	@Override
	public String getColumnName(int col) {
		return nodeNames[col];
	}

}
