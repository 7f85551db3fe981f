/*
 * Drives OTAUServer end to end without hardware: receive builds a node command from the command
 * folder, frames it and feeds it to processData, while every frame the server writes goes through
 * a proxied Connection into a WSNRunnerProtocol decoder and is stored, resolved to its
 * description, in sent. Tests read the newest answer with last() and its fields with field and
 * number. The server answers in order only, so startNormal (or startPassiveServer and the init
 * request) must come first, query must create the client's session before image requests, and each
 * answer is confirmed with ZclCommandConf before the next request is handled.
 */
package com.calrotec.wsnlibrary.service.bootloader.otau;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calrotec.wsnlibrary.connection.Connection;
import com.calrotec.wsnlibrary.connection.DataListener;
import com.calrotec.wsnlibrary.connection.MonitoringConnection;
import com.calrotec.wsnlibrary.core.values.BasicValueRegistry;
import com.calrotec.wsnlibrary.protocol.wsndemo.BSCFrameFormer;
import com.calrotec.wsnlibrary.structs.core.StructDescription;
import com.calrotec.wsnlibrary.structs.core.elements.ElementPath;
import com.calrotec.wsnlibrary.structs.core.elements.ElementUtils;
import com.calrotec.wsnlibrary.structs.core.elements.Field;
import com.calrotec.wsnlibrary.structs.core.elements.FieldWithValueAlias;
import com.calrotec.wsnlibrary.structs.core.elements.SerializableBlock;
import com.calrotec.wsnlibrary.structs.xml.BasicFactoryRegistry;
import com.calrotec.wsnlibrary.structs.xml.LoadableXMLIndexedStructStorage;
import com.calrotec.wsnrunner.protocol.WSNRunnerProtocol;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An upgrade session through OTAUServer with the command folder of the application, the node's
 * answers fed in as frames and the server's frames decoded with the same commands.
 */
public class OTAUServerTest {

	/**
	 * Sent as srcExtAddress in every request; query checks that the session takes this address.
	 */
	static final String CLIENT = "00-1A-2B-3C-4D-5E-6F-70";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private LoadableXMLIndexedStructStorage storage;
	private OTAUServer server;
	/**
	 * Every frame the server wrote, decoded, in the order written; last() reads its end.
	 */
	private final List<StructDescription> sent = new ArrayList<StructDescription>();

