package com.calrotec.wsnlibrary.service.bootloader;

import java.util.Map;

/**
 * Node that can be restarted, powered on and powered off
 */
public interface ControlledNode extends Node{

	/**
	 * Restart node, synchronyously
	 * @throws ControlledNodeException
	 */
	public void restart() throws ControlledNodeException;
	
	/**
	 * Power on node, synchronyously
	 * @throws ControlledNodeException
	 */
	public void powerOn() throws ControlledNodeException;
	
	/**
	 * Power off node, synchronyously
	 * @throws ControlledNodeException
	 */
	public void powerOff() throws ControlledNodeException;
	
	/**
	 * Restart node, asynchronyously
	 * @throws ControlledNodeException
	 */
	public void asyncRestart() throws ControlledNodeException;
	
	/**
	 * Power on node, asynchronyously
	 * @throws ControlledNodeException
	 */
	public void asyncPowerOn() throws ControlledNodeException;
	
	/**
	 * Power off node, asynchronyously
	 * @throws ControlledNodeException
	 */
	public void asyncPowerOff() throws ControlledNodeException;
	
	/**
	 * Configures node by setting configuration properties
	 * @param parameters
	 * @throws ControlledNodeException
	 */
	public void configure(Map<String, String> parameters) throws ControlledNodeException;
	
}
