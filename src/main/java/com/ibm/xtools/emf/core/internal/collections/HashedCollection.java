package com.ibm.xtools.emf.core.internal.collections;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * <p>
 * An implementation of separate chain hashing used to store and manipulate
 * collections of objects where the implementor chooses the type of collection
 * to use. Implemented as a hash table with arrays that contain collections to
 * be manipulated. Hash collisions are solved by creating arrays, whereby all
 * collisions are stored under the first element in the array.
 * </p>
 * 
 */
public abstract class HashedCollection {

	/**
	 * Unique equals object used to represent all null values for the hash
	 * collections.
	 */
	protected static final Object NULL;

	static {
		// Stands in for a null key, so that an empty slot (null) differs from a stored null key.
		// Iterators turn it back into null.
		NULL = new Object() {

			public boolean equals(
					Object obj) {
				return (this == obj);
			}

			public int hashCode() {
				return 0;
			}
		};
	}

	/**
	 * Only an exact Object[] marks a collision bucket. Arrays of other component types are plain
	 * keys.
	 */
	protected static final Class ARR_CLASS = (new Object[0]).getClass();

	/** Constant used to find the correct hash table capacity */
	protected static final int[] CAPACITIES = {
		3, 5, 11, 17, 37, 67, 127, 251, 509, 1021, 2039, 4093, 8191, 16381,
		32749, 65521, 131071, 262139, 524287, 1048573, 2097143, 4194301,
		8388593, 16777213, 33554393, 67108859, 134217689, 268435399,
		536870909, 1073741789
	};

	/**
	 * Index 3 selects 17, which gives 18 slots in a HashedMap.
	 */
	protected static final int DEFAULT_CAPACITY_INDEX = 3;

	protected static final float DEFAULT_LOAD_FACTOR = .8f;

	/** Number of key-value pairs present in the map */
	protected int size;

	/** Number of times this map has been modified */
	protected int modificationCount;

	/** Number of key-value pairs that trigger a resize */
	protected int resizeThreshold;

	/** Ratio of size to capacity that triggers a resize */
	protected final float loadFactor;

	/** Current Capacity index */
	protected int currentCapacityIndex;

	/** The key table */
	protected Object[] keys;

	/**
	 * Constructs a Hashed Collection
	 */
	public HashedCollection() {
		this(CAPACITIES[DEFAULT_CAPACITY_INDEX], DEFAULT_LOAD_FACTOR);
	}

	/**
	 * Constructs a Hashed Collection with the given capacity and load factor.
	 * 
	 * @param initialCapacity
	 * @param loadFactor
	 */
	public HashedCollection(
			int initialCapacity, float loadFactor) {
		this.loadFactor = loadFactor;

		// getCapacity is overridable and runs before subclass constructors. The HashedMap override
		// adds one slot.
		initialCapacity = getCapacity(initialCapacity);

		keys = new Object[initialCapacity];
		resizeThreshold = (int) (initialCapacity * loadFactor);
	}

	/**
	 * Get the appropriate hash table capacity that is at least the minimum
	 * size.
	 * 
	 * @param minimum
	 * @return the capacity to use
	 */
	protected int getCapacity(
			int minimum) {
		// look for the first capacity that is at least the minumum;
		// since they are not evenly distributed, we gotta do a brute
		// search
		for (int i = 0; i < CAPACITIES.length; i++) {
			if (CAPACITIES[i] >= minimum) {
				currentCapacityIndex = i;
				return CAPACITIES[i];
			}
		}

		// no prime capacity was found, just use the biggest capacity
		// (this is the case when the minimum is very high)
		currentCapacityIndex = CAPACITIES.length - 1;
		return CAPACITIES[currentCapacityIndex];
	}

	/**
	 * Get the capacity that the user wishes to clear back to.
	 * 
	 * @return the capacity to clear back to
	 */
	protected int getClearingCapacity() {
		// The index is reset even when clear keeps a smaller table, so the next resize grows to
		// CAPACITIES[4].
		currentCapacityIndex = DEFAULT_CAPACITY_INDEX;
		return CAPACITIES[DEFAULT_CAPACITY_INDEX];
	}

	/**
	 * Removes all mappings from this hashed collection and resets the capacity
	 * to the clearing capacity, if that is smaller than the current one.
	 */
	public void clear() {
		int capacity = Math.min(getClearingCapacity(), keys.length);
		keys = new Object[capacity];
		resizeThreshold = (int) (capacity * loadFactor);
		// This lets live iterators fail on their next call.
		++modificationCount;
		size = 0;
	}

