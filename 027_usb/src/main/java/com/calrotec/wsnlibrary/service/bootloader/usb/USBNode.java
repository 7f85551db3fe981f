/*
 * Drives a firmware update of a USB device through DFU class requests, sent as control transfers
 * on the node's monitoring connection. start() resets per-update state and hands the inner
 * controller to the scheduler. Its run() switches the device into DFU mode, reconnects to the
 * device found afresh, streams the firmware in blocks of up to 64 bytes and waits out the manifest
 * phase. run() closes the shared monitoring connection and reopens it against a new descriptor
 * partway through, so every helper fetches the connection anew. Completion is reported through
 * operationComplete from a finally block.
 */
package com.calrotec.wsnlibrary.service.bootloader.usb;

import ch.ntb.usb.Usb_Device;
import ch.ntb.usb.Usb_Device_Descriptor;
import ch.ntb.usb.Usb_Interface_Descriptor;

import com.calrotec.wsnlibrary.connection.DataListener;
import com.calrotec.wsnlibrary.connection.usb.DFUFilter;
import com.calrotec.wsnlibrary.connection.usb.USBConnection;
import com.calrotec.wsnlibrary.connection.usb.USBConnectionFactory;
import com.calrotec.wsnlibrary.connection.usb.USBDescriptor;
import com.calrotec.wsnlibrary.connection.usb.USBFilter;
import com.calrotec.wsnlibrary.service.bootloader.AbstractUpdatableNode;
import com.calrotec.wsnlibrary.service.bootloader.NodeOperationEvent;
import com.calrotec.wsnlibrary.service.bootloader.ReadableFirmware;
import com.calrotec.wsnlibrary.service.bootloader.UpdateController;
import com.calrotec.wsnlibrary.syslogger.SysLogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class USBNode extends AbstractUpdatableNode {
	
	private SysLogger logger = SysLogger.getLogger(USBNode.class);
	public static final String NODE_TYPE = "USB";
	
	/**
	 * Decoded reply to a status request. dfu_get_status starts every field at an error default and
	 * overwrites the fields only on a full 6-byte reply.
	 */
	protected class DFUStatus {
		protected byte status = 0;
		protected int pollTimeout = 0;
		protected byte state = 0;
		protected byte iString = 0;
	}
	
	/**
	 * Runs one update per start() call on a scheduler thread; the stop and state fields pass the
	 * outcome between run(), close() and the finally block.
	 */
	public class USBUpdateController implements Runnable, UpdateController {
		
		public final static byte DFU_STATUS_OK = (byte) 0x00;
		public final static byte DFU_STATUS_ERROR_TARGET = (byte) 0x01;
		public final static byte DFU_STATUS_ERROR_FILE = (byte) 0x02;
		public final static byte DFU_STATUS_ERROR_WRITE = (byte) 0x03;
		public final static byte DFU_STATUS_ERROR_ERASE = (byte) 0x04;
		public final static byte DFU_STATUS_ERROR_CHECK_ERASED = (byte) 0x05;
		public final static byte DFU_STATUS_ERROR_PROG = (byte) 0x06;
		public final static byte DFU_STATUS_ERROR_VERIFY = (byte) 0x07;
		public final static byte DFU_STATUS_ERROR_ADDRESS = (byte) 0x08;
		public final static byte DFU_STATUS_ERROR_NOTDONE = (byte) 0x09;
		public final static byte DFU_STATUS_ERROR_FIRMWARE = (byte) 0x0a;
		public final static byte DFU_STATUS_ERROR_VENDOR = (byte) 0x0b;
		public final static byte DFU_STATUS_ERROR_USBR = (byte) 0x0c;
		public final static byte DFU_STATUS_ERROR_POR = (byte) 0x0d;
		public final static byte DFU_STATUS_ERROR_UNKNOWN = (byte) 0x0e;
		public final static byte DFU_STATUS_ERROR_STALLEDPKT = (byte) 0x0f;

		/**
		 * Both state constant sets hold the same values 0 to 10, so the switch cases in run() mix
		 * names from both sets.
		 */
		public final static byte STATE_APP_IDLE = (byte) 0x00;
		public final static byte STATE_APP_DETACH = (byte) 0x01;
		public final static byte STATE_DFU_IDLE = (byte) 0x02;
		public final static byte STATE_DFU_DOWNLOAD_SYNC = (byte) 0x03;
		public final static byte STATE_DFU_DOWNLOAD_BUSY = (byte) 0x04;
		public final static byte STATE_DFU_DOWNLOAD_IDLE = (byte) 0x05;
		public final static byte STATE_DFU_MANIFEST_SYNC = (byte) 0x06;
		public final static byte STATE_DFU_MANIFEST = (byte) 0x07;
		public final static byte STATE_DFU_MANIFEST_WAIT_RESET = (byte) 0x08;
		public final static byte STATE_DFU_UPLOAD_IDLE = (byte) 0x09;
		public final static byte STATE_DFU_ERROR = (byte) 0x0a;

		public final static byte DFU_STATE_appIDLE = 0;
		public final static byte DFU_STATE_appDETACH = 1;
		public final static byte DFU_STATE_dfuIDLE = 2;
		public final static byte DFU_STATE_dfuDNLOAD_SYNC = 3;
		public final static byte DFU_STATE_dfuDNBUSY = 4;
		public final static byte DFU_STATE_dfuDNLOAD_IDLE = 5;
		public final static byte DFU_STATE_dfuMANIFEST_SYNC = 6;
		public final static byte DFU_STATE_dfuMANIFEST = 7;
		public final static byte DFU_STATE_dfuMANIFEST_WAIT_RST = 8;
		public final static byte DFU_STATE_dfuUPLOAD_IDLE = 9;
		public final static byte DFU_STATE_dfuERROR = 10;

		/**
		 * Request codes passed to writeControl for the download, detach and clear-status requests.
		 */
		private static final int DFU_DOWNLOAD = 1;
		private static final int DFU_DETACH = 0;
		private static final int DFU_CLRSTATUS = 4;
		
		/**
		 * Maximum bytes per download block; FirmwareDivider hands out fewer when less input is
		 * available.
		 */
		private static final int LENGTH = 64;
		
		/**
		 * True while no transfer runs. close() sets it, and the download loop checks it before
		 * each block.
		 */
		private boolean stop = true;
		private FirmwareDivider divider;
		private long size = 0;
		/**
		 * Becomes true only when the divider returns an empty block, and is passed to
		 * operationComplete as the success flag.
		 */
		private boolean state = false;
		/**
		 * Block counter sent as wValue with each download request; start() resets it to zero for
		 * each update.
		 */
		private int transaction = 0;
		
		/**
		 * Resolved in run() and reused by the status and download helpers, so those helpers
		 * address whatever interface run() resolved last.
		 */
		private int interfaceNumber;
		
		public long getSize(){
			return size;
		}
		
		/**
		 * Always returns true, because the update runs asynchronously and its result arrives
		 * through operationComplete. Resetting transaction, state and the divider here lets one
		 * controller run repeated updates.
		 */
		@Override
		public boolean start(ReadableFirmware firmware){
			startOperation();
			state = false;
			transaction = 0;
			size = firmware.getSize();
			divider = new FirmwareDivider(firmware,LENGTH);
			stop = false;
			getScheduler().execute(this);
			return true;
		}

		/**
		 * Only requests a stop: a block already being sent still completes, and the final
		 * zero-length download and manifest wait still follow.
		 */
		@Override
		public void close() {
			stop = true;
		}

		/**
		 * Bytes read from the firmware so far, comparable with getSize().
		 */
		@Override
		public long getProgress() {
			return divider.getProgress();
		}

		/**
		 * Any failure is logged and rethrown wrapped in USBNodeUpdateException after the finally
		 * block reports state. That state is false unless the whole image was read.
		 */
		@Override
		public void run() {
			try{
				//get dfu interface
				Usb_Interface_Descriptor iface = DFUFilter.getDFUInterface(((USBConnection) getMonitoringConnection().getConnection()).getDescriptor().getDevice());
				// Without a DFU interface no request can be addressed, so the update aborts.
				if(iface == null){
                    logger.warn("Can't find DFU interface");
                    throw new USBNodeUpdateException("Can't find DFU interface");
				}
				interfaceNumber = iface.getBInterfaceNumber();
				int alt_setting = iface.getBAlternateSetting();
				
				//claim interface
				USBConnection connection = (USBConnection) getMonitoringConnection().getConnection();
				int ret = connection.claimInterface(interfaceNumber);
				if (ret < 0) {
					throw new USBNodeUpdateException("Can't claim interface");
				}
				
				//set alt interface
				ret = connection.setInterfaceAltSetting(alt_setting);
				if (ret < 0) {
					throw new USBNodeUpdateException("Can't set alt interface");
				}
				
				//switch device into DFU mode
				boolean state_ok = false;
				// Repeats only after the device reported the error state, clearing that state and
				// polling again. A device in app idle or app detach is detached and reset once,
				// which ends the loop. Any other state is taken as already in DFU mode.
				while (!state_ok) {
					state_ok = true;

					DFUStatus status = dfu_get_status();
					if (status.status == DFU_STATUS_ERROR_UNKNOWN) {
						throw new USBNodeUpdateException("Can't get device status");
					}
					
					switch (status.state) {
					case STATE_APP_IDLE:
					case STATE_APP_DETACH:
						ret = dfu_detach(interfaceNumber, 1000);
						if (ret < 0) {
							throw new USBNodeUpdateException("Detach error");
						}
						// The 2-second sleep gives the reset device time to come back before it is
						// searched for again below.
						connection.releaseInterface(interfaceNumber);
						ret = connection.resetDevice();
						Thread.sleep(2000);
						break;
					case DFU_STATE_dfuERROR:
						ret = dfu_clear_status(interfaceNumber);
						if (ret < 0) {
							throw new USBNodeUpdateException("Can't clear");
						}
						state_ok = false;
						break;
					}
				}
				
				connection.releaseInterface(interfaceNumber);
				
				// The vendor ID is read before closing because the device is found again by vendor
				// ID plus the presence of a DFU interface; the product ID is not compared.
				int idVendor = connection.getDescriptor().getDevice().getDescriptor().getIdVendor();
				connection.close();
				
				List<USBDescriptor> descr = new USBConnectionFactory().getAvailableDevices(new USBFilter(){
					@Override
					public boolean accept(Usb_Device device) {
						Usb_Device_Descriptor descr = device.getDescriptor();
						if(descr.getIdVendor() == idVendor && DFUFilter.getDFUInterface(device) != null){
							return true;
						}else{
							return false;
						}
					}
				});
				
				// The first match is taken, so with several matching devices the choice follows
				// the factory's enumeration order.
				connection.setDescriptor(descr.get(0));
				connection.open();
				
				// Interface number and alternate setting are read again from the reopened device,
				// because it may expose a different DFU interface than before the switch.
				iface = DFUFilter.getDFUInterface(((USBConnection) getMonitoringConnection().getConnection()).getDescriptor().getDevice());
				interfaceNumber = iface.getBInterfaceNumber();
				
				connection = (USBConnection) getMonitoringConnection().getConnection();
				ret = connection.claimInterface(interfaceNumber);
				if (ret < 0) {
					throw new USBNodeUpdateException("Can't claim interface");
				}
				
				//set alt interface
				ret = connection.setInterfaceAltSetting(iface.getBAlternateSetting());
				if (ret < 0) {
					throw new USBNodeUpdateException("Can't set alt interface");
				}
				
				DFUStatus status = dfu_get_status();

				while(!stop){
					// An empty block marks the end of input and is the only path that sets state
					// to true.
					byte[] bytes = divider.getNextBytes();
					if(bytes.length > 0){
						// Each sent block advances transaction, so blocks are numbered 0, 1, 2 and
						// so on.
						ret = dfu_download(bytes);
						if (ret < 0) {
							throw new USBNodeUpdateException("Can't update device");
						}
						// Polls until the device reports download idle or error, sleeping for the
						// poll timeout the device asked for between requests; a failed status read
						// aborts instead of looping.
						do{
							status = dfu_get_status();
							if (status.status == DFU_STATUS_ERROR_UNKNOWN) {
								throw new USBNodeUpdateException("Can't get device status");
							}
							if(status.state == DFU_STATE_dfuDNLOAD_IDLE || status.state == DFU_STATE_dfuERROR){
								break;
							}
							Thread.sleep(status.pollTimeout);
						}while(true);
						
						// Reaching the error state ends polling, and its non-OK status code
						// becomes an exception here.
						if(status.status != DFU_STATUS_OK){
							throw new USBNodeUpdateException("Can't update device");
						}
						
						// A progress event follows each accepted block; listeners can call
						// getProgress() for the byte count.
						notifyOperationFinished(
								new NodeOperationEvent(
										USBNode.this, 
										NodeOperationEvent.EventType.OPERATION_PROGRESS
								)
						);			
					}else{
						stop = true;
						state = true;
					}
				}
				// The zero-length download tells the device that no more data follows. It is sent
				// even when close() ended the loop early.
				int ret2 = dfu_download(new byte[0]);
				
				if(ret2 < 0){
					throw new USBNodeUpdateException("Can't finish update");
				}
				
				//finishing state update
				boolean state_ok2 = false;
				// Waits in one-second steps while the device reports manifest sync or manifest,
				// and leaves on any other state.
				while (!state_ok2) {
					state_ok2 = true;

					status = dfu_get_status();
					if (status.status == DFU_STATUS_ERROR_UNKNOWN) {
						throw new USBNodeUpdateException("Can't get device status");
					}
					
					switch (status.state) {
					case DFU_STATE_dfuMANIFEST_SYNC:
					case DFU_STATE_dfuMANIFEST:
						Thread.sleep(1000);
						state_ok2 = false;
						break;
					default:
						break;
					}
				}
			}catch(Exception ex){
				// The unchecked wrapper lets run() fail without declaring checked exceptions, and
				// the exception surfaces on the scheduler thread.
				logger.error("USB node update error",ex);
				throw new USBNodeUpdateException("USB node update error", ex);
			}finally{
				// Runs on success and on failure, so each run reaches operationComplete.
				stop = true;
				operationComplete(state);
			}
			
		}
		
		/**
		 * Clears the device's error state; run() calls this when a status read finds that state.
		 */
		int dfu_clear_status(int interfaceNumber) throws IOException{
			USBConnection connection = (USBConnection) getMonitoringConnection().getConnection();
			return connection.writeControl(0x21, DFU_CLRSTATUS, 0, interfaceNumber, new byte[0]);
		}
		
		/**
		 * The timeout goes in the request's value field; run() passes 1000.
		 */
		int dfu_detach(int iface, int timeout) throws IOException {
			USBConnection connection = (USBConnection) getMonitoringConnection().getConnection();
			return connection.writeControl(0x21, DFU_DETACH, timeout, iface, new byte[0]);
		}
		
		/**
		 * Returns -1 for null data without sending anything, and transaction advances only when a
		 * request is sent.
		 */
		private int dfu_download(byte[] data) throws IOException {
			int status = -1;
			if (data != null) {
				USBConnection connection = (USBConnection) getMonitoringConnection().getConnection();
				status = connection.writeControl(0x21, DFU_DOWNLOAD, transaction++,interfaceNumber, data);
			} else {
				status = -1;
			}

			return status;
		}
		
		private DFUStatus dfu_get_status() throws IOException
		{
			/*
			 * Reads the usb device status.
			 * Returns the status structure.
			 */

			DFUStatus status = new DFUStatus();
		    
			byte[] buffer = new byte[6];
		
			status.status = DFU_STATUS_ERROR_UNKNOWN;
			status.pollTimeout = 0;
			status.state = STATE_DFU_ERROR;
			status.iString = 0;
			
			USBConnection connection = (USBConnection) getMonitoringConnection().getConnection();
		
			// Asks for six status bytes. Any other returned length keeps the defaults, so callers
			// see DFU_STATUS_ERROR_UNKNOWN.
			int result = connection.writeControl(0xa1, 3, 0, interfaceNumber, buffer);
			if (6 == result) {
				status.status = buffer[0];
				// The poll timeout is a 24-bit little-endian value in bytes 1 to 3. For example,
				// bytes 0x10, 0x01, 0x00 give 0x000110, which is 272, and Thread.sleep uses it as
				// milliseconds.
				status.pollTimeout = (( (0xFF & buffer[3])<<16) | ( (0xFF & buffer[2])<<8 ) |  ( 0xFF & buffer[1]));
				status.state = buffer[4];
				status.iString = buffer[5];
			}

			return status;
		}

	}
	
	/**
	 * Incoming data goes to dataReceived, and a new USB update controller becomes this node's
	 * update controller.
	 */
	public USBNode(){
		super();
		setDataListener(new DataListener(){
			@Override
			public void processData(ByteBuffer buffer) {
				dataReceived(buffer);
			}
			
		});
		setUpdateController(new USBUpdateController());
	}
	
	@Override
	public String getType() {
		return NODE_TYPE;
	}
	
	@Override
	public void setMaxTryCount(int maxTryCount) {		
	}

	@Override
	public void setMaxRestartCount(int maxRestartCount) {		
	}
		
	/**
	 * Returns null when no monitoring connection or no underlying connection is set.
	 */
	@Override
	public String getConnectionString() {
		String connectionString = null;
		if((getMonitoringConnection() != null) && (getMonitoringConnection().getConnection() != null))
			connectionString = getMonitoringConnection().getConnection().getConnectionString();
		return connectionString;
	}

	@Override
	public boolean isHasEeprom() {
		return false;
	}
	

}
