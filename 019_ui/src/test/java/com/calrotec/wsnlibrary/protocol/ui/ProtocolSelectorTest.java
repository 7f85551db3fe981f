/*
 * Checks that ProtocolSelector keeps the chosen connection type in the user preferences, and that
 * a later selector over the same registry starts with it. The registry offers two factories whose
 * UIs are null. getProtocolUI returns the second for "Other" and the first for any other name.
 * @After clears the stored choice, so each run starts from "WSNDemo", the selection when nothing
 * is stored.
 */
package com.calrotec.wsnlibrary.protocol.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.calrotec.wsnlibrary.RunInfo;
import com.calrotec.wsnlibrary.protocol.PacketStream;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The protocol chosen last is the one selected the next time.
 */
public class ProtocolSelectorTest {

	static PluginsUIFactory factory(final String type) {
		return new PluginsUIFactory() {
			public ProtocolUI createUI(PacketStream stream) {
				return null;
			}

			public String getConnectionType() {
				return type;
			}
		};
	}

	final PluginsUIFactory first = factory("WSNDemo");
	final PluginsUIFactory second = factory("Other");

	final ProtocolUIRegistry registry = new ProtocolUIRegistry() {
		public PluginsUIFactory getProtocolUI(String connectionType) {
			return second.getConnectionType().equals(connectionType) ? second : first;
		}

		public Collection<PluginsUIFactory> getProtocols() {
			return Arrays.asList(first, second);
		}
	};

	@BeforeClass
	public static void privatePreferences() throws Exception {
		// the user's own preferences stay untouched
		System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("prefs").toString());
	}

	@After
	public void clear() throws Exception {
		RunInfo.get().getUserPreferences(ProtocolSelector.class).clear();
	}

	@Test
	public void theLastChoiceIsRestored() {
		assertEquals("WSNDemo", new ProtocolSelector(registry).getSelectedItem());
		// Only this throwaway selector saves the choice. The next one reads it back and maps it to
		// the second factory.
		new ProtocolSelector(registry).setSelectedItem("Other");

		ProtocolSelector selector = new ProtocolSelector(registry);
		assertEquals("Other", selector.getSelectedItem());
		assertSame(second, selector.getConnectionUI());
	}
}
