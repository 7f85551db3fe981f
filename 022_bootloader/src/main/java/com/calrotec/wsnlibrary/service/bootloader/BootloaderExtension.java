/*
 * Plug-in contract for extra commands: the runner gives it the arguments that follow its switch,
 * then the opened node.
 */
package com.calrotec.wsnlibrary.service.bootloader;

import java.util.Map;

public interface BootloaderExtension {

	String getExtensionName();

	void printHelp();

	void parseArgs(String[] args);

	void setParameters(Map<String, String> parameters);

	void processNode(Node node);
	
}
