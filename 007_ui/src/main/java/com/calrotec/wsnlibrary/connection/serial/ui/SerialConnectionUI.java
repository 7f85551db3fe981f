/*
 * Builds a Swing panel for choosing a serial port and its line parameters, and turns those choices
 * into a SerialDescriptor or a Connection. Parameter values pass through per-class user
 * Preferences: the constructor and setParameters seed them, the parameter combos read them when
 * built, acceptPopup writes the combos back, and createDescriptor builds the descriptor from the
 * preferences rather than from the widgets. In extender mode the panel shows only the port combo
 * and an edit button that opens a modal dialog; otherwise the combos sit inline and are saved on
 * each createDescriptor. The port list is read again from the factory each time its popup opens.
 */
package com.calrotec.wsnlibrary.connection.serial.ui;

import com.calrotec.wsnlibrary.RunInfo;
import com.calrotec.wsnlibrary.connection.Connection;
import com.calrotec.wsnlibrary.connection.serial.SerialConnection;
import com.calrotec.wsnlibrary.connection.serial.SerialConnectionFactory;
import com.calrotec.wsnlibrary.connection.serial.SerialDescriptor;
import com.calrotec.wsnlibrary.connection.ui.ConnectionUI;
import com.calrotec.wsnlibrary.syslogger.SysLogger;
import com.calrotec.wsnlibrary.ui.GBC;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Serial connection UI implementation.
 * 
 */
public class SerialConnectionUI implements ConnectionUI<SerialDescriptor> {

    /**
     * Factory for serial connections and available ports.
     */
    private SerialConnectionFactory connectionFactory = null;

    /**
     * The five parameter combos are replaced by every createPortParamsPanel call; in extender mode
     * they stay null until the edit dialog first opens, which is why other code touches them only
     * in inline mode or from that dialog.
     */
    private JComboBox dataBitsText;

    private JComboBox stopBitsText;

    private JComboBox parityText;

    private JComboBox bitRateText;

    private JComboBox hwContrText;

    /**
     * Root component handed out by getComponent; its setEnabled override passes the state on to
     * the child controls.
     */
    private JPanel panel;

    private JComboBox port;

    /**
     * Chooses between the edit-button dialog (true) and the inline parameter combos (false).
     */
    private boolean withExtender = false;

    /**
     * Created only in extender mode.
     */
    private JButton extendedButton;

    /**
     * Default constructor.
     */
    public SerialConnectionUI() {
        // No connection to copy from, so the values come from preferences alone; uses extender
        // mode.
        this(null, true);
    }

    /**
     * Constructor on specified connection.
     * 
     * @param connection to copy parameter from
     */
    public SerialConnectionUI(Connection connection) {
        this(connection, true);
    }

