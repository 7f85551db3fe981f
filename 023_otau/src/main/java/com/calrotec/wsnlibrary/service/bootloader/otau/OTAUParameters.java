/*
 * Supplies network, key, certificate and endpoint settings for upgrade runs, each returned as a
 * String, so implementations decide the text format.
 */
package com.calrotec.wsnlibrary.service.bootloader.otau;

public interface OTAUParameters {

	public String getScanChannelMask();
	
	public String getChannelMask();
	
	public String getChannelPage();
	
	public String getDeviceType();
	
	public String getExtPanId();
	
	public String getIeeeAddr();
	
	public String getTcAddr();
	
	public String getNetworkKey();
	
	public String getLinkKey();
	
	public String getPublicKey();
	
	public String getPrivateKey();
	
	public String getCertificate();
	
	public String getEndPoint();
	
	public String getDeviceId();
	
	public String getProfileId();
	
	
}
