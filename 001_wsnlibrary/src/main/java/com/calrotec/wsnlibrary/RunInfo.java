package com.calrotec.wsnlibrary;

import java.io.File;
import java.util.prefs.Preferences;

/**
 * This class provides information and services related to the running
 * application, such as the working folder, various kinds of preferences, etc.
 */
public final class RunInfo {

	// ------------ Singleton ---------------//
	private static RunInfo instance;

	/**
	 * Function with which we can access the singleton instance
	 * 
	 * @return the only instance of this class
	 */
	public static RunInfo get() {
		// The field is not volatile, so this double check can expose a partly built instance to
		// another thread.
		if (instance == null) {
			synchronized (RunInfo.class) {
				if (instance == null) {
					instance = new RunInfo();
				}
			}
		}
		return instance;
	}

	// ------------------------------------//

	/** The folder with which the application is started */
	private String mainFolder;

	/** The working folder of this application */
	private String workFolder;

	/** The name of the application */
	private String appName;

	/** The version of the application */
	private String appVersion;

	/** The build number of the application */
	private String appBuildNumber;

	/** The operation system */
	private String system;

	/** The architecture */
	private String architecture;

	/** The startup parameters */
	private String[] startupParameters;

	/**
	 * Creates a <tt>RunInfo</tt> object with default application values - name,
	 * version and working directory
	 */
	public RunInfo() {
		mainFolder = ".";
		workFolder = ".";
		appName = "WSNLibrary";
		appVersion = "unspecified";
		appBuildNumber = "unspecified";
		startupParameters = null;
		// Overwrites the "." set above with the absolute path of the process working directory.
		workFolder = new File(".").getAbsolutePath();
	}

	protected void setSystem(String system) {
		this.system = system;
	}

	protected void setArchitecture(String architecture) {
		this.architecture = architecture;
	}

	/**
	 * Returns the operating system, current system is running on
	 * 
	 * @return the operating system, or null if unknown
	 */
	public String getSystem() {
		return system;
	}

	/**
	 * Returns the instruction set architecture of the operating system
	 * 
	 * @return the architecture, or null if unknown
	 */
	public String getArchitecture() {
		return architecture;
	}

	protected void setStartupParameters(String[] startupParameters) {
		this.startupParameters = startupParameters;
	}

	/**
	 * Returns the startup parameters of the application.
	 * 
	 * @return the startup parameters
	 */
	public String[] getStartupParameters() {
		return startupParameters;
	}

	/**
	 * Get the working folder for the application.
	 * 
	 * @return The working folder
	 */
	public String getWorkFolder() {
		return workFolder;
	}

	protected void setWorkFolder(final String aWorkFolder) {
		workFolder = aWorkFolder;
	}

	/**
	 * Get the folder with which the main application is started
	 * 
	 * @return The parent folder
	 */
	public String getMainFolder() {
		return mainFolder;
	}

	protected void setMainFolder(final String aMainFolder) {
		mainFolder = aMainFolder;
	}

	/**
	 * Returns the name defined by the application
	 * 
	 * @return The application name
	 */
	public String getAppName() {
		return appName;
	}

	protected void setAppName(final String aName) {
		// A null value, such as an ini key that is absent, keeps the current name; version and
		// build behave the same way.
		if (aName != null) {
			appName = aName;
		}
	}

	/**
	 * Returns the {@link Preferences} for <code>clazz</code>.
	 * 
	 * @param clazz
	 *            the associated class
	 */
	public Preferences getUserPreferences(final Class<?> clazz) {
		// Uses Class.toString(), which starts with "class " or "interface ", so the node for a
		// class a.B is "<appName>/class a/B".
		return Preferences.userRoot().node(
				appName + "/" + clazz.toString().replace('.', '/'));
	}

	/**
	 * Returns the version of the application
	 * 
	 * @return The application version
	 */
	public String getAppVersion() {
		return appVersion;
	}

	protected void setAppVersion(final String aVersion) {
		if (aVersion != null) {
			appVersion = aVersion;
		}
	}

	/**
	 * Returns the build number of the application
	 * 
	 * @return The application build number
	 */
	public String getAppBuildNumber() {
		return appBuildNumber;
	}

	protected void setAppBuildNumber(final String aVersion) {
		if (aVersion != null) {
			appBuildNumber = aVersion;
		}
	}

	/**
	 * Not implemented; always throws a <tt>RuntimeException</tt>.
	 */
	public void restart() {
		throw new RuntimeException("Not implemented");
	}

	/**
	 * Returns a value based on the key given. The key must be in
	 * [KEY]=[VALUE]. If there is not a such line - null or empty string is
	 * returned
	 * 
	 * @param param
	 *            the key to look for
	 * @return the value of the last matching parameter, or null
	 */
	public String getParamValue(final String param) {
		String res = null;
		String[] parameters = getStartupParameters();
		if (parameters != null) {
			for (String option : parameters) {
				// The limit of 2 keeps later '=' in the value: "k=a=b" yields "a=b".
				String[] keyValue = option.split("=", 2);
				try {
					if (keyValue[0].equals(param)) {
						// A token without '=' has no keyValue[1] and lands in the catch only when
						// its key matches; later matches overwrite earlier ones.
						res = keyValue[1];
					}
				} catch (Exception e) {
					System.err.println("Incorrect parameter - " + option);
				}
			}
		}
		return res;
	}
}
