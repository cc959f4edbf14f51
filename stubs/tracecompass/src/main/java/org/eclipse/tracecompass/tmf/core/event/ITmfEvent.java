// Stand-in for Trace Compass's ITmfEvent: one event of a trace.
package org.eclipse.tracecompass.tmf.core.event;

import org.eclipse.tracecompass.tmf.core.timestamp.TmfTimestamp;
import org.eclipse.tracecompass.tmf.core.trace.ITmfTrace;

/**
 * A trace event: its trace, time, name and content fields.
 */
public interface ITmfEvent {

	ITmfTrace getTrace();

	TmfTimestamp getTimestamp();

	String getName();

	ITmfEventField getContent();
}
