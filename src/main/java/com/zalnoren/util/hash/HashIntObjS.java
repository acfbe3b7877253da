package com.zalnoren.util.hash;

/**
 * Synchronized hash map from int keys to objects, with open addressing. The value table is
 * public so that callers can walk it; its empty slots hold <code>null</code>.
 *
 */
public class HashIntObjS {

	/**
	 * Values by slot; <code>null</code> marks an empty slot.
	 */
	public Object[] values;

	private int[] keys;

	private int size;

	/**
	 * Creates a map with room for about <code>capacity</code> entries before it grows.
	 *
	 * @param capacity initial capacity
	 */
	public HashIntObjS(int capacity) {
		int n = 8;
		while (n < capacity * 2) {
			n <<= 1;
		}
		values = new Object[n];
		keys = new int[n];
	}

	public synchronized Object get(int key) {
		int i = slot(key);
		return values[i];
	}

	/**
	 * Maps the key to the value.
	 *
	 * @return the value mapped before, or <code>null</code>
	 */
	public synchronized Object put(int key, Object value) {
		if (value == null) {
			return remove(key);
		}
		int i = slot(key);
		Object old = values[i];
		if (old == null) {
			if ((size + 1) * 2 > values.length) {
				grow();
				i = slot(key);
			}
			keys[i] = key;
			size++;
		}
		values[i] = value;
		return old;
	}

	/**
	 * Removes the key.
	 *
	 * @return the value that was mapped, or <code>null</code>
	 */
	public synchronized Object remove(int key) {
		int i = slot(key);
		Object old = values[i];
		if (old == null) {
			return null;
		}
		values[i] = null;
		size--;
		// Entries after the freed slot move back, so that no probe chain is cut.
		int mask = values.length - 1;
		for (int j = (i + 1) & mask; values[j] != null; j = (j + 1) & mask) {
			int home = hash(keys[j]) & mask;
			if (((j - home) & mask) >= ((j - i) & mask)) {
				values[i] = values[j];
				keys[i] = keys[j];
				values[j] = null;
				i = j;
			}
		}
		return old;
	}

	public synchronized int size() {
		return size;
	}

	private int slot(int key) {
		int mask = values.length - 1;
		int i = hash(key) & mask;
		while (values[i] != null && keys[i] != key) {
			i = (i + 1) & mask;
		}
		return i;
	}

	private static int hash(int key) {
		int h = key * 0x9E3779B9;
		return h ^ (h >>> 16);
	}

	private void grow() {
		Object[] oldValues = values;
		int[] oldKeys = keys;
		values = new Object[oldValues.length * 2];
		keys = new int[oldValues.length * 2];
		for (int i = 0; i < oldValues.length; i++) {
			if (oldValues[i] != null) {
				int j = slot(oldKeys[i]);
				keys[j] = oldKeys[i];
				values[j] = oldValues[i];
			}
		}
	}
}
