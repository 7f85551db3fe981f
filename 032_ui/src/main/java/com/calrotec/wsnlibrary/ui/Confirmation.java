package com.calrotec.wsnlibrary.ui;

import java.awt.Frame;

/**
 * A confirmation is published as a service under OSGI_KEY, and its answer is remembered in a
 * preferences node named by getKey().
 */
public interface Confirmation {

  /** Service key for publishing */
  String OSGI_KEY = "ConfirmationKey";
  
  /**
   * Preference key of the stored answer; it is only read when KEY_DONT_ASK_AGAIN is true.
   */
  String KEY_RESULT_OPTION = "resultOption";
  
  String KEY_DONT_ASK_AGAIN = "dontAskAgain";
  
  /**
   * Shows this confirmation dialog and asks the user to make the right approach.
   * 
   * @return result option picked, depends on confirmation
   */
  public int ask();
  
  /**
   * Shows this confirmation dialog and asks the user to make the right approach.
   * 
   * @param parent the parent frame for this dialog
   * @return result option picked, depends on confirmation
   */
  public int ask(Frame parent);
  
  /**
   * @return confirmation query key, must be unique
   */
  public String getKey();
  
  /**
   * @return confirmation message, understandable by user
   */
  public String getConfirmationMessage();
    
  /**
   * @return preferences page name
   */
  public String getPrefsPageLabel();
  
}
