/*
 * Drives a firmware upload to a node over a serial link: a fixed four-byte handshake, then a
 * record-by-record upload in which each record needs its own acknowledgement. SerialDataController
 * receives bytes from the connection. It either forwards them to node listeners or, during an
 * update, matches them against the handshake confirmation and the ACK/NACK words.
 * SerialUpdateController owns the retry counters, the record source and a single timeout task on
 * the node's scheduler. Data handling locks the controller created in the constructor, and so do
 * its timeout run and start, so a reply and a timeout are never handled at once. An update moves
 * from HANDSHAKE to UPLOAD. Any timeout, send error or unrecognised reply sends it back to
 * HANDSHAKE through restart until the restart and try limits are used up.
 */
package com.calrotec.wsnlibrary.service.bootloader;

import com.calrotec.wsnlibrary.connection.DataListener;
import com.calrotec.wsnlibrary.service.bootloader.NodeOperationEvent.EventType;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * AbstractNode that play role of Serial node. It use serial node's upgrade protocol.
 *
 */
public abstract class AbstractSerialNode extends AbstractUpdatableNode
{
    
    /** Handshake confirmation expected from the node **/
    protected static final byte[] HANDSHAKE_CONF = new byte[]
    { 
        0x69, (byte)0xD3, (byte)0xD2, 0x26 
    };

    /** Request Handshake **/
    protected static final byte[] HANDSHAKE_REQ = new byte[]
    {
        (byte)0xB2, (byte)0xA5, 0x65, 0x4b 
    };

    /** Data ACK timeout **/
    protected static final int DATA_ACK_TIMEOUT = 8000;

    /**
     * Milliseconds between successive handshake requests, and the default wait after a node
     * restart before the first one; startMonitor schedules in milliseconds.
     */
    private static final int HANDSHAKE_TIMEOUT = 50;

    /**
     * Default for maxRestartCount: node restarts allowed within one try before tryCount is
     * increased.
     */
    private static final int RESTART_COUNT = 25;
    
    /**
     * Default for maxTryCount; with 11 tries of 25 restarts each, restart reports "Exceed try
     * count" on the call after the 275th node restart.
     */
    private static final int TRY_COUNT = 11;

    /**
     * Default for maxHandshakeCount: requests sent per restart, 50 ms apart, so roughly 30 × 50 =
     * 1500 ms of handshaking before the node is restarted again.
     */
    private static final int HANDSHAKE_COUNT = 30;

    /**
     * Four-byte reply that makes the whole upload fail at once rather than restart.
     */
    protected static final byte[] NACK = new byte[]
    { 
        0x2D, 0x59, 0x5A, (byte)0xB2 
    };

    /**
     * Four-byte reply that confirms the last record and triggers sending the next one; NACK has
     * the same length, which the single reply buffer relies on.
     */
    protected static final byte[] ACK = new byte[]
    { 
        0x4D, 0x5A, (byte)0x9A, (byte)0xB4 
    };
    
    /**
     * Connection listener that routes incoming bytes by nodeState and, during an update, by the
     * controller's update state; compareCounter carries partial matches across calls, so a
     * handshake or reply split over several buffers is still recognised.
     */
    private class SerialDataController implements DataListener
    {
        
        /**
         * Index of the next expected byte in HANDSHAKE_CONF during HANDSHAKE, or count of reply
         * bytes gathered into answer during UPLOAD; set back to 0 for each new record and after
         * each mismatch.
         */
        private int compareCounter = 0;
        
        /**
         * Holds one reply; reused for every record and overwritten in place.
         */
        private byte[] answer = new byte[ACK.length];

