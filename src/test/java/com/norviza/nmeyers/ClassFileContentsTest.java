/*
 * Checks the class-file parser against a real compiled class and against hand-built byte arrays.
 * Helpers load the Fixture class resource, turn int lists into streams and walk the constant pool
 * directly, so expected indices come from the pool and not from the string form under test. Most
 * tests match substrings of toString output; others read parsed fields or call the static
 * formatting helpers.
 */
package com.norviza.nmeyers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ClassFileContentsTest {

	static ClassFileContents parseFixture() throws IOException {
		// If the resource is absent, iS is null and the close in the finally block fails as well.
		InputStream iS = ClassFileContentsTest.class.getResourceAsStream("Fixture.class");
		try {
			// The finally block closes the stream whether the constructor returns or throws.
			return new ClassFileContents(iS);
		} finally {
			iS.close();
		}
	}

	/** The pool index of the Utf8 entry holding s, found without going through toString. */
	static int utf8Index(ClassFileContents c, String s) {
		// Starts at 1 because pool index 0 is never used. The null slot after a Long or Double
		// fails the instanceof test and is skipped. The first matching entry wins.
		for (int i = 1 ; i < c.constant_pool_count ; i++)
			if (c.constant_pool[i] instanceof ClassFileContents.CONSTANT_Utf8_info
				&& s.equals(((ClassFileContents.CONSTANT_Utf8_info) c.constant_pool[i]).getString())) return i;
		throw new AssertionError("no Utf8 entry " + s);
	}

	static String className(ClassFileContents c, int classIndex) {
		ClassFileContents.CONSTANT_Class_info k = (ClassFileContents.CONSTANT_Class_info) c.constant_pool[classIndex];
		// A Class entry holds only name_index, so the name is read from the Utf8 entry it points
		// to.
		return ((ClassFileContents.CONSTANT_Utf8_info) c.constant_pool[k.name_index]).getString();
	}

	@Test
	public void mainPrintsNullForAMissingFileAndGoesOnToTheNext() throws Exception {
		String missing = new File("no-such-dir", "Missing.class").getPath();
		String fixture = new File(ClassFileContentsTest.class.getResource("Fixture.class").toURI()).getPath();
		ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
		// Both streams are process-wide, so they are restored in the finally block before any
		// assertion runs; otherwise a throw from main would leave later output captured.
		PrintStream oldOut = System.out, oldErr = System.err;
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(err, true));
		try {
			ClassFileContents.main(new String[] { missing, fixture, missing });
		} finally {
			System.setOut(oldOut);
			System.setErr(oldErr);
		}
		String o = out.toString(), n = System.lineSeparator();
		assertTrue(err.toString(), err.toString().startsWith(missing + ": java.io.FileNotFoundException"));
		// Each argument prints a blank line, its path, a blank line, then either the parsed
		// structure or null.
		assertTrue(o, o.startsWith(n + missing + n + n + "null" + n + n + fixture + n + n + "[magic:0xcafebabe,"));
		assertTrue(o, o.contains(",this_class:[UTF8String:length:27,bytes:com/norviza/nmeyers/Fixture],"));
		// A failure after a good file prints null, not the good file's structure again.
		assertTrue(o, o.endsWith("]]]" + n + n + missing + n + n + "null" + n));
	}

	@Test
	public void entriesAfterLongAndDoubleStillResolve() throws IOException {
		ClassFileContents c = parseFixture();
		String r = c.toString();
		// A Long or Double fills two pool slots, so the slot after each one prints as null.
		assertTrue(r, r.contains(",[Long:value:1234567890123],null,"));
		assertTrue(r, r.contains(",[Double:value:2.5],null,"));
		assertTrue(r, r.contains(",[Integer:bytes:40000],"));
		assertTrue(r, r.contains(",[Float:value:1.5],"));
		assertTrue(r, r.contains(",[MethodHandle:reference_kind:6,reference_index:"));
		assertTrue(r, r.contains(",[MethodType:descriptor_index:" + utf8Index(c, "()V") + "],"));
		assertTrue(r, r.contains(",[InvokeDynamic:bootstrap_method_attr_index:0,name_and_type_index:"));
		assertTrue(r, r.contains(",this_class:[UTF8String:length:27,bytes:com/norviza/nmeyers/Fixture],"));
		assertTrue(r, r.contains(",super_class:[UTF8String:length:16,bytes:java/lang/Object],"));
		assertTrue(r, r.contains(",interfaces:[[Class:name_index:" + utf8Index(c, "java/lang/Runnable") + "(java/lang/Runnable)]],"));
		// Both names stand in the pool after the Long and the Double.
		assertTrue(r, r.contains(",name_index:" + utf8Index(c, "DOUBLE_CONSTANT") + "(DOUBLE_CONSTANT),"));
		assertTrue(r, r.contains(",name_index:" + utf8Index(c, "risky") + "(risky),"));
	}

	static InputStream bytes(int... bytes) {
		byte[] b = new byte[bytes.length];
		// The cast keeps the low eight bits, so 0xca becomes the negative byte the stream must
		// hand back.
		for (int i = 0 ; i < bytes.length ; i++) b[i] = (byte) bytes[i];
		return new ByteArrayInputStream(b);
	}

	static void assertParseFails(Class<? extends IOException> type, String message, int... bytes) {
		IOException x = assertThrows(type, () -> new ClassFileContents(bytes(bytes)));
		// A null message checks only the exception type.
		if (message != null) assertEquals(message, x.getMessage());
	}

	@Test
	public void badInputStopsTheParse() {
		// The magic ends in 0xbf instead of 0xbe.
		assertParseFails(IOException.class, "Not a class file", 0xca, 0xfe, 0xba, 0xbf, 0, 0, 0, 52);
		// Tag 2 is not a kind the parser reads.
		assertParseFails(IOException.class, "Unrecognized tag 2", 0xca, 0xfe, 0xba, 0xbe, 0, 0, 0, 52, 0, 2, 2, 0, 1, 0, 2);
		// A Utf8 entry of length 5 with two bytes left.
		assertParseFails(EOFException.class, null, 0xca, 0xfe, 0xba, 0xbe, 0, 0, 0, 52, 0, 3, 1, 0, 5, 'a', 'b');
	}

	@Test
	public void superClassZeroPrintsNull() throws IOException {
		// java/lang/Object's layout: pool #1 Class #2, #2 Utf8 "A"; this_class 1, super_class 0.
		String r = new ClassFileContents(bytes(0xca, 0xfe, 0xba, 0xbe, 0, 0, 0, 52, 0, 3, 7, 0, 2, 1, 0, 1, 'A',
			0, 0x21, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)).toString();
		// this_class prints as the name its Class entry reaches, while super_class 0 prints as
		// null and is not looked up.
		assertTrue(r, r.contains(",this_class:[UTF8String:length:1,bytes:A],super_class:null,interfaces_count:0,"));
	}

	@Test
	public void decompileWritesDescriptorsAsJavaTypes() {
		assertEquals("(int, java/lang/String[])void", ClassFileContents.decompile("(I[Ljava/lang/String;)V"));
		assertEquals("(boolean, byte, char, short, long, float, double[][], java/util/List)void",
			ClassFileContents.decompile("(ZBCSJF[[DLjava/util/List;)V"));
	}

	@Test
	public void hexGivesFixedWidthDigitsForNegativeValues() {
		// 0xAB is negative as a byte, yet it gives two digits and no sign-extended ffffff prefix.
		assertEquals("ab", ClassFileContents.hex((byte) 0xAB));
		assertEquals("8001", ClassFileContents.hex((short) 0x8001));
		assertEquals("cafebabe", ClassFileContents.hex(0xcafebabe));
	}

	@Test
	public void exceptionsAttributeListsTheDeclaredExceptions() throws IOException {
		ClassFileContents c = parseFixture();
		int risky = utf8Index(c, "risky"), exceptions = utf8Index(c, "Exceptions");
		ClassFileContents.Exceptions_attribute e = null;
		for (ClassFileContents.method_info m : c.methods)
			if (m.name_index == risky)
				for (ClassFileContents.attribute_info a : m.attributes)
					if (a.attribute_name_index == exceptions) e = new ClassFileContents.Exceptions_attribute(a);
		assertEquals(2, e.number_of_exceptions);
		assertArrayEquals(new String[] { "java/io/IOException", "java/util/concurrent/TimeoutException" },
			new String[] { className(c, e.exception_index_table[0]), className(c, e.exception_index_table[1]) });
	}
}
