/*
 * Modal dialog for picking a firmware image, with a folder selector on top, a table of the .zigbee
 * and .srec files in that folder, and Convert, Upload and Cancel buttons. The folder comes from
 * the stored --imgpath preference, which a --imgpath startup parameter overwrites before the
 * components are built. Changing the folder rescans it. Selecting a row enables Upload, enables
 * Convert only for .srec rows, and clears the OTAUFile held for upload; Cancel also clears it and
 * hides the dialog. Callers read that file through getOTAUFile once the modal dialog returns, and
 * setOtauFile is how it gets set.
 */
package com.calrotec.wsnlibrary.service.bootloader.otau.ui;

import com.calrotec.wsnlibrary.RunInfo;
import com.calrotec.wsnlibrary.service.bootloader.otau.OTAUFile;
import com.calrotec.wsnlibrary.ui.components.FileSelector;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileFilter;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class FirmwareSelectDialog extends JDialog {

	private Preferences prefs = RunInfo.get().getUserPreferences(FirmwareSelectDialog.class);
	private static final String PARAM_IMGPATH = "--imgpath";

	private FileSelector    folderSelector;
	private FirmwaresTable	firmwaresTable;
	private JButton			upload;
	private JButton			convert;
	private JButton			cancel;
	
	private OTAUFile		selectedForUploadOtauFile;

	public FirmwareSelectDialog(OTAUDialog otauDialog) {
		super(otauDialog);
		
		// Must run before initComponents, which reads the folder preference this may overwrite.
		applyStartupParams();

		initComponents();
		initListeners();
		layoutComponents();
		initDialog();
	}
	
	private void applyStartupParams() {
		String imgPath = RunInfo.get().getParamValue(PARAM_IMGPATH);
		if (imgPath != null)
			prefs.put(PARAM_IMGPATH, imgPath);
	}

	private void initDialog() {
		setModal(true);
		setMinimumSize(new Dimension(800, 400));
		setTitle("Select Firmware");
	}

	private void initComponents() {
		firmwaresTable = new FirmwaresTable();
		upload = new JButton(new UploadAction("Upload", this, firmwaresTable));
		cancel = new JButton("Cancel");

		String defaultPath = prefs.get(PARAM_IMGPATH, "");
		folderSelector = new FileSelector(defaultPath, "Firmware files", new String[] {"zigbee", "srec"}, true);
		folderSelector.setShowAll(true);
		folderSelector.setBorder(BorderFactory.createTitledBorder("Firmware folder"));
		folderSelector.setAlignmentX(CENTER_ALIGNMENT);
		folderSelector.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				rescanFolder();
				// Stored under "--imgpath", the key the initial folder is read from, so a changed
				// folder is the one restored.
				prefs.put(PARAM_IMGPATH, folderSelector.getFile());
			}
		});
		
		// Built after folderSelector, which it needs for its default save folder.
		convert = new JButton(new ConvertAction("Convert", this, firmwaresTable, folderSelector));
		
		// Fills the table once for the starting folder; the change listener above handles later
		// changes.
		rescanFolder();
	}

	private void initListeners() {
		cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				selectedForUploadOtauFile = null;
				setVisible(false);
			}
		});
		
		firmwaresTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				FirmwareFile file = firmwaresTable.getSelectedFirmwareFile();
				upload.setEnabled(file != null);
				convert.setEnabled(file != null && file.isSrec());
				// Any new selection drops the upload file chosen for the previous row.
				selectedForUploadOtauFile = null;
			}
		});
	}

	private void layoutComponents() {
		setLayout(new BorderLayout());
		add(folderSelector, BorderLayout.NORTH);
		add(new JScrollPane(firmwaresTable), BorderLayout.CENTER);

		Box buttonBox = Box.createHorizontalBox();
		buttonBox.add(Box.createHorizontalGlue());
		buttonBox.add(convert);
		buttonBox.add(Box.createHorizontalGlue());
		buttonBox.add(upload);
		buttonBox.add(Box.createHorizontalGlue());
		buttonBox.add(cancel);
		buttonBox.add(Box.createHorizontalGlue());
		
		add(buttonBox, BorderLayout.SOUTH);
	}

	public void rescanFolder() {
		FileFilter fileFilter = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				String name = pathname.getName();
				return pathname.isFile() && (name.endsWith(".zigbee") || name.endsWith(".srec"));
			}
		};
		File file = new File(folderSelector.getFile());
		File[] fileList = file.listFiles(fileFilter);

		List<FirmwareFile> imageFiles = new LinkedList<FirmwareFile>();
		// listFiles gives null for a missing folder or an I/O error, and the table is then emptied
		// instead of failing.
		if (fileList != null)
			for (File f : fileList)
				imageFiles.add(new FirmwareFile(f));

		// Rows keep the order listFiles returns, with no sorting.
		firmwaresTable.setFirmwareFiles(imageFiles);
	}

	public OTAUFile getOTAUFile() {
		return selectedForUploadOtauFile;
	}
	
	public void setOtauFile(OTAUFile otauFile) {
		this.selectedForUploadOtauFile = otauFile;
	}
	
	public static void main(String[] args) {
		// setVisible blocks here because the dialog is modal, so exit runs after it closes.
		new FirmwareSelectDialog(null).setVisible(true);
		System.exit(0);
	}
}
