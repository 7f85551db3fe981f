package com.calrotec.wsnlibrary.ui;

import javax.swing.LookAndFeel;

/**
 * Describes a look and feel registered as a service; the class is loaded through the class loader
 * of the bundle that holds it.
 */
public class LafDescriptor {

	private final String name;
	private final String className;
	private final ClassLoader classLoader;

	public LafDescriptor(String name, String className, ClassLoader cl) {
		this.name = name;
		this.className = className;
		this.classLoader = cl;
	}

	public String getName() {
		return name;
	}

	public String getClassName() {
		return className;
	}

	public ClassLoader getClassLoader() {
		return classLoader;
	}

	/**
	 * Creates a new instance of the look and feel.
	 */
	public LookAndFeel createLaf() throws Exception {
		// The bundle's own loader is needed because the calling loader may not see its classes; a
		// class that is not a LookAndFeel throws ClassCastException.
		return (LookAndFeel) Class.forName(className, true, classLoader).newInstance();
	}

	@Override
	public String toString() {
		// Gives "name (className)".
		return name + " (" + className + ")";
	}
}
