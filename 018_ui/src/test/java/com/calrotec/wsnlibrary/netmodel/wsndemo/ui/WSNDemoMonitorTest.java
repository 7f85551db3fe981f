/*
 * Exercises the WSNDemo UI against a running Felix framework. A stream connected over TCP to a
 * test coordinator socket feeds node-state frames to the net model, and the test checks the net
 * view, the nodes table, the status bar and selection from the list into the net view, then
 * replays the packet log written during the run into a new model through a File: connection. Other
 * tests cover the name provider in the nodes table, a selection manager registered only after the
 * views exist, and packet logging switched off before any stream is set. Shared state lives in the
 * static Activator contexts and in packets.log in the working directory, which is deleted after
 * each test.
 */
package com.calrotec.wsnlibrary.netmodel.wsndemo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.calrotec.wsnlibrary.ServiceController;
import com.calrotec.wsnlibrary.connection.file.FileConnectionFactory;
import com.calrotec.wsnlibrary.connection.network.NetworkConnectionFactory;
import com.calrotec.wsnlibrary.core.values.BasicValueRegistry;
import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.core.values.FixPointValue;
import com.calrotec.wsnlibrary.core.values.UShortValue;
import com.calrotec.wsnlibrary.netmodel.BasicNode;
import com.calrotec.wsnlibrary.netmodel.BasicNodeParameter;
import com.calrotec.wsnlibrary.netmodel.NetModel;
import com.calrotec.wsnlibrary.netmodel.Node;
import com.calrotec.wsnlibrary.netmodel.ui.DefaultNetContainer;
import com.calrotec.wsnlibrary.netmodel.ui.NodeSelectionListener;
import com.calrotec.wsnlibrary.netmodel.ui.NodeSelectionManager;
import com.calrotec.wsnlibrary.netmodel.ui.components.NodeNameProvider;
import com.calrotec.wsnlibrary.netmodel.ui.components.NodesListComponent;
import com.calrotec.wsnlibrary.netmodel.ui.components.NodesTableModel;
import com.calrotec.wsnlibrary.netmodel.ui.nodeview.NodeView;
import com.calrotec.wsnlibrary.netmodel.wsndemo.WSNDemoNetModel;
import com.calrotec.wsnlibrary.protocol.wsndemo.BSCFrameFormer;
import com.calrotec.wsnlibrary.protocol.wsndemo.DefaultWSNDemoXMLStream;
import com.calrotec.wsnlibrary.structs.xml.BasicFactoryRegistry;
import com.calrotec.wsnlibrary.ui.PluginsViewRegistry;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * The monitor job: a WSNDemo stream joined to the views as the connect action joins it, with
 * packet logging on, and the log replayed as a File: connection.
 */
public class WSNDemoMonitorTest {

	/**
	 * The protocol description folder given to every DefaultWSNDemoXMLStream, resolved relative to
	 * the working directory.
	 */
	static final String FOLDER = "../app/src/main/app/protocol";

