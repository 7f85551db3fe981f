/*
 * Shows a modal dialog that lists a server's OTAU sessions, one table row per session. The last
 * column holds either an Update/Switch button or a progress bar. The table model listens to the
 * server's session container: it builds a row and its control when a session is added, and drops
 * the row for any other change. Each row listens to its own session and swaps its control between
 * button and progress bar. The button either opens a firmware chooser and hands the chosen file to
 * the session, or, in the Switch state, sends the upload-end confirmation; server state messages
 * go to a status label under the table.
 */
package com.calrotec.wsnlibrary.service.bootloader.otau.ui;

import com.calrotec.wsnlibrary.service.bootloader.otau.OTAUFile;
import com.calrotec.wsnlibrary.service.bootloader.otau.OTAUServer;
import com.calrotec.wsnlibrary.service.bootloader.otau.OTAUServerMonitor;
import com.calrotec.wsnlibrary.service.bootloader.otau.OTAUSession;
import com.calrotec.wsnlibrary.service.bootloader.otau.OTAUSessionContainer;
import com.calrotec.wsnlibrary.syslogger.SysLogger;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class OTAUDialog extends JDialog{
    private OTAUServer server;
    private JTable deviceTable;

    public SysLogger logger = SysLogger.getLogger(getClass());

    public OTAUDialog(final OTAUServer server){
        this.server = server;

        setTitle("OTAU");
        // Modal, so a caller's setVisible(true) blocks until the dialog is disposed.
        setModal(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setBounds(200, 200, 600, 350);

        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));

        final OTAUTableModel tableModel = new OTAUTableModel();
        final OTAUAutoModeController autoModeController = new OTAUAutoModeController(server);
        // Listeners added here are removed in windowClosing and by the Close button; a listener left registered would keep
        // receiving session events after the dialog is gone.
        server.getSessionsContainer().addSessionListener(tableModel);
        // The controller is registered only if it is activated at this point, and both cleanup
        // paths check isActivated again, so they assume the answer has not changed by close time.
        if (autoModeController.isActivated())
        {
        	server.getSessionsContainer().addSessionListener(autoModeController);
        }
        // Runs only when the user closes the window frame; the Close button repeats this cleanup
        // itself.
        addWindowListener(new WindowAdapter() {
        	public void windowClosing(WindowEvent arg0) {
        		server.getSessionsContainer().removeSessionListener(tableModel);
        		if (autoModeController.isActivated())
        		{
                	server.getSessionsContainer().removeSessionListener(autoModeController);        			
        		}
    		};
        });
        deviceTable = new JTable(tableModel)
        {
            @Override
            public void tableChanged(TableModelEvent e)
            {
                // Any edit in progress is ended after every model change. AbstractTableModel
                // ignores the value written back, so this only takes down the editor component,
                // which may belong to a row that was just removed.
                super.tableChanged(e);
                editingStopped(new ChangeEvent(this));
            }
        };
        deviceTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Columns are looked up by header text from the model's names array; renaming a header
        // there makes these lookups throw.
        deviceTable.getColumn("Manufacturer").setPreferredWidth(40);
        deviceTable.getColumn("Image type").setPreferredWidth(40);
        ((DefaultTableCellRenderer)deviceTable.getDefaultRenderer(String.class)).setHorizontalAlignment(SwingConstants.CENTER);
        // The cell value is the row's own UpdateControl panel, so it is painted directly as the
        // cell.
        deviceTable.setDefaultRenderer(UpdateControl.class, new TableCellRenderer()
        {
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
            {
                return (UpdateControl)value;
            }
        });

        // A renderer is only painted and does not react to input, so the same panel is also
        // returned as the editor, which places the live button in the table when the cell is
        // clicked.
        deviceTable.setDefaultEditor(UpdateControl.class, new UpdateCellEditor());
        JScrollPane lsScrollPane = new JScrollPane(deviceTable);
        lsScrollPane.setAlignmentX(Component.CENTER_ALIGNMENT);
        getContentPane().add(lsScrollPane);

        // A single space keeps the label's height while no status has arrived yet.
        final JLabel label = new JLabel(" ");
        label.setBorder(BorderFactory.createEtchedBorder());
        label.setAlignmentX(Component.CENTER_ALIGNMENT);
        label.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
        getContentPane().add(label);

        // Ready states show only the message. Any other state is prefixed: state text "X" and
        // message "m" become "Initialization. X. m".
        server.setMonitor(new OTAUServerMonitor(){
        	public void stateChanged(OTAUServer server, OTAUServer.AppState state, String message)
            {
            	if(state == OTAUServer.AppState.INIT_END ||
            	   state == OTAUServer.AppState.WAIT_OTAU_CONF ||
            	   state == OTAUServer.AppState.WAIT_OTAU_REQ)
            	{
            		label.setText(" " + message);
            	}
            	else
            	{
            		label.setText("Initialization. " + state.getText() + ". " + message);
            	}
            }

            // The passive variant has no INIT_END; otherwise it follows the same rule.
            public void stateChanged(OTAUServer server, OTAUServer.PassiveAppState state, String message)
            {
            	if(state == OTAUServer.PassiveAppState.WAIT_OTAU_CONF  ||
               	   state == OTAUServer.PassiveAppState.WAIT_OTAU_REQ)
               	{
               		label.setText(" " + message);
               	}
               	else
               	{
               		label.setText("Initialization. " + state.getText() + ". " + message);
               	}
            }
        });
        final JButton closeButton = new JButton("Close");

        // dispose() does not fire windowClosing, so the listener cleanup has to be repeated here.
        class CloseAction extends AbstractAction {

            @Override
            public void actionPerformed(ActionEvent e) {
                server.getSessionsContainer().removeSessionListener(tableModel);
                if (autoModeController.isActivated())
                {
                    server.getSessionsContainer().removeSessionListener(autoModeController);
                }
                dispose();
            }

        }
        CloseAction closeAction = new CloseAction();
        closeButton.addActionListener(closeAction);
        closeButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        // JDialog.add goes to the content pane, so the button stacks below the label in the
        // vertical box.
        add(closeButton);
    }

    /**
     * Hands out the cell's own UpdateControl as the editor and gives the same object back as the
     * value, so editing never replaces the control.
     */
    protected class UpdateCellEditor extends AbstractCellEditor implements TableCellEditor
    {
        private UpdateControl value = null;

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            this.value = (UpdateControl)value;
            return this.value;
        }

        public Object getCellEditorValue() {
            return value;
        }

    }
    /**
     * The action behind each row's button. Its session is attached later through
     * UpdateControl.setSession and must be set before the first click.
     */
    protected class UpdateAction extends AbstractAction
    {
        private OTAUSession session;
        private UpdateControl updateControl = null;

        public UpdateAction(UpdateControl updateControl, final String name)
        {
            putValue("Name", name);
            this.updateControl = updateControl;
        }

        public void actionPerformed(final ActionEvent e) {
        	// In the Switch state, the click confirms the upload end and marks the session for
        	// removal; otherwise it opens the firmware chooser.
        	if (session.isWaitChange())
        	{
        		server.sendUploadEndConfirm(session);
        		session.setRemove(true);
        	}
        	else
        	{
	            final FirmwareSelectDialog dialog = new FirmwareSelectDialog(OTAUDialog.this);

	            dialog.setVisible(true);
	            // The file is read right after setVisible returns; on null nothing changes.
	            OTAUFile file = dialog.getOTAUFile();
	            if (file != null)
	            {
		            // The only re-enable shown is in sessionChanged's wait-change branch.
		            updateControl.setEnableButton(false);
		            session.setFile(file);
	            }
        	}
        }

        public OTAUSession getSession() {
            return session;
        }

        public void setSession(OTAUSession session) {
            this.session = session;
        }
    }

    /**
     * Keeps one row per session in the order the ADDED events arrive, and each row owns its
     * session listener.
     */
    public class OTAUTableModel extends AbstractTableModel implements OTAUSessionContainer.SessionsContainerChangeListaner
    {
        /**
         * Registers itself on its session when built; close() must be called to unregister it.
         */
        private class UpdateTableRow implements OTAUSession.SessionChangeListaner
        {
            private OTAUSession session;
            private UpdateControl updateControl;

            public UpdateTableRow(OTAUSession session) {
                this.session = session;
                session.addSessionListener(this);
                updateControl = new UpdateControl();
                updateControl.setSession(session);
            }

            public OTAUSession getSession() {
                return session;
            }

            public UpdateControl getUpdateButton() {
                return updateControl;
            }

            /**
             * An error only shows a message box. Otherwise the control is disabled while an update
             * runs and is not waiting for a change, and the waiting case shows an enabled Switch
             * button and clears the remove flag that a Switch click sets.
             */
            public void sessionChanged(OTAUSession.SessionChangeEvent event)
            {
            	String errorStr = event.getErrorMessage();
            	if (errorStr != null)
            	{
            		JOptionPane.showMessageDialog(null, "Error: " + errorStr); 
            	}
            	else
            	{
                	if(session.isUpdateInProgress() && !session.isWaitChange())
                	{
                        updateControl.setEnabled(false);
                	}
                	else
                	{
                		updateControl.setEnabled(true);
                	}
                	if (session.isWaitChange())
                	{
                		updateControl.setState(UpdateControl.STATE_SWITCH);
                		updateControl.setEnableButton(true);
                    	session.setRemove(false);
                	}                 
                	else
                	{
                        // setState(STATE_UPDATING) also refreshes the bar from the session's
                        // progress.
                        updateControl.setState(UpdateControl.STATE_UPDATING);
                	}
                }
                updateControl.repaint();
            }

            public void close() {
                session.removeSessionListener(this);
            }

        }

        /**
         * The order must match the cases in getValueAt, with index 4 being the Update control
         * column.
         */
        private final String[] names = {"Address", "Manufacturer", "Image type", "File version", "Update"};

        /**
         * Changed only in containerChanged, under a lock on the list itself.
         */
        private ArrayList<UpdateTableRow> rows = new ArrayList<UpdateTableRow>();

        public String getColumnName(int column) {
            return names[column];
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            UpdateTableRow row = rows.get(rowIndex);

            switch(columnIndex) {
                case 0:
                    return row.getSession().getDeviceAddress();
                case 1:
                    // Four uppercase hex digits; a manufacturer id of 4660 shows as "0x1234".
                    return String.format("0x%04X", row.getSession().getManufacturerId());
                case 2:
                    return row.getSession().getImageType();
                case 3:
                    return row.getSession().getFileVersion();
                case 4:
                    return row.getUpdateButton();
                default:
                    return null;
            }
        }

        /**
         * Only the control column is editable, which is what lets clicks reach its button.
         */
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            if (columnIndex == 4)
                return true;
            else
                return false;
        }

        /**
         * The count comes from the server's session container rather than the rows list.
         */
        public int getRowCount() {
            return server.getSessionsContainer().size();
        }

        public int getColumnCount() {
            return names.length;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            // This choice selects the UpdateControl renderer and editor registered in the dialog
            // for column 4, and the centred String renderer elsewhere.
            if (columnIndex == 4)
                return UpdateControl.class;
            else
                return String.class;
        }

        /**
         * Every state other than ADDED is handled as a removal. The row is found by session
         * identity, and an unknown session is ignored. The full-table event that follows also ends
         * any active edit through the table's tableChanged override.
         */
        public void containerChanged(OTAUSessionContainer.SessionsContainerChangeEvent event) {
        	if (event.getState() != OTAUSessionContainer.State.ADDED)
        	{
            	synchronized (rows)
        		{
                	UpdateTableRow searched = null;
                	for (UpdateTableRow row: rows)
                	{
                		if (row.getSession() == event.getSession())
                		{
                			searched = row;
                			break;
                		}
                	} 
                	if (searched != null)
                	{
                		// Unregistered before removal so the dropped row stops reacting to its
                		// session.
                		searched.close();
                		synchronized (rows)
    					{
                			rows.remove(searched);
    					}
                	}
				}
        	}
        	else
        	{
                UpdateTableRow row = new UpdateTableRow(event.getSession());
                synchronized (rows)
				{
                	rows.add(row);
				}
        	}        		
            fireTableChanged(new TableModelEvent(this));
        }
    }

    /**
     * Shows either the action button or a progress bar in its centre, depending on the last
     * setState call.
     */
    private class UpdateControl extends JPanel
    {
        private OTAUSession session = null;
        private JButton button;
        private JProgressBar progressBar;
        private String otauClientAdress;
        /**
         * The Switch and Update strings also serve as the button's text.
         */
        public static final String STATE_SWITCH = "Switch";
        public static final String STATE_UPDATE = "Update";
        public static final String STATE_UPDATING = "Updating";

        public  UpdateControl()
        {
            super(new BorderLayout(), true);
            // The action is created before a session exists; setSession wires it afterwards.
            button = new JButton(new UpdateAction(this, STATE_UPDATE));
            progressBar = new JProgressBar();
            progressBar.setStringPainted(true);
            // The Update state does not touch the session, so this is valid before setSession.
            // STATE_UPDATING dereferences the session and needs setSession first, which
            // UpdateTableRow does.
            setState(STATE_UPDATE);
            setOpaque(false);
        }

        public void setState(final String state) {
            if (STATE_UPDATING.equals(state))
            {
                remove(button);
                add(progressBar, BorderLayout.CENTER);
            	// Outside this condition the bar keeps its last value.
            	if(session.isUpdateInProgress() && !session.isWaitChange())
            	{
	                int progress = session.getProgress();
	                progressBar.setValue(progress);
	                progressBar.setString("Progress: " + progress +"%");
            	}
            }
            else if (STATE_UPDATE.equals(state) || STATE_SWITCH.equals(state))
            {
                // Removing a component that is not a child does nothing, so this is valid from any
                // previous state.
                remove(progressBar);
                button.setText(state);
                // Gives screen readers the device address too, for example "addr: Update".
                button.getAccessibleContext().setAccessibleName(this.otauClientAdress + ": " + state);
                add(button, BorderLayout.CENTER);
            }
            // The repaint is queued on the event dispatch thread.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    repaint();
                }
            });
        }

        public void setSession(OTAUSession session) {
            this.session = session;
            this.otauClientAdress = session.getDeviceAddress();
            ((UpdateAction)button.getAction()).setSession(session);
        }

        /**
         * Enables the inner button separately from the panel's own enabled flag.
         */
        public void setEnableButton(boolean enable)
        {
            button.setEnabled(enable);
        }
    }


}
