package eu.brisario.commons.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that holds at most max entries; adding one more drops the least recently used. Not
 * thread-safe: wrap it in Collections.synchronizedMap for use from several threads.
 */
public class LruMap<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	private final int max;

	public LruMap(int max) {
		super(16, 0.75f, true);
		this.max = max;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > max;
	}
}
