package com.calrotec.wsnlibrary.service.bootloader.otau;

/**
 * A network found by a discovery scan: its extended PAN ID and logical channel, as the server
 * fields show them.
 */
public class NetworkDescription {

	private String panId;

	private int channel;

	/**
	 * extPanId is the 64-bit field's text, "HH-HH-HH-HH-HH-HH-HH-HH"; logicalChannel is a number
	 * such as "0x0B".
	 */
	public NetworkDescription(String extPanId, String logicalChannel) {
		panId = extPanId;
		// Integer.decode takes "0x", "#", a leading 0 for octal, or decimal. Bad text throws
		// NumberFormatException.
		channel = Integer.decode(logicalChannel);
	}

	/** Text for the mask "HH-HH-HH-HH-HH-HH-HH-HH". */
	public String getPanId() {
		return panId;
	}

	/** Text for the mask "0xHHHHHHHH", with the bit of the network's channel set. */
	public String getChannelMask() {
		// Channel 11 gives 0x00000800. Java takes the shift count mod 32.
		return String.format("0x%08X", 1 << channel);
	}

	@Override
	public String toString() {
		return "PAN ID " + panId + ", channel " + channel;
	}

	@Override
	public int hashCode() {
		return panId.hashCode() * 31 + channel;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof NetworkDescription)) {
			return false;
		}
		NetworkDescription other = (NetworkDescription) obj;
		return panId.equals(other.panId) && channel == other.channel;
	}
}
