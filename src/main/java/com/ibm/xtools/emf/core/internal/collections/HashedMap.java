/*
 * Implements Map with open hashing over one Object array, whose even slots hold keys and whose
 * next odd slots hold their values. When a second key lands on an occupied even slot, that slot's
 * key becomes a chain array. The chain keeps the first key at position 0, whose value stays in the
 * table's odd slot, and puts each further key at an odd position followed by its value. Lookup,
 * insert, remove and rehash all pick the slot the same way. Null keys are stored as the NULL
 * sentinel, and removals leave nulls that later inserts refill. The key, value and entry views
 * read this map directly and iterate the table with a step of 2, relying on modificationCount to
 * detect changes made during iteration.
 */
package com.ibm.xtools.emf.core.internal.collections;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A Hashed Map backed by a <code>HashedCollection</code>.
 * 
 */
public class HashedMap
	extends HashedCollection
	implements Map {

	/**
	 * Each view is created on first request and then reused; it reads this map directly, so it
	 * reflects later changes.
	 */
	private Set keySet;

	private Set entrySet;

	private Collection values;

	/**
	 * Constructor for HashedMap
	 * 
	 */
	public HashedMap() {
		this(CAPACITIES[DEFAULT_CAPACITY_INDEX], DEFAULT_LOAD_FACTOR);
	}

	/**
	 * Constructor for HashedMap
	 * 
	 * @param initialCapacity
	 *            the initial capacity
	 */
	public HashedMap(
			int initialCapacity) {
		this(initialCapacity, DEFAULT_LOAD_FACTOR);
	}

	/**
	 * Constructor for HashedMap
	 * 
	 * @param initialCapacity
	 *            the initial capacity
	 * @param loadFactor
	 *            the load factor
	 */
	public HashedMap(
			int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	/**
	 * Constructor for HashedMap
	 * 
	 * @param m
	 *            the other map to set this map's contents as.
	 */
	public HashedMap(
			Map m) {
		// Sizes for 1.4 times the source's entry count: for 10 entries the request is 14,
		// getCapacity picks the prime 17, and the table gets 18 slots with a resize threshold of
		// 14.
		this((int) (m.size() * 1.4), DEFAULT_LOAD_FACTOR);
		putAll(m);
	}

	/*
	 * @see java.util.Map#get(java.lang.Object)
	 */
	public Object get(
			Object key) {
		// Null keys are stored as the NULL sentinel, whose hash is 0, so they always fall in slot
		// 0.
		if (key == null) {
			key = NULL;
		}

		Object[] ks = keys;
		// The table length is a prime plus one, so taking the modulo by the prime and clearing bit
		// 0 yields an even key slot whose value slot index+1 is in range. With 18 slots, hashes 25
		// and 9 both give slot 8.
		int index = ((hash(key) & 0x7FFFFFFF) % (ks.length - 1)) & (~1);
		Object k = ks[index];
		if (k != null) {
			if (k.getClass() == ARR_CLASS) {
				Object[] arr = (Object[]) k;
				// Position 0 of a chain holds the slot's original key, whose value is kept in the
				// table at index+1 rather than in the chain.
				Object arrObj = arr[0];
				if (arrObj != null && eq(key, arrObj)) {
					return ks[index + 1];
				}

				int arrLen = arr.length;
				// Other chain keys sit at odd positions with their values right after them; nulls
				// here are holes left by removals.
				for (int j = 1; j < arrLen; j += 2) {
					arrObj = arr[j];
					if (arrObj != null && eq(key, arrObj)) {
						return arr[j + 1];
					}
				}
			} else if (eq(key, k)) {
				return ks[index + 1];
			}
		}
		return null;
	}

	/*
	 * @see java.util.Map#put(java.lang.Object, java.lang.Object)
	 */
	public Object put(
			Object key, Object value) {
		if (key == null) {
			key = NULL;
		}

		Object[] ks = keys;
		int index = ((hash(key) & 0x7FFFFFFF) % (ks.length - 1)) & (~1);
		Object k = ks[index];
		if (k == null) {
			// A key that is itself an Object[] is wrapped in a one-element array so it is not
			// mistaken for a chain.
			ks[index] = (key.getClass() != ARR_CLASS ? key : new Object[] {
				key
			});
			ks[index + 1] = value;
			++modificationCount;
			++size;
			return null;
		} else {
			if (k.getClass() == ARR_CLASS) {
				Object[] arr = (Object[]) k;
				Object arrObj = arr[0];
				// Remembers the first hole in the chain, including position 0, so an insert reuses
				// freed space before the chain grows.
				int emptySlot = -1;
				if (arrObj == null) {
					emptySlot = 0;
				} else if (eq(key, arrObj)) {
					// Replacing a value leaves size and modificationCount unchanged, so open
					// iterators stay valid.
					Object oldVal = ks[index + 1];
					ks[index + 1] = value;
					return oldVal;
				}

				int arrLen = arr.length;
				for (int j = 1; j < arrLen; j += 2) {
					arrObj = arr[j];
					if (arrObj != null) {
						if (eq(key, arrObj)) {
							Object oldVal = arr[j + 1];
							arr[j + 1] = value;
							return oldVal;
						}
					} else if (emptySlot == -1) {
						emptySlot = j;
					}
				}

				if (emptySlot != -1) {
					arr[emptySlot] = key;
					if (emptySlot == 0) {
						ks[index + 1] = value;
					} else {
						arr[emptySlot + 1] = value;
					}
					++modificationCount;
					++size;
					return null;
				}

				// With no hole available, the chain is copied into an array two longer and the new
				// pair is appended.
				Object[] newArr = new Object[arrLen + 2];
				System.arraycopy(arr, 0, newArr, 0, arrLen);
				newArr[arrLen] = key;
				newArr[arrLen + 1] = value;
				ks[index] = newArr;
				++modificationCount;
				// Only this path checks the threshold; inserts into an empty slot, a hole or a
				// single-key slot raise size without resizing.
				if (++size > resizeThreshold) {
					resize();
				}
				return null;
			} else {
				if (eq(k, key)) {
					Object oldVal = ks[index + 1];
					ks[index + 1] = value;
					return oldVal;
				}

				// The second key in a slot turns the slot into the chain {k, key, value}, while
				// k's value stays at index+1.
				ks[index] = new Object[] {
					k, key, value
				};
				++modificationCount;
				++size;
				return null;
			}
		}
	}

	/*
	 * @see java.util.Map#containsKey(java.lang.Object)
	 */
	public boolean containsKey(
			Object key) {
		if (key == null) {
			key = NULL;
		}

		Object[] ks = keys;
		int index = ((hash(key) & 0x7FFFFFFF) % (ks.length - 1)) & (~1);
		Object k = ks[index];
		if (k != null) {
			if (k.getClass() == ARR_CLASS) {
				Object[] arr = (Object[]) k;
				Object arrObj = arr[0];
				if (arrObj != null && eq(key, arrObj)) {
					return true;
				}

				int arrLen = arr.length;
				for (int j = 1; j < arrLen; j += 2) {
					arrObj = arr[j];
					if (arrObj != null && eq(key, arrObj)) {
						return true;
					}
				}
			} else if (eq(key, k)) {
				return true;
			}
		}
		return false;
	}

	/*
	 * @see java.util.Map#containsValue(java.lang.Object)
	 */
	public boolean containsValue(Object value) {
		Object[] ks = keys;
		int len = ks.length;
		for (int i = 0; i < len; i++) {
			// The extra increment makes i step by pairs: k is read from the even key slot, and i
			// is then left on its value slot.
			Object k = ks[i++];
			if (k != null) {
				if (k.getClass() == ARR_CLASS) {
					Object[] arr = (Object[]) k;
					if (arr[0] != null) {
						Object v = ks[i];
						if (eq(value, v)) {
							return true;
						}
					}

					int arrLen = arr.length;
					for (int j = 1; j < arrLen; j += 2) {
						if (arr[j] != null) {
							Object v = arr[j + 1];
							if (eq(value, v)) {
								return true;
							}
						}
					}
				} else {
					Object v = ks[i];
					if (eq(value, v)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/*
	 * @see java.util.Map#entrySet()
	 */
	public Set entrySet() {
		if (entrySet == null) {
			entrySet = new EntrySet();
		}
		return entrySet;
	}

	/*
	 * @see java.util.Map#keySet()
	 */
	public Set keySet() {
		if (keySet == null) {
			keySet = new KeySet();
		}
		return keySet;
	}

	/*
	 * @see java.util.Map#putAll(java.util.Map)
	 */
	public void putAll(Map t) {
		Iterator it = t.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry) it.next();
			put(e.getKey(), e.getValue());
		}
	}

	/*
	 * @see java.util.Map#remove(java.lang.Object)
	 */
	public Object remove(
			Object key) {
		if (key == null) {
			key = NULL;
		}

		Object[] ks = keys;
		int index = ((hash(key) & 0x7FFFFFFF) % (ks.length - 1)) & (~1);
		Object k = ks[index];
		if (k != null) {
			if (k.getClass() == ARR_CLASS) {
				Object[] arr = (Object[]) k;
				Object arrObj = arr[0];
				if (arrObj != null && eq(key, arrObj)) {
					// Removal nulls the chain entry in place and never drops the chain, even once
					// it is empty; iterators skip these holes and later puts refill them.
					arr[0] = null;
					Object oldVal = ks[index + 1];
					ks[index + 1] = null;
					++modificationCount;
					--size;
					return oldVal;
				}

				int arrLen = arr.length;
				for (int j = 1; j < arrLen; j += 2) {
					arrObj = arr[j];
					if (arrObj != null && eq(key, arrObj)) {
						arr[j] = null;
						Object oldVal = arr[j + 1];
						arr[j + 1] = null;
						++modificationCount;
						--size;
						return oldVal;
					}
				}
			} else if (eq(k, key)) {
				ks[index] = null;
				Object oldVal = ks[index + 1];
				ks[index + 1] = null;
				++modificationCount;
				--size;
				return oldVal;
			}
		}
		return null;
	}

	/*
	 * @see java.util.Map#values()
	 */
	public Collection values() {
		if (values == null) {
			values = new Values();
		}
		return values;
	}

	/**
	 * Adds one to the prime so the table has an even length holding whole key-value pairs. The
	 * HashedCollection constructor also calls this override, so the default index 3 gives 17 + 1 =
	 * 18 slots.
	 */
	protected int getCapacity(
			int minimum) {
		return super.getCapacity(minimum) + 1;
	}

	/**
	 * Applies the same plus-one step for clear, which shrinks the table to at most 18 slots.
	 */
	protected int getClearingCapacity() {
		return super.getClearingCapacity() + 1;
	}

	private void resize() {
		// Past the largest prime the table stops growing, and the threshold is raised so no
		// further resize is attempted.
		if (++currentCapacityIndex >= CAPACITIES.length) {
			resizeThreshold = Integer.MAX_VALUE;
			return;
		}

		// From 18 slots the next prime is 37, giving 38 slots and a threshold of (int) 30.4 = 30.
		int newCapacity = CAPACITIES[currentCapacityIndex] + 1;
		resizeThreshold = (int) (newCapacity * loadFactor);

		Object[] oldKeys = keys;
		int oldLen = oldKeys.length;
		// The keys field is swapped to the new array before rehashing, and resizePut writes
		// straight into that array.
		Object[] newKeys = (keys = new Object[newCapacity]);
		for (int i = 0; i < oldLen; i++) {
			// As in containsValue, i moves onto the value slot inside the loop body; for a chain,
			// position 0's value comes from the old table and the others from the chain.
			Object key = oldKeys[i++];
			if (key != null) {
				if (key.getClass() == ARR_CLASS) {
					Object[] arr = (Object[]) key;
					int arrLen = arr.length;

					if (arr[0] != null) {
						resizePut(arr[0], oldKeys[i], newKeys);
					}

					for (int j = 1; j < arrLen; j++) {
						Object arrObj = arr[j++];
						if (arrObj != null) {
							resizePut(arrObj, arr[j], newKeys);
						}
					}
				} else {
					resizePut(key, oldKeys[i], newKeys);
				}
			}
		}
	}

	/**
	 * Inserts without equality checks or counter updates, since every moved key is already unique
	 * and size does not change. An Object[] key read from chain position 0 is wrapped again here.
	 */
	private void resizePut(
			Object key, Object value, Object[] ks) {
		int index = ((hash(key) & 0x7FFFFFFF) % (ks.length - 1)) & (~1);
		Object k = ks[index];
		if (k == null) {
			ks[index] = (key.getClass() != ARR_CLASS ? key : new Object[] {
				key
			});
			ks[index + 1] = value;
		} else {
			if (k.getClass() == ARR_CLASS) {
				Object[] arr = (Object[]) k;
				int arrLen = arr.length;
				Object[] newArr = new Object[arrLen + 2];
				System.arraycopy(arr, 0, newArr, 0, arrLen);
				newArr[arrLen] = key;
				newArr[arrLen + 1] = value;
				ks[index] = newArr;
			} else {
				ks[index] = new Object[] {
					k, key, value
				};
			}
		}
	}

	/**
	 * Set implementation of the entry set.
	 */
	protected class EntrySet
		extends AbstractSet {

		protected EntrySet() {
			super();
		}

		public Iterator iterator() {
			return new EntryIterator(2);
		}

		public int size() {
			return size;
		}

		public boolean contains(
				Object o) {
			if (o instanceof Map.Entry) {
				Map.Entry entry = (Map.Entry) o;
				Object k = entry.getKey();
				Object value = get(k);
				// get returns null both for a missing key and for a key mapped to null, so
				// containsKey separates the two before the values are compared.
				if ((value != null) || containsKey(k)) {
					Object v = entry.getValue();
					return eq(value, v);
				}
			}
			return false;
		}

		public boolean remove(
				Object o) {
			if (o instanceof Map.Entry && contains(o)) {
				int oldSize = size;
				// Only an entry whose key and value are both in the map is removed. The size
				// change reports whether anything was removed.
				HashedMap.this.remove(((Map.Entry) o).getKey());
				return (oldSize > size);
			}
			return false;
		}

		public void clear() {
			HashedMap.this.clear();
		}
	}

	/**
	 * Set implementation of the key set.
	 */
	protected class KeySet
		extends AbstractSet {

		protected KeySet() {
			super();
		}

		public Iterator iterator() {
			// A step of 2 makes the shared iterator visit only even key slots; it returns null for
			// the NULL sentinel.
			return new HashedCollectionIterator(2);
		}

		public int size() {
			return size;
		}

		public boolean contains(
				Object o) {
			return containsKey(o);
		}

		public boolean remove(
				Object o) {
			// The removed value may be null, so the size change, not remove's result, tells
			// whether the key was present.
			int oldSize = size;
			HashedMap.this.remove(o);
			return (oldSize > size);
		}

		public void clear() {
			HashedMap.this.clear();
		}
	}

	/**
	 * Collection implementation of the values of this map
	 */
	protected class Values
		extends AbstractCollection {

		protected Values() {
			super();
		}

		public Iterator iterator() {
			return new ValueIterator(2);
		}

		public int size() {
			return size;
		}

		public boolean contains(Object o) {
			return containsValue(o);
		}

		public void clear() {
			HashedMap.this.clear();
		}
	}

	/**
	 * Implementation of a Map entry
	 */
	protected class Entry
		implements Map.Entry {

		private final Object k;

		private Object v;

		public Entry(
				Object k) {
			this.k = k;
			// The value is captured once here; getValue keeps returning it even if the map changes
			// later.
			this.v = get(k);
		}

		public Object getKey() {
			return k;
		}

		public Object getValue() {
			return v;
		}

		public Object setValue(Object value) {
			// This throws IllegalStateException, leaving the map unchanged, when the key is gone
			// or the map's value is not identical (==) to the captured one.
			if (containsKey(k) && get(k) == v && put(k, value) == v) {
				Object oldVal = v;
				v = value;
				return oldVal;
			} else {
				throw new IllegalStateException();
			}
		}

		public boolean equals(
				Object obj) {
			if (this == obj) {
				return true;
			} else if (obj instanceof Map.Entry) {
				Map.Entry other = (Map.Entry) obj;
				Object otherKey = other.getKey();
				Object otherValue = other.getValue();
				return eq(otherKey, k) && eq(otherValue, v);
			}
			return false;
		}

		public int hashCode() {
			// Hashing goes through hash, so a subclass's override also applies to entries.
			return (k == null ? 0 : hash(k))
				^ (v == null ? 0 : hash(v));
		}
	}

	/**
	 * Iterator that serves the entry set.
	 */
	protected class EntryIterator
		extends HashedCollectionIterator {

		protected EntryIterator() {
			super();
		}

		protected EntryIterator(int increment) {
			super(increment);
		}

		public Object next() {
			// The key comes back as null for the sentinel, and Entry's get maps null back to NULL,
			// so the null key's entry still resolves.
			Object k = super.next();
			return new Entry(k);
		}
	}

	/**
	 * Iterator that serves the values
	 */
	protected class ValueIterator
		extends HashedCollectionIterator {

		protected ValueIterator() {
			super();
		}

		protected ValueIterator(int increment) {
			super(increment);
		}

		public Object next() {
			// Each value costs a second lookup by the key just returned.
			return get(super.next());
		}
	}

	protected void removeKey(
			Object key) {
		// Called by the iterator's remove with the raw stored key, which may be the NULL sentinel;
		// remove matches it by identity.
		remove(key);
	}

	public boolean equals(
			Object o) {
		if (o == this) {
			return true;
		} else if (o instanceof Map) {
			Map m = (Map) o;
			// Equal sizes plus containment of every entry of m decide equality; contains looks up
			// each key and compares values with eq.
			return m.size() == size && entrySet().containsAll(m.entrySet());
		} else {
			return false;
		}
	}

	protected Iterator hashCalculationIterator() {
		// HashedCollection.hashCode sums the hash codes of these entries, each the XOR of its key
		// and value hashes.
		return entrySet().iterator();
	}

	protected boolean eq(
			Object x, Object y) {
		// Identity is checked first, so two nulls or the same sentinel compare equal without
		// calling equals.
		return (x == y) || (x != null && x.equals(y));
	}

	protected int hash(
			Object x) {
		// Callers here pass only non-null values, because null keys become NULL first and
		// Entry.hashCode checks for null.
		return x.hashCode();
	}
}
