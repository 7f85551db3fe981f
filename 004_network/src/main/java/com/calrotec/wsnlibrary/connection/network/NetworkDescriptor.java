/*
 * Holds the mutable address and port that NetworkConnection connects to. It renders them as
 * address:port, or as a connection string of the form TCP/IP:address:port. For addresses without
 * colons, NetworkConnectionFactory.createDescriptor parses that string back to the same address
 * and port.
 */
package com.calrotec.wsnlibrary.connection.network;

import com.calrotec.wsnlibrary.connection.ConnectionDescriptor;

/**
 * Network connection identifier
 */
public class NetworkDescriptor implements ConnectionDescriptor
{

    private int port;
    /**
     * Handed to InetSocketAddress only when the connection opens, so a host name is resolved at
     * that point.
     */
    private String address;

    public NetworkDescriptor(String address,int port)
    {
        this.address = address;
        this.port = port;
    }
    
    public int getPort()
    {
        return port;
    }

    /**
     * The factory uses this to replace DEFAULT_PORT. There is no range check, so a value outside 0
     * to 65535 fails only when InetSocketAddress is built.
     */
    public void setPort(int port)
    {
        this.port = port;
    }

    public String getAddress()
    {
        return address;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    /**
     * Example: address "host" with port 10001 gives "host:10001".
     */
    public String getAddressAndPort()
    {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(address);
        stringBuffer.append(":");
        stringBuffer.append(port);

        return stringBuffer.toString();
    }


    @Override
    public String toString()
    {
        return getAddressAndPort();
    }

	/**
	 * Same as getAddressAndPort with a "TCP/IP:" prefix, for example "TCP/IP:host:10001".
	 */
	public String getConnectionString() {
	        StringBuffer stringBuffer = new StringBuffer();
	        stringBuffer.append(NetworkConnection.TYPE);
	        stringBuffer.append(":");
	        stringBuffer.append(address);
	        stringBuffer.append(":");
	        stringBuffer.append(port);
	        return stringBuffer.toString();
	}
	
	public String getConnectionType() {
		return NetworkConnection.TYPE;
	}

}
