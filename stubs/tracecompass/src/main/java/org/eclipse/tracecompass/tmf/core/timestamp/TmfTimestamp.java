// Stand-in for Trace Compass's TmfTimestamp: a value with a decimal scale (-9 = nanoseconds).
package org.eclipse.tracecompass.tmf.core.timestamp;

import org.eclipse.jdt.annotation.Nullable;

/**
 * An immutable timestamp: value x 10^scale seconds.
 */
public class TmfTimestamp implements Comparable<TmfTimestamp> {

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

	public int getScale() {
		return scale;
	}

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

	@Override
	public String toString() {
		long ns = toNanos();
		return String.format("%s%d.%09d", ns < 0 ? "-" : "", Math.abs(ns / 1000000000L), Math.abs(ns % 1000000000L)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
