/*
 * Starts Felix with a temporary preferences root, runs the UI activator, and registers two
 * ConnectionUIFactory services, First and Second, each with a ConnectionType property. For each
 * factory in turn, a new selector must list both and select the factory by its uppercased type
 * name. A second new selector must then come up with that same factory, so the choice is carried
 * across instances. The preferences root is set once per class, so the loop's second pass also
 * shows that a later choice replaces the earlier one.
 */
package com.calrotec.wsnlibrary.connection.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.calrotec.wsnlibrary.connection.Connection;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

/**
 * The selector lists the ConnectionUIFactory services and keeps the last chosen type.
 */
public class ConnectionSelectorTest {

	private static Framework framework;

	private static ConnectionUIFactory<?> first;

	private static ConnectionUIFactory<?> second;

	private static ConnectionUIFactory<?> register(BundleContext context, final String type) {
		// These factories return no UI; only their identity and type name matter to the selector
		// checks.
		ConnectionUIFactory<?> f = new ConnectionUIFactory() {
			public ConnectionUI createUI(Connection conn) {
				return null;
			}

			public String getConnectionType() {
				return type;
			}
		};
		Hashtable<String, String> props = new Hashtable<String, String>();
		// The ConnectionType property carries the same value that getConnectionType returns.
		props.put("ConnectionType", type);
		context.registerService(ConnectionUIFactory.class, f, props);
		return f;
	}

	@BeforeClass
	public static void startFramework() throws Exception {
		// the user's own preferences stay untouched
		System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("prefs").toString());
		Map<String, String> config = new HashMap<String, String>();
		config.put("org.osgi.framework.storage", Files.createTempDirectory("felix").toString());
		framework = new FrameworkFactory().newFramework(config);
		framework.start();
		new Activator().start(framework.getBundleContext());
		first = register(framework.getBundleContext(), "First");
		second = register(framework.getBundleContext(), "Second");
	}

	@AfterClass
	public static void stopFramework() throws Exception {
		framework.stop();
	}

	@Test
	public void listsTheFactoriesAndRestoresTheLastChoice() {
		for (ConnectionUIFactory<?> chosen : new ConnectionUIFactory<?>[] { first, second }) {
			ConnectionSelector selector = new ConnectionSelector();
			assertEquals(2, selector.getItemCount());
			// Uppercasing the name shows the type is matched regardless of case.
			selector.selectConnection(chosen.getConnectionType().toUpperCase());
			assertSame(chosen, selector.getConnectionUI());
			assertSame(chosen, new ConnectionSelector().getConnectionUI());
		}
	}
}
