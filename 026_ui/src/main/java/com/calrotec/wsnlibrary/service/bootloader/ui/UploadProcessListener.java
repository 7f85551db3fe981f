/*
 * Package-private callback pair that SerialProgrammingExtensionUI fires when it locks or unlocks
 * its controls for an upload.
 */
package com.calrotec.wsnlibrary.service.bootloader.ui;

interface UploadProcessListener {
	void uploadStarted();
	void uploadStopped();
}
