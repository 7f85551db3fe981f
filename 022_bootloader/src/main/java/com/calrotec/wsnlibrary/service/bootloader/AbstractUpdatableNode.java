/*
 * Base for nodes that are updated over a MonitoringConnection. It writes outgoing bytes to the
 * connection, forwards incoming bytes to node listeners, and keeps the settings, listeners,
 * scheduler and UpdateController that a concrete protocol uses. updateFirmware hands the image to
 * the controller, which reports back through notifyOperationFinished and operationComplete. A
 * caller blocks on a semaphore in waitOperationComplete until operationComplete releases it. The
 * data listener must be set before the connection, and the connection before connect, send or any
 * monitoring call.
 */
package com.calrotec.wsnlibrary.service.bootloader;

import com.calrotec.wsnlibrary.connection.DataListener;
import com.calrotec.wsnlibrary.connection.MonitoringConnection;
import com.calrotec.wsnlibrary.syslogger.SysLogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;

/**
 * Node that can be upgraded
 */
public abstract class AbstractUpdatableNode implements Node
{
    /**
     * Decides where incoming bytes go: to node listeners or to the update protocol.
     */
    protected enum NodeState
    {
        /** Node is receiving data **/
        RECEIVE,
        /** Node is upgrade process **/
        UPDATE
    }

    /**
     * Steps of an update protocol; the serial controller starts in ZERO and moves through
     * HANDSHAKE and UPLOAD.
     */
    protected enum UpdateState
    {
        ZERO,
        HANDSHAKE,
        UPLOAD,
        DATA
    }
    
    SysLogger logger = SysLogger.getLogger(getClass());

    protected Map<String, String> propertyMap = null;

    /**
     * Copy-on-write, so listeners can be added or removed, even from inside a callback, while
     * events are being delivered.
     */
    protected List<NodeListener> listeners;

    private MonitoringConnection monitoringConnection = null;

    /**
     * Bytes of EEPROM to erase; the serial controller counts it into the expected size whenever it
     * is positive.
     */
    protected int eraseEepromSize = 4096;

    /**
     * True only when getScheduler created the scheduler itself, so close shuts down that one and
     * never a scheduler supplied through setScheduler.
     */
    private boolean selfScheduler = false;

    protected boolean eraseEeprom = false;

    private ScheduledExecutorService scheduler = null;

    protected UpdateController updateController = null;

    private DataListener dataListener = null;
    
    /**
     * Starts with no permits: each completed operation adds one, and waitOperationComplete takes
     * one.
     */
    private Semaphore operationSemaphore = new Semaphore(0);
    
    private boolean lastOperationStatus = false;
    
    private String lastErrorString = null;

    public AbstractUpdatableNode()
    {
        propertyMap = new HashMap<String, String>();
        listeners = new CopyOnWriteArrayList<NodeListener>();
    }

    /**
     * @return the lastErrorString
     */
    public String getLastErrorString()
    {
        return lastErrorString;
    }
    
    /**
     * @param lastErrorString the lastErrorString to set
     */
    protected void setLastErrorString(String lastErrorString)
    {
        this.lastErrorString = lastErrorString;
    }

    /**
     * Drops permits left by earlier completions, so the next waitOperationComplete blocks until
     * this operation ends.
     */
    protected void startOperation()
    {
        operationSemaphore.drainPermits();
    }

    /**
     * 
     * @param status result of the finished operation
     */
    protected void operationComplete(boolean status)
    {
        // The status is written before release, so a waiter woken by acquire sees it; a release
        // happens-before the matching acquire.
        lastOperationStatus = status;
        operationSemaphore.release();
    }
    
    /**
     * Disptach incoming data to all listeners
     * @param buffer data
     */
    protected void dataReceived(ByteBuffer buffer)
    {
        // Copies and consumes the remaining bytes; every listener gets the same array, and one
        // that throws is logged without stopping the rest.
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        for (NodeListener listener: listeners)
        {
            try
            {
                listener.processDataReceived(this, data);
            }
            catch (Exception e)
            {
                logger.error("Failed to notify listener '%s' that data received", e,
                        new Object[] { listener.toString() });
            }
        }
    }

