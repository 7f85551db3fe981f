/*
 * Runs launcher.jar in the application folder, chosen by app.dir, as a separate java process and
 * checks its exit code, its output and the error_ files it leaves there; start only launches, and
 * run also waits and returns the code.
 */
package com.calrotec.wsnlibrary.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Test;

/**
 * Starts the assembled application folder through the launcher, as a user does.
 */
public class LauncherIT {

	static final File APP = new File(System.getProperty("app.dir", "target/app"));

	/** Starts the launcher in the application folder with the given arguments. */
	static Process start(File output, String... args) throws Exception {
		// the user's own preferences stay untouched
		List<String> cmd = new LinkedList<String>(Arrays.asList("java",
				"-Djava.util.prefs.userRoot=" + Files.createTempDirectory("prefs"), "-jar", "launcher.jar"));
		cmd.addAll(Arrays.asList(args));
		// Standard error is merged into the output file, so exceptions show up there too.
		return new ProcessBuilder(cmd).directory(APP).redirectErrorStream(true)
				.redirectOutput(output).start();
	}

	/** Runs the launcher to its end and returns its exit code; its output goes to the file. */
	static int run(File output, String... args) throws Exception {
		Process p = start(output, args);
		// A launcher still running after 60 seconds fails the test; exitValue is read only once it
		// has ended.
		assertTrue("launcher did not end", p.waitFor(60, TimeUnit.SECONDS));
		return p.exitValue();
	}

	private static File[] errorFiles() {
		return APP.listFiles(new FileFilter() {
			public boolean accept(File f) {
				return f.getName().startsWith("error_");
			}
		});
	}

	@Test
	public void versionPrintsTheRunIni() throws Exception {
		File out = File.createTempFile("launcher", ".out");
		assertEquals(0, run(out, "--version"));
		String text = new String(Files.readAllBytes(out.toPath()));
		assertTrue(text, text.contains("Application: WSN Monitor\nVersion: 1.0.0\nBuild: 1\n"));
	}

	@Test
	public void missingRunClassEndsWithTheErrorFile() throws Exception {
		// Old error files are removed first, so the count of one below belongs to this run alone.
		for (File f : errorFiles()) {
			f.delete();
		}
		File out = File.createTempFile("launcher", ".out");
		assertEquals(1, run(out, "--Rparams", "no.such.Runner"));
		File[] errors = errorFiles();
		assertEquals(1, errors.length);
		String trace = new String(Files.readAllBytes(errors[0].toPath()));
		// Deleted before the assertion, so even a failing check leaves no file behind for
		// mainWindowStaysUp, which requires none.
		errors[0].delete();
		assertTrue(trace, trace.contains("No runner with Run-Class=no.such.Runner found"));
	}

	@Test
	public void mainWindowStaysUp() throws Exception {
		Assume.assumeTrue(System.getenv("DISPLAY") != null);
		File out = File.createTempFile("launcher", ".out");
		Process p = start(out);
		// Still running after 15 seconds counts as the window staying up; the process is then
		// stopped.
		boolean ended = p.waitFor(15, TimeUnit.SECONDS);
		p.destroy();
		String text = new String(Files.readAllBytes(out.toPath()));
		assertTrue(text, !ended && !text.contains("Exception") && errorFiles().length == 0);
	}
}
