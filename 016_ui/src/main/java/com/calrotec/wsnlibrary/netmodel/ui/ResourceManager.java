package com.calrotec.wsnlibrary.netmodel.ui;

import java.util.HashMap;

/**
 * Shared store of the resources the net views paint with (images, colours, strokes, the displayed
 * parameters and the node formatter), keyed by name.
 */
public class ResourceManager {

	/**
	 * One shared instance, created when the class loads.
	 */
	private static final ResourceManager instance = new ResourceManager();

	private final HashMap<String, Object> properties = new HashMap<String, Object>();

	public static ResourceManager getInstance() {
		return instance;
	}

	/**
	 * Returns null for an unknown key.
	 */
	public Object getProperty(String key) {
		// Every access locks the map, so views on other threads see each other's puts. A stored
		// null and a missing key both read as null.
		synchronized (properties) {
			return properties.get(key);
		}
	}

	public void putProperty(String key, Object value) {
		synchronized (properties) {
			properties.put(key, value);
		}
	}
}
