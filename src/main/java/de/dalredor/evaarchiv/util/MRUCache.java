package de.dalredor.evaarchiv.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * This class provides a cache without excessive space requirements. It orders
 * its items in a list of "most recently used". If the maximum number of items
 * is exceeded, the last list item is removed.
 *
 * @param <K> Key
 * @param <V> Value
 */
public class MRUCache<K, V> {

	/**
	 * Invariant: cache and mruList hold the same keys, and the head of mruList is the most
	 * recently put key.
	 */
	private HashMap<K, V> cache;
	private LinkedList<K> mruList;
	private int cacheSize;

    /**
     * Konstruktor
     * @param cacheSize Maximale Anzahl an Elementen
     */
    public MRUCache(int cacheSize) {
        this.cacheSize = cacheSize;
        mruList = new LinkedList<>();
        cache = new HashMap<>();
    }

    /**
     * Delivers an object to the passed key
     * @param key Key
     * @return Object
     */
    public synchronized V get(K key) {
        // A read does not update recency. Only put moves a key to the front, so eviction follows
        // put order.
        return cache.get(key);
    }

	/**
	 * Delivers the first object
	 *
	 * @return Object
	 */
	public synchronized V getFirst() {
		if (mruList.isEmpty()) {
            return null;
		} else {
			// Returns the value of the most recently put key, or null when the cache is empty.
			return cache.get(mruList.getFirst());
		}
	}

    /**
     * Stores an object in the cache under the passed key
     *
     * @param key Key
     * @param value Object
     */
    public synchronized void put(K key, V value) {
        //if item doesn't already exist
        if (!cache.containsKey(key)) {
            //item does NOT exist in the cache
            //  if cache is full
            if (mruList.size() >= cacheSize) {
                //remove least recently used item
                //from tail of mruList and cache
                cache.remove(mruList.getLast());
                // cacheSize must be at least 1. With 0, the first put calls getLast on an empty
                // list and throws NoSuchElementException.
                mruList.removeLast();
            }
            cache.put(key, value);
            mruList.addFirst(key);
        } else {
            //item already exists in the cache, so
            //move it to the head of mruList
            cache.put(key, value);
            // Removing a key from a LinkedList is a linear scan of the list.
            mruList.remove(key);
            mruList.addFirst(key);
        }
    }

    /**
     * Removes an object from the cache
     * @param key Key
     */
    public synchronized void remove(K key) {
        cache.remove(key);
        mruList.remove(key);
    }

    /**
     * Empties the cache
     */
    public synchronized void clear() {
        mruList.clear();
        cache.clear();
    }

	/**
	 * Liste mit Keys
	 *
	 * @param descending true: 0..size <br>
	 * false: size..0
	 *
	 * @return Liste der Keys
	 */
	public synchronized LinkedList<K> keyList(boolean descending) {
		// true yields keys from least to most recently put. false yields them from most to least
		// recently put.
		if (descending){
			LinkedList<K> descendingList = new LinkedList<>();
			Iterator<K> i = mruList.descendingIterator();
			while (i.hasNext()){
				descendingList.add(i.next());
			}
			return descendingList;
		} else {
			// Die Kopie verhindert die Veränderung der Liste durch den Aufrufer
			return new LinkedList<>(mruList);
		}
	}

    /**
     * getAll returns all contained items
     * @return Collection
     */
    public synchronized Collection<Map.Entry<K, V>> getAll() {
        //allow all entries to be iterated
        return new ArrayList<>(cache.entrySet());
    }

}
