// Stand-in for Trace Compass's ITmfEvent: one event of a trace.
package org.eclipse.tracecompass.tmf.core.event;

import org.eclipse.tracecompass.tmf.core.timestamp.TmfTimestamp;
import org.eclipse.tracecompass.tmf.core.trace.ITmfTrace;

/**
 * A trace event: its trace, time, name and content fields.
 */
public interface ITmfEvent {

	/**
	 * @return the trace the event belongs to
	 */
	ITmfTrace getTrace();

	/**
	 * @return the time of the event
	 */
	TmfTimestamp getTimestamp();

	/**
	 * @return the event (type) name
	 */
	String getName();

	/**
	 * @return the root field, whose sub-fields are the event's fields
	 */
	ITmfEventField getContent();
}
