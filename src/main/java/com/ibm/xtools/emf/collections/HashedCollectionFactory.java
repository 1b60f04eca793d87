package com.ibm.xtools.emf.collections;

import com.ibm.xtools.emf.core.internal.collections.EObjectIdMap;

import java.util.Map;

/**
 * Creates the maps that resources use for their IDs, objects and extensions.
 */
public class HashedCollectionFactory {

	/**
	 * Creates a map that keeps its String keys and values as bytes.
	 * 
	 * @return a new, empty map
	 */
	public static Map createMap() {
		return new EObjectIdMap();
	}

	/**
	 * Don't allow instantiation.
	 */
	private HashedCollectionFactory() {
		super();
	}
}
