/*
 * Toggle action that, while on, logs raw bytes received on the current stream's connection monitor
 * to packets.log, writing a wait line and a hex line per chunk. It reads the stream from the
 * shared WSNDemoEnvironment and, once enabled, listens for stream changes so logging follows a
 * reconnect.
 */
package com.calrotec.wsnlibrary.netmodel.wsndemo.ui;

import com.calrotec.wsnlibrary.ServiceController;
import com.calrotec.wsnlibrary.connection.DataListener;
import com.calrotec.wsnlibrary.protocol.wsndemo.DefaultWSNDemoXMLStream;
import com.calrotec.wsnlibrary.syslogger.SysLogger;

import java.awt.event.ActionEvent;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class LogAction extends AbstractAction implements WSNDemoEnvironmentListener {
  private static final long serialVersionUID = 7732189709237497132L;
  
  private boolean selected;
  /**
   * Kept after logging is turned off so the same listener can be detached, and reused by
   * environmentChanged if still set.
   */
  private LogDataListener dataListener;
  private boolean registered;
  
  public LogAction(String title) {
    this.selected = false;
    this.dataListener = null;
    putValue(Action.NAME, title);
    putValue(Action.SHORT_DESCRIPTION, "Log received packets");
    return;
  }
  
  public void actionPerformed(ActionEvent e) {
    // The first enable registers this object as an environment listener; it stays registered and
    // ignores stream changes while disabled.
    selected = !selected;
    if (selected) {
      DefaultWSNDemoXMLStream stream = ServiceController.getService(Activator.context, WSNDemoEnvironment.class).getStream();
      if (stream != null) {
        // Each enable with a stream present creates a new listener, which opens packets.log again;
        // FileWriter without append truncates the file.
        dataListener = new LogDataListener();
        stream.getConnectionMonitor().addDataListener(dataListener);
      }
      if (!registered) {
        ServiceController.getService(Activator.context, WSNDemoEnvironment.class).addEnvironmentListener(this);
        registered = true;
      }
    } else {
      DefaultWSNDemoXMLStream stream = ServiceController.getService(Activator.context, WSNDemoEnvironment.class).getStream();
      // Nothing to detach when no stream exists.
      if (stream != null)
        stream.getConnectionMonitor().removeDataListener(dataListener);
    }
    return;
  }

  public void environmentChanged() {
    DefaultWSNDemoXMLStream stream = ServiceController.getService(Activator.context, WSNDemoEnvironment.class).getStream();
    if (selected && stream != null) {
      if (dataListener == null)
        dataListener = new LogDataListener();
      // Runs when a new stream is set in the environment, as ConnectAction does. The existing
      // listener, with its open writer, is attached to the new stream's monitor.
      stream.getConnectionMonitor().addDataListener(dataListener);
    }
  }
  
  private class LogDataListener implements DataListener {
    private SysLogger logger;
    private BufferedWriter writer;
    private long time;
    
    public LogDataListener() {
      logger = SysLogger.getLogger(LogDataListener.class);
      time = System.currentTimeMillis();
      try {
        // If the file cannot be opened, the writer stays null and processData ignores all data.
        writer = new BufferedWriter(new FileWriter("packets.log"));
      } catch (IOException ex) {
        logger.error("", ex);
        writer = null;
      }
      return;
    }
    
    public void processData(ByteBuffer buffer) {
      if (writer == null)
        return;
      try {
        // Milliseconds since the previous chunk, or since this listener was created for the first
        // chunk; negative values are clamped to 0.
        long wait = System.currentTimeMillis() - time;
        if (wait < 0)
          wait = 0;
        writer.write("Wait:" + wait + "\n");
        StringBuffer sb = new StringBuffer(buffer.remaining() * 2);
        while (buffer.hasRemaining()) {
          // Masking with 0xFF maps the signed byte to 0..255, so byte -85 prints as AB. The loop
          // consumes the buffer up to its limit.
          String hex = String.format("%02X", 0xFF & buffer.get());
          sb.append(hex);
        }
        time = System.currentTimeMillis();
        writer.write("Data:" + sb + "\n");
        writer.flush();
      } catch (Exception ex) {
        logger.error("", ex);
        // Stop logging after a write failure
        try {
          writer.close();
        } catch (IOException closeEx) {
          logger.error("", closeEx);
        } finally {
          writer = null;
        }
      }
    }
  }
}
