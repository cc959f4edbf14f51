// Stand-in for Trace Compass's TmfTraceRangeUpdatedSignal: a trace's time range has grown.
package org.eclipse.tracecompass.tmf.core.signal;

import org.eclipse.tracecompass.tmf.core.timestamp.TmfTimeRange;
import org.eclipse.tracecompass.tmf.core.trace.ITmfTrace;

/**
 * Tells the listeners that the given trace now covers the given range.
 */
public class TmfTraceRangeUpdatedSignal {

	private final ITmfTrace trace;
	private final TmfTimeRange range;

	public TmfTraceRangeUpdatedSignal(Object source, ITmfTrace trace, TmfTimeRange range) {
		this.trace = trace;
		this.range = range;
	}

	public ITmfTrace getTrace() {
		return trace;
	}

	public TmfTimeRange getRange() {
		return range;
	}
}
