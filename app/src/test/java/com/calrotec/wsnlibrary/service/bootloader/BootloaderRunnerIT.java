package com.calrotec.wsnlibrary.service.bootloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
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
 * The command-line upload through the launcher of the assembled application (target/app) to the
 * serial bootloader node stand-in (stubs/bootloader) on a pseudo-terminal pair made by socat.
 */
public class BootloaderRunnerIT {

	private static final File APP = new File("target/app");
	/**
	 * Each byte is i*13+5 cut to a byte, so the image is not all one value: DATA[0]=5, DATA[1]=18,
	 * DATA[20]=265&0xFF=9. 300 is not a multiple of 32, so srec() ends on a shorter line.
	 */
	private static final byte[] DATA = new byte[300];
	static {
		for (int i = 0; i < DATA.length; i++) {
			DATA[i] = (byte) (i * 13 + 5);
		}
	}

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
		node = new PtyStandIn(folder.getRoot(), "bootloader",
				"com.calrotec.wsnlibrary.stubs.bootloader.SerialBootloaderNode", options);
		return node.host;
	}

	/**
	 * Polls every 100 ms, at most 50 times (about 5 s), until the log contains expected. It
	 * returns the last text even if the text never appears, so the caller's assertion then fails
	 * with the log as its message.
	 */
	private String nodeLog(String expected) throws Exception {
		String text = "";
		for (int i = 0; i < 50 && !text.contains(expected); i++) {
			Thread.sleep(100);
			text = node.log();
		}
		return text;
	}

	private int upload(String port, StringBuilder output, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList("java", "-Dgnu.io.rxtx.SerialPorts=" + port,
				"-jar", "launcher.jar", "--Rparams", "com.calrotec.wsnlibrary.service.bootloader.BootloaderRunner"));
		command.addAll(Arrays.asList(args));
		// Output goes to a file rather than a pipe, so the child never blocks on a full pipe
		// buffer while this thread only waits.
		File out = folder.newFile();
		Process launcher = new ProcessBuilder(command).directory(APP).redirectErrorStream(true)
				.redirectOutput(out).start();
		boolean ended = launcher.waitFor(60, TimeUnit.SECONDS);
		// destroy() does nothing to an ended process and stops one that outlived the 60 s wait.
		launcher.destroy();
		output.append(new String(Files.readAllBytes(out.toPath()), "UTF-8"));
		// This assertion comes before exitValue(), which throws on a process that is still
		// running, so a hung launcher fails with its output in the message.
		assertTrue("launcher did not end: " + output, ended);
		return launcher.exitValue();
	}

	/** S0, the data in 32-byte S2 lines from 0x1000, and S8. */
	private File srec() throws Exception {
		File file = folder.newFile("fw.srec");
		FileWriter writer = new FileWriter(file);
		writer.write("S007000064656D6F53\n");
		for (int a = 0; a < DATA.length; a += 32) {
			byte[] line = Arrays.copyOfRange(DATA, a, Math.min(a + 32, DATA.length));
			int address = 0x1000 + a;
			// Count is the data length plus 4 (three address bytes and the checksum), and the sum
			// starts with the count and the address bytes. For example, the last line at a=288
			// holds 12 bytes at 0x1120 with count 16.
			int sum = line.length + 4 + (address >> 16) + ((address >> 8) & 0xFF) + (address & 0xFF);
			StringBuilder text = new StringBuilder(String.format("S2%02X%06X", line.length + 4, address));
			for (byte b : line) {
				sum += b & 0xFF;
				text.append(String.format("%02X", b & 0xFF));
			}
			// The checksum is the ones' complement of the low byte of the sum.
			writer.write(text.append(String.format("%02X\n", ~sum & 0xFF)).toString());
		}
		writer.write("S804000000FB\n");
		writer.close();
		return file;
	}

	@Test
	public void uploadsTheFileWithEepromEraseAndExitsWithZero() throws Exception {
		File image = new File(folder.getRoot(), "image.bin");
		String port = node("-o", image.getPath());
		StringBuilder output = new StringBuilder();
		assertEquals(output.toString(), 0, upload(port, output, "-p", port, "-f", srec().getPath(), "-e", "4096"));
		assertTrue(output.toString(), output.toString().contains("Upload complete"));
		String log = nodeLog("complete");
		// 300 bytes from 0x1000 end at 0x1000+299=0x112B.
		assertTrue(log, log.contains("flash bytes 300 at 0x001000-0x00112B"));
		assertTrue(log, log.contains("EEPROM bytes erased 4096"));
		assertArrayEquals(DATA, Files.readAllBytes(image.toPath()));
	}

	@Test
	public void nackFromTheNodeExitsWithOne() throws Exception {
		String port = node("--garble", "2");
		StringBuilder output = new StringBuilder();
		assertEquals(output.toString(), 1, upload(port, output, "-p", port, "-f", srec().getPath()));
		assertTrue(output.toString(), output.toString().contains("NACK received"));
	}

	@Test
	public void reportsAPortThatCannotBeOpenedAndPrintsUsageForTooFewArguments() throws Exception {
		StringBuilder output = new StringBuilder();
		// /dev/null is only the port list given to RXTX. -p names a path that does not exist, so
		// opening fails and exit code 2 is expected.
		assertEquals(output.toString(), 2, upload("/dev/null", output, "-p", "/nonexistent/port", "-f", "fw.srec"));
		assertTrue(output.toString(), output.toString().contains("Can't open serial port /nonexistent/port"));
		output.setLength(0);
		// With -p but no -f, the launcher prints its usage and still exits with 0.
		assertEquals(0, upload("/dev/null", output, "-p", "x"));
		assertTrue(output.toString(), output.toString().contains("Usage: bootloader -p <com_port> -f <srec_file>"));
	}
}
