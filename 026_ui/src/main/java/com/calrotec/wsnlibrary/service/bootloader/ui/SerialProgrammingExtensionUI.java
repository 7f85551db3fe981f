/*
 * Builds the serial programming tab: an srec file chooser with a recent-files history, EEPROM
 * erase options, a progress bar, a message line, and Upload and Exit/Cancel buttons. Upload saves
 * the EEPROM size, records the file and starts a worker thread. That thread gets a node from the
 * producer, optionally erases EEPROM, attaches the node listener, updates the firmware and waits
 * for it to finish. The work flag marks a running upload for Cancel and the listener.
 * setEnableControls toggles the inputs and informs UploadProcessListeners. getComponent must run
 * first, since it creates every control the other methods touch.
 */
package com.calrotec.wsnlibrary.service.bootloader.ui;

import com.calrotec.wsnlibrary.RunInfo;
import com.calrotec.wsnlibrary.service.bootloader.FileReadableFirmware;
import com.calrotec.wsnlibrary.service.bootloader.Node;
import com.calrotec.wsnlibrary.service.bootloader.NodeListener;
import com.calrotec.wsnlibrary.service.bootloader.NodeOperationEvent;
import com.calrotec.wsnlibrary.ui.components.FileHistory;
import com.calrotec.wsnlibrary.ui.components.HistoryFileSelector;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.ConnectException;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SerialProgrammingExtensionUI implements BootloaderExtensionUI {
	private BootloaderFileHistory history;
	private HistoryFileSelector selector;
	private NodeListener listener;
	private JCheckBox eraseEepromCheckbox;
	private JFormattedTextField eepromSizeField;
	private Node node = null;
	private Thread uploadThread;
	/**
	 * True from the start of the worker thread until it finishes, fails or Cancel is pressed;
	 * Cancel checks it to choose between interrupting the upload and exiting.
	 */
	private boolean work = false;
	private BootloaderNodeProducer producer;
	private JButton uploadButton;
	/**
	 * setEnableControls notifies these listeners; BootloaderViewComponent registers itself here so
	 * it can lock its tabs during an upload.
	 */
	private List<UploadProcessListener> listeners = new LinkedList<UploadProcessListener>();
	
	public JComponent getComponent(BootloaderNodeProducer nodeProducer) {
		this.producer = nodeProducer;
		final Box bootloaderBox = Box.createVerticalBox();
		history = new BootloaderFileHistory();
		String defaultPath = RunInfo.get().getUserPreferences(BootloaderViewComponent.class).get("firmwareFolder", "");
		selector = new HistoryFileSelector(defaultPath, "srec", false, history);
		selector.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Stores the selected file path under firmwareFolder, which becomes the starting
				// path the next time the tab is built.
				RunInfo.get().getUserPreferences(BootloaderViewComponent.class).put("firmwareFolder", selector.getFile());
			}
		});
		
		selector.setBorder(BorderFactory.createTitledBorder("Select srec file"));
		selector.setMaximumSize(new Dimension((int) selector.getMaximumSize().getWidth(), (int) selector.getPreferredSize().getHeight()));

		bootloaderBox.add(selector);


		final Box box = new Box(BoxLayout.X_AXIS);
		box.add(Box.createHorizontalGlue());
		
		final JProgressBar progressBar = new JProgressBar(); 
		final JButton cancelButton = new JButton("Exit");
		final JTextField messages = new JTextField();
		messages.setEditable(false);
		
		final JPanel eepromBlock = new JPanel();
		eepromBlock.setLayout(new BoxLayout(eepromBlock, BoxLayout.X_AXIS));
		eepromBlock.setBorder(BorderFactory.createTitledBorder("EEPROM (if present)"));
		
		// Loads the last used EEPROM size, or 4096 when none was stored; the Upload handler saves
		// the current field value back.
		int eepromSize = RunInfo.get().getUserPreferences(BootloaderViewComponent.class).getInt("eepromSize", 4096);
		
		eepromSizeField = new JFormattedTextField(new DecimalFormat("#0"));
		eepromSizeField.setValue(eepromSize);
		
		eraseEepromCheckbox = new JCheckBox("Erase");
		eraseEepromCheckbox.setSelected(true);
		eraseEepromCheckbox.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				// The size can be edited only while erasing is selected; the checkbox starts
				// selected, so the field starts editable.
				eepromSizeField.setEditable(eraseEepromCheckbox.isSelected());				
			}
		});
		
		eepromBlock.add(eraseEepromCheckbox);
		eepromBlock.add(Box.createHorizontalStrut(20));
		eepromBlock.add(new JLabel("Size"));
		eepromBlock.add(Box.createHorizontalStrut(3));
		eepromBlock.add(eepromSizeField);
		eepromBlock.add(Box.createHorizontalGlue());
		eepromBlock.setMaximumSize(new Dimension((int) eepromBlock.getMaximumSize().getWidth(), (int) eepromBlock.getPreferredSize().getHeight()));
		
		bootloaderBox.add(eepromBlock);
		
		listener = new NodeListener(){
			public void proceessOperationEvent(NodeOperationEvent event) {
				switch( event.getEventType()){
				// The bar is filled to its maximum and the final message is shown; here and on
				// failures, the connection UI is validated again when the producer has one.
				case OPERATION_COMPLETE:		
					progressBar.setValue(progressBar.getMaximum());
					messages.setText(event.getMessage());
					if (producer.getConnectionUi()!= null)producer.getConnectionUi().validate();
					break;
				case OPERATION_FAILED:
					JOptionPane.showMessageDialog(null, "Upload error. " +  event.getMessage(), "Upload error",JOptionPane.ERROR_MESSAGE);
					messages.setText(event.getMessage());
					cancelButton.setText("Exit");
					if (producer.getConnectionUi()!= null)producer.getConnectionUi().validate();
					break;
				case OPERATION_PROGRESS:
					// The node's progress is truncated to an int, so for example 42.7 sets the bar
					// to 42 out of its maximum of 100.
					progressBar.setValue((int)node.getProgress());
					break;
				case FAIL:
					// FAIL and MESSAGE events are shown only while an upload is marked running, so
					// these events are ignored after Cancel; OPERATION_FAILED is reported in every
					// case.
					if (work) {
						JOptionPane.showMessageDialog(null, "Upload error. " +  event.getMessage(), "Upload error",JOptionPane.ERROR_MESSAGE);
						messages.setText(event.getMessage());
						cancelButton.setText("Exit");
						if (producer.getConnectionUi()!= null)producer.getConnectionUi().validate();
					} 
					break;
				case MESSAGE:
					if (work) {
						messages.setText(event.getMessage());
					} 
					break;
				}
			}

			public void processDataReceived(Node source, byte[] data) {
			}};
			
		uploadButton = new JButton("Upload");
		uploadButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				producer.getConnectionUi().validate();
				// the field holds a Long once the user has edited it
				RunInfo.get().getUserPreferences(BootloaderViewComponent.class).putInt("eepromSize", ((Number)eepromSizeField.getValue()).intValue());
				// Clears the previous node, so a Cancel pressed before createNode returns finds no
				// node to close.
				node = null;
				uploadThread = new Thread(new Runnable(){
					public void run() {
						// Disabling the controls also notifies the upload listeners, which locks
						// the tab pane in BootloaderViewComponent.
						work = true;
						setEnableControls(false);
						cancelButton.setText("Cancel");
						try {
							node = producer.createNode();
							// Cancel was pressed while connecting and has already restored the
							// controls, so the thread only closes the new node and returns without
							// the reset below.
							if (!work) {
								node.close();
								return;
							}

							if (eraseEepromCheckbox.isSelected()) {
								node.eraseEeprom(((Number)eepromSizeField.getValue()).intValue());
							}
							
							node.setMaxTryCount(1);
							node.setMaxRestartCount(20);
							node.addNodeListener(listener);
							node.updateFirmware(new FileReadableFirmware(
									new File(selector.getFile())));	
							
							// Blocks this worker thread, not the event thread, until the node's
							// operation completes.
							node.waitOperationComplete();
							work = false;
							node.close();
						} catch (Exception e) {
							// Any failure from connecting through waiting ends the upload: the
							// controls are re-enabled, close is attempted with its own exception
							// ignored, and a dialog shows a message chosen by exception type.
							setEnableControls(true);
							work = false;
							try {
								node.close();
							} catch (Exception e2) {						
							}							
							String message = "Can't start uploading";
							if(e instanceof ConnectException || e instanceof SocketException ){
								message = "Failed to connect to node via selected address";
							}
							JOptionPane.showMessageDialog(box, message, "Error", JOptionPane.ERROR_MESSAGE);
						}
						// Reached after success or after a caught failure: the button goes back to
						// Exit, the bar to zero, and all controls are enabled again.
						producer.setEnableNodeSelector(true);
						cancelButton.setText("Exit");
						progressBar.setValue(0);
						setEnableControls(true);
					}});
				// The file is recorded before the thread starts, so it enters the history even if
				// the upload then fails.
				history.addFile(selector.getFile());
				uploadThread.start();
			}
		});
		
		
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setBorder(BorderFactory.createTitledBorder("Uploading progress"));
		progressBar.setMaximum(100);
		progressBar.setMinimum(0);
		panel.add(progressBar);
		bootloaderBox.add(panel);
		bootloaderBox.add(messages);
		
		bootloaderBox.add(Box.createGlue());
		
		box.add(uploadButton);
		box.add(Box.createHorizontalGlue());
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// While an upload runs, the button reads Cancel: it restores the controls,
				// detaches the listener so later events stop updating the UI, closes the node and
				// interrupts the worker. Otherwise it reads Exit and ends the process.
				if(work){
					setEnableControls(true);
					work = false;
					messages.setText("Operation interrupted by user");
					cancelButton.setText("Exit");
					if (node != null) {
						node.removeNodeListener(listener);
						node.close();
					}
					
					if (uploadThread != null) {
						uploadThread.interrupt();
					}
				} else {
					System.exit(0);
				}
			}});

		box.add(cancelButton);
		box.add(Box.createHorizontalGlue());

		bootloaderBox.add(box);
		return bootloaderBox;
	}

	
	/**
	 * Class provides storage for the most recently used files of Bootloader,
	 * limited to HISTORY_LENGTH entries.
	 * Method <i>load()</i> and <i>save()</i> is used to load/save items from/to persistent store. 
	 */
	public class BootloaderFileHistory implements FileHistory{
		
		/** Max History size. */
		private static final int HISTORY_LENGTH = 10;

		/** Files history. */
		private LinkedList<String> fileHistory = new LinkedList<String>();

		/** History change listener. */
		private HistoryChangeListener listener = null;
		
		/** Constructor. */
		public BootloaderFileHistory() {
			// Loading in the constructor means stored entries are available as soon as the history
			// is created.
			load();
		}
				
		/**
		 * Gets file from history.
		 * <i>getFile(0)</i> returns the most recently added file.
		 * @param index index of file. Can't be greater than files count.
		 * @return file path
		 */
		public String getFile(int index){
			return fileHistory.get(index);
		}
		
		/**
		 * Returns number of files in the history.
		 * @return number of files.
		 */		
		public int getSize(){
			return fileHistory.size();
		}

		/**
		 * Adds to history and assigns higher priority to the file.
		 * @param file
		 */
		public void addFile(String file) {
			file = file.trim();
			// A full history drops its least recent entry first; for example, with 10 entries,
			// adding a new path evicts index 9 and puts the new path at index 0, so the size stays
			// 10.
			if(fileHistory.size() >= HISTORY_LENGTH){
				fileHistory.removeLast();
			}
			// A path already present is moved rather than duplicated, because it is removed before
			// being put in front.
			if (fileHistory.contains(file)){
				fileHistory.remove(file);
			} 
			fileHistory.addFirst(file);
			//write to preference
			save();
			// The registered listener, if any, is notified only after the new order has been
			// saved.
			if (listener!=null) listener.historyChanged();
		}
		
		/**
		 * Loads all files from persistant store.
		 */
		public void load(){
			Preferences prefs = RunInfo.get().getUserPreferences(getClass());
			// Reads file_0 through file_(length-1); a missing key yields an empty path, and keys
			// beyond length are not read.
			int count = prefs.getInt("length", 0);
			for(int i=0; i<count; i++){
				String path = prefs.get("file_"+ i, "");
				fileHistory.addLast(path);
			}
		}
		
		/**
		 * Saves files to persistant store.
		 */
		public void save(){
			Preferences prefs = RunInfo.get().getUserPreferences(getClass());
			prefs.putInt("length", fileHistory.size());
			// Entries are written in list order, so file_0 is the most recent; old keys past the
			// new length stay in the store, but load skips them.
			int count = 0; 
			for( String path: fileHistory){
				prefs.put("file_"+ count, path);
				count++;
			}			
		}
	
		/* (non-Javadoc)
		 * @see com.calrotec.wsnlibrary.ui.components.FileHistory#setHistoryChangeListener(com.calrotec.wsnlibrary.ui.components.FileHistory.HistoryChangeListener)
		 */
		public void setHistoryChangeListener(HistoryChangeListener l){
			listener = l;
		}
	}
	
	
	/**
	 * Central switch for upload state: enables or disables every input and the producer's
	 * connection selector, then notifies listeners that an upload stopped (enable) or started
	 * (disable).
	 */
	private void setEnableControls(boolean enable){
		producer.setEnableNodeSelector(enable);
		selector.setEnabled(enable);
		eraseEepromCheckbox.setEnabled(enable);
		eepromSizeField.setEnabled(enable);
		uploadButton.setEnabled(enable);
		if (enable) {
			notifyUploadStopped();			
		} else {
			notifyUploadStarted();
		}
	}


	@Override
	public String getName() {
		return "Serial Programming";
	}
	
	private void notifyUploadStarted() {
		for (UploadProcessListener listener : listeners) {
			listener.uploadStarted();
		}
	}
	
	private void notifyUploadStopped() {
		for (UploadProcessListener listener : listeners) {
			listener.uploadStopped();
		}
	}
	
	public void addListener(UploadProcessListener listener) {
		listeners.add(listener);
	}
	
	public void removeListener(UploadProcessListener listener) {
		listeners.remove(listener);
	}
}
