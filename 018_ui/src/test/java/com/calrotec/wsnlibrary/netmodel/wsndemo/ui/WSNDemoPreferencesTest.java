/*
 * Exercises the two preference pages through their Swing components. Fields and tables are found
 * by walking the component tree and edited directly, then flush() or setDefaults() is called. The
 * pages store under the user preference nodes of WSNDemoNetView and WSNDemoNode. clear() empties
 * both before and after each test, so every test starts with nothing stored. WSNDemoNetView reads
 * those stores when it is given a model.
 */
package com.calrotec.wsnlibrary.netmodel.wsndemo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calrotec.wsnlibrary.RunInfo;
import com.calrotec.wsnlibrary.netmodel.DefaultNodeParameterProducer;
import com.calrotec.wsnlibrary.netmodel.NodeParameterType;
import com.calrotec.wsnlibrary.netmodel.wsndemo.WSNDemoNetModel;
import com.calrotec.wsnlibrary.netmodel.wsndemo.WSNDemoNode;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The monitor's preference pages: dirty until applied, dropped changes, and the net model taking
 * what they store.
 */
public class WSNDemoPreferencesTest {

	@BeforeClass
	public static void privatePreferences() throws Exception {
		// the user's own preferences stay untouched
		System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("prefs").toString());
	}

	private final Preferences timeouts = RunInfo.get().getUserPreferences(WSNDemoNetView.class);
	private final Preferences node = RunInfo.get().getUserPreferences(WSNDemoNode.class);

	@Before
	@After
	public void clear() throws Exception {
		timeouts.clear();
		node.clear();
	}

	/**
	 * Walks depth-first in component order, so the index of a found component follows its place in
	 * the page layout.
	 */
	static void collect(Component component, Class<?> clazz, List<Component> found) {
		if (clazz.isInstance(component))
			found.add(component);
		if (component instanceof Container)
			for (Component child : ((Container) component).getComponents())
				collect(child, clazz, found);
	}

	@Test
	public void timeoutsPage() throws Exception {
		WSNDemoTimeoutsPreferences page = new WSNDemoTimeoutsPreferences();
		List<Component> fields = new ArrayList<Component>();
		collect(page.createComponent(), JTextField.class, fields);
		// The third text field found is the end device timeout, stored under NodeTimeout_2.
		JTextField endDevice = (JTextField) fields.get(2);
		assertEquals("20", endDevice.getText());
		// nothing stored yet
		assertTrue(page.isDirty());
		page.flush();
		assertFalse(page.isDirty());

		endDevice.setText("5");
		assertTrue(page.isDirty());
		page.setDefaults();
		assertEquals("20", endDevice.getText());

		// text that is no number is no change, and is not stored
		endDevice.setText("x");
		assertFalse(page.isDirty());
		// The flush fails on "x" with NumberFormatException, and the 20 stored by the earlier
		// flush stays.
		try {
			page.flush();
			fail();
		} catch (NumberFormatException e) {
			assertEquals(20, timeouts.getInt("NodeTimeout_2", 0));
		}

		// the net view hands stored timeouts to its model, and later ones as they are applied
		WSNDemoNetModel model = new WSNDemoNetModel();
		endDevice.setText("5");
		page.flush();
		new WSNDemoNetView().setWSNDemoNetModel(model);
		assertEquals(5, model.getTimeout(2));
		((JTextField) fields.get(1)).setText("7");
		page.flush();
		// A timeout applied after setWSNDemoNetModel reaches the model later, so the test polls
		// for up to 100 × 20 ms = 2 s.
		for (int i = 0; i < 100 && model.getTimeout(1) != 7; i++)
			Thread.sleep(20);
		assertEquals(7, model.getTimeout(1));
	}

	@Test
	public void nodeParametersPage() throws Exception {
		WSNDemoNodePreferences page = new WSNDemoNodePreferences();
		List<Component> tables = new ArrayList<Component>();
		collect(page.createComponent(), JTable.class, tables);
		JTable table = (JTable) tables.get(0);
		// the default parameters while nothing is stored
		assertEquals(7, table.getRowCount());
		assertEquals("LQI", table.getValueAt(2, 0));
		assertTrue(page.isDirty());
		page.flush();
		assertFalse(page.isDirty());
		assertEquals(7, node.getInt("parCount", 0));
		assertEquals(1, node.getInt("par_h_LQI", -1));

		// LQI stored each changed
		table.setValueAt(2, 2, 2);
		assertTrue(page.isDirty());
		page.setDefaults();
		assertEquals(1, table.getValueAt(2, 2));
		table.setValueAt(2, 2, 2);
		page.flush();

		WSNDemoNetModel model = new WSNDemoNetModel();
		new WSNDemoNetView().setWSNDemoNetModel(model);
		DefaultNodeParameterProducer producer = (DefaultNodeParameterProducer) model.getNodeParameterProducer();
		// The stored 2 for LQI becomes DigitalHistory, while RSSI and FullAddress, left unedited,
		// come out as AnalogHistory and Analog.
		assertEquals(NodeParameterType.DigitalHistory, producer.getParameterType("LQI"));
		assertEquals(NodeParameterType.AnalogHistory, producer.getParameterType("RSSI"));
		assertEquals(NodeParameterType.Analog, producer.getParameterType("FullAddress"));
	}
}
