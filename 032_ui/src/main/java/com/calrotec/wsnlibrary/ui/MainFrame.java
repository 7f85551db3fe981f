/*
 * Main application window. The constructor binds the Workspace to this frame, then reads this
 * class's user preferences to apply the saved look and feel and restore the bounds. It also
 * installs listeners that save the frame state. The look and feel is chosen by matching the stored
 * class name against the LafDescriptor services registered by Activator. A CompaundUiClassLoader
 * is installed so UI classes resolve from the LAF's loader and from any UI class loader services.
 * The saved extended state is only read here; MainFrameRunner applies it through getWinState after
 * the frame is shown.
 */
package com.calrotec.wsnlibrary.ui;

import com.calrotec.wsnlibrary.RunInfo;
import com.calrotec.wsnlibrary.ServiceController;
import com.calrotec.wsnlibrary.syslogger.SysLogger;

import java.awt.event.HierarchyBoundsAdapter;
import java.awt.event.HierarchyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * This class represents main application frame.
 * 
 */
public class MainFrame extends JFrame {

  /**
   * Stays -1 until the constructor reads the saved extended state.
   */
  private int winState = -1;

  private static final long serialVersionUID = -8088654112278882899L;
  
  private SysLogger logger = SysLogger.getLogger(getClass());
  
  /**
   * This is the default constructor
   */
  public MainFrame() {
    super();
    
    // Workspace.get(), used by the window listeners and getWorkspace, depends on this binding.
    Workspace.init(this);
    
    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    
    Preferences prefs = RunInfo.get().getUserPreferences(MainFrame.this.getClass());
    setLaf(prefs);
    
    setWindowState(prefs);
    
    setWindowListeners();
  }

  private void setLaf(Preferences prefs) {
    // Falls back to the system LAF class name. If that class equals the cross-platform one,
    // Activator registered it only as "Default", but the lookup still matches because the filter
    // uses the class name, not the label.
    String lafClassName = prefs.get("LookAndFeel", UIManager.getSystemLookAndFeelClassName());
    LafDescriptor lafDescr = ServiceController.getService(Activator.context, 
                                                          LafDescriptor.class, 
                                                          "(LookAndFeel=" + lafClassName + ")");
    
    // When no descriptor matches, the current LAF stays, but the component tree is still updated
    // below.
    if (lafDescr != null) {
      try {
        ClassLoader compaundUiClassLoader = new CompaundUiClassLoader(lafDescr.getClassLoader());
        
        // Swing's UIDefaults uses the "ClassLoader" entry to load UI delegate classes. Setting it
        // in both tables covers lookups made through either table.
        UIManager.getDefaults().put("ClassLoader", compaundUiClassLoader);
        UIManager.getLookAndFeelDefaults().put("ClassLoader", compaundUiClassLoader);
        
        UIManager.setLookAndFeel(lafDescr.createLaf());
      } catch (Exception e) {
        logger.error("Failed to set LAF \"" + lafDescr + "\"", e);
      }
    }
    
    // Reapplies the UI delegates to this frame's existing components after the LAF change.
    SwingUtilities.updateComponentTreeUI(this);
  }
  
  private void setWindowState(Preferences prefs) {
    // Falls back to JFrame.NORMAL when no state is stored.
    winState = prefs.getInt("--frameExtendedState", JFrame.NORMAL);
    
    // On the first run the frame opens at 100,100 with a size of 700 by 500.
    setBounds(prefs.getInt("x", 100), 
              prefs.getInt("y", 100),
              prefs.getInt("width", 700), 
              prefs.getInt("height", 500));
  }
  
  /**
   * Stores the frame state and, unless maximized, its bounds.
   */
  public void saveState() {
    Preferences prefs = RunInfo.get().getUserPreferences(MainFrame.this.getClass());
    
    prefs.putInt("--frameExtendedState", getExtendedState());
    
    // While maximized, the bounds are not overwritten, so the last normal-size bounds remain
    // stored for the next un-maximized start.
    if (getExtendedState() != JFrame.MAXIMIZED_BOTH) {
      prefs.putInt("x", getX());
      prefs.putInt("y", getY());
      prefs.putInt("width", getWidth());
      prefs.putInt("height", getHeight());
    }
    
    try {
      prefs.flush();
    } catch (BackingStoreException e) {
      logger.warn("Can't save preferences", e);
    }
  }
  
  private void setWindowListeners() {
    // Bounds are saved on every resize of the content pane's ancestors, not only when the window
    // closes.
    getContentPane().addHierarchyBoundsListener(new HierarchyBoundsAdapter() {
  
      @Override
      public void ancestorResized(HierarchyEvent e) {
        super.ancestorResized(e);
        saveState();
      }
    });
    
    addWindowListener(new WindowAdapter() {
  
      /** WindowClosed Event */
      @Override
      public void windowClosed(WindowEvent e) {
        // Closing and closed do the same work, so the workspace is closed and the state saved
        // whichever of the two events arrives.
        Workspace.get().close();
        saveState();
      }
  
      /** WindowClosing Event */
      @Override
      public void windowClosing(WindowEvent e) {
        Workspace.get().close();
        saveState();
      }
  
      /** WindowOpened Event */
      @Override
      public void windowOpened(WindowEvent e) {
        // Any splash frame registered as a service is hidden and disposed once this frame first
        // opens.
        JFrame splashFrame =
            ServiceController.getService(Activator.context, 
                                         JFrame.class, 
                                         "(SplashScreen=SplashScreen)");
        if (splashFrame != null) {
          splashFrame.setVisible(false);
          splashFrame.dispose();
        }
      }
    
    });
  }
  
  /**
   * @return The workspace linked to this frame
   */
  public Workspace getWorkspace() {
    return Workspace.get();
  }
  
  /**
   * @return get information about saved window state
   */
  public int getWinState() {
    return winState;
  }
  
}
