/*
 * Tracks filled byte spans in a map sorted by start. Each add merges the new span with every span
 * it touches, so no two entries are adjacent or overlapping. Both queries rely on that and read
 * only the nearest floor entry.
 */
package biz.pelterix.scan.range;

import java.util.Map;
import java.util.TreeMap;

/**
 * The byte spans that are present, such as those already copied into a cache. Adjacent and
 * overlapping spans are joined. Thread-safe.
 */
public class RangeSet {

	/**
	 * Start of each span to its end (exclusive); the spans do not touch.
	 */
	private final TreeMap<Long, Long> spans = new TreeMap<>();

	/**
	 * The number of bytes present from position on without a gap; 0 if position is missing.
	 */
	public synchronized long getAvailableLength(long position) {
		Map.Entry<Long, Long> span = spans.floorEntry(position);
		// Example: with spans {0→100}, position 40 gives 60, and position 100 gives 0 because the
		// end is exclusive.
		return span != null && span.getValue() > position ? span.getValue() - position : 0;
	}

	/**
	 * The first missing span at or after position: it runs up to the next present span, or has
	 * length Long.MAX_VALUE when none follows.
	 */
	public synchronized Range getMissingRange(long position) {
		Map.Entry<Long, Long> span = spans.floorEntry(position);
		// Inside a present span the hole starts at that span's end; otherwise it starts at
		// position itself.
		long start = span != null && span.getValue() > position ? span.getValue() : position;
		Long next = spans.higherKey(start);
		return new Range(start, next == null ? Long.MAX_VALUE : next - start);
	}

	/**
	 * Marks count bytes from start as present.
	 */
	public synchronized void add(long start, int count) {
		if (count <= 0) {
			return;
		}
		long end = start + count;
		Map.Entry<Long, Long> before = spans.floorEntry(start);
		// The >= test lets a span ending exactly at start merge: {0→10} plus add(10, 5) becomes
		// {0→15}.
		if (before != null && before.getValue() >= start) {
			start = before.getKey();
			end = Math.max(end, before.getValue());
		}
		Map.Entry<Long, Long> after = spans.ceilingEntry(start);
		// Swallows every span that starts at or before the new end. After a left merge,
		// ceilingEntry(start) also removes the left span itself, which the put below writes back
		// widened.
		while (after != null && after.getKey() <= end) {
			end = Math.max(end, after.getValue());
			spans.remove(after.getKey());
			after = spans.ceilingEntry(start);
		}
		spans.put(start, end);
	}
}
