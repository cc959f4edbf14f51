// Stand-in for Trace Compass's TmfTraceRangeUpdatedSignal: a trace's time range has grown.
package org.eclipse.tracecompass.tmf.core.signal;

import org.eclipse.tracecompass.tmf.core.timestamp.TmfTimeRange;
import org.eclipse.tracecompass.tmf.core.trace.ITmfTrace;

/**
 * Tells the listeners that the given trace now covers the given range.
 */
public class TmfTraceRangeUpdatedSignal {

	private final Object source;
	private final ITmfTrace trace;
	private final TmfTimeRange range;

	public TmfTraceRangeUpdatedSignal(Object source, ITmfTrace trace, TmfTimeRange range) {
		this.source = source;
		this.trace = trace;
		this.range = range;
	}

	public Object getSource() {
		return source;
	}

	public ITmfTrace getTrace() {
		return trace;
	}

	public TmfTimeRange getRange() {
		return range;
	}
}
