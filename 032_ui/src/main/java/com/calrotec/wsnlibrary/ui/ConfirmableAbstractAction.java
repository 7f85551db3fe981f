/*
 * Swing action that runs a confirmation each time it is triggered. It looks up the Confirmation
 * service whose ConfirmationKey property equals the key given at construction and passes that
 * service's answer to onResult. Subclasses decide what each answer means and what happens when no
 * such service is registered.
 */
package com.calrotec.wsnlibrary.ui;

import com.calrotec.wsnlibrary.ServiceController;
import com.calrotec.wsnlibrary.syslogger.SysLogger;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public abstract class ConfirmableAbstractAction extends AbstractAction {

  private static final long serialVersionUID = -9102806638991810007L;

  private SysLogger log = SysLogger.getLogger(getClass());
  
  private String confirmationKey;
  
  protected ConfirmableAbstractAction(String confirmationKey) {
    this.confirmationKey = confirmationKey;
  }
  
  /**
   * {@inheritDoc}
   */
  public void actionPerformed(ActionEvent e) {
    askConfirmation();
  }
  
  /**
   * Looks up the confirmation registered under this action's key and asks it.
   */
  private void askConfirmation() {
    // For the key "save", the filter becomes "(ConfirmationKey=save)". If several services match,
    // ServiceController picks one.
    Confirmation confirmation =
        ServiceController.getService(Activator.context, Confirmation.class, "(" + 
            Confirmation.OSGI_KEY + "=" + confirmationKey + ")");
    
    if (confirmation != null) {
      onResult(confirmation, confirmation.ask());
    } else {
      // When no service matches, a warning is logged, the subclass fallback runs and onResult is
      // not called.
      log.warn("Confirmation with key \"" + confirmationKey + "\" not found.");
      onConfirmationNotFound();
    }
  }
  
  protected abstract void onResult(Confirmation confirmation, int result);
  
  protected abstract void onConfirmationNotFound();
  
}
