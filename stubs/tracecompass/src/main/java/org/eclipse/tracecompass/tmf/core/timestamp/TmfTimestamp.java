// Stand-in for Trace Compass's TmfTimestamp: a value with a decimal scale (-9 = nanoseconds).
package org.eclipse.tracecompass.tmf.core.timestamp;

import org.eclipse.jdt.annotation.Nullable;

/**
 * An immutable timestamp: value x 10^scale seconds.
 */
public class TmfTimestamp implements Comparable<TmfTimestamp> {

	/** The earliest possible time. */
	public static final TmfTimestamp BIG_BANG = new TmfTimestamp(Long.MIN_VALUE, -9);

	/** The latest possible time. */
	public static final TmfTimestamp BIG_CRUNCH = new TmfTimestamp(Long.MAX_VALUE, -9);

	private final long value;
	private final int scale;

	/**
	 * @param value
	 *            the value in units of 10^scale seconds
	 * @param scale
	 *            the decimal scale, -9 for nanoseconds
	 */
	public TmfTimestamp(long value, int scale) {
		this.value = value;
		this.scale = scale;
	}

	/**
	 * @param nanos
	 *            nanoseconds
	 * @return the timestamp
	 */
	public static TmfTimestamp fromNanos(long nanos) {
		return new TmfTimestamp(nanos, -9);
	}

	/**
	 * @return the value in units of the scale
	 */
	public long getValue() {
		return value;
	}

	/**
	 * @return the decimal scale
	 */
	public int getScale() {
		return scale;
	}

	/**
	 * @param offset
	 *            added after the conversion
	 * @param newScale
	 *            the wanted scale
	 * @return this time in the given scale, plus offset (BIG_BANG and BIG_CRUNCH stay as they are)
	 */
	public TmfTimestamp normalize(long offset, int newScale) {
		if (this == BIG_BANG || this == BIG_CRUNCH) {
			return this;
		}
		long v = value;
		for (int s = scale; s < newScale; s++) {
			v /= 10;
		}
		for (int s = scale; s > newScale; s--) {
			v *= 10;
		}
		return new TmfTimestamp(v + offset, newScale);
	}

	/**
	 * @return the time in nanoseconds
	 */
	public long toNanos() {
		return normalize(0, -9).getValue();
	}

	@Override
	public int compareTo(TmfTimestamp o) {
		return Long.compare(toNanos(), o.toNanos());
	}

	@Override
	public boolean equals(@Nullable Object obj) {
		return obj instanceof TmfTimestamp && compareTo((TmfTimestamp) obj) == 0;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(toNanos());
	}

	/** Seconds with nine decimals, e.g. "1.000000250". */
	@Override
	public String toString() {
		long ns = toNanos();
		return String.format("%s%d.%09d", ns < 0 ? "-" : "", Math.abs(ns / 1000000000L), Math.abs(ns % 1000000000L)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
