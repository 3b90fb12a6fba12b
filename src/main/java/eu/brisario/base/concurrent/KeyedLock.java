/*
 * Gives each key one semaphore with a single permit, created on first use inside a synchronized
 * lookup so two threads never get different semaphores for one key. Waiting happens outside that
 * monitor, so other keys stay usable while one is held.
 */
package eu.brisario.base.concurrent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * One lock per key. Not reentrant, and not bound to a thread: the holder may unlock from another
 * thread (for example when a stream opened under the lock is closed there).
 */
public class KeyedLock<K> {

	private final Map<K, Semaphore> locks = new HashMap<>();

	/**
	 * Lookup and insert form one step under this object's monitor.
	 */
	private synchronized Semaphore get(K key) {
		Semaphore lock = locks.get(key);
		if (lock == null) {
			lock = new Semaphore(1);
			locks.put(key, lock);
		}
		return lock;
	}

	/**
	 * Waits until the key is free and takes it.
	 */
	public void lock(K key) throws InterruptedException {
		get(key).acquire();
	}

	/**
	 * Frees the key.
	 */
	public void unlock(K key) {
		get(key).release();
	}
}
