/*
 * Shared holder of the current DefaultWSNDemoXMLStream. setStream replaces the stream and tells
 * each registered WSNDemoEnvironmentListener at once, on the caller's thread, while the listener
 * list is locked.
 */
package com.calrotec.wsnlibrary.netmodel.wsndemo.ui;

import com.calrotec.wsnlibrary.protocol.wsndemo.DefaultWSNDemoXMLStream;

import java.util.LinkedList;

public class WSNDemoEnvironment {

  private DefaultWSNDemoXMLStream stream;
  
  /**
   * Created on the first addEnvironmentListener call, so it is null until a listener registers.
   */
  private LinkedList<WSNDemoEnvironmentListener> listeners;
  
  public WSNDemoEnvironment() {
    stream = null;
    return;
  }


  public DefaultWSNDemoXMLStream getStream() {
    return stream;
  }

  public void setStream(DefaultWSNDemoXMLStream stream) {
    // Listeners are notified even when the same stream is set again or the stream is null.
    this.stream = stream;
    notifyListeners();
    return;
  }
  
  protected void notifyListeners() {
    if (listeners != null) {
      synchronized (listeners) {
        for (WSNDemoEnvironmentListener listener : listeners)
          listener.environmentChanged();
      }
    }
    return;
  }
  
  public void addEnvironmentListener(WSNDemoEnvironmentListener listener) {
    if (listeners == null)
      listeners = new LinkedList<WSNDemoEnvironmentListener>();
    synchronized (listeners) {
      listeners.add(listener);
    }
    return;
  }
  
  public void removeEnvironmentListener(WSNDemoEnvironmentListener listener) {
    if (listeners != null) {
      synchronized (listeners) {
        listeners.remove(listener);
      }
    }
    return;
  }
}
