/*
 * Keeps reader-writer bookkeeping per key without blocking: every method is synchronized on the
 * instance, and each key's state is one Integer entry.
 */
package eu.brisario.commons.concurrent;

import java.util.HashMap;
import java.util.Map;

/**
 * Read and write locks per key that never wait: a request is granted or refused at once. Any
 * number of readers or one writer may hold a key. A lock may be released from any thread.
 */
public class ReadWriteLocks<K> {

	/**
	 * Number of readers per key, or -1 while a writer holds it. Free keys are not kept.
	 */
	private final Map<K, Integer> holders = new HashMap<>();

	/**
	 * @return true if the read lock was granted, false while a writer holds the key
	 */
	public synchronized boolean requestReadLock(K key) {
		Integer count = holders.get(key);
		if (count == null) {
			holders.put(key, 1);
			return true;
		}
		// Only a writer holding the key refuses readers; readers are granted however many already
		// hold it.
		if (count < 0) {
			return false;
		}
		holders.put(key, count + 1);
		return true;
	}

	public synchronized void releaseReadLock(K key) {
		Integer count = holders.get(key);
		// Releasing a key that is free or write-held does nothing, so an extra release cannot make
		// the count negative.
		if (count != null && count > 0) {
			if (count == 1) {
				holders.remove(key);
			} else {
				holders.put(key, count - 1);
			}
		}
	}

	/**
	 * @return true if the write lock was granted, false while a reader or writer holds the key
	 */
	public synchronized boolean requestWriteLock(K key) {
		// Any entry, reader count or writer mark, refuses the writer.
		if (holders.containsKey(key)) {
			return false;
		}
		holders.put(key, -1);
		return true;
	}

	public synchronized void releaseWriteLock(K key) {
		Integer count = holders.get(key);
		// Only a writer mark is cleared, so on a read-held key this call leaves the reader count
		// intact.
		if (count != null && count < 0) {
			holders.remove(key);
		}
	}
}
