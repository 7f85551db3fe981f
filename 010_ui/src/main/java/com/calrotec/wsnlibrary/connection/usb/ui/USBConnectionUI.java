/*
 * Builds a Swing panel with a labelled drop-down of USB devices found through a
 * USBConnectionFactory, and turns the chosen device into a descriptor or a connection. The device
 * list is rescanned on construction, on validate and each time the drop-down opens. The filter
 * field is shared between scans, so setFilter only affects later scans, and a scan with no filter
 * installs a DFUFilter that is then kept.
 */
package com.calrotec.wsnlibrary.connection.usb.ui;

import com.calrotec.wsnlibrary.connection.Connection;
import com.calrotec.wsnlibrary.connection.ui.ConnectionUI;
import com.calrotec.wsnlibrary.connection.usb.AcceptAllFilter;
import com.calrotec.wsnlibrary.connection.usb.DFUFilter;
import com.calrotec.wsnlibrary.connection.usb.USBConnectionFactory;
import com.calrotec.wsnlibrary.connection.usb.USBDescriptor;
import com.calrotec.wsnlibrary.connection.usb.USBFilter;
import com.calrotec.wsnlibrary.syslogger.SysLogger;
import com.calrotec.wsnlibrary.ui.Workspace;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.Collection;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 *  UI component for USB connection.
 */
public class USBConnectionUI implements ConnectionUI<USBDescriptor>
{
    private USBConnectionFactory connectionFactory = null;
    
    private JComboBox port;
    
    private USBFilter filter = null;
    
    private JPanel panel = new JPanel();
    
    /** Logger */
    private SysLogger logger = SysLogger.getLogger(getClass());
    
    public USBConnectionUI()
    {
    	this(null);
    }
	
	public USBConnectionUI(Connection connection)
	{
    	connectionFactory = new USBConnectionFactory();
    	
    	// create component
        JLabel label = new JLabel();
        label.setText("Device  ");
        
        port = new JComboBox<USBDescriptor>();
        port.setBackground(Color.WHITE);
        
        port.addPopupMenuListener(new PopupMenuListener()
		{
			
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e)
			{
				// Rescanning just before the popup shows picks up devices plugged in or removed
				// since the last scan; the current selection's text is passed so refreshPortList
				// tries to select it again.
				refreshPortList(port.getSelectedItem() != null ? port.getSelectedItem().toString() : null);
			}
			
			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
			{
				// do nothing
			}
			
			@Override
			public void popupMenuCanceled(PopupMenuEvent e)
			{
				// do nothing
			}
		});
        
        panel = new JPanel(new BorderLayout());
        panel.add(label, BorderLayout.WEST);
        panel.setPreferredSize(new Dimension(1000, 25));
        panel.setMaximumSize(new Dimension(1000, 25));
        panel.add(port);
        
        // The initial scan fills the list and sets the enabled state before the panel is first
        // shown.
        refreshPortList(null);
	}
    
    public USBFilter getFilter() 
    {
        return filter;
    }

    public void setFilter(USBFilter filter) 
    {
        this.filter = filter;
    }
    
    /**
     * Scan for available USB connections
     * @param selected selected device (or null, if not selected)
     */
    private void refreshPortList(String selected)
    {
        // Clearing first means each scan rebuilds the list instead of appending duplicates.
        this.port.removeAllItems();
        
        //create filter for connection
        if (filter == null)
            filter = new DFUFilter();
        
        // if no filter specified, then accept all devices
        if(filter == null)
            filter = new AcceptAllFilter();

        try
        {
            Collection<USBDescriptor> devices = connectionFactory.getAvailableDevices(filter);
            // add every found device to the list
            for(USBDescriptor device : devices)
                port.addItem(device);
        }
        catch(RuntimeException e)
        {
			
			// A scan failure is shown as a warning dialog instead of being thrown; any devices
			// added before the failure stay in the list.
			JOptionPane.showMessageDialog(Workspace.get().getMainFrame(), "Can not scan USB devices. Check your libUSB driver.", "Warning", JOptionPane.WARNING_MESSAGE);
        }
        
        // A remembered selection leaves the enabled state unchanged; otherwise the first device is
        // selected and the box enabled, and an empty list disables the box.
        if (selected != null)
            port.setSelectedItem(selected);
        else if (port.getItemCount() > 0)
        {
            port.setSelectedIndex(0);
            port.setEnabled(true);
        }
        else
            port.setEnabled(false);
    }
    
    public Connection createConnection()
    {
        // Returns null only when connectionFactory is null; otherwise the current selection is
        // passed on, and that selection may be null if no device was found.
        if (connectionFactory != null) 
            return connectionFactory.createConnection(createDescriptor());
        else
            return null;
    }
	
    @Override
    public USBDescriptor createDescriptor()
    {
        return (USBDescriptor)port.getSelectedItem();
    }

	@Override
	public JComponent getComponent()
	{
		return panel;
	}

	@Override
	public String getConnectionType()
	{
		return "USB";
	}

    @Override
    public boolean validate()
    {
        // A rescan always reports success, so an empty device list is not rejected here.
        refreshPortList(null);
        return true;
    }

    @Override
    public void setParameters(String connectionString)
    {
        logger.warn("method 'setParameters' is not implemented for " + getClass());
    }
}
