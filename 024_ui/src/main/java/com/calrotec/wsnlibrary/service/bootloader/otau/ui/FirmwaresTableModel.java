/*
 * Table model with one row per FirmwareFile and eight string columns: the file name, then the
 * OTAUFile header fields as hex, then the header string with non-printable characters removed.
 * Only .srec rows are editable, in every column except the name. Edits are parsed back into that
 * row's OTAUFile, which is the object later converted. The row list is replaced on the event
 * thread.
 */
package com.calrotec.wsnlibrary.service.bootloader.otau.ui;

import com.calrotec.wsnlibrary.service.bootloader.otau.OTAUFile;

import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

public class FirmwaresTableModel extends AbstractTableModel {
	
	private final String columnNames[] = { "File Name", "Manufacturer", "Image type", "App version", "App build", "Stack version", "Stack build", "Header string"};
	private List<FirmwareFile> firmwareFiles = Collections.emptyList();

	@Override
	public String getColumnName(int column) {
		return columnNames[column];
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		FirmwareFile file       = firmwareFiles.get(rowIndex);
		OTAUFile    otauFile    = firmwareFiles.get(rowIndex).getOtauFile();
		
		switch (columnIndex) {
			case 0 : return file.getFile().getName();
			// Example: a manufacturer id of 26 shows as 0x001A, and an app release of 5 in column
			// 3 shows as 0x05.
			case 1 : return String.format("0x%04X", otauFile.getManufacturerId());
			case 2 : return String.format("0x%04X", otauFile.getImageType());
			case 3 : return String.format("0x%02X", otauFile.getAppRelease());
			case 4 : return String.format("0x%02X", otauFile.getAppBuild());
			case 5 : return String.format("0x%02X", otauFile.getStackRelease());
			case 6 : return String.format("0x%02X", otauFile.getStackBuild());
			case 7 :
				try {
					byte[] header = otauFile.getHeaderString();
					if (header == null)	return "";
					// Uses the platform default charset, then strips non-printable characters and
					// trims. A failure here shows an empty cell.
					return new String(header).replaceAll("[^\\p{Print}]", "").trim();
				} catch (Exception e) {
					return "";
				}
		}
		return null;
	}

	@Override
	public int getRowCount() {
		return firmwareFiles.size();
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return String.class;
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		FirmwareFile file = firmwareFiles.get(rowIndex);
		// Read-only for .zigbee rows, and for the name column of every row.
		return !file.isZigbee() && columnIndex > 0;
	}
	
	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		FirmwareFile file		       = firmwareFiles.get(rowIndex);
		OTAUFile    otauFile		   = file.getOtauFile();
		
		// Null values and .zigbee rows are ignored; a non-numeric string makes Integer.decode
		// throw NumberFormatException.
		if (file.isSrec() && aValue != null) {
			String strValue = aValue.toString();
			switch (columnIndex) {
				// Integer.decode accepts 0x, # and leading-zero octal; shortValue keeps the low 16
				// bits, so 0x12345 is stored as 0x2345, and byteValue below keeps 8.
				case 1 : otauFile.setManufacturerID(Integer.decode(strValue).shortValue());	break;
				case 2 : otauFile.setImageType     (Integer.decode(strValue).shortValue());	break;
				case 3 : otauFile.setAppRelease    (Integer.decode(strValue).byteValue());	break;
				case 4 : otauFile.setAppBuild      (Integer.decode(strValue).byteValue());	break;
				case 5 : otauFile.setStackRelease  (Integer.decode(strValue).byteValue());	break;
				case 6 : otauFile.setStackBuild    (Integer.decode(strValue).byteValue());	break;
				case 7 : otauFile.setHeaderString  (strValue); break;
			}
		}
	}

	public void setFirmwareFiles(final List<FirmwareFile> files) {
		// Runs on the event thread so the list swap and the change event reach the table together;
		// a null list becomes empty.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				firmwareFiles = files != null ? files : Collections.<FirmwareFile>emptyList();
				fireTableDataChanged();
			}
		});
	}

	public List<FirmwareFile> getFirmwareFiles() {
		return firmwareFiles;
	}

}
