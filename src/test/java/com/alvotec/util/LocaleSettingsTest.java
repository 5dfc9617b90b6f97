/*
 * Checks LocaleSettings' message bundles. A scan of the main sources collects every literal key
 * passed to getString and requires each one in both the Chinese and the English bundle. The other
 * tests cover placeholder filling, locale switching and the fallback for an unknown key. reset
 * restores zh_CN after each test, because the locale is global and the tests assume Chinese first.
 */
package com.alvotec.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LocaleSettingsTest {
	// A literal key followed by ',' or ')'; a literal followed by '+' is only a key's prefix.
	private static final Pattern CALL = Pattern.compile("LocaleSettings\\s*\\.\\s*getString\\s*\\(\\s*\"([^\"]+)\"\\s*[,)]");

	@AfterEach
	void reset() {
		LocaleSettings.setLocale("zh_CN");
	}

	private static Properties bundle(String name) throws Exception {
		Properties p = new Properties();
		try (InputStream in = LocaleSettings.class.getResourceAsStream(name)) {
			// The bundles are read as UTF-8 because they hold Chinese text directly, whereas
			// Properties.load on a byte stream would assume ISO-8859-1.
			p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		return p;
	}

	@Test
	void everyKeyInTheSourcesIsInBothBundles() throws Exception {
		Set<String> keys = new TreeSet<>();
		List<Path> files;
		try (Stream<Path> s = Files.walk(Paths.get("src/main/java"))) {
			files = s.filter(f -> f.toString().endsWith(".java")).collect(Collectors.toList());
		}
		for (Path f : files) {
			// ISO-8859-1 maps every byte to one char, so any source file decodes without error and
			// ASCII keys come through unchanged.
			Matcher m = CALL.matcher(new String(Files.readAllBytes(f), StandardCharsets.ISO_8859_1));
			while (m.find()) keys.add(m.group(1));
		}
		// The lower bound guards against the pattern or the source path matching nothing, which
		// would let the bundle check pass with an empty key set.
		assertTrue(keys.size() > 150, "keys found: " + keys.size());
		for (String name : new String[] { "messages_zh_CN.properties", "messages_en.properties" }) {
			Set<String> missing = new TreeSet<>(keys);
			missing.removeAll(bundle(name).stringPropertyNames());
			assertTrue(missing.isEmpty(), name + " lacks " + missing);
		}
	}

	@Test
	void argumentsFillThePlaceholders() {
		assertEquals("缺少类库：poi.jar", LocaleSettings.getString("doc.LibraryNotFound", "poi.jar"));
		LocaleSettings.setLocale("en");
		// An array argument fills the placeholders in order, so "Table:T1" and "INSERT" give "No
		// INSERT privilege on Table:T1".
		assertEquals("No INSERT privilege on Table:T1",
				LocaleSettings.getString("privi.1", new String[] { "Table:T1", "INSERT" }));
	}

	@Test
	void setLocaleSwitchesToEnglish() {
		assertEquals("确定", LocaleSettings.getString("swing.OK"));
		// "en_US" selects the same English bundle as "en".
		LocaleSettings.setLocale("en_US");
		assertEquals("OK", LocaleSettings.getString("swing.OK"));
	}

	@Test
	void unknownKeyReturnsTheKey() {
		assertEquals("no.such.key", LocaleSettings.getString("no.such.key"));
		// An unknown key comes back unchanged even when arguments are given.
		assertEquals("no.such.key", LocaleSettings.getString("no.such.key", "x"));
	}
}
