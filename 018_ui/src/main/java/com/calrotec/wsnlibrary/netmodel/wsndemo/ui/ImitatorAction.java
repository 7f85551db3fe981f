/*
 * Starts a new Imitator that feeds simulated packets into the net view's model; each invocation
 * starts another generator thread, and none is stopped here.
 */
package com.calrotec.wsnlibrary.netmodel.wsndemo.ui;

import com.calrotec.wsnlibrary.ui.PluginsViewRegistry;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class ImitatorAction extends AbstractAction {
  private static final long serialVersionUID = 7732189709237497132L;
  
  public ImitatorAction(String title) {
    putValue(Action.NAME, title);
  }
  
  public void actionPerformed(ActionEvent e) {
  	PluginsViewRegistry p = new PluginsViewRegistry();
    // If the net view is not registered, the action does nothing.
    WSNDemoNetView view = (WSNDemoNetView)p.getView("com.calrotec.wsnlibrary.netmodel.wsndemo.ui");
    if (view != null) {
      Imitator imitator = new Imitator();
      imitator.addPacketListener(view.getWSNDemoNetModel());
      imitator.start();
    } 
  }
}
