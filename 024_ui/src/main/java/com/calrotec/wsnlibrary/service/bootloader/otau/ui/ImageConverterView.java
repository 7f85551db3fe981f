/*
 * Converts an srec firmware file into a .zigbee image and edits the header fields of such images
 * in a Swing panel. The fields are seeded from per-class user preferences, which
 * appplyStartupLineParams overwrites from the command line before they are read. The Convert
 * button builds a fresh OTAUFile from the fields and writes it. LoadAction, SaveAction and
 * SaveAsAction share the current `file` and the `saveActions` list: a successful load enables
 * every registered save action. constructView must run before any action, because it creates the
 * text fields that fillFileFields and fillFieldsFromFile read and write.
 */
package com.calrotec.wsnlibrary.service.bootloader.otau.ui;

import com.calrotec.wsnlibrary.RunInfo;
import com.calrotec.wsnlibrary.service.bootloader.otau.OTAUFile;
import com.calrotec.wsnlibrary.syslogger.SysLogger;
import com.calrotec.wsnlibrary.ui.AbstractView;
import com.calrotec.wsnlibrary.ui.components.FileSelector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.MaskFormatter;

/**
 * View containing all controls for editing ZigBee files.
 * It creates a UI panel for controlling ZigBee file parameters.
 */
public class ImageConverterView extends AbstractView {

    /**
     * Command-line keys read by appplyStartupLineParams; their values become the stored srec path
     * and the default save folder and file name.
     */
    private static final String PARAM_SREC = "--srec";
    private static final String PARAM_ZIGBEE = "--zigbee";

	/**
	 * Preference node holding the keys srecFilePath, saveFolder, zigbeeFileName, eepromSize and
	 * the field defaults read in constructView.
	 */
	private Preferences prefs = RunInfo.get().getUserPreferences(getClass());
    private SysLogger logger = SysLogger.getLogger(getClass());

    public static final String ID = "com.calrotec.wsnlibrary.service.bootloader.otau.ui";

	/**
	 * Stays null if the MaskFormatter cannot be built, and then the header field never appears in
	 * the panel.
	 */
	private JFormattedTextField headerString = null;
    /**
     * Current image, null until Convert or a load replaces it; the save actions use it and are
     * enabled only after a load has set it.
     */
    private OTAUFile file = null;

    private JFormattedTextField manufacturerTextField;
    private JFormattedTextField imageTypeTextField;
    private JFormattedTextField appVerTextField;
    private JFormattedTextField appBuildTextField;
    private JFormattedTextField stackVerTextField;
    private JFormattedTextField stackBuildTextField;
    private JFormattedTextField eepromSizeField;
    private JCheckBox eraseEepromCheckbox;
    /**
     * Any thread may add or remove actions; LoadAction locks this list while iterating, as a
     * synchronized list requires.
     */
    private List<AbstractAction> saveActions = Collections.synchronizedList(new LinkedList<AbstractAction>());

    private FileSelector loadSelector;
    
    public String getName() {
        return "Image converter";
    }

    /**
     * Add save action.
     * When a file is opened all save actions in list become enabled.
     * @param saveAction the save action
     */
    public void addSaveAction(AbstractAction saveAction) {
        saveActions.add(saveAction);
    }

    /**
     * Remove save action.
     * See {@link #addSaveAction(javax.swing.AbstractAction) }.
     * @param saveAction the save action
     */
    public void removeSaveAction(AbstractAction saveAction) {
        saveActions.remove(saveAction);
    }

