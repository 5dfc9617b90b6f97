/*
 * Checks how HgLogger routes messages. When SysMgr.init reads a conf that carries log4j keys, the
 * logger becomes a Log4jLogAdapter, and messages below sys.logLevel are held back before log4j
 * sees them. Otherwise the console logger writes errors to System.err. Recorder is the log4j
 * appender named in the written conf, and its static list is what the first test compares. reset
 * restores the info level, the console logger and an empty log4j configuration after each test,
 * since all three are shared by the whole process.
 */
package com.alvotec.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.LogManager;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HgLoggerTest {
	/** Collects what log4j hands to it. */
	public static class Recorder extends AppenderSkeleton {
		/**
		 * Static because log4j builds the appender itself from the class name in the conf, so the
		 * test holds no instance to read from; the test clears it before use.
		 */
		static List<String> messages = new ArrayList<String>();

		protected void append(LoggingEvent event) {
			// Stores level and text, for example "WARN shown", which is the form the assertion
			// compares.
			messages.add(event.getLevel() + " " + event.getRenderedMessage());
		}

		public void close() {
		}

		public boolean requiresLayout() {
			// No layout is needed because the rendered message is read straight from the event.
			return false;
		}
	}

	@AfterEach
	void reset() {
		Properties p = new Properties();
		p.setProperty("sys.logLevel", "info");
		HgLogger.init(p);
		HgLogger.logger = new ConsoleLogger();
		LogManager.resetConfiguration();
	}

	@Test
	void logsAtTheConfiguredLevelThroughLog4jWhenTheConfHasItsKeys(@TempDir Path dir) throws Exception {
		Path conf = dir.resolve("xdoc.conf");
		// The root logger is at DEBUG, so only sys.logLevel=warn can hold back the info line; the
		// recorded list therefore shows that HgLogger does the filtering itself.
		Files.write(conf, ("sys.logLevel=warn\nlog4j.rootLogger=DEBUG, rec\n"
				+ "log4j.appender.rec=com.alvotec.util.HgLoggerTest$Recorder\n").getBytes(StandardCharsets.ISO_8859_1));
		Recorder.messages.clear();
		SysMgr.init(conf.toString());
		assertTrue(HgLogger.logger instanceof Log4jLogAdapter);
		HgLogger.info("not shown");
		HgLogger.warn("shown");
		HgLogger.error("failed", new IllegalStateException("x"));
		// Only the message of the error call is recorded, not its throwable.
		assertEquals(List.of("WARN shown", "ERROR failed"), Recorder.messages);
	}

	@Test
	void consoleShowsTipsWithoutAStackTraceAndOtherErrorsWithOne() throws Exception {
		Properties p = new Properties();
		p.setProperty("sys.logLevel", "error");
		HgLogger.init(p);
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
		// Both streams are swapped with autoflush so the byte buffers hold everything once the
		// calls return, and the finally block restores the originals even if a call throws.
		System.setOut(new PrintStream(o, true, "UTF-8"));
		System.setErr(new PrintStream(e, true, "UTF-8"));
		try {
			HgLogger.warn("below the level");
			HgLogger.error(new HgException("a tip"));
			HgLogger.error(new HgException(new IllegalStateException("a fault")));
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		assertEquals("", o.toString("UTF-8"));
		String[] lines = e.toString("UTF-8").split("\n");
		// An HgException built from text prints one "[ERROR]" line with no trace. One wrapping a
		// cause prints that line and then a stack trace whose first line names HgException with
		// the cause's message.
		assertTrue(lines[0].startsWith("[ERROR]a tip\t"), lines[0]);
		assertTrue(lines[1].startsWith("[ERROR]a fault\t"), lines[1]);
		assertTrue(lines[2].startsWith("com.alvotec.util.HgException: a fault"), lines[2]);
		assertFalse(e.toString("UTF-8").contains("HgException: a tip"));
	}
}
