/*
 * Base class for preference pages. It resolves a user Preferences node for a given class through
 * RunInfo on first use and flushes that node on request. It derives a display name from the page
 * path and sends change notifications to registered listeners. Subclasses read and write through
 * getStorage, call flushStorage to persist, and call firePreferencesChanged when their controls
 * change. Listeners are kept in a copy-on-write list, so a listener can be added or removed while
 * notification is running.
 */
package com.calrotec.wsnlibrary.ui;

import com.calrotec.wsnlibrary.RunInfo;
import com.calrotec.wsnlibrary.syslogger.SysLogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class AbstractPreferencesPage implements PreferencesPage {

  private transient Preferences prefs;

  private transient List<ChangeListener> listeners;

  private final transient Class<?> prefsClass;

  private SysLogger log = SysLogger.getLogger(getClass());

  public AbstractPreferencesPage(Class<?> prefsClass) {
    listeners = new CopyOnWriteArrayList<ChangeListener>();
    this.prefsClass = prefsClass;
  }

  /**
   * Initializes this preferences storage for current plugin class loader and
   * returns it or returns this preferences storage if already initialized
   * 
   * @return class loader node for current plugin
   */
  public Preferences getStorage() {
    // The node is resolved on the first call, not in the constructor, and later calls return the
    // same node.
    if (prefs == null) {
      prefs = RunInfo.get().getUserPreferences(prefsClass);
    }
    return prefs;
  }

  /**
   * Tries to flush the preferences, if any have been changed.
   */
  public void flushStorage() {
    // If getStorage was never called there is nothing to save. A BackingStoreException is logged
    // as a warning and not thrown.
    if (prefs != null) {
      try {
        prefs.flush();
      } catch (BackingStoreException e) {
        SysLogger.getLogger(getClass()).warn("Can't save preferences", e);
      }
    }
  }

  public String toString() {
    String name = "";
    // Only the last path segment is kept: "Views/Network" gives "Network" and "Confirmations"
    // gives the whole path. A slash at index 0 also keeps the whole path.
    int index = getPath().lastIndexOf("/");
    if (index > 0) {
      name = getPath().substring(index + 1);
    } else {
      name = getPath();
    }
    return name;
  }

  public void addChangeListener(ChangeListener changeListener) {
    listeners.add(changeListener);
  }

  public void removeChangeListener(ChangeListener changeListener) {
    listeners.remove(changeListener);
  }

  public void firePreferencesChanged() {
    // Each listener gets its own event. An exception from one listener is logged, and the
    // remaining listeners are still notified.
    for (ChangeListener listener : listeners) {
      try {
        listener.stateChanged(new ChangeEvent(this));
      } catch (Exception e) {
        log.error("Failed to notify change listener", e);
      }
    }
  }
}
