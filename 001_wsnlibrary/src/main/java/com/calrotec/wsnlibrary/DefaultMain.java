/*
 * Reads the application's startup configuration and hands control to a registered Runner service.
 * main first records the folder, operating system and architecture in the RunInfo singleton. It
 * then splits the command line on --Rconf or --Rparams, optionally loads Run-Class, app metadata
 * and Run-Params from a properties file in that folder, and stores the merged arguments in
 * RunInfo. The Runner is found through the bundle context that Activator saves on start, so the
 * bundle must be started before main is called.
 */
package com.calrotec.wsnlibrary;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * Default implementation of <tt>com.calrotec.wsnlibrary.Main</tt>
 */
public class DefaultMain implements Main {
	/** Name of the application */
	protected static final String INI_APP_NAME = "App-Name";
	/** Version of the application */
	protected static final String INI_APP_VERSION = "Version";
	/** Build number */
	protected static final String INI_BUILD_NUMBER = "Build";
	/**
	 * Service property which holds the Run-Class of the provided
	 * <tt>Runner</tt>
	 */
	protected static final String INI_RUN_CLASS = "Run-Class";
	/** Name of the lib folder */
	protected static final String INI_LIB_FOLDER = "Lib-Folder";
	/** Default name for the lib folder */
	protected static final String DEFAULT_LIB_FOLDER = "plugins";

	/**
	 * Resolved against the main folder; --Rconf replaces it, and the new name stays on this
	 * instance for later calls.
	 */
	private String iniFile = "run.ini";

	/** {@inheritDoc} */
	@Override
	public void main(String workFolder, String[] params) throws Exception {

		// Must run first because the ini path below is built from the main folder it stores.
		initInfo(workFolder);

		String[] args = null;
		String runClass = null;
		boolean rconf = true;
		boolean version = false;

		// Either flag takes the next element as its value and everything after that as args, then
		// ends the loop. Any other element makes args the whole array, so "x --Rparams Foo y"
		// gives runClass Foo and args ["y"].
		for (int i = 0; i < params.length; i++) {
			if ("--Rconf".equals(params[i])) {
				iniFile = params[i + 1];
				if (params.length > i + 2) {
					args = new String[params.length - i - 2];
					for (int j = 0; j < args.length; j++) {
						args[j] = params[j + i + 2];
					}
				}
				i = params.length;
			} else if ("--Rparams".equals(params[i])) {
				// A run class given directly skips the ini file, so no app metadata or Run-Params
				// are loaded.
				rconf = false;
				runClass = params[i + 1];
				if (params.length > i + 2) {
					args = new String[params.length - i - 2];
					for (int j = 0; j < args.length; j++) {
						args[j] = params[j + i + 2];
					}
				}
				i = params.length;
			} else {
				args = params;
			}
		}

		if (rconf) {
			// get the runClass and cmdLineParams from the ini file
			Properties settings = new Properties();
			try {
				settings.load(new FileInputStream(RunInfo.get().getMainFolder()
						+ File.separatorChar + iniFile));
				runClass = settings.getProperty(INI_RUN_CLASS);
				String appName = settings.getProperty(INI_APP_NAME);
				String appVersion = settings.getProperty(INI_APP_VERSION);
				String appBuild = settings.getProperty(INI_BUILD_NUMBER);
				RunInfo.get().setAppName(appName);
				RunInfo.get().setAppVersion(appVersion);
				RunInfo.get().setAppBuildNumber(appBuild);
				// --version prints the metadata, and main then exits instead of starting the
				// runner.
				if (args != null && args.length > 0 && args[0].equals("--version")){
					version = true;
					System.out.println("Application: "+RunInfo.get().getAppName());
					System.out.println("Version: "+RunInfo.get().getAppVersion());
					System.out.println("Build: "+RunInfo.get().getAppBuildNumber());
				}

				String cmdLineParams = settings.getProperty("Run-Params");
				if (cmdLineParams != null) {
					String[] loadedArgs = cmdLineParams.split(";");
					if (args == null) {
						args = loadedArgs;
					} else {
						String[] allParams = new String[args.length
								+ loadedArgs.length];
						System.arraycopy(loadedArgs, 0, allParams, 0,
								loadedArgs.length);
						System.arraycopy(args, 0, allParams,
								loadedArgs.length, args.length);
						args = allParams;
					}
				}
			} catch (Exception e) {
				// The failure is only reported. runClass is still null, so start builds the filter
				// "(Run-Class=null)".
				System.err.println("[ERROR] Load settings from '" + iniFile
						+ "' failed:");
				e.printStackTrace();
			}
		}
		
		// Guarantees that RunInfo and the runner receive a non-null array.
		if (args == null) {
			args = new String[0];
		}
		RunInfo.get().setStartupParameters(args);

		if (!version)
			start(runClass, args);
		else
			System.exit(0);
	}


	/**
	 * Stores the main folder and detects the operating system and the
	 * architecture the application is running on.
	 * 
	 * @param folder
	 *            the folder which contains the application
	 */
	public void initInfo(String folder) {
		RunInfo.get().setMainFolder(folder);

		String system = null;
		String architecture = null;

		// system stays null when the name matches none of the three, as getSystem documents.
		String systemStr = System.getProperty("os.name").toLowerCase();
		if (systemStr.contains("windows")) {
			system = "win";
		} else if (systemStr.contains("linux")) {
			system = "linux";
		} else if (systemStr.contains("mac os x")) {
			system = "macx";
		}
		RunInfo.get().setSystem(system);

		String architectureStr = System.getProperty("os.arch").toLowerCase();
		// The 64-bit test must come before the "86" test because "x86_64" also contains "86". For
		// example, "amd64" gives x86_64 and "i386" gives x86.
		if (architectureStr.contains("x86_64")
				|| architectureStr.contains("amd64")) {
			architecture = "x86_64";
		} else if (architectureStr.contains("86")) {
			architecture = "x86";
		}
		RunInfo.get().setArchitecture(architecture);
	}

	/**
	 * Starts the runner registered with <b>Run-Class</b><br/>
	 * 
	 * @throws Exception
	 *             if no such runner is registered
	 */
	private void start(final String runClass, final String[] args)
			throws Exception {
		// The filter, such as "(Run-Class=Foo)", is matched against the properties each Runner was
		// registered with. If several match, getService returns whichever comes first from a
		// HashSet.
		Runner runner = ServiceController.getService(Activator.context,
				Runner.class, "(" + INI_RUN_CLASS + "=" + runClass + ")");

		if (runner == null) {
			throw new Exception("No runner with " + INI_RUN_CLASS + "="
					+ runClass + " found");
		}
		runner.run(args);
	}

}
