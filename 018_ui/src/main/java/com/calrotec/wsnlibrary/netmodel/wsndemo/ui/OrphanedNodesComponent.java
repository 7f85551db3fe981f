/*
 * Table listing the orphaned nodes reported by a WSNDemoNetModel.NetStatistic, keyed by
 * FullAddress and showing ShortAddress. The list is reloaded when a statistic is set and on each
 * net model change notification after that.
 */
package com.calrotec.wsnlibrary.netmodel.wsndemo.ui;

import com.calrotec.wsnlibrary.netmodel.NetModelChangeEvent;
import com.calrotec.wsnlibrary.netmodel.NetModelChangeListener;
import com.calrotec.wsnlibrary.netmodel.ui.components.NodeNameProvider;
import com.calrotec.wsnlibrary.netmodel.ui.components.NodesTableModel;
import com.calrotec.wsnlibrary.netmodel.wsndemo.WSNDemoNetModel;

import javax.swing.JTable;

public class OrphanedNodesComponent extends JTable implements NetModelChangeListener {
  private static final long serialVersionUID = -7053630840681989883L;

  private WSNDemoNetModel.NetStatistic statistic = null;

  public OrphanedNodesComponent() {
    setModel(new NodesTableModel("FullAddress"));
    ((NodesTableModel)getModel()).setDisplayedParameter("ShortAddress");
    // The first column gets a narrow preferred width of 20.
    getColumn(getColumnName(0)).setPreferredWidth(20);
  }

  public void setNetStatistic(WSNDemoNetModel.NetStatistic statistic) {
    this.statistic = statistic;
    ((NodesTableModel)getModel()).setNodes(statistic.getOrphanedNodesList());
    revalidate();
    repaint();
  }

  public void setNodeNameProvider(NodeNameProvider provider) {
    ((NodesTableModel)getModel()).setNodeNameProvider(provider);
    revalidate();
    repaint();
  }

  public void changeNetModelState(NetModelChangeEvent e) {
    // Until setNetStatistic has been called, a model change only revalidates and repaints the
    // unchanged table.
    if (statistic != null)
      ((NodesTableModel)getModel()).setNodes(statistic.getOrphanedNodesList());
    revalidate();
    repaint();
  }
}
