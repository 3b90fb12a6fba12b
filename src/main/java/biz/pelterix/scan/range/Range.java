/*
 * Builds the immutable pair returned by RangeSet.getMissingRange; for an open end, start plus
 * length overflows, so test the length itself.
 */
package biz.pelterix.scan.range;

/**
 * A span of bytes: its first position and its length (Long.MAX_VALUE when it has no end).
 */
public class Range {

	public final long start;

	public final long length;

	public Range(long start, long length) {
		this.start = start;
		this.length = length;
	}
}
