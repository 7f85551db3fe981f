/*
 * Indexes the .zigbee images in one folder by their version fields for lookup; scanFolder fills
 * the map and getFile queries it, both locking the map.
 */
package com.calrotec.wsnlibrary.service.bootloader.otau;

import java.io.File;
import java.util.HashMap;

public class OTAUFileStorage {
	
	public HashMap<String, OTAUFile> fileMap = new HashMap<String, OTAUFile>();
	
	public void scanFolder(String path){
		if(path != null){
			File f = new File(path);
			File[] fList = f.listFiles();
			if(fList != null){
				for(File el : fList){
					// A file that fails to open is still stored, with default header values.
					if(el.isFile() && el.getName().endsWith(".zigbee")){
						OTAUFile oFile = new OTAUFile();
						oFile.load(el.getAbsolutePath());
						
						synchronized(fileMap){
							// The six fields as signed decimals joined by spaces; a later file
							// with the same key replaces the earlier one.
							fileMap.put(oFile.getManufacturerId() + " " + oFile.getImageType() + " " + oFile.getAppRelease() + " " + oFile.getAppBuild() + " " + oFile.getStackRelease() + " " + oFile.getStackBuild(), oFile);
						}
					}
				}
			}
		}
	}
	
	public void clear(){
		fileMap.clear();
	}
	
	/**
	 * Long.decode maps both "0x1014" and "4116" to key part 4116; malformed text throws
	 * NumberFormatException.
	 */
	public OTAUFile getFile(String manufacturerId, String imageType, String appRelease, String appBuild, String stackRelease, String stackBuild){
		long manufacturerIdLong = Long.decode(manufacturerId);
		long imageTypeLong = Long.decode(imageType);
		long appReleaseLong = Long.decode(appRelease);
		long appBuildLong = Long.decode(appBuild);
		long stackReleaseLong = Long.decode(stackRelease);
		long stackBuildLong = Long.decode(stackBuild);
		
		synchronized(fileMap){
			return fileMap.get(manufacturerIdLong + " " + imageTypeLong + " " + appReleaseLong + " " + appBuildLong + " " + stackReleaseLong + " " + stackBuildLong);
		}
	}

}