    /**
     * Constructor on specified connection.
     * 
     * @param connection to copy parameter from
     * @param withExtender shows, if parameters will be editable in a separate window or not
     */
    public SerialConnectionUI(Connection connection, boolean withExtender) {

        this.withExtender = withExtender;

        // Must exist before refreshPortList runs at the end of this constructor.
        connectionFactory = new SerialConnectionFactory();

        port = new JComboBox();
        port.setBackground(Color.white);

        port.addPopupMenuListener(new PopupMenuListener() {

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {

            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {

            }

            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // The port list is scanned again just before it opens so newly attached ports
                // appear; the current choice is passed by its display text so that it stays
                // selected if it is still present.
                String selected = "";
                if (port.getSelectedItem() != null) {
                    selected = port.getSelectedItem().toString();
                }
                refreshPortList(selected);
            }
        });

        panel = new JPanel() {
            private static final long serialVersionUID = 1L;

            @Override
            public void setEnabled(boolean enabled) {
                // JPanel.setEnabled does not reach child components, so the port combo and either
                // the edit button or the five inline combos are switched here by hand.
                super.setEnabled(enabled);
                port.setEnabled(enabled);
                if (withExtender) {
                    extendedButton.setEnabled(enabled);
                } else {
                    bitRateText.setEnabled(enabled);
                    dataBitsText.setEnabled(enabled);
                    stopBitsText.setEnabled(enabled);
                    parityText.setEnabled(enabled);
                    hwContrText.setEnabled(enabled);
                }
            }
        };

        panel.setLayout(new GridBagLayout());

        // Row 0 holds the label, the port combo that takes all extra width, and in extender mode
        // the edit button in column 2.
        panel.add(new JLabel("Port"), new GBC(0, 0).setAnchor(GBC.WEST).setInsetsR(10));
        panel.add(port, new GBC(1, 0).setFill(GBC.HORIZONTAL).setWeight(1d, 0d));

        if (withExtender) {
            // The icon is loaded as a resource through this class's class loader.
            Icon extendedButtonIcon = new ImageIcon(getClass().getClassLoader().getResource("images/edit.png"));
            extendedButton = new JButton(extendedButtonIcon){
                private static final long serialVersionUID = 191106270235787963L;
                @Override
                public Dimension getPreferredSize() {
                    // Keeps the default height but narrows the button to the icon plus 4 pixels,
                    // e.g. a 16-pixel icon gives a width of 20.
                    Dimension d=super.getPreferredSize();
                    d.width=extendedButtonIcon.getIconWidth()+4;
                    return d;
                }
            };
            panel.add(extendedButton, new GBC(2, 0));

            extendedButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Popup
                    Window w=SwingUtilities.windowForComponent(panel);
                    // The dialog is owned by the window that holds the panel and is modal, so
                    // setVisible blocks until OK or Cancel disposes it.
                    final JDialog dialog = new JDialog(w);
                    dialog.setModal(true);
                    dialog.setTitle("Extended parameters");

                    // The combos are rebuilt on each opening, so they show the current preferences
                    // and any edits from a cancelled dialog are dropped.
                    JPanel paramsPanel = createPortParamsPanel();

                    JButton ok = new JButton("Ok");
                    ok.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // Only OK stores the combo values; Cancel closes without saving.
                            acceptPopup();
                            dialog.dispose();
                        }
                    });

                    JButton cancel = new JButton("Cancel");
                    cancel.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            dialog.dispose();
                        }
                    });

                    JPanel pan = new JPanel(new GridBagLayout());
                    pan.add(paramsPanel, new GBC(0, 0, 2, 1).setFill(GBC.HORIZONTAL).setWeight(1d, 1d).setAnchor(GBC.NORTH).setInsets(4, 4, 0, 4));
                    pan.add(new JSeparator(SwingConstants.HORIZONTAL), new GBC(0, 1, 2, 1).setFill(GBC.HORIZONTAL).setWeight(1d, 0d).setInsetsB(4).setInsetsT(20));
                    // The weight on OK's cell takes the spare width and the EAST anchor pushes OK
                    // against Cancel at the right edge.
                    pan.add(ok, new GBC(0, 2).setWeight(1d, 0d).setAnchor(GBC.EAST).setInsetsR(2).setInsetsB(4));
                    pan.add(cancel, new GBC(1, 2).setInsetsR(2).setInsetsB(4));
                    
                    dialog.setContentPane(pan);

                    dialog.pack();
                    dialog.setLocationRelativeTo(w);
                    dialog.setVisible(true);

                }
            });
        } else {
            // Inline mode puts the parameter grid in row 1, spanning the label and port columns.
            panel.add(createPortParamsPanel(), new GBC(0, 1, 2, 1).setFill(GBC.BOTH).setWeight(1d, 1d).setInsetsT(10));
        }

        Preferences preferences = RunInfo.get().getUserPreferences(getClass());

        // Last saved port name, COM1 if none has been stored.
        String portName = preferences.get("port", "COM1");

        // Values from an existing serial connection overwrite the stored preferences, but only
        // when this constructor is called with one. The inline panel has already read preferences
        // by this point, so its combos are set to the connection's values as well.
        if (connection != null && connection instanceof SerialConnection) {
            if (!withExtender) {
                selectParams(((SerialConnection) connection).getDescriptor());
            }
            preferences.put("bitrate", String.valueOf(((SerialConnection) connection).getDescriptor().getBitrate()));
            preferences.put("databits", ((SerialConnection) connection).getDescriptor().getDataBitsString());
            preferences.put("stopbits", ((SerialConnection) connection).getDescriptor().getStopBitsString());
            preferences.put("parity", ((SerialConnection) connection).getDescriptor().getParityString());
            preferences.put("hwcont", ((SerialConnection) connection).getDescriptor().getHWControlString());

        }

        // The initial selection comes from the saved port name, not from the connection; if that
        // port is not available, the first port is selected.
        refreshPortList(portName);

    }
    
    /**
     * Clears the combo, asks the factory to rescan, and adds every available port. It selects the
     * port whose text equals selected, e.g. "COM3" among COM1 and COM3 picks COM3, while "COM9"
     * falls back to COM1. If several ports match, the last one wins, and an empty list leaves
     * nothing selected, which validate reports as invalid.
     */
    private void refreshPortList(String selected) {

        SerialDescriptor selectedPort = null;
        port.removeAllItems();
        connectionFactory.refreshAvailablePortList();
        for (SerialDescriptor desc : connectionFactory.getAvailablePorts()) {

            if (desc.toString().equals(selected)) {
                selectedPort = desc;
            }

            port.addItem(desc);
        }

        if (selectedPort != null) {
            port.setSelectedItem(selectedPort);
        } else {
            if (port.getModel().getSize() > 0) {
                port.setSelectedIndex(0);
            }
        }

    }

    /**
     * Selects the descriptor's parameters in the five parameter combos.
     */
    private void selectParams(SerialDescriptor d) {
        // An uneditable JComboBox ignores a value that is not in its list, so an unlisted value
        // such as a bit rate of 4800 leaves the previous choice in place.
        bitRateText.setSelectedItem(String.valueOf(d.getBitrate()));
        dataBitsText.setSelectedItem(d.getDataBitsString());
        stopBitsText.setSelectedItem(d.getStopBitsString());
        parityText.setSelectedItem(d.getParityString());
        hwContrText.setSelectedItem(d.getHWControlString());
    }

    /**
     * Create a serial port parameters panel.
     * 
     * @return the panel
     */
    public JPanel createPortParamsPanel() {
        // Choices are strings and are matched by equal text, so stored preferences must use
        // exactly these spellings, e.g. "38400".
        bitRateText = new JComboBox(new String[] { "9600", "14400", "19200", "38400", "57600", "115200", "230400", "500000", "1152000" });
        bitRateText.setBackground(Color.white);
        dataBitsText = new JComboBox(new String[] { "8", "7", "6", "5" });
        dataBitsText.setBackground(Color.white);
        stopBitsText = new JComboBox(new String[] { "1", "1.5", "2", });
        stopBitsText.setBackground(Color.white);
        parityText = new JComboBox(new String[] { "None", "Odd", "Even", "Mark", "Space" });
        parityText.setBackground(Color.white);
        hwContrText = new JComboBox(new String[] { "None", "Xon/Xoff", "Hardware" });
        hwContrText.setBackground(Color.white);

        Preferences preferences = RunInfo.get().getUserPreferences(getClass());
        // At this point the first entry is selected; a stored value missing from a list leaves it
        // so, e.g. "4800" keeps "9600".
        bitRateText.setSelectedItem(preferences.get("bitrate", "38400"));
        dataBitsText.setSelectedItem(preferences.get("databits", "8"));
        stopBitsText.setSelectedItem(preferences.get("stopbits", "1"));
        parityText.setSelectedItem(preferences.get("parity", "None"));
        hwContrText.setSelectedItem(preferences.get("hwcont", "None"));

        JPanel panel = new JPanel();
        // Zero rows with two columns lets the grid grow one row per label and combo pair.
        panel.setLayout(new GridLayout(0, 2));

        panel.add(new JLabel("Bit rate"));
        panel.add(bitRateText);
        panel.add(new JLabel("Data bits"));
        panel.add(dataBitsText);
        panel.add(new JLabel("Stop bits"));
        panel.add(stopBitsText);
        panel.add(new JLabel("Parity"));
        panel.add(parityText);
        panel.add(new JLabel("HW conrol"));
        panel.add(hwContrText);

        return panel;
    }

    /**
     * Writes the five combo selections to preferences; the combos must already exist from
     * createPortParamsPanel.
     */
    public void acceptPopup() {
        Preferences preferences = RunInfo.get().getUserPreferences(getClass());
        preferences.put("bitrate", bitRateText.getSelectedItem().toString());
        preferences.put("databits", dataBitsText.getSelectedItem().toString());
        preferences.put("stopbits", stopBitsText.getSelectedItem().toString());
        preferences.put("parity", parityText.getSelectedItem().toString());
        preferences.put("hwcont", hwContrText.getSelectedItem().toString());
        try {
            // A failed flush is only logged; the values remain in the in-memory node, which
            // createDescriptor reads next.
            preferences.flush();
        } catch (BackingStoreException e1) {
            SysLogger.getLogger(getClass()).warn("Can't save preferences", e1);
        }

    }

    /**
     * @see com.calrotec.wsnlibrary.connection.ui.ConnectionUI#createConnection()
     */
    public Connection createConnection() {
        if (connectionFactory != null) {
            return connectionFactory.createConnection(createDescriptor());
        }
        return null;
    }

    /**
     * @see com.calrotec.wsnlibrary.connection.ui.ConnectionUI#createDescriptor()
     */
    @Override
    public SerialDescriptor createDescriptor() {
        // Inline mode has no OK button, so the visible combos are saved here; extender mode relies
        // on the values the dialog's OK stored.
        if (!withExtender) {
            acceptPopup();
        }

        Preferences preferences = RunInfo.get().getUserPreferences(getClass());
        // A port must be selected (see validate); getSelectedItem returns null when the list is
        // empty.
        preferences.put("port", port.getSelectedItem().toString());
        try {
            preferences.flush();
        } catch (BackingStoreException e1) {
            SysLogger.getLogger(getClass()).warn("Can't save preferences", e1);
        }
        // Both modes build the descriptor the same way, from preferences, reading back the port
        // just stored.
        SerialDescriptor descriptor = new SerialDescriptor(preferences.get("port", "COM1"));

        descriptor.setDataBitsString(preferences.get("databits", "8"));
        // Integer.decode parses the listed decimal strings, e.g. "115200" becomes 115200.
        descriptor.setBitrate(Integer.decode(preferences.get("bitrate", "38400")));
        descriptor.setStopBitsString(preferences.get("stopbits", "1"));
        descriptor.setParityString(preferences.get("parity", "None"));
        descriptor.setHWControlString(preferences.get("hwcont", "None"));

        return descriptor;
    }

    /**
     * @see com.calrotec.wsnlibrary.connection.ui.ConnectionUI#getComponent()
     */
    public JComponent getComponent() {
        // The same panel instance is returned on every call.
        return panel;
    }

    /**
     * @see com.calrotec.wsnlibrary.connection.ui.ConnectionUI#getConnectionType()
     */
    public String getConnectionType() {
        // Matches the type the factory registers under, so UI and service agree.
        return "Serial";
    }

    /**
     * @see com.calrotec.wsnlibrary.connection.ui.ConnectionUI#validate()
     */
    public boolean validate() {
        // Every field is picked from a fixed list; only a missing port makes the input invalid.
        return port.getSelectedItem() != null;
    }

    /**
     * @see com.calrotec.wsnlibrary.connection.ui.ConnectionUI#setParameters(java.lang.String)
     */
    public void setParameters(String connectionString) {
        // Set the correct port in the combo
        SerialDescriptor d = connectionFactory.createDescriptor(connectionString);
        // When the factory yields no descriptor for the string, the UI is left as it was.
        if (d != null) {

            // Selects the port whose display text equals the descriptor's port name, or the first
            // available one if it is not present.
            refreshPortList(d.getPort());
            // Only the extender mode writes the parameters to preferences here. In inline mode the
            // visible combos are set instead and are saved on the next createDescriptor.
            if (withExtender) {
                Preferences preferences = RunInfo.get().getUserPreferences(getClass());
                preferences.put("bitrate", String.valueOf(d.getBitrate()));
                preferences.put("databits", d.getDataBitsString());
                preferences.put("stopbits", d.getStopBitsString());
                preferences.put("parity", d.getParityString());
                preferences.put("hwcont", d.getHWControlString());
            } else {
                selectParams(d);
            }
        }
    }
}
