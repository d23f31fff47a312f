/*
 * Checks that SortHashtable lists values in first-insertion order: overwriting a key keeps its
 * slot, while removing and re-adding it moves it last, and getValue indexes that same order.
 */
package com.tordetix.core.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class SortHashtableTest {
	@Test
	public void valuesKeepInsertionOrderAndPutAfterRemoveGoesLast() {
		SortHashtable t = new SortHashtable();
		assertEquals(0, t.values().length);
		t.put(new Integer(3), "a");
		t.put(new Integer(1), "b");
		t.put(new Integer(2), "c");
		t.put(new Integer(1), "B");
		assertArrayEquals(new Object[] {"a", "B", "c"}, t.values());
		t.remove(new Integer(3));
		t.put(new Integer(3), "a");
		assertArrayEquals(new Object[] {"B", "c", "a"}, t.values());
		assertEquals("a", t.getValue(2));
	}
}
