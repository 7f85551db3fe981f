package com.calrotec.wsnlibrary;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A device stand-in of stubs/ run on the node end of a socat pseudo-terminal pair, for the tests
 * that start the assembled application against it.
 */
public class PtyStandIn {

	private final List<Process> processes = new ArrayList<Process>();
	private final File log;
	/** The end the program opens as its serial port. */
	public final String host;

	public PtyStandIn(File dir, String stub, String mainClass, String... options) throws Exception {
		// RXTX locks a port by its file name, so the names are kept apart from other runs, and
		// short: a long one overflows RXTX's buffer
		String name = "pt" + System.nanoTime() % 100000;
		File hostEnd = new File(dir, name + "-host");
		File nodeEnd = new File(dir, name + "-node");
		log = new File(dir, name + ".log");
		// socat joins the two links; raw with echo=0 passes bytes through unchanged.
		processes.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + nodeEnd, "pty,raw,echo=0,link=" + hostEnd)
				.redirectErrorStream(true).redirectOutput(new File(dir, name + "-socat.log")).start());
		// Waits up to 50 × 100 ms = 5 s for both links, then goes on whether or not they exist.
		for (int i = 0; i < 50 && !(hostEnd.exists() && nodeEnd.exists()); i++) {
			Thread.sleep(100);
		}
		// The stubs path is relative to the working directory.
		List<String> command = new ArrayList<String>(Arrays.asList("java", "-cp",
				new File("../stubs/" + stub + "/target/classes").getAbsolutePath(), mainClass, nodeEnd.getPath()));
		command.addAll(Arrays.asList(options));
		processes.add(new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start());
		// A fixed 700 ms for the stub to open its end; nothing checks that it is ready.
		Thread.sleep(700);
		host = hostEnd.getPath();
	}

	/** What the stand-in printed so far. */
	public String log() throws IOException {
		return new String(Files.readAllBytes(log.toPath()), "UTF-8");
	}

	public void stop() {
		for (Process process : processes) {
			// Stops the processes in the order they started: socat first, then the stub.
			process.destroy();
		}
	}
}
