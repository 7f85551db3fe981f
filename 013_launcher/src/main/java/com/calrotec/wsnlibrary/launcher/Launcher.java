/*
 * Starts an OSGi framework with a fresh storage folder under the system temp directory, optionally
 * shows a splash frame, installs every .jar from the plugins folder beside the launcher and starts
 * the non-fragment ones, then calls main(String, String[]) by reflection on the service registered
 * as com.calrotec.wsnlibrary.Main. start runs these steps in that order, so the main service has
 * to be registered by one of the started bundles. Any failure reaches main, which writes the stack
 * trace to a timestamped file and exits with status 1.
 */
package com.calrotec.wsnlibrary.launcher;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.SplashScreen;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import javax.swing.JComponent;
import javax.swing.JFrame;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Boots an OSGi framework, installs every jar in the plugins folder, then hands control to the
 * service registered as "com.calrotec.wsnlibrary.Main".
 */
public class Launcher {
	/**
	 * Set once in main; when false, info prints nothing while error still prints.
	 */
	private static boolean logStartup;

	/**
	 * Providers come from the standard service-provider lookup on the launcher's class path, not
	 * from OSGi.
	 */
	private static ServiceLoader<SplashScreenContentPaneFactory> splashLoader =
			ServiceLoader.load(SplashScreenContentPaneFactory.class);

	public void start(String mainDir, String[] args) throws Exception {
		FrameworkFactory factory = getFrameworkFactory();
		Framework framework = createAndStartFramework(mainDir, factory);

		BundleContext context = framework.getBundleContext();
		// Runs before any bundle is installed, so the splash frame is already a registered service
		// when plugin bundles start.
		createAndRegisterSplashFrame(context);
		installAndStartBundles(mainDir, context);
		startMainService(context, mainDir, args);
	}

	private void createAndRegisterSplashFrame(BundleContext context) {
		if (!GraphicsEnvironment.isHeadless()) {
			// Get info about already created splash screen by JVM
			final SplashScreen splash = SplashScreen.getSplashScreen();
			Rectangle splashBounds = (splash != null) ? splash.getBounds() : null;

			JComponent splashContentPane = null;
			// The first factory that returns a non-null pane wins, and later providers are not
			// asked.
			for (SplashScreenContentPaneFactory splashFactory : splashLoader) {
				splashContentPane = splashFactory.create();
				if (splashContentPane != null) {
					break;
				}
			}

			if (splashContentPane != null) {
				JFrame splashFrame = new JFrame();
				splashFrame.setContentPane(splashContentPane);
				splashFrame.setUndecorated(true);
				splashFrame.pack();

				if (splashBounds != null) { // splash image was loaded
					splashFrame.setLocation(splashBounds.x, splashBounds.y);
				} else { // splash image wasn't loaded
					splashFrame.setLocationRelativeTo(null); // set to center of screen
				}
				splashFrame.setVisible(true);

				// Registered as a JFrame service with the property SplashScreen=SplashScreen, so
				// bundles can select this frame with a service filter.
				Dictionary<String, String> props = new Hashtable<String, String>();
				props.put("SplashScreen", "SplashScreen");
				context.registerService(JFrame.class, splashFrame, props);
			}
		}
	}