        /* (non-Javadoc)
         * @see com.calrotec.wsnlibrary.connection.DataListener#processData(java.nio.ByteBuffer)
         */
        @Override
        public void processData(ByteBuffer buffer)
        {
            // Outside an update, bytes go to node listeners; in UPDATE they are consumed by the
            // protocol and not forwarded.
            switch (nodeState) {
            case RECEIVE:
                dataReceived(buffer);
                break;
            case UPDATE:
                // Locks the same object that run locks for a timeout, so a reply and a timeout for
                // the same record are handled one after the other.
                synchronized (updateController)
                {
                    switch (((SerialUpdateController) updateController).getUpdateState()) {
                    case HANDSHAKE:
                        while (buffer.hasRemaining())
                        {
                            byte b = buffer.get();
                            // The confirmation must arrive as four consecutive matching bytes; any
                            // other byte drops the partial match back to the start, and bytes
                            // ahead of the sequence are skipped.
                            if (b == HANDSHAKE_CONF[compareCounter])
                            {
                                compareCounter++;
                                // Once all four bytes match, the pending handshake resend is
                                // cancelled before the upload starts; break then leaves the loop,
                                // so any bytes after the confirmation in this buffer stay unread.
                                if (compareCounter >= HANDSHAKE_CONF.length)
                                {
                                    ((SerialUpdateController) updateController).stopMonitor();
                                    startUpload();
                                    break;
                                }
                            }
                            else
                            {
                                if (compareCounter != 0)
                                {
                                    compareCounter = 0;
                                }
                            }
                        }
                        break;
                    case UPLOAD:
                        // Gathers exactly four bytes, possibly over several calls; bytes in the
                        // buffer beyond the fourth are left unread.
                        while (compareCounter < ACK.length && buffer.hasRemaining())
                        {
                            answer[compareCounter] = buffer.get();
                            compareCounter++;
                        }
                        // Example: a reply arriving as 2 bytes and then 3 — the first call fills
                        // answer[0..1] and returns, the second fills answer[2..3] and the reply is
                        // judged.
                        if (compareCounter >= ACK.length)
                        {
                            // ACK: the record's timeout is cancelled and sendData sends the next
                            // record, which also resets compareCounter.
                            if (Arrays.equals(ACK, answer))
                            {
                                ((SerialUpdateController) updateController).stopMonitor();
                                sendData();
                            }
                            else if (Arrays.equals(NACK, answer))
                            {
                                // NACK ends the whole update through fail, after logging the
                                // address of the refused record.
                                compareCounter = 0;
                                ((SerialUpdateController) updateController).stopMonitor();
                                notifyOperationFinished(new NodeOperationEvent(AbstractSerialNode.this,
                                        EventType.DEBUG, "NACK received.  Srec addr="
                                                + String.format("0x%X",
                                                        ((SerialUpdateController) updateController)
                                                                .getLastProcessedRecord()
                                                                .getAddrValue())));
                                ((SerialUpdateController) updateController).fail("NACK received");
                            }
                            else
                            {
                                // Any other four bytes restart the node and repeat the handshake;
                                // startUpload resets the record source, so the upload then begins
                                // again from its first record.
                                compareCounter = 0;
                                ((SerialUpdateController) updateController).stopMonitor();
                                notifyOperationFinished(new NodeOperationEvent(AbstractSerialNode.this,
                                        EventType.DEBUG, "Undefined data received.  Srec addr="
                                                + String.format("0x%X",
                                                        ((SerialUpdateController) updateController)
                                                                .getLastProcessedRecord()
                                                                .getAddrValue())
                                                + ". Data: "
                                                + Arrays.toString(answer)));
                                ((SerialUpdateController) updateController).restart();

                            }

                        }
                        break;
                    }
                }
            default:
                break;
            }

        }
        
        /**
         * Runs once per successful handshake. It switches to UPLOAD before sending, so replies are
         * parsed as ACK/NACK, and resets the record source, so every upload attempt starts from
         * the beginning.
         */
        protected void startUpload()
        {
            ((SerialUpdateController) updateController).setUpdateState(UpdateState.UPLOAD);

            compareCounter = 0;

            ((SerialUpdateController) updateController).getSrecFactory().reset();
            notifyOperationFinished(new NodeOperationEvent(AbstractSerialNode.this,
                    EventType.OPERATION_PROGRESS));
            notifyOperationFinished(new NodeOperationEvent(AbstractSerialNode.this,
                    EventType.MESSAGE, "Upload started"));
            // Reports how many restarts the current try has needed so far.
            notifyOperationFinished(new NodeOperationEvent(AbstractSerialNode.this,
                    EventType.STATISTIC, "Restarts: "
                            + ((SerialUpdateController) updateController).getRestartCount()));
            sendData();

        }

