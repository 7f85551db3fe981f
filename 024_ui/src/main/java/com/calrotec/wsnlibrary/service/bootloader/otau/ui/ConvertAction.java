/*
 * Swing action that writes the selected .srec row out as a .zigbee file chosen by the user. It
 * takes the table selection and asks for an output path in a save dialog. The dialog starts in a
 * stored preference folder or, if none is stored, in the dialog's folder selector. The row's
 * OTAUFile then converts the source, using the EEPROM size from user preferences. After that the
 * dialog rescans its folder so the new file appears, and any exception ends in an error message
 * box.
 */
package com.calrotec.wsnlibrary.service.bootloader.otau.ui;

import com.calrotec.wsnlibrary.RunInfo;
import com.calrotec.wsnlibrary.service.bootloader.otau.OTAUFile;
import com.calrotec.wsnlibrary.ui.components.FileSelector;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public class ConvertAction extends AbstractAction {

	private FirmwaresTable table;
	private FirmwareSelectDialog dialog;
	private FileSelector folderSelector;

	private JFileChooser fileChooser;

	public ConvertAction(String name, FirmwareSelectDialog dialog, final FirmwaresTable table, FileSelector folderSelector) {
		super(name);
		this.table = table;
		this.dialog = dialog;
		this.folderSelector = folderSelector;
		// Starts disabled; FirmwareSelectDialog enables it only while an .srec row is selected.
		setEnabled(false);

		// prepare file chooser
		fileChooser = new JFileChooser();
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setFileFilter(new FileFilter() {
			@Override
			public boolean accept(File f) {
				// Directories pass so the user can navigate; files must end exactly in lowercase
				// .zigbee to be listed.
				return f.isDirectory() || (f.isFile() && f.getName().endsWith(".zigbee"));
			}

			@Override
			public String getDescription() {
				return "ZigBee file (*.zigbee)";
			}
		});
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			FirmwareFile file = table.getSelectedFirmwareFile();
			// .zigbee rows are skipped with no message, as there is nothing to convert.
			if (file.isSrec())
				convertSrecFile(file);
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	private void convertSrecFile(FirmwareFile file) {
		File selectedFile = selectOutputFile(file);
		if (selectedFile != null)
			convertSrecFile(file, selectedFile);				
	}

	private void convertSrecFile(final FirmwareFile file, File selectedFile) {
		OTAUFile otauFile = file.getOtauFile();
		otauFile.convertDataFromSrec(file.getFile().getAbsolutePath(), selectedFile.getAbsolutePath(), getEepromSize());
		dialog.rescanFolder();
		JOptionPane.showMessageDialog(dialog, "Converted successfully", "Complete", JOptionPane.INFORMATION_MESSAGE);
	}
	
	private File selectOutputFile(FirmwareFile file) {
		String defaultPath = getDefaultPath();
		String defaultName = file.getDefaultZigbeeName();
		// Example: for source fw.srec and default folder D, the chooser opens on D/fw.zigbee.
		fileChooser.setSelectedFile(new File(defaultPath, defaultName));			
		int result = fileChooser.showSaveDialog(dialog);

		File selectedFile = null;
		if (result == JFileChooser.APPROVE_OPTION) {
			selectedFile = fileChooser.getSelectedFile();
			// The chosen file's folder is stored and becomes the starting folder of the next
			// conversion.
			setDefaulPath(selectedFile.getParent());
		}
		
		return selectedFile;
	}

	private String getDefaultPath() {
		String defaultPath = RunInfo.get().getUserPreferences(ConvertAction.class).get("saveFolder", null);
		if (defaultPath == null)
			defaultPath = folderSelector.getFile();
		return defaultPath;
	}
	
	private void setDefaulPath(String path) {
		RunInfo.get().getUserPreferences(ConvertAction.class).put("saveFolder", path);
	}
	
	private int getEepromSize() {
		// Read from the OTAUExtensionUI preference node, not this class's; 0 when the key is
		// unset.
		return RunInfo.get().getUserPreferences(OTAUExtensionUI.class).getInt("eepromSize", 0);
	}

}
