/*
 * Runs one over-the-air update by hand: it builds an OTAUServer on the node named by the first
 * argument, loads command definitions and one firmware image, starts the server, then polls its
 * sessions and hands the image to the first one found. The polling loop never exits, so work does
 * not return.
 */
package com.calrotec.wsnlibrary.service.bootloader.otau;

import com.calrotec.wsnlibrary.core.values.PluginsValueRegistry;
import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.service.bootloader.NodeFactory;
import com.calrotec.wsnlibrary.structs.core.elements.ElementPath;
import com.calrotec.wsnlibrary.structs.xml.LoadableXMLIndexedStructStorage;
import com.calrotec.wsnlibrary.structs.xml.PluginFactoryRegistry;

public class OTAUTestMain {

	private String commandFolder = "/home/developer/work/wsntools/Bootloader/build_otau/linux-x86/commands";
	private String firmwareFolder = "com.calrotec.wsnlibrary.service.bootloader.otau";
	
	public static void run(String args[]) {
		new OTAUTestMain().work(args);
	}
	
	public void work(String args[]) {
		
		// Arguments are positional: with only args[0], both folder defaults stay; args[1] replaces
		// the firmware folder and args[2] the command folder.
		if(args.length > 1)firmwareFolder = args[1];
		
		if(args.length > 2)commandFolder = args[2];
		
		// At least one argument is required, since args[0] is read here without a length check.
		OTAUServer server = new OTAUServer(NodeFactory.createNode("COM:"+ args[0]).getMonitoringConnection());
		server.setParameters(new Parameters());
		// Init storage		
		ValueRegistry valueRegistry = new PluginsValueRegistry();
		// The storage is configured and attached before loadFromFolder, which reaches it back
		// through the server getter and a cast.
		LoadableXMLIndexedStructStorage storage = new LoadableXMLIndexedStructStorage(valueRegistry, new PluginFactoryRegistry(valueRegistry)); 
		storage.setIndexField(new ElementPath(new int[]{1}));
		storage.setIndexOffset(1);		
		
		server.setStorage(storage);
		
		((LoadableXMLIndexedStructStorage)server.getStorage()).loadFromFolder(commandFolder);
		
		OTAUFile oFile;
		oFile = new OTAUFile();
		// The image is read from firmwareFolder plus "/test/blink.zigbee" before the server
		// starts.
		oFile.load(firmwareFolder +"/test/blink.zigbee");
		
		server.start();
		
		boolean updated = false;
		
		try {
			// Waits 20 seconds before the first poll; an interrupt only cuts the wait short.
			Thread.sleep(20000);
		} catch (InterruptedException e1) {
		}
		
		while(true) {
			for(int i = 0; i < server.getSessionsContainer().size(); i++) {
				OTAUSession session = server.getSessionsContainer().get(i);
				// The updated flag makes only one session receive the file: index 0 of the sorted
				// container on the first poll that finds one. setFile fires that session's change
				// listeners.
				if(updated == false) {
					System.out.println(server.getSessionsContainer().get(i));
					System.out.println("update");
					session.setFile(oFile);
					updated = true;
				}
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// Skip sleep exception
			}			
		}
	}
	
	/**
	 * Fixed settings for the server; getTcAddr repeats getIeeeAddr, and the certificate and key
	 * getters return null.
	 */
	private class Parameters implements OTAUParameters {
		@Override
		public String getChannelMask() {
			return "0x4000";
		}
		@Override
		public String getDeviceId() {
			return "0x5001";
		}

		@Override
		public String getDeviceType() {
			return "Coordinator";
		}

		@Override
		public String getEndPoint() {
			return "0x0B";
		}

		@Override
		public String getExtPanId() {
			return "0x0000000000000000";
		}

		@Override
		public String getIeeeAddr() {
			return "0x0000000000000001";
		}

		@Override
		public String getLinkKey() {
			return "0xAA 0xAA 0xAA 0xAA 0xAA 0xAA 0xAA 0xAA 0xAA 0xAA 0xAA 0xAA 0xAA 0xAA 0xAA 0xAA";
		}
		
		@Override
		public String getTcAddr() {
			return getIeeeAddr();
		}

		@Override
		public String getChannelPage() {
			return "0";
		}

		@Override
		public String getCertificate() {
			return null;
		}

		@Override
		public String getNetworkKey() {
			return null;
		}

		@Override
		public String getPrivateKey() {
			return null;
		}

		@Override
		public String getPublicKey() {
			return null;
		}

		@Override
		public String getScanChannelMask() {
			return "0x07FFF800";
		}

		@Override
		public String getProfileId() {
			return "0x0109";
		}
	}
}
