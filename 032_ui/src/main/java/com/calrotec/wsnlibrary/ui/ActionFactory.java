package com.calrotec.wsnlibrary.ui;

import javax.swing.Action;

/**
 * Interface which should be implemented for every main panel action.
 */
public interface ActionFactory {

  /**
   * Returns action string assigned to this action.
   * 
   * @return string assigned to this action.
   */
  String getID();

  /**
   * Creates the Swing action for the view with the given ID.
   */
  Action createAction(String viewID);

}
