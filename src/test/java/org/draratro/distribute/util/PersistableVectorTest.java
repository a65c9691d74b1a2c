/*
 * Round-trips a PersistableVector through persist and resurrect on in-memory data streams. It also
 * checks three refusals: an element that persist cannot write, an unknown type byte, and a named
 * class that is not Persistable.
 */
package org.draratro.distribute.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class PersistableVectorTest {

	@Test
	public void everyElementKindIsResurrectedAsPersisted() throws IOException {
		PersistableVector vector = new PersistableVector();
		vector.add(null);
		vector.add(Integer.valueOf(7));
		// 2 to the 40th does not fit in an int, so this checks that the full long value survives.
		vector.add(Long.valueOf(1L << 40));
		vector.add("text");
		vector.add(new FileDetails("a.txt", false, 1234L, 56L));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		vector.persist(new DataOutputStream(bytes));

		PersistableVector copy = resurrect(bytes.toByteArray());
		// The first four elements, null included, must come back equal; equals also compares
		// wrapper types, so an Integer 7 read back as a Long would fail.
		assertEquals(vector.subList(0, 4), copy.subList(0, 4));
		FileDetails file = (FileDetails) copy.get(4);
		assertEquals("a.txt", file.getName());
		assertEquals(false, file.isDirectory());
		assertEquals(1234L, file.getLastModified());
		assertEquals(56L, file.getLength());
	}

	@Test
	public void unsupportedElementsAndStreamsAreRefused() throws IOException {
		PersistableVector vector = new PersistableVector();
		vector.add(new Object());
		try {
			vector.persist(new DataOutputStream(new ByteArrayOutputStream()));
			fail();
		} catch (IOException expected) {
			// The message must name the element's class so the failing element can be identified.
			assertTrue(expected.getMessage().contains("java.lang.Object"));
		}

		// A big-endian int count of 1, then type byte 9, which resurrect does not know.
		assertRefused(new byte[] { 0, 0, 0, 1, 9 }, "Unknown type 9");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Same layout, count 1 and type 4, followed by a class name read as a UTF string;
		// resurrect must refuse a class that is not Persistable.
		out.writeInt(1);
		out.writeByte(4);
		out.writeUTF("java.lang.String");
		assertRefused(bytes.toByteArray(), "Class java.lang.String is not Persistable");
	}

	private static void assertRefused(byte[] stream, String message) {
		try {
			resurrect(stream);
			fail(message);
		} catch (IOException expected) {
			assertEquals(message, expected.getMessage());
		}
	}

	private static PersistableVector resurrect(byte[] stream) throws IOException {
		PersistableVector vector = new PersistableVector();
		vector.resurrect(new DataInputStream(new ByteArrayInputStream(stream)));
		return vector;
	}
}
