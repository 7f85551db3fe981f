/*
 * Command-line entry point. It parses -p, -f and -e options and an optional --name switch that
 * selects an extension. It then opens the node "COM:" + port through NodeFactory and attaches a
 * listener that logs messages and prints progress marks. Finally it either hands the node to the
 * extension, or erases the EEPROM and uploads the file and waits for the upload to finish. The
 * process exits with 0 on success, 1 when the wait reports failure, and 2 on an exception or when
 * no node could be created.
 */
package com.calrotec.wsnlibrary.service.bootloader;

import com.calrotec.wsnlibrary.RunInfo;
import com.calrotec.wsnlibrary.Runner;
import com.calrotec.wsnlibrary.ServiceController;
import com.calrotec.wsnlibrary.syslogger.SysLogger;

import java.io.File;
import java.util.Collection;

public class BootloaderRunner implements Runner {

	public void run(String[] args) {

		int returnCode = 0;
		Node node = null;
		
		boolean success = true;
		
		int eepromSize = -1;
		String fileName = "";
		String port = "";
		BootloaderExtension extension = null;
		
		// At least four arguments are needed: "-p 1 -f x" passes, but "-p COM1" alone prints help.
		if (args == null || args.length <= 3) {
			printHelp();
		} else {
			
			for (int i = 0; i < args.length && success; i ++) {
				if ("-p".equals(args[i])) {
					// The option's value is consumed by moving i past it, so the loop's own i++
					// then lands on the next option.
					i++;
					port = args[i];
				} else if ("-f".equals(args[i])) {
					i++;
					fileName = args[i];
				} else if ("-e".equals(args[i])) {
					i++;
					// Integer.decode accepts decimal, 0x hex or leading-zero octal, so "0x8000"
					// gives 32768.
					eepromSize = Integer.decode(args[i]);
				} else if (args[i].startsWith("--")) {
					PluginBootloaderExtRegistry extensionRegistry = new PluginBootloaderExtRegistry();
					// The switch name is lowercased before lookup, so "--Flash" looks up "flash";
					// when no extension matches, the i++ below still skips the following argument.
					extension = extensionRegistry.getExtension(args[i].substring(2).toLowerCase());
					i++;
					if (extension != null) {
						String[] extensionArgs = new String[args.length - i];
						// Every argument after the switch goes to the extension, and i reaches
						// args.length, which ends the outer loop: for "-p 1 -f x --ext a b" the
						// extension gets ["a","b"].
						for (int eai = 0; i < args.length && success; i++, eai++) {
							extensionArgs[eai] = args[i];
						}
						extension.parseArgs(extensionArgs);								
						
					}
				}
			}
		
			// The port is required; the file name may still be empty here.
			if (success && !"".equals(port)) {
				
				File file = new File(fileName);
				// createNode returns null on failure, which ends the run with code 2.
				node = NodeFactory.createNode("COM:" + port);
				if (node == null) {
					System.exit(2);
				}
				
				node.addNodeListener(new NodeListener() {
					
					private int currentProgress = 0;
					private boolean printStarted = false;
					public void proceessOperationEvent(
							NodeOperationEvent event) {
						if (event.getEventType() == NodeOperationEvent.EventType.MESSAGE
							|| event.getEventType() == NodeOperationEvent.EventType.FAIL
							|| event.getEventType() == NodeOperationEvent.EventType.OPERATION_COMPLETE
							|| event.getEventType() == NodeOperationEvent.EventType.OPERATION_FAILED){
							SysLogger.getLogger(getClass()).info(event.getMessage());
						} else if(event.getEventType() == NodeOperationEvent.EventType.OPERATION_PROGRESS) {
							// Progress 0 resets the drawing state, and the first positive value
							// prints "*". After that, each event whose progress exceeds
							// currentProgress + 5 prints one "." and advances the mark by only 5.
							// A jump from 0 to 20 therefore yields one dot for that event, not
							// three.
							double realProgess = event.getSource().getProgress();
							if (realProgess == 0) {
								currentProgress = 0;
								printStarted = false;
							} else if (realProgess > 0 && !printStarted){
								System.out.print("*");
								printStarted = true;
							} 
							if ((int)realProgess > currentProgress + 5) {
								System.out.print(".");
								currentProgress += 5;
							}
						}
					}
					public void processDataReceived(Node source, byte[] data) { }
				});
				
				if (extension != null) {
					try {
						extension.processNode(node);
					} catch (Exception e) {
						System.err.println(e.getMessage());						
						returnCode = 2;
					}
				} else {
					try {
						// change max operation count value and retry count properties if needed
						node.setMaxTryCount(1);
						node.setMaxRestartCount(20);
						// eepromSize is still -1 when -e was not given, and it is passed on
						// unchanged.
						node.eraseEeprom(eepromSize);
						node.updateFirmware(new FileReadableFirmware(file));
						
						// updateFirmware is documented as asynchronous, so this call blocks until
						// the upload ends and reports whether it succeeded.
						if(!node.waitOperationComplete()) {
							returnCode = 1;
						}
					} catch (Exception e) {
						SysLogger logger = SysLogger.getLogger(BootloaderRunner.class);
						logger.error("", e);
						returnCode = 2;
					}
				}
				// Reached by both branches, so the node is closed whether or not the extension or
				// update threw.
				node.close();
				
			} else {
				printHelp();
			}
		}
		System.exit(returnCode);

	}

	public static void printHelp() {

		System.out.println("Bootloader version " + RunInfo.get().getAppVersion());
		System.out.println("Calrotec Corporation");
		System.out.println();		
		System.out.println("Usage: bootloader -p <com_port> -f <srec_file>");
		System.out.println("For example: bootloader.exe -f file.srec -p COM1");
		System.out.println("Use option -e <eeprom_size> to cleanup EEPROM section");
		// The help text also includes the help of every registered extension, when the lookup
		// returns any.
		Collection<BootloaderExtension> extensions = ServiceController.getServices(Activator.context, BootloaderExtension.class);
		if (extensions != null) {
			for (BootloaderExtension extension : extensions) {
				extension.printHelp();
			}
		}
		
	}
	
}
