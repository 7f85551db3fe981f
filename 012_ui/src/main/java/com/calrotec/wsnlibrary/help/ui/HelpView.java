/*
 * Supplies the help view registered by Activator, whose component is a new JHelp panel over the
 * merged global help set each time constructView runs.
 */
package com.calrotec.wsnlibrary.help.ui;

import com.calrotec.wsnlibrary.ui.AbstractView;

import javax.swing.JComponent;

/**
 * The help view
 */
public class HelpView extends AbstractView {

   @Override
   protected JComponent constructView() {
      return HelpUtils.getComponent();
   }
   
   @Override
   public String getID() {
      return "com.calrotec.wsnlibrary.help.ui";
   }
   
   @Override
   public String getName() {
      return "Help view";
   }

}
