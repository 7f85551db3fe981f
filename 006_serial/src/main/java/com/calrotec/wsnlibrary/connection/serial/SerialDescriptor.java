/*
 * Holds one serial port's settings as integer gnu.io SerialPort constants and converts them to and
 * from the text labels defined in SerialConnectionFactory. The factory calls the string setters
 * while parsing a connection string. getConnectionString writes the same colon-separated layout
 * back, so the two round-trip, except for data bits, which the string does not carry. Flow control
 * and DTR are set together by the hardware-control label and read back together.
 */
package com.calrotec.wsnlibrary.connection.serial;

import com.calrotec.wsnlibrary.connection.ConnectionDescriptor;

import gnu.io.SerialPort;

public class SerialDescriptor implements ConnectionDescriptor
{
	private String port = null;
	/**
	 * This default stays when a connection string has no bitrate field or its bitrate cannot be
	 * parsed.
	 */
	private int bitrate = 38400;
	private int dataBits = 8;
	private int stopBits = 1;
	private int parity = 0;
	private int flowControl = 0;
	private boolean dtr = false;


	public SerialDescriptor(String port)
	{
		// The port must be non-null with at least one non-space character. Names not starting with
		// '/' are uppercased, so "com3" becomes "COM3", while a path such as "/dev/ttyS0" keeps
		// its case.
		this.port = port.trim();
		if (this.port.charAt(0) != '/') {
			this.port = this.port.toUpperCase();
		}
	}


	/**
	 * @return the bitrate
	 */
	public int getBitrate()
	{
		return bitrate;
	}

	/**
	 * @param bitrate the bitrate to set
	 */
	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * @return the dataBits
	 */
	public int getDataBits()
	{
		return dataBits;
	}

	/**
	 * @param dataBits the dataBits to set
	 */
	public void setDataBits(int dataBits)
	{
		this.dataBits = dataBits;
	}

	/**
	 * @return the stopBits
	 */
	public int getStopBits()
	{
		return stopBits;
	}

	/**
	 * @param stopBits the stopBits to set
	 */
	public void setStopBits(int stopBits)
	{
		this.stopBits = stopBits;
	}

	/**
	 * @return the parity
	 */
	public int getParity()
	{
		return parity;
	}

	/**
	 * @param parity the parity to set
	 */
	public void setParity(int parity)
	{
		this.parity = parity;
	}

	/**
	 * @return the flowControl
	 */
	public int getFlowControl()
	{
		return flowControl;
	}

	/**
	 * @param flowControl the flowControl to set
	 */
	public void setFlowControl(int flowControl)
	{
		this.flowControl = flowControl;
	}

	/**
	 * @return the port
	 */
	public String getPort()
	{
		return port;
	}


	/**
	 * @return the dtr
	 */
	public boolean isDTR() {
		return dtr;
	}

	/**
	 * @param dtr the dtr to set
	 */
	public void setDTR(boolean dtr) {
		this.dtr = dtr;
	}

	/**
	 * With default settings and port COM3 this yields "Serial:COM3:38400:1:None:None", the field
	 * order createDescriptor expects.
	 */
	public String getConnectionString()
	{
		StringBuffer connectionString = new StringBuffer();
		connectionString.append("Serial");
		connectionString.append(":");
		connectionString.append(port);
		connectionString.append(":");
		connectionString.append(bitrate);
		connectionString.append(":");
		connectionString.append(getStopBitsString());
		connectionString.append(":");
		connectionString.append(getParityString());
		connectionString.append(":");
		connectionString.append(getHWControlString());
		return connectionString.toString();
	}


	@Override
	public String toString()
	{
		return getPort();
	}


	public String getParityString()
	{
		// Any value matched by no case below leaves this initial "None".
		String parity = SerialConnectionFactory.PARITY_NONE;
		switch (getParity())
		{
		case SerialPort.PARITY_NONE:
			parity = SerialConnectionFactory.PARITY_NONE;
			break;
		case SerialPort.PARITY_ODD:
			parity = SerialConnectionFactory.PARITY_ODD;
			break;
		case SerialPort.PARITY_EVEN:
			parity = SerialConnectionFactory.PARITY_EVEN;
			break;
		case SerialPort.PARITY_MARK:
			parity = SerialConnectionFactory.PARITY_MARK;
			break;
		case SerialPort.PARITY_SPACE:
			parity = SerialConnectionFactory.PARITY_SPACE;
			break;
		}
		return parity;
	}
	
	public String getDataBitsString()
	{
		// A value matching no case is reported as "8"; getStopBitsString likewise falls back to
		// "1".
		String databits = "8";
		switch (getDataBits())
		{
		case SerialPort.DATABITS_5:
			databits = "5";
			break;
		case SerialPort.DATABITS_6:
			databits = "6";
			break;
		case SerialPort.DATABITS_7:
			databits = "7";
			break;
		case SerialPort.DATABITS_8:
			databits = "8";
			break;
		default:
				break;
		}
		return databits;
	}

