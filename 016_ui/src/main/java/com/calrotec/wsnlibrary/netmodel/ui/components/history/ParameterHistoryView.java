/*
 * Single method through which ParameterHistoryComponent gives each tab view its history parameter.
 */
package com.calrotec.wsnlibrary.netmodel.ui.components.history;

import com.calrotec.wsnlibrary.netmodel.HistoryNodeParameter;

public interface ParameterHistoryView {
	public void setParameter(HistoryNodeParameter historyParameter);
}
