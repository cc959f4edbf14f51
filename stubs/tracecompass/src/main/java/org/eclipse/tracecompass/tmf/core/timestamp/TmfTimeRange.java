// Stand-in for Trace Compass's TmfTimeRange: a start and an end timestamp.
package org.eclipse.tracecompass.tmf.core.timestamp;

/**
 * A time range, both ends inclusive.
 */
public class TmfTimeRange {

	private final TmfTimestamp start;
	private final TmfTimestamp end;

	/**
	 * @param start
	 *            the first time
	 * @param end
	 *            the last time
	 */
	public TmfTimeRange(TmfTimestamp start, TmfTimestamp end) {
		this.start = start;
		this.end = end;
	}

	/**
	 * @return the first time
	 */
	public TmfTimestamp getStartTime() {
		return start;
	}

	/**
	 * @return the last time
	 */
	public TmfTimestamp getEndTime() {
		return end;
	}
}
