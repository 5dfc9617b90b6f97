/*
 * Checks DataIO's entry point and its stream round trips, with the output and logger state swapped
 * in and then restored.
 */
package com.alvotec.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class DataIOTest {
	@Test
	void mainPrintsItsMessageBackAfterZipAndUnzip() throws Exception {
		LogAdapter before = HgLogger.logger;
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Logging goes to the console so the message lands in the captured standard error; the
		// finally block restores both for other tests.
		HgLogger.logger = new ConsoleLogger();
		System.setErr(new PrintStream(buf, true, "UTF-8"));
		try {
			DataIO.main(new String[0]);
		} finally {
			System.setErr(err);
			HgLogger.logger = before;
		}
		assertTrue(buf.toString("UTF-8").startsWith("[ERROR]网络数据加密传输口令配置错误\t"), buf.toString("UTF-8"));
	}

	@Test
	void writeAndReadRoundTripThroughTheShuffleAndXor() throws Exception {
		String text = "Hello, 文档 ".repeat(20);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int n = DataIO.write(text, new DataOutputStream(bytes));
		// write returns the number of bytes it wrote.
		assertEquals(bytes.size(), n);
		byte[] plain = DataIO.zip(text);
		// The bytes after the first four must differ from plain zip output, so write does not
		// store the zipped text as is.
		assertTrue(!java.util.Arrays.equals(plain, java.util.Arrays.copyOfRange(bytes.toByteArray(), 4, n)));
		assertEquals(text, DataIO.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));

		bytes.reset();
		DataIO.writeUTF(text, new DataOutputStream(bytes));
		assertEquals(text, DataIO.readUTF(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
	}
}