	public String getStopBitsString()
	{
		String stopbits = "1";
		switch (getStopBits())
		{
		case SerialPort.STOPBITS_1:
			stopbits = "1";
			break;
		case SerialPort.STOPBITS_2:
			stopbits = "2";
			break;
		case SerialPort.STOPBITS_1_5:
			stopbits = "1.5";
			break;
		default:
			break;
		}
		return stopbits;
	}

	public String getHWControlString()
	{
		String hwControl = SerialConnectionFactory.HARDWARE_CONTROL_NONE;
		// Both conditions must hold: the flow-control value must equal the exact in-plus-out pair,
		// and DTR must be on. So a setFlowControl call with DTR still false, or a single direction
		// bit, reads back as "None".
		if ( ((SerialPort.FLOWCONTROL_XONXOFF_IN | SerialPort.FLOWCONTROL_XONXOFF_OUT) == getFlowControl())
				&& isDTR()) {
			hwControl = SerialConnectionFactory.HARDWARE_CONTROL_XON_XOFF;
		} else if ( ((SerialPort.FLOWCONTROL_RTSCTS_IN | SerialPort.FLOWCONTROL_RTSCTS_OUT) == getFlowControl())
				&& isDTR()) {
			hwControl = SerialConnectionFactory.HARDWARE_CONTROL_HARDWARE;
		} else {
			hwControl = SerialConnectionFactory.HARDWARE_CONTROL_NONE;
		}
		return hwControl;
	}


	public String getConnectionType() {
		return "Serial";
	}

	public void setHWControlString(String hwControlString)
	{
		// Unrecognized labels, including null, change nothing. "None" clears both flow control and
		// DTR, while the other two labels switch DTR on so that getHWControlString can read them
		// back.
		if (SerialConnectionFactory.HARDWARE_CONTROL_NONE.equals(hwControlString)){
			setFlowControl(SerialPort.FLOWCONTROL_NONE);
			setDTR(false);
		} else if (SerialConnectionFactory.HARDWARE_CONTROL_XON_XOFF.equals(hwControlString))
		{
			setFlowControl(SerialPort.FLOWCONTROL_XONXOFF_IN | SerialPort.FLOWCONTROL_XONXOFF_OUT);
			setDTR(true);
		} else if (SerialConnectionFactory.HARDWARE_CONTROL_HARDWARE.equals(hwControlString))
		{
			setFlowControl(SerialPort.FLOWCONTROL_RTSCTS_IN | SerialPort.FLOWCONTROL_RTSCTS_OUT);
			setDTR(true);
		}
	}


	public void setStopBitsString(String stopBitsString)
	{
		// Only the exact texts "1", "1.5" and "2" are accepted; anything else keeps the current
		// stop bits.
		if ("1".equals(stopBitsString)) {
			setStopBits(SerialPort.STOPBITS_1);
		} else if ("1.5".equals(stopBitsString)) {
			setStopBits(SerialPort.STOPBITS_1_5);
		} else if ("2".equals(stopBitsString)) {
			setStopBits(SerialPort.STOPBITS_2);
		}
	}


	public void setDataBitsString(String dataBitsString)
	{
		// The factory's parser does not call this setter; unknown text leaves the data bits
		// unchanged.
		if ("8".equals(dataBitsString)) {
			setDataBits(SerialPort.DATABITS_8);
		} else if ("7".equals(dataBitsString)) {
			setDataBits(SerialPort.DATABITS_7);
		} else if ("6".equals(dataBitsString)) {
			setDataBits(SerialPort.DATABITS_6);
		} else if ("5".equals(dataBitsString)) {
			setDataBits(SerialPort.DATABITS_5);
		}
	}

	public void setParityString(String parityString)
	{
		// Matching is case-sensitive, so "none" or "odd" leave the parity as it was.
		if (SerialConnectionFactory.PARITY_NONE.equals(parityString))
		{
			setParity(SerialPort.PARITY_NONE);
		} else if (SerialConnectionFactory.PARITY_ODD.equals(parityString))
		{
			setParity(SerialPort.PARITY_ODD);
		} else if (SerialConnectionFactory.PARITY_EVEN.equals(parityString))
		{
			setParity(SerialPort.PARITY_EVEN);
		} else if (SerialConnectionFactory.PARITY_MARK.equals(parityString))
		{
			setParity(SerialPort.PARITY_MARK);
		} else if (SerialConnectionFactory.PARITY_SPACE.equals(parityString))
		{
			setParity(SerialPort.PARITY_SPACE);
		}
	}
}
