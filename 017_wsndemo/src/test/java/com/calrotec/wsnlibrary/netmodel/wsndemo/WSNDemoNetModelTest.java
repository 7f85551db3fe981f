/*
 * Drives WSNDemoNetModel with node state packets built by state() and checks the node tree, the
 * orphan statistic, idle removal and the events the model sends. The listener set up before each
 * test turns every event into "TYPE shortaddress" text, so the event order compares as one string.
 * node() looks a node up by short address by scanning getNodes(), and returns null once the node
 * has gone. Packet times are milliseconds from the clock read in setUp, while timeouts are set in
 * seconds.
 */
package com.calrotec.wsnlibrary.netmodel.wsndemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calrotec.wsnlibrary.core.values.UByteValue;
import com.calrotec.wsnlibrary.core.values.ULongValue;
import com.calrotec.wsnlibrary.core.values.UShortValue;
import com.calrotec.wsnlibrary.netmodel.DiffHistoryNodeParameter;
import com.calrotec.wsnlibrary.netmodel.HistoryNodeParameter;
import com.calrotec.wsnlibrary.netmodel.DefaultNodeParameterProducer;
import com.calrotec.wsnlibrary.netmodel.NetModelChangeEvent;
import com.calrotec.wsnlibrary.netmodel.NetModelChangeListener;
import com.calrotec.wsnlibrary.netmodel.Node;
import com.calrotec.wsnlibrary.netmodel.NodeParameterType;
import com.calrotec.wsnlibrary.protocol.BasicPacket;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules of the monitor's net model: nodes come from node state packets, parents from the parent
 * short address, orphaned nodes are the unlinked non-coordinators, and idle nodes go.
 */
public class WSNDemoNetModelTest {

	private WSNDemoNetModel model;
	private final List<String> events = new ArrayList<String>();
	private long now;

	@Before
	public void setUp() {
		model = new WSNDemoNetModel();
		model.addModelChangeListener(new NetModelChangeListener() {
			public void changeNetModelState(NetModelChangeEvent event) {
				// Records the event type together with the node's ShortAddress value at the moment
				// of the event.
				events.add(event.getType() + " " + event.getNode().getParameter("ShortAddress").getValue());
			}
		});
		now = System.currentTimeMillis();
	}

	/**
	 * Builds a packet with the parameters the model reads. A null type leaves NodeType out, which
	 * the first test uses to show that such a packet adds no node. FullAddress is set from decimal
	 * text, and the short and parent addresses as numbers.
	 */
	private static BasicPacket state(Integer type, long full, int shortAddress, int parent, long time) {
		BasicPacket packet = new BasicPacket();
		if (type != null) {
			UByteValue nodeType = new UByteValue();
			nodeType.setLongValue(type);
			packet.addParameter("NodeType", nodeType);
		}
		ULongValue fullAddress = new ULongValue();
		fullAddress.setValue(String.valueOf(full));
		packet.addParameter("FullAddress", fullAddress);
		UShortValue s = new UShortValue();
		s.setLongValue(shortAddress);
		packet.addParameter("ShortAddress", s);
		UShortValue p = new UShortValue();
		p.setLongValue(parent);
		packet.addParameter("ParentAddress", p);
		packet.setTime(time);
		return packet;
	}

	private Node node(int shortAddress) {
		for (Node node : model.getNodes())
			if (((UShortValue) node.getParameter("ShortAddress").getValue()).getLongValue() == shortAddress)
				return node;
		return null;
	}

	@Test
	public void nodesParentsAndOrphans() {
		// an unknown node is added only from a packet with its type
		model.processPacket(state(null, 0x1001, 0x0001, 0x0000, now));
		assertEquals(0, model.getNodeCount());

		// Packets arrive as coordinator (type 0), router 0x0001, end device 0x0010 naming parent
		// 0x0002, then router 0x0002. So 0x0010 arrives before its parent exists.
		model.processPacket(state(0, 0x1000, 0x0000, 0x0000, now));
		model.processPacket(state(1, 0x1001, 0x0001, 0x0000, now));
		model.processPacket(state(2, 0x1010, 0x0010, 0x0002, now));
		model.processPacket(state(1, 0x1002, 0x0002, 0x0001, now));

		assertEquals(4, model.getStatistic().nodeCount);
		// the coordinator is its own parent and stays unlinked, yet not orphaned
		assertNull(node(0x0000).getParent());
		assertTrue(node(0x0001).getParent() == node(0x0000));
		assertTrue(node(0x0002).getParent() == node(0x0001));
		// its parent came later: orphaned until its next packet
		assertEquals(1, model.getStatistic().orphanedCount);
		assertTrue(model.getStatistic().getOrphanedNodesList().contains(node(0x0010)));
		// Linking 0x0010 to its now known parent is reported as NODE_CHANGED, the last event.
		// Adding 0x0002 itself raised no change event for 0x0010.
		model.processPacket(state(2, 0x1010, 0x0010, 0x0002, now));
		assertTrue(node(0x0010).getParent() == node(0x0002));
		assertEquals(0, model.getStatistic().orphanedCount);
		assertEquals("[NODE_ADDED 0x0000, NODE_ADDED 0x0001, NODE_ADDED 0x0010, NODE_ADDED 0x0002, NODE_CHANGED 0x0010]",
				events.toString());

		// a node moving to a new short address frees the old one
		model.processPacket(state(1, 0x1002, 0x0003, 0x0001, now));
		// After 0x1002 took short address 0x0003, the old 0x0002 names no node, so 0x0010 is left
		// without a parent. The count stays 4 because the moved node was updated, not added again.
		model.processPacket(state(2, 0x1010, 0x0010, 0x0002, now));
		assertNull(node(0x0010).getParent());
		assertEquals(4, model.getNodeCount());
	}

