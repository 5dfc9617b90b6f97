/*
 * Covers SysMgr start-up from xdoc.conf and the paths and resource streams around it.
 * HgConfig.getHgConf points at the conf on the class path until a WEB-INF/conf/xdoc.conf exists
 * under SysMgr.homePath. SysMgr.init(true) then applies that conf's locale, log level, temp path
 * and look and feel. Because these settings are global, reset restores the home path, locale, log
 * level and the Metal look and feel after each test.
 */
package com.alvotec.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SysMgrTest {
	@TempDir
	Path home;

	@AfterEach
	void reset() throws Exception {
		SysMgr.homePath = "";
		LocaleSettings.setLocale("zh_CN");
		Properties p = new Properties();
		p.setProperty("sys.logLevel", "info");
		HgLogger.init(p);
		UIManager.setLookAndFeel(new MetalLookAndFeel());
	}

	@Test
	void initLoadsTheClassPathConfThenTheOneUnderHome() throws Exception {
		// homePath ends with a separator because paths such as ${HOME}tmp are joined to it without
		// one.
		SysMgr.homePath = home.toString() + File.separator;
		assertEquals("class://com.alvotec.util.HgConfig/xdoc.conf", HgConfig.getHgConf());
		SysMgr.init(true);
		assertEquals("info", SysMgr.getProperty("sys.logLevel"));
		assertEquals("zh_CN", LocaleSettings.currentLocaleName());
		assertFalse(HgLogger.isDebugEnabled());
		// With no doc.tmpPath, the temp path is the JVM's temp directory ending in a separator.
		assertEquals(ResourceLocator.withSeparator(System.getProperty("java.io.tmpdir")), SysMgr.getTmpPath());

		Path conf = home.resolve("WEB-INF/conf/xdoc.conf");
		Files.createDirectories(conf.getParent());
		// doc.tmpPath=${HOME}tmp expands against homePath, giving the home directory plus "tmp"
		// and a separator, as the later assertion checks.
		Files.write(conf, ("locale=en\nsys.logLevel=debug\ndoc.tmpPath=${HOME}tmp\n"
				+ "sys.lookAndFeel=javax.swing.plaf.nimbus.NimbusLookAndFeel\n").getBytes(StandardCharsets.ISO_8859_1));
		assertEquals(conf.toString(), HgConfig.getHgConf());
		SysMgr.init(true);
		assertEquals("en", SysMgr.getProperty("locale"));
		assertEquals("en", LocaleSettings.currentLocaleName());
		assertTrue(HgLogger.isDebugEnabled());
		assertEquals(home.toString() + File.separator + "tmp" + File.separator, SysMgr.getTmpPath());
		assertTrue(UIManager.getLookAndFeel() instanceof NimbusLookAndFeel);
	}

	@Test
	void pathsReplaceKnownNamesAndDropUnknownOnes() {
		SysMgr.homePath = "/app/";
		assertEquals("/app/logs", SysMgr.getRealPath("${HOME}logs"));
		// ${DBHOME} becomes "data" and an unknown name such as ${NONE} is dropped, so
		// "${DBHOME}/x${NONE}/y" gives "data/x/y".
		assertEquals("data/x/y", SysMgr.getRealPath("${DBHOME}/x${NONE}/y"));
	}

	@Test
	void confStreamsOpenPathsClassPathAddressesAndUrls() throws Exception {
		// getInnerConf names a conf on the class path, which ResourceLocator reads like any other
		// path.
		assertTrue(StreamUtil.readString(new ResourceLocator(HgConfig.getInnerConf("mime")).getInputStream()).contains("application/pdf=pdf"));
		assertEquals("image/jpeg", MimeTypes.getMimeType("jpeg"));
		assertEquals("jpg", MimeTypes.getMimeTypeByName("image/jpeg"));
		// An unknown extension maps to "application/" plus the extension, and the reverse lookup
		// ignores case and a "data:" prefix.
		assertEquals("application/xyz", MimeTypes.getMimeType("xyz"));
		assertEquals("png", MimeTypes.getMimeTypeByName("data:image/PNG"));
		Path f = home.resolve("a.Docx");
		// ResourceLocator opens a plain file path for writing and, below, a file: URL for reading.
		try (java.io.OutputStream out = new ResourceLocator(f.toString()).getOutputStream()) {
			out.write("x".getBytes());
		}
		ResourceLocator url = new ResourceLocator(f.toUri().toString());
		assertEquals("x", StreamUtil.readString(url.getInputStream()));
		// The format is the extension in lower case. A URL whose last segment has no dot before
		// the query gives "".
		assertEquals("docx", url.getFormat());
		assertEquals("", new ResourceLocator("http://h/a/b?x=1.2").getFormat());
		assertEquals("a" + File.separator, ResourceLocator.withSeparator("a"));
		// A separator is added only when one is missing, so "a/" stays as it is.
		assertEquals("a/", ResourceLocator.withSeparator("a/"));
		// A missing class-path resource fails with FileNotFoundException rather than giving a null
		// stream.
		org.junit.jupiter.api.Assertions.assertThrows(java.io.FileNotFoundException.class,
				() -> new ResourceLocator("class://com.alvotec.util.HgConfig/none.conf").getInputStream());
	}
}
