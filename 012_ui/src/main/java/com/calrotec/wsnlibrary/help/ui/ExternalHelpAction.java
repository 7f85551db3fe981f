package com.calrotec.wsnlibrary.help.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action to show an external help dialog
 */
public class ExternalHelpAction extends AbstractAction {

   /**
    * Constructs a new {@link ExternalHelpAction}
    * @param title the action title
    */
   public ExternalHelpAction(String title) {
      // The title doubles as the tooltip, so menu and hover show the same text.
      putValue(NAME, title);
      putValue(SHORT_DESCRIPTION, title);
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public void actionPerformed(ActionEvent e) {
      // Reuses one shared help window instead of opening a new one per click.
      HelpUtils.showExternalHelp();
   }

}
