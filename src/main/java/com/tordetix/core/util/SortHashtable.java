/*
 * Uses a Hashtable for lookup and a Vector of keys for order; both change together under the
 * instance lock.
 */
package com.tordetix.core.util;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A Hashtable that remembers the order of its keys: values() and getValue(i) list the values in
 * insertion order, and a key put again after remove goes to the end (GTLManager.setToTop relies
 * on that: later entries are higher in the UI stack).
 */
public class SortHashtable {
	private Hashtable table = new Hashtable();
	private Vector keys = new Vector();

	public SortHashtable() {
	}

	public synchronized Object get(Object key) {
		return table.get(key);
	}

	public synchronized Object put(Object key, Object value) {
		Object old = table.put(key, value);
		// Replacing an existing key keeps its place, and only new keys are appended. Null keys or
		// values throw from Hashtable.
		if(old == null) {
			keys.addElement(key);
		}
		return old;
	}

	public synchronized Object remove(Object key) {
		Object old = table.remove(key);
		if(old != null) {
			// Searches linearly by equals, so removal costs time proportional to the key count.
			keys.removeElement(key);
		}
		return old;
	}

	public synchronized void clear() {
		table.clear();
		keys.removeAllElements();
	}

	public synchronized int size() {
		return keys.size();
	}

	/** Snapshot of the values in key order; empty, never null. */
	public synchronized Object[] values() {
		Object[] values = new Object[keys.size()];
		for(int i = 0; i < values.length; i++) {
			values[i] = table.get(keys.elementAt(i));
		}
		return values;
	}

	/**
	 * index must be in 0..size()-1, or Vector.elementAt throws.
	 */
	public synchronized Object getValue(int index) {
		return table.get(keys.elementAt(index));
	}
}