	/**
	 * Also called again inside a test to replace storage and server with fresh ones.
	 */
	@Before
	public void setUp() {
		// as OTAUExtensionUI.createStorage, with the registries that need no framework
		BasicValueRegistry values = new BasicValueRegistry();
		storage = new LoadableXMLIndexedStructStorage(values, new BasicFactoryRegistry(values));
		storage.setIndexField(new ElementPath(new int[] { 1 }));
		storage.setIndexOffset(2);
		// A relative path, resolved against the working directory, so the tests must run from the
		// module folder.
		storage.loadFromFolder("../app/src/main/app/commands");

		final WSNRunnerProtocol decoder = new WSNRunnerProtocol(new DataListener() {
			public void processData(ByteBuffer data) {
				// Payloads are read little-endian, the same order receive uses to write the node's
				// commands.
				sent.add(storage.getDescription(data.order(ByteOrder.LITTLE_ENDIAN)));
			}
		});
		// Only write is acted on; every call returns 0, and every other method does nothing.
		final Connection connection = proxy(Connection.class, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				if ("write".equals(method.getName())) {
					decoder.processData((ByteBuffer) args[0]);
				}
				return 0;
			}
		});
		// The monitoring connection only hands out the proxied Connection; every other call
		// returns null.
		server = new OTAUServer(proxy(MonitoringConnection.class, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				return "getConnection".equals(method.getName()) ? connection : null;
			}
		}));
		server.setStorage(storage);
		// Each OTAUParameters getter is answered by its method name; a getter missing here returns
		// null.
		final Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("getEndPoint", "0x10");
		parameters.put("getChannelPage", "0");
		parameters.put("getChannelMask", "0x00000800");
		parameters.put("getExtPanId", "AA-AA-AA-AA-AA-AA-AA-AA");
		parameters.put("getIeeeAddr", "00-00-00-00-00-00-00-01");
		parameters.put("getTcAddr", "00-00-00-00-00-00-00-01");
		parameters.put("getDeviceType", "Router");
		parameters.put("getLinkKey", "0xAA 0xAA 0xAA 0xAA 0xAA 0xAA 0xAA 0xAA 0xAA 0xAA 0xAA 0xAA 0xAA 0xAA 0xAA 0xAA");
		parameters.put("getDeviceId", "0x5003");
		parameters.put("getProfileId", "0x0109");
		server.setParameters(proxy(OTAUParameters.class, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				return parameters.get(method.getName());
			}
		}));
	}

	@SuppressWarnings("unchecked")
	static <T> T proxy(Class<T> type, InvocationHandler handler) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
	}

	/** Sends the named command from the node, with field name and value pairs. */
	void receive(String name, String... fields) {
		// Field values are set in the given order, so a later pair of the same name overrides an
		// earlier one; an odd count of strings fails on fields[i + 1].
		SerializableBlock command = (SerializableBlock) storage.getCommand(name);
		for (int i = 0; i < fields.length; i += 2) {
			((Field<?>) ElementUtils.getElement(command, fields[i])).setValue(fields[i + 1]);
		}
		ByteBuffer payload = ByteBuffer.allocate(command.size()).order(ByteOrder.LITTLE_ENDIAN);
		command.writeToByteBuffer(payload);
		// The payload is framed as a node would send it, so the server's own frame parser is
		// exercised too.
		server.processData(ByteBuffer.wrap(BSCFrameFormer.formBSCFrame(payload.array())));
	}

	/** An upgrade cluster request of the client. */
	void request(String commandId, String... fields) {
		// Source address mode 0x03 with CLIENT as extended address; the caller's pairs are
		// appended after these and can override them.
		List<String> all = new ArrayList<String>(Arrays.asList("srcAddrMode", "0x03", "srcShortAddress", "0x6F70",
				"srcExtAddress", CLIENT, "srcProfileId", "0x0109", "srcEndpointId", "0x0A", "commandId", commandId,
				"manufacturerId", "0x1234", "imageType", "0x0005"));
		all.addAll(Arrays.asList(fields));
		receive("ZclCommandInd", all.toArray(new String[0]));
	}

	StructDescription last() {
		return sent.get(sent.size() - 1);
	}

	/**
	 * Prefers the alias text, such as "Success" or "QUERY_NEXT_IMAGE_RESPONSE", and falls back to
	 * the value's toString.
	 */
	static String field(StructDescription description, String name) {
		Field<?> f = (Field<?>) ElementUtils.getElement(description.getBlock(), name);
		String alias = f instanceof FieldWithValueAlias ? ((FieldWithValueAlias) f).getStringValue() : null;
		return alias != null ? alias : f.getValue().toString();
	}

	static int number(StructDescription description, String name) {
		// Long.decode takes "0x30" as well as "48"; the cast to int turns 0xFFFFFFFF into -1, so
		// such values are checked with Long.decode directly.
		return (int) Long.decode(field(description, name)).longValue();
	}

	/** Start as the Start button does, each request of the chain confirmed as a node would. */
	void startNormal() {
		server.start();
		String[][] confirms = { { "SysResetReq", "SysResetConf" }, { "SysSetReq", "SysSetConf" },
				{ "SysSetDeviceTypeReq", "SysSetDeviceTypeConf" }, { "ZseSetReq", "ZseSetConf" },
				{ "ZdoStartReq", "ZdoStartConf" }, { "ZclStartReq", "ZclStartConf" } };
		// Each pass answers the last sent request if it is in the table; since last() changes
		// after each receive, one pass can answer several steps in table order. An unknown request
		// leaves the state unchanged, and after 20 passes the assertion fails.
		for (int step = 0; step < 20 && server.getAppState() != OTAUServer.AppState.WAIT_OTAU_REQ; step++) {
			for (String[] pair : confirms) {
				if (pair[0].equals(last().getName())) {
					// Only SysSetConf and the two StartConf answers carry a Success status; the
					// other confirms go out with their default fields.
					receive(pair[1], pair[1].endsWith("StartConf") || pair[1].equals("SysSetConf") ? new String[] { "status", "Success" } : new String[0]);
				}
			}
		}
		assertEquals(OTAUServer.AppState.WAIT_OTAU_REQ, server.getAppState());
	}

	OTAUFile image(int dataLength) throws Exception {
		File srec = tmp.newFile();
		List<String> lines = new ArrayList<String>();
		// One S2 record per 32 bytes; for 100 bytes the records start at 0, 32, 64 and 96 and hold
		// 32, 32, 32 and 4 bytes.
		for (int address = 0; address < dataLength; address += 32) {
			lines.add(OTAUFileTest.record("S2", address, OTAUFileTest.data(Math.min(32, dataLength - address), address)));
		}
		// The S8 record closes the file before OTAUFileTest.convert turns it into the image that
		// is then loaded.
		lines.add(OTAUFileTest.record("S8", 0, new byte[0]));
		Files.write(srec.toPath(), lines);
		File target = tmp.newFile();
		OTAUFileTest.convert(srec, target, -1);
		OTAUFile file = new OTAUFile();
		file.load(target.getAbsolutePath());
		return file;
	}

	/** The client's first query makes its session; the image is then assigned as the dialog does. */
	OTAUSession query(OTAUFile file) {
		request("QUERY_NEXT_IMAGE_REQUEST", "appRelease", "0x01", "appBuild", "0x01", "stackRelease", "0x01", "stackBuild", "0x01");
		// The first query is answered "No Image Available" because its session has no file yet;
		// setFile afterwards makes the next query succeed.
		assertEquals("No Image Available", field(last(), "status"));
		// Confirms the answer so the server goes back to waiting for requests.
		receive("ZclCommandConf");
		OTAUSession session = server.getSessionsContainer().get(0);
		assertEquals(CLIENT, session.getDeviceAddress());
		session.setFile(file);
		return session;
	}

	@Test
	public void upgradeSessionAsTheExtensionStartsIt() throws Exception {
		startNormal();
		// After the start chain the last frame lists 0x0019 as the first input cluster.
		assertEquals("0x0019", field(sent.get(sent.size() - 1), "inClusterIds.[0]"));

		OTAUFile file = image(100);
		OTAUSession session = query(file);
		request("QUERY_NEXT_IMAGE_REQUEST", "appRelease", "0x01", "appBuild", "0x01", "stackRelease", "0x01", "stackBuild", "0x01");
		assertEquals("QUERY_NEXT_IMAGE_RESPONSE", field(last(), "commandId"));
		assertEquals("Success", field(last(), "status"));
		assertEquals(CLIENT, field(last(), "dstExtAddress"));
		int size = number(last(), "imageSize");
		// imageSize is the loaded file's total size, the length of the reassembly buffer below.
		assertEquals(file.getTotalSize(), size);
		receive("ZclCommandConf");

		byte[] received = new byte[size];
		int offset = 0;
		while (offset < size) {
			// The offset moves on by the dataSize the server reports, and each answer is confirmed
			// before the next request, because the server holds requests until then.
			request("IMAGE_BLOCK_REQUEST", "fileOffset", String.valueOf(offset), "maxDataSize", "0x30");
			assertEquals("IMAGE_BLOCK_RESPONSE", field(last(), "commandId"));
			assertEquals(offset, number(last(), "fileOffset"));
			int dataSize = number(last(), "dataSize");
			for (int i = 0; i < dataSize; i++) {
				received[offset + i] = (byte) number(last(), "imageData.[" + i + "]");
			}
			offset += dataSize;
			receive("ZclCommandConf");
		}
		// The blocks put back together must equal the image file on disk byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(file.getFilePath()).toPath()), received);

		request("UPGRADE_END_REQUEST", "status", "Success");
		assertEquals("UPGRADE_END_RESPONSE", field(last(), "commandId"));
		// upgradeTime 0xFFFFFFFF is read with Long.decode, because number would give -1.
		assertEquals(0xFFFFFFFFL, Long.decode(field(last(), "upgradeTime")).longValue());
		assertTrue(session.isWaitChange());
		receive("ZclCommandConf");

		// the Switch button
		server.sendUploadEndConfirm(session);
		assertEquals("UPGRADE_END_RESPONSE", field(last(), "commandId"));
		assertEquals(0, number(last(), "upgradeTime"));
		assertEquals(0, server.getSessionsContainer().size());
	}

	@Test
	public void blockAndPageAnswersKeepToTheirBounds() throws Exception {
		startNormal();
		OTAUFile file = image(300);
		query(file);
		int size = file.getTotalSize();

		// a block is at most the server's buffer, and the file's end cuts the last one
		request("IMAGE_BLOCK_REQUEST", "fileOffset", "0", "maxDataSize", "0x30");
		// The client asked for 0x30 bytes, yet the answer is capped at IMAGE_BUFFER_SIZE.
		assertEquals(OTAUServer.IMAGE_BUFFER_SIZE, number(last(), "dataSize"));
		assertEquals("ACK_REQUESTED", field(last(), "commandOptions.ackRequest"));
		receive("ZclCommandConf");
		request("IMAGE_BLOCK_REQUEST", "fileOffset", String.valueOf(size - 10), "maxDataSize", "0x30");
		// An offset 10 bytes before the end yields exactly those 10 bytes.
		assertEquals(10, number(last(), "dataSize"));
		receive("ZclCommandConf");

		// a page goes out in slices, one for each confirm, the last one cut to the page
		request("IMAGE_PAGE_REQUEST", "fileOffset", "20", "maxDataSize", "0x32", "pageSize", "100", "pageSpacing", "0");
		// The page covers offsets 20 to 120: 20+38 = 58, 58+38 = 96, and the last slice is 120-96
		// = 24 bytes.
		int[][] slices = { { 20, 38 }, { 58, 38 }, { 96, 24 } };
		for (int[] slice : slices) {
			assertEquals(slice[0], number(last(), "fileOffset"));
			assertEquals(slice[1], number(last(), "dataSize"));
			assertEquals("NO_ACK_REQUESTED", field(last(), "commandOptions.ackRequest"));
			receive("ZclCommandConf");
		}
		// After the last slice is confirmed no further frame is sent, so last() is still the slice
		// at 96.
		assertEquals(OTAUServer.AppState.WAIT_OTAU_REQ, server.getAppState());
		assertEquals(96, number(last(), "fileOffset"));

		// a client with no image assigned gets Abort
		server.getSessionsContainer().get(0).setFile(null);
		request("IMAGE_BLOCK_REQUEST", "fileOffset", "0", "maxDataSize", "0x30");
		assertEquals("Abort", field(last(), "status"));
	}

	@Test
	public void failedUpgradeEndDropsTheSessionWithADefaultResponse() throws Exception {
		startNormal();
		OTAUSession session = query(image(50));
		final CountDownLatch error = new CountDownLatch(1);
		session.addSessionListener(new OTAUSession.SessionChangeListaner() {
			public void sessionChanged(OTAUSession.SessionChangeEvent ev) {
				if (ev.getErrorMessage() != null) {
					error.countDown();
				}
			}
		});
		// A failed end status is answered with a default response, not UPGRADE_END_RESPONSE, and
		// the session is removed.
		request("UPGRADE_END_REQUEST", "status", "Abort");
		assertEquals("ZclAttributeReq", last().getName());
		assertEquals("OTAU_CLUSTER", field(last(), "clusterId"));
		assertEquals("DEFAULT_RESPONSE", field(last(), "commandId"));
		assertEquals(0x06, number(last(), "record.[0].reasonCommandId"));
		assertEquals(0, server.getSessionsContainer().size());
		assertFalse(session.isUpdateInProgress());
		// The error event may come from another thread, so the latch is awaited for up to 5
		// seconds.
		assertTrue(error.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void requestsWaitForTheStateThatAnswersThem() throws Exception {
		// passive: nothing is answered before the node's init request
		server.startPassiveServer();
		request("QUERY_NEXT_IMAGE_REQUEST", "appRelease", "0x01", "appBuild", "0x01", "stackRelease", "0x01", "stackBuild", "0x01");
		// A request before the init request is held and nothing is sent.
		assertTrue(sent.isEmpty());
		receive("OtauServerInitReq");
		assertEquals("OtauServerInitConf", sent.get(0).getName());
		// The held query is answered right after the init confirm, with no image assigned yet.
		assertEquals("No Image Available", field(last(), "status"));
		// the passive state waits for the confirm of the answer, as the normal one does
		assertEquals(OTAUServer.PassiveAppState.WAIT_OTAU_CONF, server.getPassiveAppState());
		receive("ZclCommandConf");
		assertEquals(OTAUServer.PassiveAppState.WAIT_OTAU_REQ, server.getPassiveAppState());
		request("IMAGE_BLOCK_REQUEST", "fileOffset", "0", "maxDataSize", "0x10");
		// No file is assigned in this session, so the block request gets Abort.
		assertEquals("Abort", field(last(), "status"));
		server.stop();

		// normal: a request that comes before the confirm of the last answer is answered after it
		sent.clear();
		// The storage and server are replaced; sent was cleared first so last() and sent.size()
		// count the new server only.
		setUp();
		startNormal();
		query(image(50));
		request("IMAGE_BLOCK_REQUEST", "fileOffset", "0", "maxDataSize", "0x10");
		int answers = sent.size();
		request("IMAGE_BLOCK_REQUEST", "fileOffset", "16", "maxDataSize", "0x10");
		// The second request arrives before the first answer is confirmed, so no new frame goes
		// out.
		assertEquals(answers, sent.size());
		receive("ZclCommandConf");
		// The confirm releases the held request, answered at offset 16.
		assertEquals(16, number(last(), "fileOffset"));
	}

	@Test
	public void passivePageGoesOutWholeOnConfirms() throws Exception {
		server.startPassiveServer();
		receive("OtauServerInitReq");
		query(image(300));
		request("IMAGE_PAGE_REQUEST", "fileOffset", "20", "maxDataSize", "0x32", "pageSize", "100", "pageSpacing", "0");
		int[][] slices = { { 20, 38 }, { 58, 38 }, { 96, 24 } };
		for (int[] slice : slices) {
			assertEquals(slice[0], number(last(), "fileOffset"));
			assertEquals(slice[1], number(last(), "dataSize"));
			receive("ZclCommandConf");
		}
		// The passive server sends the same 38, 38, 24 slices on confirms and then waits for
		// requests again.
		assertEquals(OTAUServer.PassiveAppState.WAIT_OTAU_REQ, server.getPassiveAppState());
	}

	@Test
	public void aClientWithoutSessionGetsAbort() throws Exception {
		startNormal();
		request("IMAGE_BLOCK_REQUEST", "fileOffset", "0", "maxDataSize", "0x10");
		// No query came first, so the client has no session and gets a plain ZclCommandReq with
		// Abort.
		assertEquals("ZclCommandReq", last().getName());
		assertEquals("Abort", field(last(), "status"));
	}

	@Test
	public void networksStayListedAfterALaterFrame() throws Exception {
		final OTAUParameters given = server.getParameters();
		server.setParameters(proxy(OTAUParameters.class, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
				// Only the scan channel mask is added; every other getter is passed on to the
				// parameters set in setUp.
				return "getScanChannelMask".equals(method.getName()) ? "0x00000800" : method.invoke(given, args);
			}
		}));
		Thread discovery = new Thread(new Runnable() {
			public void run() {
				// refreshNetworks waits for the node's answers, so it runs in its own thread while
				// this one supplies them.
				server.refreshNetworks();
			}
		});
		discovery.start();
		// Waits up to 50 × 20 ms for the first discovery frame before answering.
		for (int i = 0; i < 50 && sent.isEmpty(); i++) {
			Thread.sleep(20);
		}
		receive("NwkResetConf");
		receive("SysSetConf", "status", "Success");
		receive("NwkDiscoveryConf", "status", "Success", "networkCount", "1");
		discovery.join(5000);
		assertEquals(1, server.getNetworksList().size());
		// A later SysSetConf must leave the one network found in the list.
		receive("SysSetConf", "status", "Success");
		assertEquals(1, server.getNetworksList().size());
	}
}
