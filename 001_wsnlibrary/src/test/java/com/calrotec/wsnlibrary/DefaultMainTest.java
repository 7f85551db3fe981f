/*
 * Starts an OSGi framework in a temporary folder, registers one Runner service whose Run-Class
 * property is test.Runner, and writes two ini files into that folder. Each test then calls
 * DefaultMain.main with the folder and a command line. The shared received array is reset by run
 * on every call, so each assertion sees only what the runner got on that call. Activator.context
 * is set from the framework's bundle context before any main call. RunInfo is read after a run to
 * check how the parameters resolve.
 */
package com.calrotec.wsnlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * DefaultMain run against a real OSGi framework: the ini file and the command line are merged and
 * handed to the runner registered with the chosen Run-Class.
 */
public class DefaultMainTest {

	private static Framework framework;
	private static File folder;
	/**
	 * Holds the arguments the registered runner last received. run resets it to null, so a call
	 * that never reaches the runner returns null.
	 */
	private static String[] received;

	@BeforeClass
	public static void startFramework() throws Exception {
		// The one temp folder holds the framework storage and the ini files that main is pointed
		// at.
		folder = Files.createTempDirectory("defaultmain").toFile();
		Map<String, String> conf = new HashMap<String, String>();
		conf.put("org.osgi.framework.storage", new File(folder, "osgi").getPath());
		// Uses the first FrameworkFactory the service loader finds on the class path. If there is
		// none, next throws NoSuchElementException.
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(conf);
		framework.start();
		Activator.context = framework.getBundleContext();
		Hashtable<String, String> props = new Hashtable<String, String>();
		props.put("Run-Class", "test.Runner");
		// The Run-Class property on this registration is the value the ini files and the --Rparams
		// tests name as test.Runner. no.such.Runner matches no registration.
		Activator.context.registerService(Runner.class, new Runner() {
			public void run(String[] args) {
				received = args;
			}
		}, props);
		// run.ini has App-Name and two params separated by a semicolon. The first test expects
		// them split into port=1 and mode=a.
		write("run.ini", "App-Name=Test\nRun-Class=test.Runner\nRun-Params=port=1;mode=a\n");
		write("other.ini", "Run-Class=test.Runner\nRun-Params=k=v\n");
	}

	@AfterClass
	public static void stopFramework() throws Exception {
		framework.stop();
		// Waits at most five seconds for the framework to finish stopping.
		framework.waitForStop(5000);
	}

	private static void write(String name, String text) throws IOException {
		FileWriter w = new FileWriter(new File(folder, name));
		w.write(text);
		w.close();
	}

	private String[] run(String... params) throws Exception {
		received = null;
		// The folder path goes in as main's first argument and params as the rest. With no --R
		// option, the test expects run.ini to be read.
		new DefaultMain().main(folder.getPath(), params);
		return received;
	}

	@Test
	public void iniParamsGoFirstAndCommandLineWins() throws Exception {
		// Worked example: the ini gives port=1 and mode=a, and the command line appends mode=b,
		// all kept in that order. getParamValue resolves mode to b because it is the later match.
		assertArrayEquals(new String[] { "port=1", "mode=a", "mode=b" }, run("mode=b"));
		assertEquals("b", RunInfo.get().getParamValue("mode"));
		assertEquals("1", RunInfo.get().getParamValue("port"));
		assertNull(RunInfo.get().getParamValue("none"));
		assertEquals("Test", RunInfo.get().getAppName());
	}

	@Test
	public void rparamsSkipsTheIniFile() throws Exception {
		// With --Rparams, the next argument names the Run-Class and only the arguments after it
		// are passed on. If nothing follows, the runner gets an empty array, not null.
		assertArrayEquals(new String[] { "x=1" }, run("--Rparams", "test.Runner", "x=1"));
		assertArrayEquals(new String[0], run("--Rparams", "test.Runner"));
	}

	@Test
	public void rconfReadsAnotherIniFile() throws Exception {
		// --Rconf names another ini file in the same folder. Its k=v comes before the trailing
		// command-line argument a.
		assertArrayEquals(new String[] { "k=v", "a" }, run("--Rconf", "other.ini", "a"));
	}

	@Test
	public void unknownRunClassFails() throws Exception {
		try {
			// No service is registered with no.such.Runner, so main is expected to throw with the
			// message checked below.
			run("--Rparams", "no.such.Runner");
			fail();
		} catch (Exception e) {
			assertEquals("No runner with Run-Class=no.such.Runner found", e.getMessage());
		}
	}

	@Test
	public void paramValueIsTheLastMatchWithValueKeptWhole() {
		// Worked example: for k the entries k=1 and k=a=b carry values. The last one wins and is
		// split at its first equals sign only, giving a=b. The bare k and flag entries have no
		// equals sign, so they give no value and are passed over.
		RunInfo.get().setStartupParameters(new String[] { "k=1", "k=a=b", "flag", "k" });
		assertEquals("a=b", RunInfo.get().getParamValue("k"));
		assertNull(RunInfo.get().getParamValue("flag"));
	}
}
