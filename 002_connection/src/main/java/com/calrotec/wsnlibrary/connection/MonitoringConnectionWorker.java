/*
 * Pluggable reader bound to one monitor; start and stop bracket reading, and join waits for its
 * end.
 */
package com.calrotec.wsnlibrary.connection;

public interface MonitoringConnectionWorker {

	public void stop();
	public void start();
	public void setMonitor(MonitoringConnectionImpl monitoringConnection);
	public MonitoringConnection getMonitor();
	public void join() throws InterruptedException;
}
