package com.velrator.debug.tracecompass.callflow;

import com.velrator.cdt.dsf.gdb.service.command.FunctionObject;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.tracecompass.tmf.core.trace.ITmfTrace;
import org.eclipse.tracecompass.tmf.ui.widgets.timegraph.model.TimeGraphEntry;

/**
 * Time graph row for one function, labelled with the function's name.
 */
public class CallflowEntry extends TimeGraphEntry {
	private final @NonNull ITmfTrace trace;
	private final @NonNull FunctionObject function;

	/**
	 * Callflow Entry
	 *
	 * @param trace    Trace
	 * @param function the function
	 * @param startTime start time
	 * @param endTime end time
	 */
	public CallflowEntry(@NonNull ITmfTrace trace, @NonNull FunctionObject function, long startTime, long endTime) {
		super(function.getFunctionName(), startTime, endTime);
		// Trace and function are fixed for the entry's lifetime and must be non-null.
		this.function = function;
		this.trace = trace;
	}
}