    /**
     * This method creates panel with ZigBee file parameters and action buttons.
     * @return JComponent interface of the JPanel included ZigBee file parameters and action buttons.
     */
    public JComponent constructView() {
        
        // Runs before any preference is read below, so paths given on the command line win over
        // stored ones.
        if(RunInfo.get().getStartupParameters() != null) {
            appplyStartupLineParams();
        }
        
        final  JPanel panel = new JPanel(new BorderLayout());

        Box compBox=Box.createVerticalBox();
        
        
        // Load fields
        String defaultPath = prefs.get("srecFilePath", "");
        loadSelector = new FileSelector(defaultPath, "srec", false);
        // Stores every path change, so the next construction of the view starts from the last
        // chosen srec file.
        loadSelector.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                prefs.put("srecFilePath", loadSelector.getFile());
            }
        });
        loadSelector.setPreferredSize(new Dimension(0, 50));
        loadSelector.setMaximumSize(new Dimension(10000, 50));
        
        loadSelector.setBorder(BorderFactory.createTitledBorder("Select srec file"));
        compBox.add(loadSelector);
        
        //EEPROM fields
        JPanel eepromBlock= new JPanel();
        eepromBlock.setBackground(Color.white);
        eepromBlock.setLayout(new BoxLayout(eepromBlock,BoxLayout.X_AXIS));
        eepromBlock.setBorder(BorderFactory.createTitledBorder("EEPROM"));
        
        
        // Defaults to 4*1024 = 4096 when no size has been stored.
        int eepromSize = prefs.getInt("eepromSize", 4*1024);
        // The "#0" pattern shows whole numbers only; Convert reads the value back as a Number and
        // takes its int value.
        eepromSizeField = new JFormattedTextField(new DecimalFormat("#0"));
        eepromSizeField.setValue(eepromSize);
        eepromSizeField.setPreferredSize(new Dimension(60, 0));
        eepromSizeField.setMaximumSize(new Dimension(100, 50));
        
        eraseEepromCheckbox = new JCheckBox("Erase");
        eraseEepromCheckbox.setBackground(Color.white);
        // Erase starts checked, and the size field is editable only while it is checked; the size
        // reaches the conversion only in that state.
        eraseEepromCheckbox.setSelected(true);
        eraseEepromCheckbox.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                eepromSizeField.setEditable(eraseEepromCheckbox.isSelected());
            }
        });
        
        eepromBlock.add(eraseEepromCheckbox);
        eepromBlock.add(Box.createHorizontalStrut(20));
        eepromBlock.add(new JLabel("Size"));
        eepromBlock.add(Box.createHorizontalStrut(3));
        
        eepromBlock.add(eepromSizeField);
        eepromBlock.setPreferredSize(new Dimension(0, 50));
        eepromBlock.setMaximumSize(new Dimension(10000, 50));
        eepromBlock.add(Box.createHorizontalGlue());
        
        compBox.add(eepromBlock);
        
        // Integer.decode reads this text in fillFileFields, so the "0x" prefix marks it as hex;
        // the default (short) 4116 is shown as "0x1014".
        manufacturerTextField = new JFormattedTextField(new OTAUHexFormatter("4"));
        manufacturerTextField.setText(prefs.get("manufacturer", String.format("0x%04X", (short) 4116)));
        manufacturerTextField.setBorder(BorderFactory.createTitledBorder("Manufacturer ID"));
        compBox.add(manufacturerTextField);

        
        imageTypeTextField = new JFormattedTextField(new OTAUHexFormatter("4"));
        imageTypeTextField.setText(prefs.get("imageType", "0x0000"));
        imageTypeTextField.setBorder(BorderFactory.createTitledBorder("Image type"));
        compBox.add(imageTypeTextField);

        // Two columns with rows added as needed put version and build side by side.
        JPanel appPanel = new JPanel(new GridLayout(0, 2));
        appVerTextField = new JFormattedTextField(new OTAUHexFormatter("2"));
        appVerTextField.setText(prefs.get("appVersion", "0x01"));
        appVerTextField.setBorder(BorderFactory.createTitledBorder("App version"));
        appPanel.add(appVerTextField);

        appBuildTextField = new JFormattedTextField(new OTAUHexFormatter("2"));
        appBuildTextField.setText(prefs.get("appBuild", "0x01"));
        appBuildTextField.setBorder(BorderFactory.createTitledBorder("App build"));
        appPanel.add(appBuildTextField);
        compBox.add(appPanel);
                
        JPanel stackPanel = new JPanel(new GridLayout(0, 2));
        stackVerTextField = new JFormattedTextField(new OTAUHexFormatter("2"));
        stackVerTextField.setText(prefs.get("stackVersion", "0x01"));
        stackVerTextField.setBorder(BorderFactory.createTitledBorder("Stack version"));
        stackPanel.add(stackVerTextField);

        stackBuildTextField = new JFormattedTextField(new OTAUHexFormatter("2"));
        stackBuildTextField.setText(prefs.get("stackBuild", "01"));
        stackBuildTextField.setBorder(BorderFactory.createTitledBorder("Stack build"));
        stackPanel.add(stackBuildTextField);
        compBox.add(stackPanel);

        try {
            // Each '*' in the mask accepts any one character, so the field holds one character per
            // asterisk; the MaskFormatter constructor declares ParseException.
            headerString = new JFormattedTextField(new MaskFormatter("********************************"));
            headerString.setText(prefs.get("headerString", ""));
            headerString.setBorder(BorderFactory.createTitledBorder("Header string"));
            compBox.add(headerString);
            compBox.add(Box.createVerticalGlue());
        } catch (ParseException ex) {
            logger.error("Failed to instantiate new mask formatter", ex);
        }
        
        panel.add(compBox);

        
        // Glue before, between and after the two buttons spreads them evenly across the bottom
        // row.
        Box box = Box.createHorizontalBox();
        box.add(Box.createHorizontalGlue());
        final JButton convert = new JButton("Convert");
        convert.setPreferredSize(new Dimension(120, 20));
        convert.addActionListener(new ActionListener() {

            // Checks that the srec file exists, asks for a destination, builds the image from the
            // fields and converts; any exception, including a field that won't decode, is logged
            // and shown in an error dialog.
            public void actionPerformed(ActionEvent e) {
                try {

                    prefs.getInt("eepromSize", ((Number) eepromSizeField.getValue()).intValue());
                    
                    // The selector path is used exactly as it is; the stored srec path is not
                    // reread here.
                    File f = new File(loadSelector.getFile());
                    if (f.exists()) {
                        String defaultPath = prefs.get("saveFolder", "");
                        // The default name is the srec file name without its last extension, so
                        // "app.srec" gives "app". A name with no dot makes substring throw, and
                        // the outer catch reports it.
                        String defaultName = prefs.get("zigbeeFileName", f.getName().substring(0, f.getName().lastIndexOf(".")));
                        
                        JFileChooser fileChooser = new JFileChooser(defaultPath);
                        fileChooser.setSelectedFile(new File(defaultPath, defaultName));
                        // Shows directories and files whose text after the last dot is "zigbee"; a
                        // name with no dot gives lastIndexOf -1, so the whole name is compared and
                        // a file named "zigbee" also passes.
                        fileChooser.setFileFilter(new FileFilter() {

                            @Override
                            public boolean accept(final File f) {
                                if (f.isDirectory()) {
                                    return true;
                                }
                                if (!"zigbee".equals(f.getName().substring(f.getName().lastIndexOf(".") + 1))) {
                                    return false;
                                }
                                return true;
                            }

                            @Override
                            public String getDescription() {
                                return "ZigBee file (*.zigbee)";
                            }
                        });
                        
                        // Cancelling the dialog does nothing, and the current file is left as it
                        // was.
                        if (fileChooser.showSaveDialog(panel) == JFileChooser.APPROVE_OPTION) {
                            
                            // A new OTAUFile replaces any loaded image before the fields are
                            // copied in, so Convert always starts from the panel values.
                            file = new OTAUFile();
                            fillFileFields();
                            
                            String name = fileChooser.getSelectedFile().getName();
                            String saveFile = fileChooser.getSelectedFile().getAbsolutePath();
                            // Remembers the chosen folder as the default for later Convert and
                            // Save as dialogs.
                            prefs.put("saveFolder", fileChooser.getSelectedFile().getParentFile().getAbsolutePath());
                            
                            
                            // The extension is added only when the name has no dot at all: "fw"
                            // becomes "fw.zigbee", while "fw.bin" is kept unchanged.
                            if (name.indexOf(".") < 0) {
                                saveFile += ".zigbee";
                            }
                            
                            
                            // Process convertion
                            int size = -1;
                            if(eraseEepromCheckbox.isSelected()) {
                                size = ((Number) eepromSizeField.getValue()).intValue();
                            }
                            file.convertDataFromSrec(f.getAbsolutePath(), saveFile, size);
                            
                            
                            // Parented to the window that contains the button, so the dialog is
                            // centred on it.
                            JOptionPane.showMessageDialog(SwingUtilities.windowForComponent(convert),"Converted successfully","Complete",JOptionPane.INFORMATION_MESSAGE);
                        }
                    } else {
                        JOptionPane.showMessageDialog(panel, "Can't open 'srec' file");
                    }
                } catch (Exception ex) {
                    logger.error("Problems occured during converting", ex);
                    JOptionPane.showMessageDialog(panel, "Problems occured during converting", "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        box.add(convert);
        box.add(Box.createHorizontalGlue());

        final JButton cancel=new JButton("Exit");
        cancel.setPreferredSize(new Dimension(120, 20));
        cancel.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Ends the whole JVM with status 0, not just this view.
                System.exit(0);
            }
        });
        box.add(cancel);
        box.add(Box.createHorizontalGlue());
        
        box.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

        panel.add(box, BorderLayout.SOUTH);
        
        return panel;

    }

    /**
     * This method checks current application start parameters and stores
     * them in the preferences. See {@link RunInfo#getStartupParameters() }.
     */
    private void appplyStartupLineParams() {
        
        // The srec path is stored as an absolute path, so a relative argument is resolved against
        // the working directory.
        String pathToSrec = RunInfo.get().getParamValue(PARAM_SREC);
        if(pathToSrec != null) {
            File f = new File(pathToSrec);
            prefs.put("srecFilePath", f.getAbsolutePath());
        }
        
        String pathToZigbee = RunInfo.get().getParamValue(PARAM_ZIGBEE);
        if(pathToZigbee != null) {
            File f = new File(pathToZigbee);
            // The image path is split into folder and file name; Convert uses them as the
            // chooser's defaults, and zigbeeFileName takes the place of the name derived from the
            // srec file.
            prefs.put("saveFolder", f.getAbsoluteFile().getParent());
            prefs.put("zigbeeFileName", f.getName());
        }   
    }

    @Override
    public String getID() {
        return ID;
    }

    /**
     * This method copies parameters from data fields of ZigBee file GUI to ZigBee file object
     */
    private void fillFileFields() {
        
        // Integer.decode accepts "0x", "#" and leading-zero octal text; shortValue keeps the low
        // 16 bits and byteValue the low 8, so "0xFFFF" becomes -1 and "0x1FF" as a byte becomes
        // -1. Bad text throws NumberFormatException to the caller.
        file.setManufacturerID(Integer.decode(manufacturerTextField.getText()).shortValue());
        file.setImageType(Integer.decode(imageTypeTextField.getText()).shortValue());
        file.setAppRelease(Short.decode(appVerTextField.getText()).byteValue());
        file.setAppBuild(Short.decode(appBuildTextField.getText()).byteValue());
        file.setStackRelease(Short.decode(stackVerTextField.getText()).byteValue());
        file.setStackBuild(Short.decode(stackBuildTextField.getText()).byteValue());
        file.setHeaderString(headerString.getText());
    }

    /**
     * Update the values of all data fields of ZigBee file GUI with corresponding values from ZigBee file object
     */
    private void fillFieldsFromFile() {
        // Writes the loaded values back in the same "0x" hex form that the defaults use, so
        // fillFileFields can decode them again.
        manufacturerTextField.setText(String.format("0x%04X", file.getManufacturerId()));
        imageTypeTextField.setText(String.format("0x%04X", file.getImageType()));
        // Written with the "0x" prefix, as the defaults are, so Short.decode in fillFileFields
        // reads them back as hex.
        appVerTextField.setText(String.format("0x%02X", file.getAppRelease()));
        appBuildTextField.setText(String.format("0x%02X", file.getAppBuild()));
        stackVerTextField.setText(String.format("0x%02X", file.getStackRelease()));
        stackBuildTextField.setText(String.format("0x%02X", file.getStackBuild()));
        headerString.setText(new String(file.getHeaderString()));
    }

    /**
     * Action for loading ZigBee file. 
     * It shows dialog for choosing a ZigBee file and makes this file current file.
     */
    public class LoadAction extends AbstractAction {

        private static final long serialVersionUID = 4683679356407148802L;

        /**
         * LoadAction is always enabled, unlike the save actions, which need a loaded file.
         */
        public LoadAction() {
            this.putValue(AbstractAction.NAME, "Open");
            this.putValue(AbstractAction.SHORT_DESCRIPTION, "Open zigbee file");
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            try {
                String defaultPath = prefs.get("saveFolder", "");
                JFileChooser fileChooser = new JFileChooser(defaultPath);
                fileChooser.setFileFilter(new FileFilter() {

                    @Override
                    public boolean accept(final File f) {
                        if (f.isDirectory()) {
                            return true;
                        }
                        if (!"zigbee".equals(f.getName().substring(f.getName().lastIndexOf(".") + 1))) {
                            return false;
                        }
                        return true;
                    }

                    @Override
                    public String getDescription() {
                        return "ZigBee file (*.zigbee)";
                    }
                });
                // A null parent centres the dialog on the screen rather than on the panel.
                if (fileChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                    file = new OTAUFile();
                    // The file is loaded before the fields are refreshed, and only then are the
                    // save actions enabled, so a save never runs against an empty image.
                    file.load(fileChooser.getSelectedFile().getAbsolutePath());
                    fillFieldsFromFile();
                    synchronized (saveActions) {
                        for (AbstractAction action : saveActions) {
                            action.setEnabled(true);
                        }
                    }
                }
            } catch (HeadlessException ex) {
                logger.error("This platform doesn't support display, mouse or keyboard", ex);
            }
        }
    }

    /**
     * Action for saving current ZigBee file.
     */
    public class SaveAction extends AbstractAction {

        private static final long serialVersionUID = -7530882040147972941L;

        public SaveAction() {
            // Starts disabled and registers itself, so a successful load enables it; as an inner
            // class it needs an ImageConverterView instance.
            this.setEnabled(false);
            saveActions.add(this);
            this.putValue(AbstractAction.NAME, "Save");
            this.putValue(AbstractAction.SHORT_DESCRIPTION, "Save zigbee file");
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            try {
                // Copies the edited fields into the current image first, then writes it back to
                // the path it was loaded from.
                fillFileFields();
                file.save(file.getFilePath());
            } catch (Exception ex) {
                logger.error("Unhandled exceptions occured", ex);
            }
        }
    }

    /**
     * Action for saving current ZigBee file under a different name.
     */
    public class SaveAsAction extends AbstractAction {

        private static final long serialVersionUID = 2852533314427816919L;

        public SaveAsAction() {
            this.setEnabled(false);
            saveActions.add(this);
            this.putValue(AbstractAction.NAME, "Save as");
            this.putValue(AbstractAction.SHORT_DESCRIPTION, "Save as zigbee file");
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            try {
                String defaultPath = prefs.get("saveFolder", "");
                JFileChooser fileChooser = new JFileChooser(defaultPath);
                // Preselects the current file name inside the remembered save folder.
                fileChooser.setSelectedFile(new File(defaultPath, file.getFileName()));
                fileChooser.setFileFilter(new FileFilter() {

                    @Override
                    public boolean accept(final File f) {
                        if (f.isDirectory()) {
                            return true;
                        }
                        if (!"zigbee".equals(f.getName().substring(f.getName().lastIndexOf(".") + 1))) {
                            return false;
                        }
                        return true;
                    }

                    @Override
                    public String getDescription() {
                        return "ZigBee file (*.zigbee)";
                    }
                });
                if (fileChooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
                    fillFileFields();
                    String name = fileChooser.getSelectedFile().getName();
                    String saveFile = fileChooser.getSelectedFile().getAbsolutePath();
                    prefs.put("saveFolder", fileChooser.getSelectedFile().getParentFile().getAbsolutePath());
                    
                    // Uses the same extension rule as Convert: ".zigbee" is added only to names
                    // without a dot.
                    if (name.indexOf(".") < 0) {
                        saveFile += ".zigbee";
                    }
                    file.save(saveFile);
                }
            } catch (Exception ex) {
                logger.error("Problems occured while saving zigbee file", ex);
            }
        }
    }
    
}
