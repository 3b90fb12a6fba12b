/*
 * Decides for each string key whether a request may go ahead, using System.nanoTime stamps and a
 * set of keys marked in flight. A key never recorded is allowed without being marked. A recorded
 * key is allowed, and marked in flight, only once more than minIntervalNanos has passed.
 * recordRequest stamps the key and clears its mark, forget drops both, and every method locks the
 * instance.
 */
package biz.pelterix.android.commons.preview;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class RequestThrottle {

    private final Map<String, Long> lastRequestTimes = new HashMap<String, Long>();
    private final Set<String> inFlight = new HashSet<String>();
    private final long minIntervalNanos;

    RequestThrottle(long minIntervalNanos) {
        this.minIntervalNanos = minIntervalNanos;
    }

    synchronized void recordRequest(String key) {
        lastRequestTimes.put(key, System.nanoTime());
        inFlight.remove(key);
    }

    synchronized void forget(String key) {
        lastRequestTimes.remove(key);
        inFlight.remove(key);
    }

    synchronized boolean allowRequest(String key) {
        if (inFlight.contains(key)) {
            return false;
        }
        Long last = lastRequestTimes.get(key);
        if (last == null) {
            return true;
        }
        if (System.nanoTime() - last > minIntervalNanos) {
            inFlight.add(key);
            return true;
        }
        return false;
    }

}
