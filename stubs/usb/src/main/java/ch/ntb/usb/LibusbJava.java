package ch.ntb.usb;

import com.calrotec.wsnlibrary.stubs.usb.DfuNode;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for libusb-java's LibusbJava: no USB device can be attached to these machines, so
 * the calls the project makes are answered by one emulated DFU node ({@link DfuNode}) on bus
 * "001" instead of the native library. Errors come back as libusb 0.1 does: negative errno.
 * <p>
 * A handle belongs to one enumeration of the node; after a reset the node enumerates anew
 * (new device file name) and older handles and device records answer "no such device".
 */
public class LibusbJava {

	private static final String BUS = "001";
	private static final int ENOENT = 2;
	private static final int ENODEV = 19;
	private static final int EINVAL = 22;
	private static final int EPIPE = 32;

	/** The DFU interface and, in application mode, a vendor interface beside it. */
	private static final int CLASS_DFU = 0xFE;
	private static final int SUBCLASS_DFU = 0x01;
	private static final int CLASS_VENDOR = 0xFF;

	/** Open handles: the enumeration they were opened on and the interface claimed (-1: none). */
	private static final Map<Long, int[]> handles = new HashMap<Long, int[]>();
	private static long lastHandle = 0;
	private static int foundDevnum = 0;

	/**
	 * Does nothing here; libusb sets up its internal state in this call.
	 */
	public static synchronized void usb_init() {
	}

	/**
	 * Always 0, while libusb returns the number of busses added or removed since the previous
	 * call.
	 */
	public static synchronized int usb_find_busses() {
		return 0;
	}

	/**
	 * Returns the number of changes since the last call: a re-enumeration removes one device and
	 * adds one.
	 */
	public static synchronized int usb_find_devices() {
		int devnum = DfuNode.get().getDevnum();
		int changes = (foundDevnum == 0) ? 1 : (foundDevnum == devnum ? 0 : 2);
		foundDevnum = devnum;
		return changes;
	}

	/**
	 * Built afresh from the node on every call, so a re-enumeration shows even before
	 * usb_find_devices; libusb returns the list its last find calls left.
	 */
	public static synchronized Usb_Bus usb_get_busses() {
		DfuNode node = DfuNode.get();
		Usb_Bus bus = new Usb_Bus(BUS);
		Usb_Interface[] interfaces = new Usb_Interface[node.getInterfaceCount()];
		for (int i = 0; i < interfaces.length; i++) {
			boolean dfu = (i == node.getDfuInterface());
			interfaces[i] = new Usb_Interface(new Usb_Interface_Descriptor[] {
					new Usb_Interface_Descriptor(i, 0, dfu ? CLASS_DFU : CLASS_VENDOR, dfu ? SUBCLASS_DFU : 0) });
		}
		Usb_Device_Descriptor descriptor = new Usb_Device_Descriptor(DfuNode.VENDOR_ID, node.getProductId(),
				DfuNode.STRING_MANUFACTURER, DfuNode.STRING_PRODUCT, DfuNode.STRING_SERIAL);
		bus.setDevices(new Usb_Device(bus, fileName(node.getDevnum()), descriptor,
				new Usb_Config_Descriptor[] { new Usb_Config_Descriptor(interfaces) }));
		return bus;
	}

	/**
	 * Opens the device record if it still names the node's present enumeration, else returns 0.
	 */
	public static synchronized long usb_open(Usb_Device dev) {
		int devnum = DfuNode.get().getDevnum();
		if (!BUS.equals(dev.getBus().getDirname()) || !fileName(devnum).equals(dev.getFilename())) {
			return 0;
		}
		handles.put(++lastHandle, new int[] { devnum, -1 });
		return lastHandle;
	}

	public static synchronized int usb_close(long dev_handle) {
		return (handles.remove(dev_handle) != null) ? 0 : -EINVAL;
	}

	public static synchronized String usb_get_string_simple(long dev_handle, int index) {
		return (live(dev_handle) != null) ? DfuNode.get().getString(index) : null;
	}

	public static synchronized int usb_claim_interface(long dev_handle, int interface_) {
		int[] handle = live(dev_handle);
		if (handle == null) {
			return -ENODEV;
		}
		if (interface_ < 0 || interface_ >= DfuNode.get().getInterfaceCount()) {
			return -ENOENT;
		}
		handle[1] = interface_;
		return 0;
	}

	public static synchronized int usb_release_interface(long dev_handle, int interface_) {
		int[] handle = live(dev_handle);
		if (handle == null) {
			return -ENODEV;
		}
		if (handle[1] != interface_) {
			return -EINVAL;
		}
		handle[1] = -1;
		return 0;
	}

	/**
	 * As in libusb 0.1, the alternate setting applies to the interface claimed last; each
	 * interface of the node has only setting 0.
	 */
	public static synchronized int usb_set_altinterface(long dev_handle, int alternate) {
		int[] handle = live(dev_handle);
		if (handle == null) {
			return -ENODEV;
		}
		return (handle[1] >= 0 && alternate == 0) ? 0 : -EINVAL;
	}

	public static synchronized int usb_reset(long dev_handle) {
		if (live(dev_handle) == null) {
			return -ENODEV;
		}
		DfuNode.get().reset();
		return 0;
	}

	/**
	 * Class requests to the DFU interface go to the node; any other request is stalled.
	 */
	public static synchronized int usb_control_msg(long dev_handle, int requesttype, int request, int value,
			int index, byte[] bytes, int size, int timeout) {
		if (live(dev_handle) == null) {
			return -ENODEV;
		}
		DfuNode node = DfuNode.get();
		if ((requesttype & 0x7F) != 0x21 || index != node.getDfuInterface()) {
			return -EPIPE;
		}
		return node.request(requesttype, request, value, bytes, size);
	}

	/**
	 * The node has no bulk endpoints.
	 */
	public static synchronized int usb_bulk_write(long dev_handle, int ep, byte[] bytes, int size, int timeout) {
		return (live(dev_handle) == null) ? -ENODEV : -ENOENT;
	}

	public static synchronized int usb_bulk_read(long dev_handle, int ep, byte[] bytes, int size, int timeout) {
		return (live(dev_handle) == null) ? -ENODEV : -ENOENT;
	}

	/**
	 * The handle's record while it is open on the node's present enumeration, else null.
	 */
	private static int[] live(long dev_handle) {
		int[] handle = handles.get(dev_handle);
		return (handle != null && handle[0] == DfuNode.get().getDevnum()) ? handle : null;
	}

	private static String fileName(int devnum) {
		return String.format("%03d", devnum);
	}
}
