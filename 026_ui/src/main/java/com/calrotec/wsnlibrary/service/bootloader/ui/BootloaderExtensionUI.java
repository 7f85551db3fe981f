/*
 * Contract for a tab in the Bootloader view: a titled component built against a node producer.
 */
package com.calrotec.wsnlibrary.service.bootloader.ui;

import javax.swing.JComponent;

public interface BootloaderExtensionUI {
	public JComponent getComponent(BootloaderNodeProducer bootloaderView);
	public String getName();
}
