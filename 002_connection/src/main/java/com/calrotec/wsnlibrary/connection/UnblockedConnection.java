/*
 * Gives the channel that a ConnectionSelector registers for read readiness.
 */
package com.calrotec.wsnlibrary.connection;

import java.nio.channels.SelectableChannel;

public interface UnblockedConnection {
    public SelectableChannel getSelectableChannel();
	
}
