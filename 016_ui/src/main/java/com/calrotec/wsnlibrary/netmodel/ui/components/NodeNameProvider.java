/*
 * Keeps a map from node keys to display names that can be loaded from and saved to a text file
 * with one key=name pair per line. Setters, lookups and saving lock on the map itself.
 * NodesTableModel looks names up by the string form of a node's id parameter value.
 */
package com.calrotec.wsnlibrary.netmodel.ui.components;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;

public class NodeNameProvider {

	private HashMap<String, String> nodeNames = new HashMap<String, String>();

	public void loadNames(String fileName) {
		try {
			BufferedReader br = new BufferedReader(new FileReader(fileName));
			String line;
			try {
				while ((line = br.readLine()) != null) {
					String o[] = line.split("=");
					// Lines without an '=' are skipped, and so are lines like "key=" because split
					// drops trailing empty strings; for "a=b=c" only the first two parts are used,
					// giving key a and name b.
					if (o.length < 2) {
						continue;
					}
					// A later line with the same key overwrites the earlier name.
					setNodeName(o[0].trim(), o[1].trim());
				}
			} catch (IOException e) {
				// TODO do something useful with this error
			}
		} catch (FileNotFoundException e1) {
			// TODO do something useful with this error
		}

	}

	public void saveNames(String fileName) {
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(fileName));
			synchronized (nodeNames) {
				for (String key : nodeNames.keySet()) {
					out.write(key + "=" + getNodeName(key) + "\n");
				}
				out.close();
			}
		} catch (IOException e1) {
			// TODO do something useful with this error
		}
	}

	public Collection<String> getNodesNames() {
		return nodeNames.keySet();
	}

	public void setNodeName(String key, String nodeName) {
		synchronized (nodeNames) {
			nodeNames.put(key, nodeName);
		}
	}

	public void removeNodeName(String key) {
		synchronized (nodeNames) {
			nodeNames.remove(key);
		}

	}

	public String getNodeName(String key) {
		synchronized (nodeNames) {
			return nodeNames.get(key);

		}
	}

	/**
	 * Reverse lookup by linear scan; it returns the first matching key in HashMap iteration order,
	 * or null when no name matches.
	 */
	public String getKeyByName(String name) {
		synchronized (nodeNames) {
			for (String key : nodeNames.keySet()) {
				if (nodeNames.get(key).equals(name)) {
					return key;
				}
			}
		}
		return null;
	}
}
