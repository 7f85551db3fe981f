package com.calrotec.wsnlibrary.help.ui;

import com.calrotec.wsnlibrary.ServiceController;
import com.calrotec.wsnlibrary.syslogger.SysLogger;
import com.calrotec.wsnlibrary.ui.Workspace;
import com.calrotec.wsnlibrary.ui.WorkspaceLayout;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.net.URL;
import java.util.Collection;

import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.help.JHelp;
import javax.help.Map;
import javax.swing.JComponent;
import javax.swing.JFrame;

public class HelpUtils {

   /**
    * Rebuilt on every getGlobalHelpSet call, not cached.
    */
   private static HelpSet globalHelpSet = null;
   /**
    * Created once and reused, so its window position is only computed on first show.
    */
   private static HelpBroker broker = null; //Keep one help broker in memory.

   /**
    * Gets the JHelp window component
    * @return JComponent help window
    */
   public static JComponent getComponent() {
      return new JHelp(getGlobalHelpSet());
   }
   
   /**
    * Creates/Shows the external help window 
    */
   public static void showExternalHelp() {
      if (broker == null) {
         broker = getGlobalHelpSet().createHelpBroker();
         //Center the window on the main frame
         JFrame activeWindowParent = Workspace.get().getMainFrame();
         Rectangle parentBounds = activeWindowParent.getBounds();
         Dimension frameSize = broker.getSize();

         // Half the spare width, clamped at zero so a help window wider than the frame aligns with
         // its left edge; a 1000 px frame and 600 px window give dx = 200.
         int dx = (int) (.5 * Math.max(parentBounds.getWidth() - frameSize.getWidth(), 0));
         int dy = (int) (.5 * Math.max(parentBounds.getHeight() - frameSize.getHeight(), 0));
         broker.setLocation(new Point(parentBounds.x + dx, parentBounds.y + dy));
      }
      broker.setDisplayed(true);
   }
   
   /**
    * Create help menu
    * @param mainMenu the main menu
    * @param parentMenuTitle the parent help menu
    * @param designViewTitle the title of the design view sub-menu
    */
   public static void createHelpMenu(WorkspaceLayout mainMenu, String parentMenuTitle,
         String designViewTitle) {
      mainMenu.addMenuAction(new ExternalHelpAction(designViewTitle), parentMenuTitle);
   }
   
   /**
    * Gets the global help set
    * @return HelpSet
    */
   static public HelpSet getGlobalHelpSet() {
      // May be null if the resource is absent; then the HelpSet constructor below decides the
      // outcome.
      URL url = HelpSet.findHelpSet(HelpUtils.class.getClassLoader(), "help/main.hs");
      try {
         // If this fails globalHelpSet keeps its previous value, or stays null on the first call
         // and the loop below throws.
         globalHelpSet = new HelpSet(HelpSet.class.getClassLoader(), url);
      } catch (HelpSetException e1) {
         SysLogger.getLogger(HelpUtils.class).warn("Can't init help set", e1);
      }
      
      //-Init global help set with all services
      Collection<HelpDescriptor> services = ServiceController.getServices(Activator.context, HelpDescriptor.class);
      Map.ID homeId = null;
      for (HelpDescriptor desc : services) {
         try {
            HelpSet set = new HelpSet(desc.classLoader, desc.resource);
            // The last contributed set with a home ID wins, since later ones overwrite homeId.
            if (set.getHomeID() != null)
               homeId = set.getHomeID();
            //Skip a help set with the same title as the global one
            if (!globalHelpSet.getTitle().equals(set.getTitle()))
               globalHelpSet.add(set);
         } catch (HelpSetException e) {
            SysLogger.getLogger(HelpUtils.class).warn("Can't init help set", e);
         }
      }
      // Without a contributed home ID the main set's own home ID stays in effect.
      if (homeId != null)
         globalHelpSet.setHomeID(homeId.getIDString());
      return globalHelpSet;
   }
   
}
