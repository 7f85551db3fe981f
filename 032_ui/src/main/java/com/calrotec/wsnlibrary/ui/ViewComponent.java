/*
 * Defines the contract shared by nodes of the docking layout: saving to and loading from
 * Preferences, hit-testing a point to a ViewBlock, a parent-panel link and the Swing component.
 */
package com.calrotec.wsnlibrary.ui;

import java.util.prefs.Preferences;

import javax.swing.JComponent;

public interface ViewComponent {
  public static final int MOVE_BORDER_WIDTH = 4;

  
  public void save(Preferences preferences);
  public void load(Preferences preferences, WorkspaceLayout layout);

  /**
   * Check point location (x,y) and return most specific ViewBlock
   * 
   */
  public ViewBlock getPlaceAt(int x, int y);

  public void setParentPanel(ViewPanel panel);

  public ViewPanel getParentPanel();

  public JComponent getComponent();

}
