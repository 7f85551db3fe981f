/*
 * Base Confirmation that can remember a positive answer. ask reads the preferences node for
 * Confirmation.class under this confirmation's key. It shows a ConfirmationDialog only when no
 * answer is remembered there. If the user answers OK or Yes with "don't ask again" ticked, the
 * answer is stored and flushed, so later calls return it without a dialog.
 * ConfirmationsPreferencesPage edits these same nodes.
 */
package com.calrotec.wsnlibrary.ui;

import com.calrotec.wsnlibrary.RunInfo;
import com.calrotec.wsnlibrary.syslogger.SysLogger;
import com.calrotec.wsnlibrary.ui.components.ConfirmationDialog;

import java.awt.Frame;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

public abstract class ConfirmationImpl implements Confirmation {
  
  private SysLogger log = SysLogger.getLogger(ConfirmationImpl.class);
  
  private String key;
  
  private String confirmationTitle;
  
  private String confirmationMessage;
  
  private String prefsPageLabel;
  
  private int confirmationOptions;
  
  protected ConfirmationImpl(String key, 
                             String confirmationTitle, 
                             String confirmationMessage, 
                             String prefsPageLabel,
                             int confirmationOptions) {
    
    this.key = key;
    this.confirmationMessage = confirmationMessage;
    this.confirmationTitle = confirmationTitle;
    this.prefsPageLabel = prefsPageLabel;
    this.confirmationOptions = confirmationOptions;
  }
  
  /**
   * {@inheritDoc}
   */
  public int ask() {
    return ask(Workspace.get().getMainFrame());
  }
  
  /**
   * {@inheritDoc}
   */
  public int ask(Frame parent) {
    // This is the node ConfirmationsPreferencesPage reaches through getStorage().node(key), so
    // unticking a box on that page brings the dialog back.
    Preferences pref = RunInfo.get().getUserPreferences(Confirmation.class).node(key);
    boolean dontAskAgain = pref.getBoolean(KEY_DONT_ASK_AGAIN, false);
    // -1 means no remembered answer. That holds when the flag is off, and also when the flag is on
    // but resultOption is missing, because the preferences page may set the flag without an
    // option.
    int result = -1;
    if (dontAskAgain) {
      result = pref.getInt(KEY_RESULT_OPTION, -1);      
    }
    
    if (result == -1) {
      ConfirmationDialog dialog = new ConfirmationDialog(Workspace.get().getMainFrame(),
                                                         confirmationMessage,
                                                         confirmationTitle,
                                                         confirmationOptions);
      result = dialog.ask();
      // Only OK or Yes is remembered; JOptionPane defines both as 0. With "don't ask again"
      // ticked, a No or Cancel answer is returned but not stored, so the dialog appears again next
      // time.
      boolean confirmed = result == JOptionPane.OK_OPTION ||
                          result == JOptionPane.YES_OPTION; 
      if (confirmed && dialog.getDontAskAgain()) {
        pref.putBoolean(KEY_DONT_ASK_AGAIN, true);
        pref.putInt(KEY_RESULT_OPTION, result);
        
        try {
          // The flush makes the choice persist even if the process ends abruptly. A failed flush
          // is logged, and the result is still returned.
          pref.flush();
        } catch (BackingStoreException e) {
          log.error("Failed to save confirmation dialog result option", e);
        }
      }
      // The dialog is disposed only after its don't-ask-again state has been read.
      dialog.dispose();
    }

    return result;
  }

  /**
   * {@inheritDoc}
   */
  public String getKey() {
    return key;
  }

  public String getConfirmationTitle() {
    return confirmationTitle;
  }

  /**
   * {@inheritDoc}
   */
  public String getConfirmationMessage() {
    return confirmationMessage;
  }

  /**
   * {@inheritDoc}
   */
  public String getPrefsPageLabel() {
    return prefsPageLabel;
  }
  
}
