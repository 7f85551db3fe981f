/*
 * Receives OTAUServer state changes, one overload per state type, with the last error.
 */
package com.calrotec.wsnlibrary.service.bootloader.otau;

public interface OTAUServerMonitor {
	
	public void stateChanged(OTAUServer server, OTAUServer.AppState currentState, String lastError);
	
	public void stateChanged(OTAUServer server, OTAUServer.PassiveAppState currentState, String lastError);
	
}
