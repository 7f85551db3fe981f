/*
 * Draws a line chart of a history parameter, with elapsed time on the x axis and each value's
 * position between the parameter's minimum and maximum on the y axis. The parameter is read again
 * on every paint, so a repaint shows newly stored values. The min and max labels are formatted by
 * the "nodeFormatter" resource, or by a default NodeParameterFormatter if none is registered.
 */
package com.calrotec.wsnlibrary.netmodel.ui.components.history;

import com.calrotec.wsnlibrary.core.values.NumberValue;
import com.calrotec.wsnlibrary.core.values.Value;
import com.calrotec.wsnlibrary.netmodel.HistoryNodeParameter;
import com.calrotec.wsnlibrary.netmodel.HistoryValue;
import com.calrotec.wsnlibrary.netmodel.NodeParameterFormatter;
import com.calrotec.wsnlibrary.netmodel.ui.ResourceManager;

import java.awt.Color;
import java.awt.Graphics;

public class ParameterHistoryChartView extends AbstractParameterHistoryView {

	private static final long serialVersionUID = -6025885553378212138L;
	private HistoryNodeParameter historyParameter = null;
	private NodeParameterFormatter formatter = (NodeParameterFormatter) ResourceManager
			.getInstance().getProperty("nodeFormatter");

	public ParameterHistoryChartView(Class<?> nodeClass) {
		if (formatter == null)
			formatter = new NodeParameterFormatter();
	}

	@Override
	public void setParameter(HistoryNodeParameter historyParameter) {
		this.historyParameter = historyParameter;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// Drawing needs at least two values to make one segment and a non-empty time span for
		// xScale.
		if (historyParameter != null && historyParameter.getValuesCount() > 1) {

			// A 40-pixel left margin holds the labels and the y axis, and 10 pixels are left on
			// the right; 40 pixels of height are reserved for the top and bottom margins.
			int w = getWidth() - 50;
			int h = getHeight() - 40;
			g.setColor(Color.red);
			long timeOffset = historyParameter.getValue(0).getTime();
			// This gives pixels per time unit. For example, w=200 and times from 1000 to 5000 give
			// 200/4000=0.05, so a value at time 3000 is drawn at x=40+2000*0.05=140.
			float xScale = (float) w
					/ (historyParameter.getValue(
							historyParameter.getValuesCount() - 1).getTime() - timeOffset);
			Value minVal = historyParameter.getMinValue();
			Value maxVal = historyParameter.getMaxValue();

			if (minVal != null && maxVal != null) {
				// The position is multiplied by h, so 0 lands at getHeight()-20 and 1 lands 20
				// pixels below the top.
				float val = ((NumberValue) historyParameter.getValue(0)
						.getValue()).getPosition((NumberValue) minVal,
						(NumberValue) maxVal);
				// Holds the previous point's time relative to timeOffset; it starts at 0 because
				// the first value defines timeOffset.
				long firstTime = 0;

				for (int i = 1; i < historyParameter.getValuesCount(); i++) {
					HistoryValue hVal = historyParameter.getValue(i);
					float nextVal = ((NumberValue) hVal.getValue())
							.getPosition((NumberValue) minVal,
									(NumberValue) maxVal);
					long nextTime = hVal.getTime() - timeOffset;

					// Each segment joins the previous point to the current one, and y is
					// subtracted from the bottom because Swing's y grows downward.
					g.drawLine((int) (40 + firstTime * xScale), (int) (getHeight() - 20 - h
							* val), (int) (40 + nextTime * xScale), (int) (getHeight() - 20 - h
							* nextVal));

					firstTime = nextTime;
					val = nextVal;
				}
				g.setColor(Color.black);

				// The min and max labels are placed at the heights of their own positions, at x=3
				// inside the left margin.
				float min = ((NumberValue) minVal).getPosition(
						(NumberValue) minVal, (NumberValue) maxVal);
				g.drawString(formatter.formatValue(historyParameter.getName(),
						minVal), 3, (int) (getHeight() - 20 - h * min));
				float max = ((NumberValue) maxVal).getPosition(
						(NumberValue) minVal, (NumberValue) maxVal);
				g.drawString(formatter.formatValue(historyParameter.getName(),
						maxVal), 3, (int) (getHeight() - 20 - h * max));
			}
			g.setColor(Color.black);
			// draw axis
			g.drawLine(40, 10, 40, 20 + h + 10);
			g.drawLine(38, 15, 40, 10);
			g.drawLine(42, 15, 40, 10);

			// The x axis runs along the bottom with an arrowhead at its right end, matching the
			// arrowhead drawn at the top of the y axis.
			g.drawLine(40, 20 + h + 10, 40 + w, 20 + h + 10);
			g.drawLine(40 + w - 5, 20 + h + 10 - 2, 40 + w, 20 + h + 10);
			g.drawLine(40 + w - 5, 20 + h + 10 + 2, 40 + w, 20 + h + 10);
		}
	}

}
