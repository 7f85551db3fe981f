/*
 * View wrapper that names the Bootloader view, builds a new BootloaderViewComponent each time
 * constructView is called, and hides the view header.
 */
package com.calrotec.wsnlibrary.service.bootloader.ui;

import com.calrotec.wsnlibrary.ui.AbstractView;

import javax.swing.JComponent;

public class BootloaderView extends AbstractView {
	public static final String ID = "com.calrotec.wsnlibrary.service.bootloader.ui";
	
	@Override
	public String getName() {
		return "Bootloader";
	}

	@Override
	public JComponent constructView() {
		return new BootloaderViewComponent();
	}

	public String getID() {
		return ID;
	}

	@Override
	public boolean isShowHeader() {
		return false;
	}
}