	/**
	 * Returns the number of key-value mappings in this map.
	 * 
	 * @return the number of key-value mappings in this map
	 */
	public int size() {
		return size;
	}

	/**
	 * Return <code>true</code> if this collection contains no objects.
	 * 
	 * @return <code>true</code> if this collection contains no objects
	 */
	public boolean isEmpty() {
		return size == 0;
	}

	protected abstract void removeKey(
			Object key);

	public abstract boolean equals(Object obj);

	protected abstract Iterator hashCalculationIterator();

	public int hashCode() {
		int h = 0;
		Iterator it = hashCalculationIterator();
		while (it.hasNext()) {
			Object obj = it.next();
			if (obj != null) {
				// For a map these are entries, so the sum follows the Map hashCode rule.
				h += obj.hashCode();
			}
		}
		return h;
	}

	/**
	 * Iterator used by the collections to iteratore through their contents.
	 */
	protected class HashedCollectionIterator
		implements Iterator {

		protected int expectedModCount;

		protected int nextMinorIndex;

		protected int nextMajorIndex;

		protected final int increment;

		protected Object currentKey;

		protected HashedCollectionIterator() {
			this(1);
		}

		/**
		 * With increment 2 the iterator visits only the even (key) slots of a HashedMap. Inside a
		 * bucket it visits indices 0, 1, 3, 5 and so on.
		 */
		protected HashedCollectionIterator(int increment) {
			super();
			this.increment = increment;
			expectedModCount = modificationCount;

			if (size > 0) {
				// Positions on the first key. A nextMajorIndex of -1 means exhausted.
				updateIndices(0, -1, increment);
			} else {
				nextMajorIndex = -1;
				nextMinorIndex = -1;
			}
		}

		private int getNextNonNullMajorIndex(
				Object[] arr, int from, int incr) {
			int len = arr.length;
			for (int i = from; i < len; i += incr) {
				Object k = arr[i];
				if (k != null) {
					return i;
				}
			}
			return -1;
		}

		private int getNextNonNullMinorIndex(
				Object[] arr, int from, int incr) {
			int len = arr.length;
			// After index 0 the step is 1 and then incr. This matches a bucket that holds a first
			// key followed by key, value pairs.
			for (int i = from; i < len; i = (i == 0 ? 1 : i + incr)) {
				Object k = arr[i];
				if (k != null) {
					return i;
				}
			}
			return -1;
		}

		private void updateIndices(
				int major, int minor, final int incr) {
			Object[] ks = keys;
			// minor -1 means the last key was alone in its slot and next already advanced major.
			// minor 0 means the bucket's first key was returned.
			if (minor == -1) {
				minor = 0;
				major = getNextNonNullMajorIndex(ks, major, incr);
			} else if (minor == 0) {
				minor = 1;
			} else {
				minor += incr;
			}

			while (major != -1) {
				Object k = ks[major];
				if (k.getClass() == ARR_CLASS) {
					Object[] arr = (Object[]) k;
					minor = getNextNonNullMinorIndex(arr, minor, incr);
					if (minor != -1) {
						break;
					}

					// No live key is left in this bucket. Holes left by remove are skipped.
					minor = 0;
					major += incr;
					major = getNextNonNullMajorIndex(ks, major, incr);
				} else {
					// A lone key is marked by minor -1. next then advances major itself.
					minor = -1;
					break;
				}
			}

			if (major == -1) {
				minor = -1;
			}

			nextMajorIndex = major;
			nextMinorIndex = minor;
		}

		public boolean hasNext() {
			return (nextMajorIndex != -1);
		}

		public Object next() {
			if (expectedModCount != modificationCount) {
				throw new ConcurrentModificationException();
			}
			if (nextMajorIndex == -1) {
				throw new NoSuchElementException();
			}

			currentKey = keys[nextMajorIndex];
			if (nextMinorIndex != -1) {
				currentKey = ((Object[]) currentKey)[nextMinorIndex];
			} else {
				nextMajorIndex += increment;
			}
			updateIndices(nextMajorIndex, nextMinorIndex, increment);
			return (currentKey != NULL ? currentKey : null);
		}

		public void remove() {
			// currentKey is cleared after each removal, so a second remove in a row throws. A null
			// key is held as NULL and can still be removed.
			if (currentKey == null) {
				throw new IllegalStateException();
			}
			if (expectedModCount != modificationCount) {
				throw new ConcurrentModificationException();
			}
			removeKey(currentKey);
			currentKey = null;
			// Removal nulls slots and never moves keys, so the saved indices stay valid after this
			// iterator's own removal.
			expectedModCount = modificationCount;
		}
	}
}
