/*
 * Carries bytes over a TCP socket, opened through a SocketChannel to the address and port held in
 * a NetworkDescriptor. open connects, sets the inherited state flag and notifies listeners. read
 * and write go through the socket's channel. On any failure other than an asynchronous close, they
 * close the connection, reopen it and retry once, then wrap a remaining error in
 * NetworkConnectionException. socket and inStream are set only by open, so available, read, write
 * and getSelectableChannel expect open to have run first.
 */
package com.calrotec.wsnlibrary.connection.network;

import com.calrotec.wsnlibrary.connection.AbstractConnection;
import com.calrotec.wsnlibrary.connection.ConnectionStateEvent;
import com.calrotec.wsnlibrary.connection.Reconnectable;
import com.calrotec.wsnlibrary.connection.UnblockedConnection;
import com.calrotec.wsnlibrary.syslogger.SysLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SocketChannel;

/**
 * Allows to send and receive packets from socket
 */
public class NetworkConnection extends
        AbstractConnection<NetworkDescriptor> implements
        UnblockedConnection, Reconnectable
{

	private SysLogger logger = SysLogger.getLogger(getClass());
    /** Default network port */
    public static final int DEFAULT_PORT = 10001;

    /** Connection type */
    public static final String TYPE = "TCP/IP";

    private transient Socket socket = null;
    private transient InputStream inStream = null;
    /**
     * Fixed at 3 in this class and only exposed through getMaxReconnectCount.
     */
    private int maxReconnectCount = 3;
    

    protected NetworkConnection(NetworkDescriptor descriptor)
    {
        super(descriptor);
    }

    /**
     * Connects without touching state or notifying listeners. SocketChannel.open(address) blocks
     * until connected, and the channel's Socket is kept so later calls reach the channel through
     * socket.getChannel(). Any previous socket and stream are replaced.
     */
    private void silentConnect() throws IOException
    {

        socket = SocketChannel.open(
                new InetSocketAddress(getDescriptor().getAddress(), getDescriptor().getPort())).socket();

        inStream  = socket.getInputStream();
    }

    /**
     * Returns the byte count that the socket's InputStream reports as readable without blocking.
     * Any failure, including a null stream before open, is logged and rethrown as the unchecked
     * NetworkConnectionException.
     */
    public int available()
    {
        int length = 0;
        try
        {
            length = inStream.available();
        } catch (Exception e)
        {
        	logger.error("Fail to get avaliable info from socket " + getName(), e);
            throw new NetworkConnectionException("Fail to get avaliable info from socket "
                    + getName(), e);
        }
        return length;
    }

    @Override
    public String toString()
    {
        return "Network";
    }

    public String getType()
    {
        return TYPE;
    }

    /**
     * Needs open first, because socket is null until then.
     */
    public SelectableChannel getSelectableChannel()
    {
        return socket.getChannel();
    }

    /**
     * state is set only after the connect succeeds, so a failed connect leaves the connection
     * closed and sends no Connected event.
     */
    public void open() throws IOException
    {
        silentConnect();
        state = true;
        notifyConnectionStateChanged(ConnectionStateEvent.State.Connected, "Connected to network address: "
                + getDescriptor().getAddress()+":"+getDescriptor().getPort());
    }

    public int read(ByteBuffer dst) throws IOException
    {
        int length = 0;
        try
        {
            try
            {
                length = socket.getChannel().read(dst);
            } catch (AsynchronousCloseException ace)
            {
                // Rethrowing here skips the reopen-and-retry. The outer catch then swallows the
                // exception, so read returns 0 and does not call notifyDataReceived.
                throw ace;
            } catch (Exception e)
            {
                // try to reopen and read again
                reopen();
                // This is the single retry, on the new channel; if it also fails, the IOException
                // is wrapped below. An end-of-stream result of -1 is not retried and reaches
                // notifyDataReceived unchanged.
                length = socket.getChannel().read(dst);
            }
            notifyDataReceived(length);
        } catch (AsynchronousCloseException ace)
        {
            // silently pass
        } catch (IOException e1)
        {
        	logger.trace("Failed to read from socket " + getName(), e1);
            throw new NetworkConnectionException("Failed to read from socket", e1);
        }
        return length;
    }

    public void close() throws IOException
    {
        // Acts only while state is true, so repeated calls send one Disconnected event. state is
        // cleared before the channel close, so it stays false even if that close throws; such an
        // error is only logged.
        if (state)
        {
            try
            {
                state = false;
                if (socket != null)
                {
                    socket.getChannel().close();
                }
            } catch (IOException e1)
            {
            	logger.error("Can't close socket", e1);
            }

            notifyConnectionStateChanged(ConnectionStateEvent.State.Disconnected, "Disconnected from network address "
                    + getDescriptor().getAddress()+":"+getDescriptor().getPort());
        }
    }

    public boolean isOpen()
    {
        // Reports the channel's own status, not state, so it can be false while state is still
        // true if the channel was closed directly.
        if (socket != null && socket.getChannel() != null)
        {
            return socket.getChannel().isOpen();
        } else
        {
            return false;
        }

    }

    public int write(ByteBuffer src) throws IOException
    {
        int length = 0;
        try
        {
            try
            {
                length = socket.getChannel().write(src);
            } catch (AsynchronousCloseException ace)
            {
                // Same handling as read, except that here an asynchronous close is wrapped by the
                // outer catch instead of swallowed.
                throw ace;
            } catch (Exception e)
            {
                // try to reopen and write again
                reopen();
                length = socket.getChannel().write(src);
            }
            notifyDataSent(length);
            return length;
        } catch (Exception e)
        {
        	logger.trace("Failed to write to socket " + getName(), e);
            throw new NetworkConnectionException("Failed to write to socket", e);
        }
    }

    /**
     * Listeners see a Disconnected then a Connected event on every retry. If the connect throws,
     * the caller's retry is skipped and the IOException goes to its outer handler.
     */
    private void reopen() throws IOException
    {
        close();
        open();
    }
    
    public int getMaxReconnectCount()
    {
        return maxReconnectCount;
    }
}
