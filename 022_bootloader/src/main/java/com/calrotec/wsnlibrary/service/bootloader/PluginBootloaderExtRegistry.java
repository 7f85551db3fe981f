/*
 * Looks up a BootloaderExtension service by its ExtensionName property through a filter string.
 */
package com.calrotec.wsnlibrary.service.bootloader;

import com.calrotec.wsnlibrary.ServiceController;

public class PluginBootloaderExtRegistry {

	public BootloaderExtension getExtension(String extensionName) {
		
		// For example, "flash" becomes the filter "(ExtensionName=flash)"; the runner treats a
		// null result as no extension.
		BootloaderExtension extension = ServiceController.getService(Activator.context, BootloaderExtension.class, 
				"(ExtensionName=" + extensionName + ")");
		
		return extension;
		
	}

}
