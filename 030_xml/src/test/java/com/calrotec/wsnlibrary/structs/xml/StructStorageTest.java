/*
 * Starts a Felix framework with the values and structs activators, then loads the test resources'
 * structs folder into a LoadableXMLIndexedStructStorage whose index is field 0 at offset 0, so the
 * first byte of a buffer selects the command. Each test parses little-endian buffers into named
 * blocks, reads fields by dotted path, and writes commands back, comparing the bytes. The features
 * covered are arrays sized by a field or by the remaining bytes, bitfields, switch and if, length,
 * sizeof and var fields, included modules with renamed fields, minus prefixes in element names,
 * unmatched buffers and a broken XML file. The storage is static and shared by every test, and the
 * tests rely on getCommand handing out copies, so edits in one test do not leak into another.
 */
package com.calrotec.wsnlibrary.structs.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.calrotec.wsnlibrary.core.values.FixPointValue;
import com.calrotec.wsnlibrary.core.values.PluginsValueRegistry;
import com.calrotec.wsnlibrary.structs.core.StructDescription;
import com.calrotec.wsnlibrary.structs.core.elements.Array;
import com.calrotec.wsnlibrary.structs.core.elements.BasicArray;
import com.calrotec.wsnlibrary.structs.core.elements.Block;
import com.calrotec.wsnlibrary.structs.core.elements.ElementPath;
import com.calrotec.wsnlibrary.structs.core.elements.ElementUtils;
import com.calrotec.wsnlibrary.structs.core.elements.Field;
import com.calrotec.wsnlibrary.structs.core.elements.FieldWithValueAlias;
import com.calrotec.wsnlibrary.structs.core.elements.NamedBlock;
import com.calrotec.wsnlibrary.structs.core.elements.Struct;
import com.calrotec.wsnlibrary.structs.core.elements.simple.SimpleBlock;
import com.calrotec.wsnlibrary.structs.core.elements.simple.SimpleField;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Loads the structure folder of the test resources the way the WSNDemo stream does (plugin
 * registries of a running framework, index field 0 at offset 0), then parses and writes buffers.
 */
public class StructStorageTest {

	private static Framework framework;
	/**
	 * Loaded once in loadFolder and only read afterwards; every test draws commands and parses
	 * from it.
	 */
	private static LoadableXMLIndexedStructStorage storage;

