/*
 * Runner that Activator registers to start the UI. It builds the MainFrame, lets each
 * UIComponentsProvider service fill the Workspace, applies the command-line arguments, then
 * signals that the workspace is initialised. Finally it sets the optional application icon, shows
 * the frame and applies the saved extended state.
 */
package com.calrotec.wsnlibrary.ui;

import com.calrotec.wsnlibrary.Runner;
import com.calrotec.wsnlibrary.ServiceController;

import java.awt.Image;
import java.util.Collection;

public class MainFrameRunner implements Runner {

  /**
   * {@inheritDoc}
   */
  public void run(String[] args) throws Exception {
    MainFrame mainFrame = new MainFrame();

    Collection<UIComponentsProvider> uiProviders =
        ServiceController.getServices(Activator.context, UIComponentsProvider.class);
    for (UIComponentsProvider provider : uiProviders) {
      provider.initUIComponents(Workspace.get());
    }
    
    for (String s : args) {
      // Each argument has the form name:value. "perspective:A,B" adds the perspectives named A and
      // then B, found by their PerspectiveName property. An argument named "default" turns
      // workspace persistence off. Other names are ignored.
      String[] params = s.split(":");
      if (params[0].equals("perspective")) {
        
        String[] perspectiveNames = params[1].split(",");
        for (String perspectiveName : perspectiveNames) {
          Perspective p = ServiceController.getService(Activator.context, 
                                                       Perspective.class, 
                                                       "(PerspectiveName=" + perspectiveName + ")" );
          Workspace.get().addPerspective(p);
        }
      } else if (params[0].equals("default")) {
        Workspace.get().setPersistanceEnabled(false);
      }
    }
    Workspace.get().notifyInit();

    Image iconImage =
        ServiceController.getService(Activator.context, Image.class, "(ApplicationIcon=ApplicationIcon)");
    if (iconImage != null) {
      mainFrame.setIconImage(iconImage);
    }
       
    mainFrame.setVisible(true);
    // The saved extended state, for example maximized, is applied only after the frame is visible.
    mainFrame.setExtendedState(mainFrame.getWinState());
  }

}
