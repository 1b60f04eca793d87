package com.ibm.xtools.emf.core.internal.collections;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Same as a regular hash map, except it stores its strings in a byte array form
 * instead of String instances.
 * </p>
 * 
 */
public class EObjectIdMap
	extends HashedMap {
	
	private Set byteArrayKeySet;

	private Set byteArrayEntrySet;

	private Collection byteArrayValues;

	/**
	 * Creates an Eobject id map
	 */
	public EObjectIdMap() {
	}

	/**
	 * Creates an Eobject id map
	 * 
	 * @param initialCapacity
	 *            the initial capacity
	 */
	public EObjectIdMap(
			int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * Creates an Eobject id map with the given load factor
	 * 
	 * @param initialCapacity
	 *            the initial capacity
	 * @param loadFactor
	 *            the load factor
	 */
	public EObjectIdMap(
			int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	/**
	 * Creates an EObject id map that contains all mappings in the specified
	 * map.
	 * 
	 * @param m
	 *            the elements to place in this map
	 */
	public EObjectIdMap(
			Map m) {
		super(m);
	}

	public Object put(Object key, Object value) {
		// Only exact String instances become byte arrays, using the platform default charset.
		// Other objects, including null, are stored unchanged.
		key = convertStringToByteArray(key);
		value = convertStringToByteArray(value);
		Object oldValue = super.put(key, value);
		return convertByteArrayToString(oldValue);
	}

	public Object get(Object key) {
		// Each call builds a new String from the stored bytes, so two calls never return the same
		// String instance.
		Object value = super.get(convertStringToByteArray(key));
		return convertByteArrayToString(value);
	}

	/**
	 * Returns the stored form as is: a byte array for values put as Strings.
	 */
	public Object getByteArray(Object key) {
		return super.get(convertStringToByteArray(key));
	}

	public boolean containsKey(Object key) {
		return super.containsKey(convertStringToByteArray(key));
	}

	public boolean containsValue(Object value) {
		return super.containsValue(convertStringToByteArray(value));
	}

	public Object remove(Object key) {
		Object value = super.remove(convertStringToByteArray(key));
		return convertByteArrayToString(value);
	}

	public Collection values() {
		if (byteArrayValues == null) {
			byteArrayValues = new HashedMap.Values() {

				public Iterator iterator() {
					return new HashedMap.ValueIterator(2) {

						public Object next() {
							Object v = super.next();
							return convertByteArrayToString(v);
						}
					};
				}
			};
		}
		return byteArrayValues;
	}

	public Set keySet() {
		if (byteArrayKeySet == null) {
			byteArrayKeySet = new HashedMap.KeySet() {

				public Iterator iterator() {
					// Without this override the key set would hand out the stored byte arrays.
					return new HashedCollection.HashedCollectionIterator(2) {

						public Object next() {
							Object k = super.next();
							return convertByteArrayToString(k);
						}
					};
				}
			};
		}
		return byteArrayKeySet;
	}

	public Set entrySet() {
		if (byteArrayEntrySet == null) {
			byteArrayEntrySet = new HashedMap.EntrySet() {

				public Iterator iterator() {
					return new HashedMap.EntryIterator(2) {

						public Object next() {
							// The inherited entry is keyed by the byte array. It is rebuilt with
							// the String key so its value is fetched through this map's get.
							Object k = ((HashedMap.Entry) super.next())
								.getKey();
							return new Entry(convertByteArrayToString(k));
						}
					};
				}
			};
		}
		return byteArrayEntrySet;
	}

	private Object convertByteArrayToString(Object o) {
		if (o != null && o.getClass() == byte[].class) {
			return new String((byte[]) o);
		}
		return o;
	}

	private Object convertStringToByteArray(Object o) {
		if (o != null && o.getClass() == String.class) {
			return ((String) o).getBytes();
		}
		return o;
	}

	/**
	 * Override to take into account byte arrays
	 */
	protected boolean eq(
			Object x, Object y) {
		// Every put creates a new array, so byte arrays must compare by content.
		if (x != null && x.getClass() == byte[].class && y != null
			&& y.getClass() == byte[].class) {
			return Arrays.equals((byte[]) x, (byte[]) y);
		} else {
			return super.eq(x, y);
		}
	}

	/**
	 * Override to take into account byte arrays
	 */
	protected int hash(
			Object x) {
		// x is never null here, because null keys are replaced by NULL and Entry checks for null
		// before hashing.
		if (x.getClass() == byte[].class) {
			return Arrays.hashCode((byte[]) x);
		} else {
			return super.hash(x);
		}
	}
}