    /* (non-Javadoc)
     * @see com.calrotec.wsnlibrary.service.bootloader.Node#isHasEeprom()
     */
    @Override
    public boolean isHasEeprom()
    {
        return true;
    }

    /**
     * @return data listener
     */
    public DataListener getDataListener()
    {
        return dataListener;
    }

    /**
     * 
     * @param dataListener Serial Node data listener
     */
    public void setDataListener(DataListener dataListener)
    {
        this.dataListener = dataListener;
    }

    /**
     * Scheduler
     * @return scheduler
     */
    protected ScheduledExecutorService getScheduler()
    {
        // Lazily created single-thread scheduler, so timeouts run one at a time.
        if (scheduler == null)
        {
            selfScheduler = true;
            scheduler = new ScheduledThreadPoolExecutor(1);
        }
        return scheduler;
    }

    protected synchronized void closeScheduler()
    {
        // shutdownNow interrupts a running timeout and drops queued ones; the next getScheduler
        // call creates a fresh scheduler.
        scheduler.shutdownNow();
        scheduler = null;
        selfScheduler = false;
    }

    /**
     * 
     * @param scheduler scheduler
     */
    public void setScheduler(ScheduledThreadPoolExecutor scheduler)
    {
        this.scheduler = scheduler;
    }

    /**
     * @return controller for the node
     */

    protected UpdateController getUpdateController()
    {
        return updateController;
    }

    /**
     * @param updateController
     *            manage the node
     */
    protected void setUpdateController(UpdateController updateController)
    {
        this.updateController = updateController;
    }

    /* (non-Javadoc)
     * @see com.calrotec.wsnlibrary.service.bootloader.Node#getProgress()
     */
    @Override
    public long getProgress()
    {
        // Example: progress 512 of size 2048 gives 100 × 512 / 2048 = 25; multiplying first keeps
        // integer division from truncating to 0. With size 0 the raw progress is returned.
        if (updateController.getSize() != 0)
        {
            return (100 * updateController.getProgress()) / updateController.getSize();
        }
        return updateController.getProgress();
    }