        /**
         * Sends the next record and arms its acknowledgement timeout, or finishes the update when
         * the source has no more records.
         */
        protected void sendData()
        {
            compareCounter = 0;
            // A BootloaderException ends the update; an IOException while sending is treated as a
            // lost record and restarts the node.
            try
            {
                // A null record means the source is exhausted, which is the only path to success.
                SRecord record = ((SerialUpdateController) updateController).getSrecFactory().getRecord();
                if (record != null)
                {
                    // The record is stored and the monitor armed before sending, so a NACK or
                    // timeout message reports this record's address and the timeout covers the
                    // whole wait for its reply.
                    notifyOperationFinished(new NodeOperationEvent(AbstractSerialNode.this,
                            EventType.OPERATION_PROGRESS));
                    ((SerialUpdateController) updateController).setLastProcessedRecord(record);
                    ((SerialUpdateController) updateController)
                            .startMonitor(getMaxDataAckTimeout());
                    send(record.getBytes());
                }
                else
                {
                    ((SerialUpdateController) updateController).success();
                }
            }
            catch (BootloaderException e)
            {
                ((SerialUpdateController) updateController).fail(e.getMessage());
            }
            catch (IOException e)
            {
                ((SerialUpdateController) updateController).stopMonitor();
                ((SerialUpdateController) updateController).restart();
            }
        }
    }

    /**
     * Contoller for serial node upgrade
     */
    protected class SerialUpdateController implements Runnable, UpdateController
    {

        /**
         * Handshake requests sent since the last restart; restart sets it back to 0.
         */
        private long handShakeCount = 0;

        /**
         * Node restarts in the current try; set back to 0 when a new try begins.
         */
        private long restartCount = 0;

        private SRecord lastProcessedRecord;

        private SrecFactory srecFactory;

        /**
         * Volatile because run reads it before taking the lock; while false, pending timeouts and
         * restart calls do nothing.
         */
        private volatile boolean inProgress = false;

        /**
         * Completed tries of maxRestartCount restarts each; reported as a statistic on success.
         */
        private int tryCount = 0;

        /**
         * ZERO until the first restart; in ZERO, incoming bytes during an update are ignored.
         */
        private UpdateState updateState = UpdateState.ZERO;

        /**
         * The single pending timeout; each startMonitor replaces it, so only the latest scheduled
         * run can be cancelled.
         */
        private ScheduledFuture<?> scheduledTask = null;

        /**
         * Expected total used for percentage progress: the image size plus eraseEepromSize when
         * that is positive.
         */
        private long size = 0;

        /* (non-Javadoc)
         * @see com.calrotec.wsnlibrary.service.bootloader.UpdateController#getSize()
         */
        @Override
        public long getSize()
        {
            return size;
        }

        /**
         * cancel(true) interrupts a run already executing, which run checks for; purge then drops
         * cancelled tasks from the executor queue. The cast requires a ThreadPoolExecutor, which
         * both the self-created scheduler and one given to setScheduler are.
         */
        public void stopMonitor()
        {
            if (scheduledTask != null)
            {
                scheduledTask.cancel(true);
                ((ThreadPoolExecutor) getScheduler()).purge();
            }
        }

        /**
         * Schedules run once after the given milliseconds; callers pass HANDSHAKE_TIMEOUT,
         * afterRestartTimeout or the data-ack timeout.
         */
        public void startMonitor(long time)
        {
            scheduledTask = getScheduler().schedule(this, time, TimeUnit.MILLISECONDS);
        }

        public SrecFactory getSrecFactory()
        {
            return srecFactory;
        }

        @Override
        public void run()
        {
            // The outer check skips a timeout that fires after close; the interrupt check skips
            // one cancelled by stopMonitor while it waited for the lock.
            if (inProgress)
            {
                synchronized (this)
                {
                    if (!Thread.currentThread().isInterrupted())
                    {
                        switch (updateState) {
                        case HANDSHAKE:
                            // Each timeout in HANDSHAKE sends one request and schedules the next
                            // check; with the default of 30, the 31st timeout gives up and
                            // restarts the node.
                            if (handShakeCount < getMaxHandshakeCount())
                            {
                                handShakeCount++;
                                try
                                {
                                    send(HANDSHAKE_REQ);
                                    startMonitor(HANDSHAKE_TIMEOUT);
                                }
                                catch (Exception e)
                                {
                                    // A failed send is handled like an unresponsive node and
                                    // restarts it.
                                    restart();
                                }
                            }
                            else
                            {
                                notifyOperationFinished(new NodeOperationEvent(AbstractSerialNode.this,
                                        EventType.DEBUG, "Start fail."));
                                restart();
                            }
                            break;
                        // No reply arrived within the data-ack timeout for the last record; the
                        // node is restarted and the upload begins again after a new handshake.
                        case UPLOAD:
                            notifyOperationFinished(new NodeOperationEvent(AbstractSerialNode.this,
                                    EventType.DEBUG, "ACK wait timeout.  Srec addr="
                                            + String.format("0x%X",
                                                    getLastProcessedRecord().getAddrValue())));
                            restart();

                            break;
                        }
                    }
                }
            }
        }