	@BeforeClass
	public static void loadFolder() throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, "target/felix-cache");
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		framework = new FrameworkFactory().newFramework(config);
		framework.start();
		new com.calrotec.wsnlibrary.core.values.Activator().start(framework.getBundleContext());
		new Activator().start(framework.getBundleContext());

		// Resolves the structs resource folder to a filesystem path, so the resources must sit in
		// a directory and not inside a jar.
		String folder = new File(StructStorageTest.class.getResource("/structs").toURI()).getPath();
		PluginsValueRegistry values = new PluginsValueRegistry();
		PluginFactoryRegistry factory = new PluginFactoryRegistry(values);
		// The module loader reads from the same folder, which lets included modules resolve.
		factory.setModuleLoader(new FileModuleLoader(folder, values, factory));
		storage = new LoadableXMLIndexedStructStorage(values, factory);
		// The index field is element path {0}, the first element of each struct, read at byte
		// offset 0.
		storage.setIndexField(new ElementPath(new int[] { 0 }));
		storage.setIndexOffset(0);
		storage.loadFromFolder(folder);
	}

	@AfterClass
	public static void stopFramework() throws Exception {
		framework.stop();
		// Waits up to five seconds for the stop to complete.
		framework.waitForStop(5000);
	}

	/**
	 * Each int is cast to a byte, so 0xFB becomes -5; the buffer is rewound so reads start at 0.
	 */
	private static ByteBuffer buffer(int... bytes) {
		ByteBuffer buffer = ByteBuffer.allocate(bytes.length).order(ByteOrder.LITTLE_ENDIAN);
		for (int b : bytes) {
			buffer.put((byte) b);
		}
		buffer.rewind();
		return buffer;
	}

	private static byte[] write(Struct command) {
		// Sized by the command's own size, so the write must fill it exactly for the byte
		// comparisons to hold.
		ByteBuffer out = ByteBuffer.allocate(command.size()).order(ByteOrder.LITTLE_ENDIAN);
		command.writeToByteBuffer(out);
		return out.array();
	}

	/** Reads the buffer into a fresh command and writes that command again. */
	private static byte[] roundTrip(String name, ByteBuffer data) {
		Struct command = storage.getCommand(name);
		// Rewound because an earlier parse of the same buffer left its position at the end.
		data.rewind();
		command.readFromByteBuffer(data, storage.getParseController());
		return write(command);
	}

	private static Field<?> field(Block block, String path) {
		return (Field<?>) ElementUtils.getElement(block, path);
	}

	/**
	 * Only works for fields whose value is a FixPointValue; any other value throws
	 * ClassCastException.
	 */
	private static long number(Block block, String path) {
		return ((FixPointValue) field(block, path).getValue()).getLongValue();
	}

	@Test
	public void loadParseBuildAndWrite() {
		// MessageType 1, FullAddress, sensors{Battery 3.25f, Temperature -5}
		ByteBuffer data = buffer(0x01, 0x08, 0x07, 0x06, 0x05, 0x04, 0x03, 0x02, 0x01,
				0x00, 0x00, 0x50, 0x40, 0xFB, 0xFF);
		// Byte 0x01 selects "state", which takes 1 + 8 + 4 + 2 = 15 bytes: 08 down to 01 reads
		// little-endian as 0x0102030405060708, 00 00 50 40 is the float 3.25, and FB FF is -5.
		StructDescription description = storage.getDescription(data);
		assertEquals("state", description.getName());
		NamedBlock block = description.getBlock();
		assertEquals("0102030405060708", field(block, "FullAddress").getValue().toString("%X"));
		assertEquals(" 3.25", field(block, "sensors.Battery").getValue().toString("%5.2f"));
		assertEquals(-5, number(block, "sensors.Temperature"));
		assertArrayEquals(data.array(), roundTrip("state", data));

		Struct command = storage.getCommand("state");
		field(command, "FullAddress").setValue("0x0102030405060708");
		field(command, "sensors.Battery").setValue("3.25");
		field(command, "sensors.Temperature").setValue("-5");
		// Setting the three values gives the same 15 bytes as the parsed buffer.
		assertEquals(15, command.size());
		assertArrayEquals(data.array(), write(command));
		// the stored command is a template: changing a copy leaves it as it was
		assertEquals(0, number(storage.getCommand("state"), "sensors.Temperature"));
	}

	@Test
	public void arrayCountComesFromItsFieldAndUnlimitedArrayTakesTheRest() {
		// Index 0x02, count 2, items 0x1234 and 0x5678 read little-endian, and three trailing
		// bytes that the unlimited array takes.
		ByteBuffer data = buffer(0x02, 0x02, 0x34, 0x12, 0x78, 0x56, 0xAA, 0xBB, 0xCC);
		NamedBlock block = storage.parseByteBuffer(data);
		Array items = (Array) ElementUtils.getElement(block, "items");
		assertEquals(2, items.getCount());
		assertEquals(0x5678, ((FixPointValue) ((Field<?>) items.getElement(1)).getValue()).getLongValue());
		assertEquals(3, ((Array) ElementUtils.getElement(block, "rest")).getCount());
		assertArrayEquals(data.array(), roundTrip("arrays", data));

		Struct command = storage.getCommand("arrays");
		field(command, "count").setValue("3");
		((BasicArray) ElementUtils.getElement(command, "rest")).fromString("0x01 0x02");
		// Index 1 + count 1 + three 2-byte items + two rest bytes = 10, so changing count resizes
		// the items array.
		assertEquals(1 + 1 + 3 * 2 + 2, command.size());
	}

	@Test
	public void bitfieldPacksItsFieldsFromBitZero() {
		// low = 3 (bits 0-2), mode = 2 (bits 3-4), high = 5 (bits 5-7)
		ByteBuffer data = buffer(0x03, 0xB3);
		// 0xB3 is 1011 0011: bits 0 to 2 give 3, bits 3 and 4 give 2, whose alias is OFF, bits 5
		// to 7 give 5, and the whole field reads back as 0xB3.
		NamedBlock block = storage.parseByteBuffer(data);
		assertEquals(3, number(block, "flags.low"));
		assertEquals("OFF", ((FieldWithValueAlias) field(block, "flags.mode")).getStringValue());
		assertEquals(5, number(block, "flags.high"));
		assertEquals(0xB3, number(block, "flags"));

		Struct command = storage.getCommand("flags");
		field(command, "flags.low").setValue("7");
		field(command, "flags.mode").setValue("ON");
		field(command, "flags.high").setValue("0");
		// low 7 is 111, ON is 01 in bits 3 and 4, and high is 0, giving 0000 1111 = 0x0F after the
		// index byte 0x03.
		assertArrayEquals(new byte[] { 0x03, 0x0F }, write(command));
	}

	@Test
	public void switchReadsOnlyTheMatchingCaseAndIfFollowsItsCondition() {
		// kind TEMP: case temp, no extra
		ByteBuffer temp = buffer(0x04, 0x01, 0xFE, 0xFF);
		// 0x04 selects "choice"; kind 1 is TEMP, and FE FF read little-endian is -2; the code case
		// and extra must be absent, not just zero.
		NamedBlock block = storage.parseByteBuffer(temp);
		assertEquals("TEMP", ((FieldWithValueAlias) field(block, "kind")).getStringValue());
		assertEquals(-2, number(block, "temp"));
		assertNull(ElementUtils.getElement(block, "code"));
		assertNull(ElementUtils.getElement(block, "extra"));
		assertArrayEquals(temp.array(), roundTrip("choice", temp));

		// kind CODE: case code and the extra byte
		ByteBuffer code = buffer(0x04, 0x02, 0x04, 0x03, 0x02, 0x01, 0x09);
		// Kind 2 is CODE: 04 03 02 01 reads as 0x01020304, and the final 09 is extra.
		block = storage.parseByteBuffer(code);
		assertEquals(0x01020304, number(block, "code"));
		assertEquals(9, number(block, "extra"));
		assertArrayEquals(code.array(), roundTrip("choice", code));

		// a kind no case names: no case, but the extra byte
		Struct command = storage.getCommand("choice");
		field(command, "kind").setValue("3");
		// Kind 3 matches no case, so only the extra byte follows it, written as its default 0.
		assertArrayEquals(new byte[] { 0x04, 0x03, 0x00 }, write(command));
	}

	@Test
	public void lengthAndSizeofCountBytesAndVarTakesNone() {
		Struct command = storage.getCommand("sized");
		field(command, "body.x").setValue("0x0201");
		field(command, "body.y").setValue("0x06050403");
		// scale is a var: it reads as 10 yet adds no bytes to the output.
		assertEquals("10", field(command, "body.scale").getValue().toString("%d"));
		// Index 0x05, then two counters that the write fills in without being set, 0x08 and 0x06,
		// the latter matching the six bytes of x and y, then x as 01 02 and y as 03 04 05 06.
		assertArrayEquals(new byte[] { 0x05, 0x08, 0x06, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06 },
				write(command));

		NamedBlock block = storage.parseByteBuffer(ByteBuffer.wrap(write(command)).order(ByteOrder.LITTLE_ENDIAN));
		// Parsing the written bytes gives y back, so the filled-in counters are consistent with
		// what the parser reads.
		assertEquals(0x06050403, number(block, "body.y"));
	}

	@Test
	public void includeBringsModuleFieldsUnderRenamedNames() {
		Struct command = storage.getCommand("route");
		field(command, "short").setValue("0x1234");
		field(command, "dstShort").setValue("0x5678");
		field(command, "dstExt").setValue("0x1122334455667788");
		byte[] data = write(command);
		// One index byte plus two included copies of a 2-byte short address and an 8-byte extended
		// address: 1 + 2 × (2 + 8) = 21.
		assertEquals(1 + 2 * (2 + 8), data.length);

		NamedBlock block = storage.parseByteBuffer(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
		assertEquals(0x1234, number(block, "short"));
		assertEquals(0x5678, number(block, "dstShort"));
		assertEquals("1122334455667788", field(block, "dstExt").getValue().toString("%X"));
	}

	@Test
	public void eachMinusInANameClimbsOneNamedBlock() {
		SimpleBlock outer = new SimpleBlock();
		outer.setName("outer");
		SimpleField a = new SimpleField("a");
		outer.addElement(a);
		SimpleBlock middle = new SimpleBlock();
		middle.setName("middle");
		outer.addElement(middle);
		SimpleBlock inner = new SimpleBlock();
		inner.setName("inner");
		middle.addElement(inner);
		SimpleField b = new SimpleField("b");
		middle.addElement(b);
		// From inner, one minus climbs to middle, where b is found; two minuses reach outer, where
		// a is.
		assertSame(b, ElementUtils.getAllElement(inner, "-b"));
		assertSame(a, ElementUtils.getAllElement(inner, "--a"));
	}

	@Test
	public void buffersThatMatchNoCommandGiveNull() {
		// "modules" names no command in the storage.
		assertNull(storage.getCommand("modules"));
		// 0x7F is an index byte that no command uses.
		assertNull(storage.getDescription(buffer(0x7F, 0x00)));
		assertNull(storage.parseByteBuffer(buffer(0x7F, 0x00)));
		// index of "state" but too short for it
		assertNull(storage.parseByteBuffer(buffer(0x01, 0x02)));
		// Six commands: state, arrays, flags, choice, sized and route.
		assertEquals(6, storage.getCommandCollection().size());
	}

	@Test
	public void aBrokenFileDoesNotHideTheFilesLoadedAfterIt() throws Exception {
		File broken = File.createTempFile("broken", ".xml");
		broken.deleteOnExit();
		// The value element is never closed, so the XML is not well-formed.
		Files.write(broken.toPath(), "<struct><value name=\"a\" type=\"uint8\"></struct>".getBytes("UTF-8"));
		PluginsValueRegistry values = new PluginsValueRegistry();
		StructFileXmlLoader loader = new StructFileXmlLoader(values, new PluginFactoryRegistry(values));
		try {
			loader.loadCommandFromXML(broken.getPath());
			fail("a file with an unclosed tag was loaded");
		} catch (StructProducerException expected) {
		}
		// A failure with one file must not stop the same loader from loading a valid file
		// afterwards.
		assertNotNull(loader.loadCommandFromXML(
				new File(StructStorageTest.class.getResource("/structs/state.xml").toURI()).getPath()));
		try {
			// The string loader takes the XML text itself rather than a path, and must reject the
			// same content.
			new StructStringXmlLoader(values).loadCommandFromXML(new String(Files.readAllBytes(broken.toPath()), "UTF-8"));
			fail("a string with an unclosed tag was loaded");
		} catch (StructProducerException expected) {
		}
	}
}