	private void startMainService(BundleContext context, String mainDir, String[] args)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		ServiceReference<?> ref = context.getServiceReference("com.calrotec.wsnlibrary.Main");
		if (ref == null) {
			throw new RuntimeException("Service with name \"com.calrotec.wsnlibrary.Main\" wasn't registered");
		}
		Object main = context.getService(ref);
		// Looked up on the service object's own class, which must have a public main(String,
		// String[]); otherwise NoSuchMethodException propagates to main.
		Method m = main.getClass().getMethod("main", String.class, String[].class);
		info("************* Starting \"com.calrotec.wsnlibrary.Main\" service");
		// Runs only when the removeQuotesFromArgs system property is set, and it rewrites the
		// caller's args array in place.
		if (System.getProperty("removeQuotesFromArgs") != null) {
			removeQuotesFromArgs(args);
		}
		m.invoke(main, mainDir, args);
	}

	private void installAndStartBundles(String mainDir, BundleContext context) throws BundleException, IOException {
		File pluginsDir = new File(mainDir, "plugins");
		List<Bundle> bundlesToStart = new LinkedList<Bundle>();

		info("************* Installing bundles from " + pluginsDir.getCanonicalPath());
		// All jars are installed before any is started, so a bundle can resolve against jars
		// listed after it.
		for (File pluginFile : pluginsDir.listFiles()) {
			if (pluginFile.getName().endsWith(".jar")) {
				Bundle b = context.installBundle(pluginFile.toURI().toString());
				bundlesToStart.add(b);
				info("Installed: " + pluginFile.getName() + " " + b.getSymbolicName());
			} else {
				info("Skipped: " + pluginFile.getName());
			}
		}

		info("************* Starting bundles");
		for (Bundle b : bundlesToStart) {
			// Fragments carry a Fragment-Host header and cannot be started; a failed start is
			// reported and the loop goes on to the next bundle.
			if (b.getHeaders().get("Fragment-Host") == null) { // skip starting fragments
				try {
					b.start();
				} catch (BundleException e) {
					error(e.getMessage());
					e.printStackTrace();
				}
			}
			info("Started: " + b.getSymbolicName() + ":" + b.getVersion());
		}
	}

	private Framework createAndStartFramework(String mainDir, FrameworkFactory factory) throws BundleException {
		File newDir;
		Map<String, String> conf = new HashMap<String, String>();
		// Boot delegation of every package, with the application class loader as bundle parent,
		// lets bundles see classes on the launcher's class path.
		conf.put("org.osgi.framework.bootdelegation", "*");
		conf.put("org.osgi.framework.bundle.parent", "app");

		final File osgiFolder = new File(System.getProperty("java.io.tmpdir"), ".osgi-storage");
		osgiFolder.mkdir();

		// remove storage folders left by previous runs
		for (File subFolders : osgiFolder.listFiles()) {
			// Only folders with the .to_remove marker are deleted, and the marker is written only
			// at shutdown, so a running launcher's folder is kept.
			if (subFolders.isDirectory() && new File(subFolders, ".to_remove").exists()) {
				delete(subFolders);
			}
		}

		do {
			// Picks a name from 0 to 99999 and retries until no entry of that name exists.
			newDir = new File(osgiFolder, String.valueOf((int) (Math.random() * 100000)));
		} while (newDir == null || newDir.exists());

		final File tmpDir = newDir;
		// mark the storage folder for removal on the next start
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				// The hook only writes the marker; the folder itself is deleted by the sweep above
				// on a later start.
				File file = new File(tmpDir, ".to_remove");
				try {
					file.createNewFile();
				} catch (IOException noop) {
				}
			}
		});

		tmpDir.mkdir();
		conf.put("org.osgi.framework.storage", tmpDir.getAbsolutePath());
		conf.put("osgi.clean", "true");
		Framework framework = factory.newFramework(conf);
		framework.start();
		return framework;
	}

	/**
	 * Depth-first, so each directory is emptied before File.delete, which fails on a non-empty
	 * directory; failures are ignored.
	 */
	private void delete(File f) {
		if (f.isDirectory()) {
			for (File c : f.listFiles()) {
				delete(c);
			}
		}
		f.delete();
	}

	public FrameworkFactory getFrameworkFactory() {
		ServiceLoader<FrameworkFactory> frameworkLoader =
				ServiceLoader.load(FrameworkFactory.class);
		Iterator<FrameworkFactory> iterator = frameworkLoader.iterator();
		if (iterator.hasNext()) {
			return iterator.next();
		}
		throw new RuntimeException("No OSGi framework factory found");
	}

	/**
	 * Example: "x\"y", outer quotes included, loses the leading quote and the one after y but
	 * keeps the escaped one; the second pass turns \" into ", giving x"y.
	 */
	private void removeQuotesFromArgs(String[] args) {
		for (int i = 0; i < args.length; i++) {
			args[i] = args[i].replaceAll("(([^\\\\])\")|(^\")", "$2").replaceAll("\\\\\"", "\"");
			System.out.println(args[i]);
		}
	}

	public static void main(String[] args) throws BundleException {
		// Any value of the log property, even an empty one, turns startup logging on.
		logStartup = System.getProperty("log") != null;
		String mainDir = ".";

		// mainDir stays "." if resolving the launcher location throws, so the error file still has
		// a folder.
		try {
			mainDir = getApplicationMainDir();
			new Launcher().start(mainDir, args);

		} catch (Throwable thr) {
			error(thr.getMessage());
			logErrorToFile(mainDir, thr);
			System.exit(1);
		}
	}

	private static void logErrorToFile(String mainDir, Throwable thr) {
		PrintWriter writer = null;
		// Two failures in the same minute get the same file name.
		File errorLogFile = new File(mainDir, "error_" + getTimestamp() + ".txt");
		try {
			writer = new PrintWriter(errorLogFile);
			thr.printStackTrace(writer);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				writer.close();
			}
			try {
				System.out.println("Error occured, see \"" + errorLogFile.getCanonicalPath() + "\" file");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static String getApplicationMainDir() {
		try {
			// Parent of the launcher's code-source location, such as the folder holding the
			// launcher jar; an invalid URI falls back to ".".
			return new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
		} catch (URISyntaxException e) {
			return ".";
		}
	}

	private static void info(String message) {
		if (logStartup) {
			System.out.println("[INFO] " + message);
		}
	}

	private static void error(String message) {
		System.out.println("[ERROR] " + message);
	}

	private static String getTimestamp() {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		// Calendar months are zero-based, hence the +1; fields are not zero-padded, so minute 7
		// appears as 7, not 07.
		return String.format("%d-%d-%d_%d-%d",
				c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
	}
}
