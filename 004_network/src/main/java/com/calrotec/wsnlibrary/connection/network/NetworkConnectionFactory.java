/*
 * Builds NetworkConnection objects from descriptors or from connection strings of the form
 * type:address[:port]. createConnection(String) parses the string through createDescriptor, then
 * hands the result to createConnection(ConnectionDescriptor). That method returns null for a null
 * descriptor or one of another kind.
 */
package com.calrotec.wsnlibrary.connection.network;

import com.calrotec.wsnlibrary.connection.ConnectionDescriptor;
import com.calrotec.wsnlibrary.connection.ConnectionFactory;

public class NetworkConnectionFactory implements ConnectionFactory
{

    public NetworkConnectionFactory()
    {
    }

    @Override
    public String getName()
    {
        return NetworkConnection.TYPE;
    }
    
    @Override
    public NetworkConnection createConnection(String connectionString)
    {
        return createConnection(createDescriptor(connectionString));
    }
    
    @Override
    public NetworkDescriptor createDescriptor(String connectionString)
    {
        NetworkDescriptor descriptor = null;
        
        // Example: "tcp:host:502" splits into three parts, giving address host and port 502, while
        // "TCP/IP:host" keeps DEFAULT_PORT 10001. A valid type with no second part makes index 1
        // throw ArrayIndexOutOfBoundsException.
        String[] connectionProperties = connectionString.split(":");
        
        if (isValidType(connectionProperties[0]))
        {
           descriptor =  new NetworkDescriptor(connectionProperties[1],NetworkConnection.DEFAULT_PORT);
           
            if (connectionProperties.length>2)
            {
                // Integer.decode also accepts hex, so 0x1F91 gives 8081. A malformed port throws
                // NumberFormatException.
                descriptor.setPort(Integer.decode(connectionProperties[2]));
            }
        }
        
        // Stays null for an unrecognised type, and createConnection(String) then returns null as
        // well.
        return descriptor;
    }

    @Override
    public NetworkConnection createConnection(ConnectionDescriptor descriptor)
    {
        if (descriptor instanceof NetworkDescriptor)
        {
            return new NetworkConnection((NetworkDescriptor) descriptor);
        } else
        {
            return null;
        }
    }
    
    /**
     * Provide a network connection type validation
     * @param type the connection type received
     * @return true if the connection type is valid
     */
    public boolean isValidType(String type){
    	// Case-insensitive, so "tcp/ip", "TCP" and "Tcp" all pass. A null type throws
    	// NullPointerException.
    	return NetworkConnection.TYPE.toLowerCase().equals(type.toLowerCase()) || "tcp".equals(type.toLowerCase());
    }

}
