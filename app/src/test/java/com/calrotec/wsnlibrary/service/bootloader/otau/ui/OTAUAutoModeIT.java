package com.calrotec.wsnlibrary.service.bootloader.otau.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.calrotec.wsnlibrary.PtyStandIn;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The over-the-air upgrade in automode: the bootloader window of the assembled application
 * (target/app) with its command folder, the upgrade server started without a click on the
 * serial-interface node stand-in (stubs/otaunode) on a pseudo-terminal pair made by socat.
 */
public class OTAUAutoModeIT {

	private static final File APP = new File("target/app");
	private static final String CLIENT = "00-1A-2B-3C-4D-5E-6F-70";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private PtyStandIn node;

	@After
	public void stop() {
		if (node != null) {
			node.stop();
		}
	}

	/** Starts the stand-in on a pty pair; returns the host end. */
	private String node(String... options) throws Exception {
		node = new PtyStandIn(folder.getRoot(), "otaunode", "com.calrotec.wsnlibrary.stubs.otaunode.OTAUNode",
				options);
		return node.host;
	}

	/** An image file of 100 bytes made from S2 records. */
	private File srec() throws Exception {
		File file = folder.newFile("fw.srec");
		FileWriter writer = new FileWriter(file);
		for (int address = 0; address < 100; address += 25) {
			// Four S2 lines of 25 bytes at addresses 0, 25, 50 and 75. Count 29 is 25 data bytes,
			// three address bytes and the checksum; since every address is below 0x100, only its
			// low byte adds to the sum.
			int sum = 29 + (address & 0xFF);
			StringBuilder line = new StringBuilder(String.format("S2%02X%06X", 29, address));
			for (int i = 0; i < 25; i++) {
				// * binds before &, so each byte is ((address+i)*3)&0xFF; for example, address 75
				// and i 24 give 297&0xFF=41.
				sum += (address + i) * 3 & 0xFF;
				line.append(String.format("%02X", (address + i) * 3 & 0xFF));
			}
			// The checksum is the ones' complement of the low byte of the sum.
			writer.write(line.append(String.format("%02X\n", ~sum & 0xFF)).toString());
		}
		writer.write("S804000000FB\n");
		writer.close();
		return file;
	}

	private int automode(String port, String... args) throws Exception {
		// The preferences root is a new temporary folder, so values stored by earlier runs are not
		// read.
		List<String> command = new ArrayList<String>(Arrays.asList("java",
				"-Djava.util.prefs.userRoot=" + folder.newFolder().getPath(), "-Dgnu.io.rxtx.SerialPorts=" + port,
				"-jar", "launcher.jar", "--Rparams", "com.calrotec.wsnlibrary.service.bootloader.ui.BootloaderFrame",
				"commands", "--connection=Serial:" + port, "--otauclient=" + CLIENT, "--commonTimeoutMs=60000"));
		command.addAll(Arrays.asList(args));
		Process launcher = new ProcessBuilder(command).directory(APP).redirectErrorStream(true)
				.redirectOutput(folder.newFile()).start();
		// beyond the common timeout the window is given
		boolean ended = launcher.waitFor(120, TimeUnit.SECONDS);
		launcher.destroy();
		assertTrue("launcher did not end", ended);
		return launcher.exitValue();
	}

	private String nodeLog() throws Exception {
		return node.log();
	}

	@Test
	public void normalModeUpgradesTheClientAndExitsWithZero() throws Exception {
		String port = node();
		assertEquals(nodeLog(), 0, automode(port, "--automode=normal", "--img=" + srec().getPath(),
				"--channel-mask=0x00004000", "--clientWaitingTimeoutMs=30000"));
		String log = nodeLog();
		// The node logs each setting it receives, with the channel mask as eight hex digits.
		assertTrue(log, log.contains("Set channel mask = 0x00004000"));
		// 171 is the size of the upgrade image the node fetched and checked, not the 100 data
		// bytes of the file.
		assertTrue(log, log.contains("Image received: 171 bytes"));
		// The node prints OK with the header's manufacturer only when the magic number, total size
		// and CRC8 of the image check out.
		assertTrue(log, log.contains("OK: manufacturer 0x1014"));
		// Printed when the server's upgrade end response carries upgrade time 0 while the client
		// waits for it.
		assertTrue(log, log.contains("Switch command (upgrade time 0)"));
	}

	@Test
	public void passiveModeUpgradesTheClientAndExitsWithZero() throws Exception {
		String port = node("--passive");
		assertEquals(nodeLog(), 0, automode(port, "--automode=passive", "--img=" + srec().getPath()));
		String log = nodeLog();
		assertTrue(log, log.contains("OK: manufacturer 0x1014"));
		assertTrue(log, log.contains("Switch command (upgrade time 0)"));
	}

	@Test
	public void aClientThatNeverComesGivesTheTimeoutCode() throws Exception {
		String port = node("--client", "00-00-00-00-00-00-BE-EF");
		// OTAUAutoModeController.ERROR_CLIENT_WAITING_TIMEOUT_MS_EXPIRED
		assertEquals(nodeLog(), 102, automode(port, "--automode=normal", "--img=" + srec().getPath(),
				"--clientWaitingTimeoutMs=4000"));
	}
}
