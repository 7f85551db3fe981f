/*
 * Writes one replay log before the tests, then starts the analyzer runner through the launcher
 * with that log and a query and compares the printed table; analyze collects the trimmed output
 * lines, and table keeps the header and every row after it.
 */
package com.calrotec.wsnlibrary.protocol.wsndemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The packet analyzer as users start it, through the launcher in the application folder, replaying
 * a Wait:/Data: log of three node state frames (coordinator, router, end device) in the layout of
 * protocol/nodestate.xml.
 */
public class WSNDemoAnalyzerIT {

	static final File APP = new File(System.getProperty("app.dir", "target/app"));
	static String log;

	@BeforeClass
	public static void writeLog() throws Exception {
		File file = File.createTempFile("wsndemo", ".log");
		file.deleteOnExit();
		// The analyzer receives this string, the log path between File: and :WSNDemo, as its first
		// argument.
		log = "File:" + file.getPath() + ":WSNDemo";
		PrintWriter writer = new PrintWriter(file);
		// node type, short address, LQI
		int[][] nodes = { { 0, 0x0000, 250 }, { 1, 0x0001, 190 }, { 2, 0x0010, 120 } };
		for (int[] node : nodes) {
			// 24 bytes little-endian, in the order of the expected header: message type 1, node
			// type, full address 0x1000 plus the short address as a long, short address, parent 0,
			// LQI, RSSI -60, battery 3.0, temperature 21, light 500.
			ByteBuffer b = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
			b.put((byte) 1).put((byte) node[0]).putLong(0x1000L + node[1]).putShort((short) node[1])
				.putShort((short) 0).put((byte) node[2]).put((byte) -60).putFloat(3.0f)
				.putShort((short) 21).putShort((short) 500);
			StringBuilder hex = new StringBuilder("Data:");
			// Each frame is formed, written as upper-case hex after Data:, and preceded by a
			// Wait:10 line.
			for (byte x : BSCFrameFormer.formBSCFrame(b.array()))
				hex.append(String.format("%02X", x));
			writer.println("Wait:10");
			writer.println(hex);
		}
		writer.close();
	}

	/** Runs the analyzer to its end and returns its output lines. */
	static List<String> analyze(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList("java", "-jar", "launcher.jar", "--Rparams",
				"com.calrotec.wsnlibrary.protocol.wsndemo.WSNDemoAnalyzerRunner"));
		cmd.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(cmd).directory(APP).redirectErrorStream(true).start();
		List<String> lines = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		// Output is read to its end before waitFor, so the process cannot stall on a full pipe.
		for (String line; (line = reader.readLine()) != null;)
			lines.add(line.trim());
		assertTrue("analyzer did not end", process.waitFor(60, TimeUnit.SECONDS));
		return lines;
	}

	/** The header line and the rows after it. */
	static List<String> table(List<String> lines, String header) {
		int ind = lines.indexOf(header);
		assertTrue(lines.toString(), ind >= 0);
		return lines.subList(ind, lines.size());
	}

	@Test
	public void selectAndFiltersReplayTheLogToItsEnd() throws Exception {
		assertEquals(Arrays.asList("ShortAddress\tLQI", "1\t190"),
				table(analyze(log, "SELECT", "ShortAddress", "LQI", "WHERE", "NodeType=1"), "ShortAddress\tLQI"));
		assertEquals(Arrays.asList("ShortAddress", "0", "1"),
				table(analyze(log, "SELECT", "ShortAddress", "WHERE", "LQI>150", "Light<501"), "ShortAddress"));
	}

	@Test
	public void selectAllPrintsEveryParameter() throws Exception {
		// Only the end device has LQI below 150; its full address 0x1000 + 0x0010 = 0x1010 prints
		// as 00-00-00-00-00-00-10-10.
		assertEquals(Arrays.asList("MessageType\tNodeType\tFullAddress\tShortAddress\tParentAddress\tLQI\tRSSI\t"
				+ "Battery\tTemperature\tLight", "1\t2\t00-00-00-00-00-00-10-10\t16\t0\t120\t-60\t3.0\t21\t500"),
				table(analyze(log, "SELECT", "*", "WHERE", "LQI<150"), "MessageType\tNodeType\tFullAddress"
						+ "\tShortAddress\tParentAddress\tLQI\tRSSI\tBattery\tTemperature\tLight"));
	}

	@Test
	public void tooFewArgumentsPrintTheUsage() throws Exception {
		assertTrue(analyze(log, "SELECT").contains("Usage exapmle:"));
	}
}
