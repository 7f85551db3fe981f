/*
 * Callback for objects that react when the shared environment's stream is replaced.
 */
package com.calrotec.wsnlibrary.netmodel.wsndemo.ui;

public interface WSNDemoEnvironmentListener {
  
  void environmentChanged();
}
