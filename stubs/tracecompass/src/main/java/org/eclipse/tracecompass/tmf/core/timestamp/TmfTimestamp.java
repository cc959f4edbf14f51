// Stand-in for Trace Compass's TmfTimestamp: a value with a decimal scale (-9 = nanoseconds).
package org.eclipse.tracecompass.tmf.core.timestamp;

/**
 * An immutable timestamp: value x 10^scale seconds.
 */
public class TmfTimestamp {

	public static final TmfTimestamp BIG_BANG = new TmfTimestamp(Long.MIN_VALUE, -9);

	public static final TmfTimestamp BIG_CRUNCH = new TmfTimestamp(Long.MAX_VALUE, -9);

	private final long value;
	private final int scale;

	public TmfTimestamp(long value, int scale) {
		this.value = value;
		this.scale = scale;
	}

	public static TmfTimestamp fromNanos(long nanos) {
		return new TmfTimestamp(nanos, -9);
	}

	public long getValue() {
		return value;
	}

	/** This time in the given scale, plus offset (BIG_BANG and BIG_CRUNCH stay as they are). */
	public TmfTimestamp normalize(long offset, int newScale) {
		long v = value;
		for (int s = scale; s != newScale && this != BIG_BANG && this != BIG_CRUNCH; s += s < newScale ? 1 : -1) {
			v = s < newScale ? v / 10 : v * 10;
		}
		return this == BIG_BANG || this == BIG_CRUNCH ? this : new TmfTimestamp(v + offset, newScale);
	}

	public long toNanos() {
		return normalize(0, -9).getValue();
	}

	/** Seconds with nine decimals, e.g. "1.000000250". */
	@Override
	public String toString() {
		long ns = toNanos();
		return String.format("%d.%09d", ns / 1000000000L, Math.abs(ns % 1000000000L)); //$NON-NLS-1$
	}
}