        /**
         * Counts the restart even when nothing can be restarted from here; only a node that is
         * also a ControlledNode is actually restarted, and errors from that are printed and
         * otherwise ignored.
         */
        protected void restartNode()
        {
            restartCount++;
            if (AbstractSerialNode.this instanceof ControlledNode)
            {
                try
                {
                    ((ControlledNode) AbstractSerialNode.this).restart();
                }
                catch (ControlledNodeException e)
                {
                    e.printStackTrace();
                }
            }
            // Gives subclasses a hook after each restart; the base clear does nothing.
            clear();
        }

        public SRecord getLastProcessedRecord()
        {
            return lastProcessedRecord;
        }

        public void setLastProcessedRecord(SRecord lastProcessedRecord)
        {
            this.lastProcessedRecord = lastProcessedRecord;
        }

        public long getRestartCount()
        {
            return restartCount;
        }

        /**
         * Ends the update with failure: listeners get OPERATION_FAILED, the controller is closed,
         * incoming data goes back to listeners, and waitOperationComplete returns false.
         */
        public void fail(String text)
        {
            notifyOperationFinished(new NodeOperationEvent(AbstractSerialNode.this,
                    EventType.OPERATION_FAILED, "Node can't be uploaded. " + text));
            close();
            nodeState = NodeState.RECEIVE;
            operationComplete(false);
        }

        /**
         * Closes before notifying, so no timeout can fire after OPERATION_COMPLETE;
         * waitOperationComplete then returns true.
         */
        public void success()
        {
            close();
            nodeState = NodeState.RECEIVE;
            notifyOperationFinished(new NodeOperationEvent(AbstractSerialNode.this,
                    EventType.OPERATION_PROGRESS));
            notifyOperationFinished(new NodeOperationEvent(AbstractSerialNode.this,
                    EventType.OPERATION_COMPLETE, "Upload complete"));
            notifyOperationFinished(new NodeOperationEvent(AbstractSerialNode.this,
                    EventType.STATISTIC, "Try count: " + tryCount));

            operationComplete(true);
        }

        /* (non-Javadoc)
         * @see com.calrotec.wsnlibrary.service.bootloader.UpdateController#start(com.calrotec.wsnlibrary.service.bootloader.ReadableFirmware)
         */
        @Override
        public synchronized boolean start(ReadableFirmware iw)
        {
            // Size is set here, before start(SrecFactory) may add the EEPROM size to it.
            size = iw.getSize();
            return start(new FirmwareSrecAppender(iw));
        }

        /**
         * Returns false and changes nothing if an update is already running. The steps register
         * the listener and set UPDATE before restart arms the first timeout.
         */
        protected synchronized boolean start(SrecFactory factory)
        {
            if (!inProgress)
            {
                restartCount = 0;
                tryCount = 0;
                // Re-registers the data listener so that replies reach SerialDataController.
                enableMonitoring();
                nodeState = NodeState.UPDATE;
                inProgress = true;
                this.srecFactory = factory;
                // Drains stale completion permits before anything can call operationComplete.
                startOperation();
                srecFactory.setEraseEeprom(eraseEeprom);
                // The EEPROM size is passed on and added to the total whenever it is positive, as
                // the default 4096 is; a 10000-byte image then gives a size of 14096.
                if (eraseEepromSize > 0)
                {
                    srecFactory.setEepromSize(eraseEepromSize);
                    size += eraseEepromSize;
                }
                restart();
                return true;
            }
            return false;
        }

        /**
         * Starts a new handshake cycle by restarting the node, or moves to the next try once
         * maxRestartCount restarts are used up; with the defaults the update fails on the call
         * after 11 × 25 = 275 restarts.
         */
        public void restart()
        {
            if (inProgress)
            {
                if (restartCount < getMaxRestartCount())
                {
                    handShakeCount = 0;
                    updateState = UpdateState.HANDSHAKE;
                    notifyOperationFinished(new NodeOperationEvent(AbstractSerialNode.this,
                            EventType.MESSAGE, "Please restart device"));
                    restartNode();
                    // The first handshake request goes out only after afterRestartTimeout, so the
                    // node has that long to come up.
                    startMonitor(afterRestartTimeout);
                }
                else
                {
                    tryCount++;
                    if (tryCount < getMaxTryCount())
                    {
                        restartCount = 0;
                        // With maxRestartCount of 0 or less no restart happens, and this recursion
                        // runs once per remaining try before failing.
                        restart();
                    }
                    else
                    {
                        fail("Exceed try count");
                    }
                }
            }
        }

