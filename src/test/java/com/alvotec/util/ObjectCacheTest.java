/*
 * Exercises ObjectCache through a subclass that counts load calls and marks keys for eviction, and
 * checks ListenerRegistry's broadcast order. The tests read and set the cache's recent list,
 * maxEntries, promoteAfter and enabled directly from the same package.
 */
package com.alvotec.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ObjectCacheTest {
	/** Loads "value of KEY", counting loads; a key listed in expired is dropped on its next get. */
	static class Cache extends ObjectCache {
		int loads;
		List<String> expired = new ArrayList<String>();

		protected Object load(String key) {
			loads++;
			// "none" loads as null. The first test shows that a null result is not kept, so each
			// get of "none" loads again.
			return key.equals("none") ? null : "value of " + key;
		}

		protected boolean shouldEvict(String key, Object value) {
			// remove returns true only once per listed key, so a marked key is dropped on one get
			// and then kept again after its reload.
			return expired.remove(key);
		}
	}

	@Test
	void loadsKeepsAndExpiresEntries() throws Exception {
		Cache c = new Cache();
		Object a = c.get("a");
		assertEquals("value of a", a);
		assertSame(a, c.get("a"));
		assertEquals(1, c.loads);
		c.expired.add("a");
		c.get("a");
		assertEquals(2, c.loads);
		assertNull(c.get("none"));
		assertNull(c.get("none"));
		// The two null results cost two loads, taking the count from 2 to 4, and only "a" remains
		// in the list.
		assertEquals(4, c.loads);
		assertEquals(1, c.recent.size());
	}

	@Test
	void boundedCacheDropsTheLastEntryAndHitsPromoteToTheFront() throws Exception {
		Cache c = new Cache();
		c.maxEntries = 2;
		// With promoteAfter at 1, the repeated hits on "b" move it ahead of "a" at the front.
		c.promoteAfter = 1;
		c.get("a");
		c.get("b");
		c.get("b");
		c.get("b");
		assertEquals("b", ((CacheEntry) c.recent.get(0)).key);
		// Adding "c" to a full cache of two drops the last entry, "a". The next get of "a"
		// therefore loads it again, which is load number 4 after a, b and c.
		c.get("c");
		assertEquals(2, c.recent.size());
		c.get("a");
		assertEquals(4, c.loads);
		c.enabled = false;
		// A disabled cache returns null without calling load, so the count stays at 4.
		assertNull(c.get("d"));
		assertEquals(4, c.loads);
	}

	@Test
	void registryNotifiesListenersInOrder() {
		List<String> seen = new ArrayList<String>();
		ChangeListener2 first = v -> seen.add("1:" + v);
		ChangeListener2 second = v -> seen.add("2:" + v);
		ListenerRegistry.getInstance().addListener(first);
		ListenerRegistry.getInstance().addListener(second);
		try {
			ListenerRegistry.broadcast("changed");
		} finally {
			ListenerRegistry.getInstance().removeListener(first);
			ListenerRegistry.getInstance().removeListener(second);
		}
		// This broadcast is sent after both listeners are removed, so it adds nothing to seen.
		ListenerRegistry.broadcast("again");
		assertEquals(List.of("1:changed", "2:changed"), seen);
	}
}