	@Test
	public void aParentCycleIsBroken() {
		// Trace: 0x0001 names 0x0002 before it exists and stays unlinked. 0x0002 then links to
		// 0x0001. The third packet links 0x0001 to 0x0002, which would close a loop, so 0x0002
		// loses its parent and the newest link is kept.
		model.processPacket(state(1, 0x1001, 0x0001, 0x0002, now));
		model.processPacket(state(1, 0x1002, 0x0002, 0x0001, now));
		model.processPacket(state(1, 0x1001, 0x0001, 0x0002, now));

		assertTrue(node(0x0001).getParent() == node(0x0002));
		assertNull(node(0x0002).getParent());
	}

	@Test
	public void idleNodesGoByTheTimeoutOfTheirType() {
		// End devices (type 2) get 5 s, while routers keep the 20 s that getTimeout(1) reports.
		model.setTimeout(2, 5);
		model.processPacket(state(0, 0x1000, 0x0000, 0x0000, now));
		model.processPacket(state(1, 0x1001, 0x0001, 0x0000, now));
		model.processPacket(state(2, 0x1010, 0x0010, 0x0001, now));
		assertEquals(5, model.getTimeout(2));
		assertEquals(20, model.getTimeout(1));

		// At 4 s no node is idle past its timeout. At 6 s only the end device, idle past its 5 s,
		// goes.
		model.removeIdleNodes(now + 4000);
		assertEquals(3, model.getNodeCount());
		model.removeIdleNodes(now + 6000);
		assertEquals(2, model.getNodeCount());
		assertNull(node(0x0010));

		// the divider shortens every timeout: 20 s / 4
		model.setTimeDivider(4);
		// With divider 4 the router's 20 s becomes 5 s, so at 6 s it goes, and the coordinator
		// goes too. With no nodes left, nothing is orphaned.
		model.removeIdleNodes(now + 6000);
		assertEquals(0, model.getNodeCount());
		assertEquals(0, model.getStatistic().orphanedCount);
		assertTrue(events.contains("NODE_REMOVED 0x0001"));

		// paused, nothing goes
		model.processPacket(state(0, 0x1000, 0x0000, 0x0000, now));
		// Once paused, the model keeps the coordinator even 60 s after its packet.
		model.setPause(true);
		model.removeIdleNodes(now + 60000);
		assertEquals(1, model.getNodeCount());
	}

	@Test
	public void removingAParentOrphansItsChildren() {
		model.processPacket(state(0, 0x1000, 0x0000, 0x0000, now));
		model.processPacket(state(1, 0x1001, 0x0001, 0x0000, now));
		model.processPacket(state(2, 0x1010, 0x0010, 0x0001, now));
		// Only the events caused by the removal are compared.
		events.clear();

		// The child is unlinked and reported as NODE_CHANGED before the parent's NODE_REMOVED.
		model.removeNode(node(0x0001));
		assertNull(node(0x0010).getParent());
		assertEquals(1, model.getStatistic().orphanedCount);
		assertEquals("[NODE_CHANGED 0x0010, NODE_REMOVED 0x0001]", events.toString());

		model.removeAllNodes();
		assertEquals(0, model.getNodeCount());
		// The divider is never set in this test, so this checks that it is still 1 after
		// removeAllNodes.
		assertEquals(1, model.getTimeDivider());
	}

	@Test
	public void parametersAreMadeByTheProducerOfTheModel() {
		DefaultNodeParameterProducer producer = new DefaultNodeParameterProducer();
		// ShortAddress is stored each changed and ParentAddress each next. So two equal packets
		// give one and two history values.
		producer.setParameterType("ShortAddress", NodeParameterType.DigitalHistory);
		producer.setParameterType("ParentAddress", NodeParameterType.AnalogHistory);
		model.setNodeParameterProducer(producer);
		model.processPacket(state(2, 0x1010, 0x0010, 0x0001, now));
		model.processPacket(state(2, 0x1010, 0x0010, 0x0001, now + 10));

		Node node = node(0x0010);
		assertEquals(1, ((DiffHistoryNodeParameter) node.getParameter("ShortAddress")).getValuesCount());
		assertEquals(2, ((HistoryNodeParameter) node.getParameter("ParentAddress")).getValuesCount());
		// The refresh time is the time of the node's latest packet, not the clock.
		assertEquals(now + 10, ((WSNDemoNode) node).getLastRefreshTime());

		// a new factory starts an empty network
		model.setNodeFactory(new DefaultWSNDemoNodeFactory());
		assertEquals(0, model.getNodeCount());
		assertTrue(events.get(events.size() - 1).startsWith("NODE_REMOVED"));
	}
}
