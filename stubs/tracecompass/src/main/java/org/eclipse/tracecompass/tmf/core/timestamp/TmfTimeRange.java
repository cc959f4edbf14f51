// Stand-in for Trace Compass's TmfTimeRange: a start and an end timestamp.
package org.eclipse.tracecompass.tmf.core.timestamp;

/**
 * A time range, both ends inclusive.
 */
public class TmfTimeRange {

	private final TmfTimestamp start;
	private final TmfTimestamp end;

	public TmfTimeRange(TmfTimestamp start, TmfTimestamp end) {
		this.start = start;
		this.end = end;
	}

	public TmfTimestamp getStartTime() {
		return start;
	}

	public TmfTimestamp getEndTime() {
		return end;
	}
}
