/*
 * Lets the user pick connection settings in a modal dialog and, on OK, replaces the current packet
 * stream. The old stream from the shared WSNDemoEnvironment is disconnected and the network model
 * cleared. A new stream is then created from the dialog, connected, wired to the model and
 * published back to the environment.
 */
package com.calrotec.wsnlibrary.netmodel.wsndemo.ui;

import com.calrotec.wsnlibrary.ServiceController;
import com.calrotec.wsnlibrary.protocol.PacketStream;
import com.calrotec.wsnlibrary.protocol.wsndemo.DefaultWSNDemoXMLStream;
import com.calrotec.wsnlibrary.protocol.wsndemo.ui.WSNDemoUI;
import com.calrotec.wsnlibrary.ui.EscapeDialog;
import com.calrotec.wsnlibrary.ui.PluginsViewRegistry;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class ConnectAction extends AbstractAction {
  private static final long serialVersionUID = 7732189709237497132L;

  /**
   * Set only by the OK button; closing the dialog any other way leaves it false, so nothing is
   * reconnected.
   */
  private boolean ok;
  private PacketStream stream = null;

  public ConnectAction(String name) {
    putValue(Action.NAME, name);
    putValue(Action.SHORT_DESCRIPTION, "Connect");
  }

  public PacketStream getStream() {
    return stream; 
  }

  public void actionPerformed(ActionEvent e) {
    WSNDemoUI ui = new WSNDemoUI(null);

    final JDialog dialog = new EscapeDialog((JFrame)null);
    dialog.setTitle("Connect");
    dialog.setResizable(false);
    dialog.setBounds(100, 100, 250, 170);
    dialog.setLayout(new BorderLayout());

    dialog.add(ui.getComponent());

    JButton btn = new JButton("OK");
    ok = false;
    btn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dialog.dispose();
        ok = true;
      }

    });
    dialog.add(btn, BorderLayout.SOUTH);
    dialog.setModal(true);
    // The dialog is modal, so setVisible blocks here until it is disposed, and only then is ok
    // checked.
    dialog.setVisible(true);

    if (ok) {
      try {
        PluginsViewRegistry p = new PluginsViewRegistry();
        // If no view with this ID is found, nothing changes and no message appears.
        WSNDemoNetView view = (WSNDemoNetView)p.getView("com.calrotec.wsnlibrary.netmodel.wsndemo.ui");
        if (view != null) {
          // The old stream is disconnected and nodes cleared before the new stream starts
          // delivering packets.
          // The stream the last Connect entry made, whichever entry that was
          stream = ServiceController.getService(Activator.context, WSNDemoEnvironment.class).getStream();
          if (stream != null)
            stream.disconnect();
          view.getWSNDemoNetModel().removeAllNodes();
          // The model is attached only after connect succeeds. If creation or connect throws, the
          // old stream is already disconnected and the nodes cleared, and the catch shows the
          // error.
          stream = ui.createPacketStream();
          stream.connect();
          stream.getInputStream().addPacketListener(view.getWSNDemoNetModel());
          // Publishing notifies environment listeners such as LogAction. A stream that is not a
          // DefaultWSNDemoXMLStream fails this cast and ends in the error dialog.
          ServiceController.getService(Activator.context, WSNDemoEnvironment.class).setStream((DefaultWSNDemoXMLStream)stream);
        }
      } catch (Exception ex) {
        JOptionPane.showMessageDialog(null, "Can't connect","Connection error",JOptionPane.ERROR_MESSAGE);
      }
    }
  }
}