	@BeforeClass
	public static void startBundles() throws Exception {
		// the user's own preferences stay untouched
		System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("prefs").toString());
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, "target/felix-cache");
		// The cache under target is wiped on the first init of each run, so bundles left by an
		// earlier run are not reused.
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		Framework framework = new FrameworkFactory().newFramework(config);
		framework.start();
		BundleContext context = framework.getBundleContext();
		// The ui bundle only gets its context field assigned directly; the other two activators
		// are started normally.
		com.calrotec.wsnlibrary.ui.Activator.context = context;
		new com.calrotec.wsnlibrary.netmodel.ui.Activator().start(context);
		new Activator().start(context);
	}

	@After
	public void removeLog() {
		// Runs after every test, so a log written in one test cannot satisfy or fail the file
		// checks of another.
		new File("packets.log").delete();
	}

	static byte[] nodeState(int type, long fullAddress, int shortAddress, int parent) {
		// 24 little-endian bytes: 1+1+8+2+2 for the leading byte, type, full address, short
		// address and parent, then 1+1+4+2+2 for five trailing values that are the same for every
		// node.
		ByteBuffer b = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 1).put((byte) type).putLong(fullAddress).putShort((short) shortAddress).putShort((short) parent)
			.put((byte) 200).put((byte) -60).putFloat(3.25f).putShort((short) 21).putShort((short) 700);
		return b.array();
	}

	static void waitForNodes(NetModel model, int count) throws InterruptedException {
		// Polls every 50 ms for at most 100 rounds, about five seconds, and stops early once the
		// count is reached; the assertion then reports the count actually seen.
		for (int i = 0; i < 100 && model.getNodeCount() < count; i++)
			Thread.sleep(50);
		assertEquals(count, model.getNodeCount());
	}

	static <T> T find(Component component, Class<T> clazz) {
		// Depth-first search that returns the first component of the class, the root included, or
		// null when none matches.
		if (clazz.isInstance(component))
			return clazz.cast(component);
		if (component instanceof Container)
			for (Component child : ((Container) component).getComponents()) {
				T found = find(child, clazz);
				if (found != null)
					return found;
			}
		return null;
	}

	static Node nodeOf(NetModel model, int shortAddress) {
		// Linear scan that compares each node's ShortAddress parameter; null when no node has that
		// address.
		for (Node node : model.getNodes())
			if (((FixPointValue) node.getParameter("ShortAddress").getValue()).getLongValue() == shortAddress)
				return node;
		return null;
	}

	@Test
	public void aStreamFillsTheViewsAndItsLogReplays() throws Exception {
		PluginsViewRegistry views = new PluginsViewRegistry();
		WSNDemoNetView netView = (WSNDemoNetView) views.getView(WSNDemoNetView.ID);
		JScrollPane netPane = (JScrollPane) netView.getComponent();
		JTable nodesList = find(views.getView(WSNDemoNodesListView.ID).getComponent(), JTable.class);
		WSNDemoStatusBarComponent statusBar = new WSNDemoStatusBarComponent();
		// Logging is switched on before any stream exists, and the replay further down depends on
		// packets.log having been written by the stream set on the environment later.
		new LogAction("Log Packets").actionPerformed(null);

		// joined as the connect action joins it, to a coordinator on a loopback port
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		ValueRegistry values = new BasicValueRegistry();
		DefaultWSNDemoXMLStream stream = new DefaultWSNDemoXMLStream(values, new BasicFactoryRegistry(values), FOLDER);
		stream.setConnection(new NetworkConnectionFactory().createConnection("TCP:127.0.0.1:" + server.getLocalPort()));
		stream.connect();
		stream.getInputStream().addPacketListener(netView.getWSNDemoNetModel());
		ServiceController.getService(Activator.context, WSNDemoEnvironment.class).setStream(stream);
		// The three frames written next describe a coordinator 0x0000, a router 0x0001 under it,
		// and an end device 0x0010 whose parent 0x0007 is not among them.
		Socket coordinator = server.accept();
		// coordinator, a router under it, an end device under an unknown parent
		for (byte[] state : new byte[][] { nodeState(0, 0x1000, 0x0000, 0x0000), nodeState(1, 0x1001, 0x0001, 0x0000),
				nodeState(2, 0x1010, 0x0010, 0x0007) })
			coordinator.getOutputStream().write(BSCFrameFormer.formBSCFrame(state));

		WSNDemoNetModel model = netView.getWSNDemoNetModel();
		waitForNodes(model, 3);
		// The end device's parent 0x0007 matches no node, so it is the one orphan.
		assertEquals(1, model.getStatistic().orphanedCount);
		DefaultNetContainer container = (DefaultNetContainer) netPane.getViewport().getView();
		assertEquals(3, container.getNodesViews().size());
		assertEquals(3, nodesList.getRowCount());
		// Row 1 holds the router, shown as its full address 0x1001 in eight dash-separated hex
		// bytes.
		assertEquals("00-00-00-00-00-00-10-01", nodesList.getValueAt(1, 0));
		// Only the labels at indexes 1, 3 and 5 are read; the even indexes are skipped.
		assertEquals("3 1 2", ((JLabel) statusBar.getComponent(1)).getText() + " "
				+ ((JLabel) statusBar.getComponent(3)).getText() + " " + ((JLabel) statusBar.getComponent(5)).getText());
		// a node chosen in the list is the one selected in the net view
		nodesList.setRowSelectionInterval(1, 1);
		// Row 1 is selected first and then replaced by row 2, so only the end device 0x0010 may
		// end up selected in the net view and every other view must be unselected.
		nodesList.setRowSelectionInterval(2, 2);
		for (NodeView view : container.getNodesViews())
			assertEquals(view.getNode() == nodeOf(model, 0x10), view.isSelected());
		// The stream is disconnected before packets.log is read back.
		stream.disconnect();
		coordinator.close();
		server.close();

		// the packets log replays as a File: connection
		WSNDemoNetModel replayed = new WSNDemoNetModel();
		DefaultWSNDemoXMLStream replay = new DefaultWSNDemoXMLStream(values, new BasicFactoryRegistry(values), FOLDER);
		// The replayed frames must rebuild the same three nodes in a fresh model with its own
		// listener.
		replay.setConnection(new FileConnectionFactory().createConnection("File:packets.log:WSNDemo"));
		replay.getInputStream().addPacketListener(replayed);
		replay.connect();
		waitForNodes(replayed, 3);
		replay.disconnect();
	}

	@Test
	public void theNodesListFollowsTheNameProvider() {
		BasicNode node = new BasicNode();
		BasicNodeParameter address = new BasicNodeParameter("FullAddress");
		UShortValue value = new UShortValue();
		value.setLongValue(0x1001);
		address.setValue(value, 0);
		node.putParameter("FullAddress", address);
		NodeNameProvider names = new NodeNameProvider();
		// Names are keyed by the address value's string form, so once the provider is set the
		// table shows "Kitchen" in place of the address.
		names.setNodeName(value.toString(), "Kitchen");
		NodesTableModel list = new NodesTableModel("FullAddress");
		list.addNode(node);

		list.setNodeNameProvider(names);
		assertEquals("Kitchen", list.getValueAt(0, 0));
		// An identity comparison: the table must return the very node that was added.
		assertTrue(list.getNodeByRowNumber(0) == node);
		list.removeNode(node);
		assertEquals(0, list.getRowCount());
	}

	@Test
	public void aSelectionManagerRegisteredAfterTheViewsAreBuiltIsJoinedToThem() throws Exception {
		// Saved so the finally block can restore the shared context for the other tests.
		BundleContext shared = Activator.context;
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
		Framework framework = new FrameworkFactory().newFramework(config);
		framework.start();
		try {
			// Views built from here on see a framework in which no NodeSelectionManager is
			// registered yet.
			Activator.context = framework.getBundleContext();
			NodesListComponent list = (NodesListComponent) new WSNDemoNodesListView().constructView();
			new WSNDemoNetView().constructView();
			final List<NodeSelectionListener> joined = new ArrayList<NodeSelectionListener>();
			NodeSelectionManager manager = new NodeSelectionManager() {
				public void addNodeViewSelectionListener(NodeSelectionListener listener) {
					joined.add(listener);
				}
			};
			// The manager is registered only after both views were constructed, which checks that
			// they pick the service up late.
			Activator.context.registerService(NodeSelectionManager.class, manager, null);
			assertSame(manager, list.getSelectionManager());
			// The second listener joined must be a DefaultNetContainer, the component type of the
			// net view.
			assertTrue(joined.get(1) instanceof DefaultNetContainer);
		} finally {
			// Restored before the stop, so later tests keep the framework started in startBundles.
			Activator.context = shared;
			framework.stop();
		}
	}

	@Test
	public void packetLoggingSwitchedOffBeforeAnyStreamStaysOff() throws Exception {
		WSNDemoEnvironment environment = ServiceController.getService(Activator.context, WSNDemoEnvironment.class);
		// The stream is cleared first, so the two actions below run with no stream attached.
		environment.setStream(null);
		LogAction log = new LogAction("Log Packets");
		log.actionPerformed(null);
		// The action runs twice, and the test expects logging to end up off, so that no log file
		// appears once a stream is set.
		log.actionPerformed(null);

		ValueRegistry values = new BasicValueRegistry();
		DefaultWSNDemoXMLStream stream = new DefaultWSNDemoXMLStream(values, new BasicFactoryRegistry(values), FOLDER);
		// Port 1 is only a target address; this stream is never connected.
		stream.setConnection(new NetworkConnectionFactory().createConnection("TCP:127.0.0.1:1"));
		environment.setStream(stream);
		// Attaching a stream while logging is off must not create the log file.
		assertFalse(new File("packets.log").exists());
		// Detached again, so the environment holds no stream for later tests.
		environment.setStream(null);
	}
}