    /* (non-Javadoc)
     * @see com.calrotec.wsnlibrary.service.bootloader.Node#close()
     */
    @Override
    public void close()
    {
        // Does nothing when no connection was set; a scheduler is shut down only if this node
        // created it.
        if (monitoringConnection != null)
        {
            try
            {
                monitoringConnection.close();
                if (selfScheduler)
                {
                    closeScheduler();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

    }

    /* (non-Javadoc)
     * @see com.calrotec.wsnlibrary.service.bootloader.Node#connect()
     */
    @Override
    public void connect()
    {
        try
        {
            // Any failure to open is printed and rethrown unchecked.
            monitoringConnection.open();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.calrotec.wsnlibrary.service.bootloader.Node#getProperty(java.lang.String)
     */
    @Override
    public String getProperty(String key)
    {
        return propertyMap.get(key);
    }

    /* (non-Javadoc)
     * @see com.calrotec.wsnlibrary.service.bootloader.Node#setProperty(java.lang.String, java.lang.String)
     */
    @Override
    public void setProperty(String key, String property)
    {
        propertyMap.put(key, property);
    }

    /**
     * Set monitoring connection used for node
     * 
     * @param connection
     *            monitoring connection
     */
    public void setMonitoringConnection(MonitoringConnection connection)
    {
        monitoringConnection = connection;
        // Registers the listener current at this moment, so setDataListener must come first.
        monitoringConnection.addDataListener(dataListener);
    }

    /* (non-Javadoc)
     * @see com.calrotec.wsnlibrary.service.bootloader.Node#send(byte[])
     */
    @Override
    public void send(byte[] data) throws IOException
    {
        monitoringConnection.write(ByteBuffer.wrap(data));
    }

    /* (non-Javadoc)
     * @see com.calrotec.wsnlibrary.service.bootloader.Node#send(byte[], int, int)
     */
    @Override
    public void send(byte[] data, int offset, int length) throws IOException
    {
        // Whole-array sends use the plain wrap; otherwise only data[offset, offset+length) is
        // written, and a range outside the array throws IndexOutOfBoundsException.
        if (offset == 0 && length == data.length)
        {
            monitoringConnection.write(ByteBuffer.wrap(data));
        }
        else
        {
            monitoringConnection.write(ByteBuffer.wrap(data, offset, length));
        }
    }

    protected void disableMonitoring()
    {
        monitoringConnection.removeDataListener(dataListener);
    }

    protected void enableMonitoring()
    {
        // Removing and then adding leaves the listener registered whether disableMonitoring had
        // dropped it or it was still there.
        monitoringConnection.removeDataListener(dataListener);
        monitoringConnection.addDataListener(dataListener);
    }

    /**
     * Erase eeprom during updating.
     */
    @Override
    public void eraseEeprom()
    {
        eraseEeprom = true;
    }

    /**
     * Erase eeprom with specific size during updating.
     * @param size size in bytes.
     */
    @Override
    public void eraseEeprom(int size)
    {
        eraseEeprom();
        // Sets the erase flag as well; both values apply from the next update start.
        eraseEepromSize = size;
    }
    
    protected void notifyOperationFinished(NodeOperationEvent nodeOperationEvent)
    {
        // Delivers every event kind, progress and debug included; a listener that throws is logged
        // and the others still run.
        for (NodeListener listener: listeners)
        {
            try
            {
                listener.proceessOperationEvent(nodeOperationEvent);
            }
            catch (Exception e)
            {
                logger.error("Failed to notify listener '%s' about finished operation '%s'", e,
                        new Object[] { listener.toString(), nodeOperationEvent.getMessage() });
            }
        }
    }

    /* (non-Javadoc)
     * @see com.calrotec.wsnlibrary.service.bootloader.Node#addNodeListener(com.calrotec.wsnlibrary.service.bootloader.NodeListener)
     */
    @Override
    public void addNodeListener(NodeListener nodeListener)
    {
        listeners.add(nodeListener);
    }

    /* (non-Javadoc)
     * @see com.calrotec.wsnlibrary.service.bootloader.Node#removeNodeListener(com.calrotec.wsnlibrary.service.bootloader.NodeListener)
     */
    @Override
    public void removeNodeListener(NodeListener nodeListener)
    {
        listeners.remove(nodeListener);
    }

    /* (non-Javadoc)
     * @see com.calrotec.wsnlibrary.service.bootloader.Node#getMonitoringConnection()
     */
    @Override
    public MonitoringConnection getMonitoringConnection()
    {
        return monitoringConnection;
    }

    /* (non-Javadoc)
     * @see com.calrotec.wsnlibrary.service.bootloader.Node#updateFirmware(com.calrotec.wsnlibrary.service.bootloader.ReadableFirmware)
     */
    @Override
    public void updateFirmware(ReadableFirmware iw)
    {
        // The serial controller's start returns false and does nothing if an update is already
        // running.
        updateController.start(iw);
    }

    public void cancelUpdate()
    {
        // Stops the update controller's timer and closes its record source.
        updateController.close();
    }

    /* (non-Javadoc)
     * @see com.calrotec.wsnlibrary.service.bootloader.Node#waitOperationComplete()
     */
    @Override
    public boolean waitOperationComplete()
    {
        try
        {
            // Blocks until operationComplete releases a permit; an interrupt returns false instead
            // of a status.
            operationSemaphore.acquire();
            return lastOperationStatus;
        }
        catch (InterruptedException e)
        {
            logger.debug("", e);
            return false;
        }
    }

    /* (non-Javadoc)
     * @see com.calrotec.wsnlibrary.service.bootloader.Node#clear()
     */
    @Override
    public void clear()
    {
    }

}