        protected UpdateState getUpdateState()
        {
            return updateState;
        }

        /**
         * Stops the timer and clears inProgress so later timeouts and restart calls are ignored;
         * fail and success set nodeState and signal completion after calling it.
         */
        @Override
        public void close()
        {
            stopMonitor();
            inProgress = false;
            try
            {
                srecFactory.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        protected void setUpdateState(UpdateState updateState)
        {
            this.updateState = updateState;
        }

        /* (non-Javadoc)
         * @see com.calrotec.wsnlibrary.service.bootloader.UpdateController#getProgress()
         */
        @Override
        public long getProgress()
        {
            // Delegates to the record source; AbstractUpdatableNode.getProgress turns the result
            // into a percentage of size.
            return getSrecFactory().getProgress();
        }
    }

    /**
     * Delay in ms from a node restart to the first handshake request.
     */
    private long afterRestartTimeout = HANDSHAKE_TIMEOUT;

    /**
     * Per-record wait in ms for ACK or NACK before the node is restarted.
     */
    private long maxDataAckTimeout = DATA_ACK_TIMEOUT;

    private int maxTryCount = TRY_COUNT;
    
    private int maxRestartCount = RESTART_COUNT;

    private int maxHandshakeCount = HANDSHAKE_COUNT;

    /**
     * RECEIVE forwards incoming bytes to node listeners and UPDATE hands them to the protocol;
     * start sets UPDATE, and fail and success set RECEIVE again.
     */
    private NodeState nodeState = NodeState.RECEIVE;

    /**
     * The data listener must be set before setMonitoringConnection, which registers whichever
     * listener is current at that time.
     */
    public AbstractSerialNode()
    {
        setDataListener(new SerialDataController());
        updateController = new SerialUpdateController();
    }

    /**
     * @return maximum node's try count after restarts
     */
    public int getMaxTryCount()
    {
        return maxTryCount;
    }

    /**
     *@param maxTryCount maximum  node's try count after restarts
     */
    @Override
    public void setMaxTryCount(int maxTryCount)
    {
        // Values of 1 or less allow a single try, since tryCount is already 1 when it is first
        // compared with this.
        this.maxTryCount = maxTryCount;
    }

    /**
     * @return maximum  node's restart count
     */
    public int getMaxRestartCount()
    {
        return maxRestartCount;
    }

    /**
     * @param maxRestartCount maximum  node's restart count
     */
    @Override
    public void setMaxRestartCount(int maxRestartCount)
    {
        // At 0 or less, restart performs no node restart and fails through the try count at once.
        this.maxRestartCount = maxRestartCount;
    }

    /**
     * @return maximum node's handshake count
     */
    public int getMaxHandshakeCount()
    {
        return maxHandshakeCount;
    }

    /**
     * @param maxHandshakeCount maximum node's handshake count
     */
    public void setMaxHandshakeCount(int maxHandshakeCount)
    {
        // At 0 or less no handshake request is ever sent; each first timeout after a restart
        // restarts the node again.
        this.maxHandshakeCount = maxHandshakeCount;
    }

    /**
     * @return maximum timeout in ms when node expected before send data ack
     */
    public long getMaxDataAckTimeout()
    {
        // Armed afresh for every record sent.
        return maxDataAckTimeout;
    }
   
    /**
     * @param maxDataAckTimeout maximum timeout in ms when node expected before send data ack
     */
    protected void setMaxDataAckTimeout(long maxDataAckTimeout)
    {
        this.maxDataAckTimeout = maxDataAckTimeout;
    }

    /**
     * @return timeout after restart..
     */
    protected long getAfterRestartTimeout()
    {
        return afterRestartTimeout;
    }

    /** 
     * @param afterRestartTimeout  timeout after restart.
     */
    protected void setAfterRestartTimeout(long afterRestartTimeout)
    {
        this.afterRestartTimeout = afterRestartTimeout;
    }

}
