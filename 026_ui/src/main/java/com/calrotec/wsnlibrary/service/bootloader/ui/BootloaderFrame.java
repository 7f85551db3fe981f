/*
 * Main Bootloader window, which its constructor configures and shows.
 */
package com.calrotec.wsnlibrary.service.bootloader.ui;

import com.calrotec.wsnlibrary.ui.MainFrame;
import com.calrotec.wsnlibrary.ui.Workspace;

import javax.swing.JFrame;

/**
 * GUI implementation of Bootloader.
 */
public class BootloaderFrame extends MainFrame {
	private static final long serialVersionUID = -3027709917077119988L;

	/**
	 * Creates and shows Bootloader main window.
	 */
	public BootloaderFrame() {
		super();
		setTitle("Bootloader");
		// These workspace options are switched off before the window becomes visible: views cannot
		// be closed, state is not persisted and no status bar is shown.
		Workspace.get().setViewClosable(false);
		Workspace.get().setPersistanceEnabled(false);
		Workspace.get().setEnableStatusBar(false);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 380, 630);
		setVisible(true);
	}
}
