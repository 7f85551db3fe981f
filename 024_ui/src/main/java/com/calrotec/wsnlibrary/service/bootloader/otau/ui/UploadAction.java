/*
 * Confirms the firmware picked in a FirmwareSelectDialog: it prepares the selected table entry,
 * stores its OTAU file on the dialog and hides the dialog. Any exception on the way is shown in an
 * error box instead, and the dialog stays open without a file set.
 */
package com.calrotec.wsnlibrary.service.bootloader.otau.ui;

import com.calrotec.wsnlibrary.service.bootloader.otau.OTAUFile;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class UploadAction extends AbstractAction {

    private FirmwareSelectDialog dialog;
    private FirmwaresTable firmwaresTable;

    public UploadAction(String name, FirmwareSelectDialog dialog, FirmwaresTable firmwaresTable) {
        super(name);
        this.dialog = dialog;
        this.firmwaresTable = firmwaresTable;
        // Starts disabled.
        this.setEnabled(false);
    }
    public void actionPerformed(ActionEvent e) {
		try {
            FirmwareFile file = firmwaresTable.getSelectedFirmwareFile();
            file.prepareForUpload();
            OTAUFile selectedForUploadOtauFile = file.getOtauFile();
            dialog.setOtauFile(selectedForUploadOtauFile);
            // Hiding the dialog lets a caller blocked in its setVisible(true) read the file that
            // was just set.
            dialog.setVisible(false);
		} catch (Exception ex) {
            JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error occurred", JOptionPane.ERROR_MESSAGE);
		}        
	}
	
}
