/*
 * Checks HashedMap and EObjectIdMap against java.util.HashMap by replaying one seeded random run
 * of puts and removes on both and comparing every answer. It then compares the views, equals in
 * both directions, hashCode, removal through the key set iterator, clear and putAll. Keys mix
 * strings, Integers, colliding objects and one null, and values are often null. The EObjectIdMap
 * case also checks that a String pair is stored as bytes and still reads back as Strings through
 * get and every view.
 */
package com.ibm.xtools.emf.core.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.xtools.emf.core.internal.collections.EObjectIdMap;
import com.ibm.xtools.emf.core.internal.collections.HashedMap;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;

/** HashedMap and EObjectIdMap behave as java.util.Map. */
@RunWith(EquinoxRunner.class)
public class CollectionsTest {

	/** Equal hash codes for different keys force collisions. */
	private static final class Colliding {
		/**
		 * hashCode is value % 3, so keys such as 1 and 13 both hash to 1 while equals still tells
		 * them apart.
		 */
		private final int value;

		Colliding(int value) {
			this.value = value;
		}

		public boolean equals(Object o) {
			return o instanceof Colliding && ((Colliding) o).value == value;
		}

		public int hashCode() {
			return value % 3;
		}
	}

	@Test
	public void hashedMapBehavesAsAMap() {
		checkAgainstHashMap(new HashedMap());
	}

	@Test
	public void eObjectIdMapBehavesAsAMapAndKeepsStringsAsBytes() {
		EObjectIdMap map = new EObjectIdMap();
		checkAgainstHashMap(map);
		map.clear();
		map.put("id", "value");
		// getByteArray exposes the stored form, while get and the views below must still return
		// Strings.
		assertTrue(map.getByteArray("id") instanceof byte[]);
		assertEquals("value", map.get("id"));
		assertEquals("id", map.keySet().iterator().next());
		assertEquals("value", map.values().iterator().next());
		Map.Entry entry = (Map.Entry) map.entrySet().iterator().next();
		assertEquals("id", entry.getKey());
		assertEquals("value", entry.getValue());
	}

	/**
	 * Over the range 0..199 this gives "s"+i for i%4==0, a Colliding for 1, an Integer for 2, and
	 * "t"+i for 3, except that i==3 gives the single null key.
	 */
	private static Object key(int i) {
		switch (i % 4) {
			case 0: return "s" + i;
			case 1: return new Colliding(i);
			case 2: return Integer.valueOf(i);
			default: return i == 3 ? null : "t" + i;
		}
	}

	private static void checkAgainstHashMap(Map map) {
		Map expected = new HashMap();
		// The fixed seed makes every run replay the same sequence.
		Random random = new Random(7);
		for (int step = 0; step < 3000; step++) {
			Object key = key(random.nextInt(200));
			// Roughly one step in three removes; the others put, with a null value half of the
			// time.
			if (random.nextInt(3) == 0) {
				assertEquals(expected.remove(key), map.remove(key));
			} else {
				Object value = random.nextBoolean() ? "v" + step : null;
				assertEquals(expected.put(key, value), map.put(key, value));
			}
			// Size, containsKey and get are compared after every step, so a divergence shows up at
			// the step that caused it.
			assertEquals(expected.size(), map.size());
			assertEquals(expected.containsKey(key), map.containsKey(key));
			assertEquals(expected.get(key), map.get(key));
		}
		// The map's views are copied into HashSets, so the comparison uses plain set equality
		// rather than the views' own equals.
		assertEquals(expected.keySet(), new HashSet(map.keySet()));
		assertEquals(new HashSet(expected.values()), new HashSet(map.values()));
		assertEquals(expected.entrySet(), new HashSet(map.entrySet()));
		assertTrue(map.containsValue(expected.values().iterator().next()));
		assertEquals(expected, map);
		// Both directions are checked because Map equality must be symmetric, and equal maps must
		// have equal hash codes.
		assertEquals(map, expected);
		assertEquals(expected.hashCode(), map.hashCode());

		for (Iterator i = map.keySet().iterator(); i.hasNext();) {
			Object key = i.next();
			if (key instanceof Integer) {
				// Removes Integer keys through the iterator and mirrors each removal in expected.
				i.remove();
				expected.remove(key);
			}
		}
		assertEquals(expected, map);
		// The copy is taken before clear so that putAll can restore the same contents.
		Map copy = new HashMap(expected);
		map.clear();
		assertTrue(map.isEmpty());
		map.putAll(copy);
		assertEquals(copy, map);
		map.put("k", "v");
		// An entry with the right key but a different value must not remove the mapping.
		assertFalse(map.entrySet().remove(new AbstractMap.SimpleEntry("k", "w")));
		assertEquals("v", map.get("k"));
	}
}
