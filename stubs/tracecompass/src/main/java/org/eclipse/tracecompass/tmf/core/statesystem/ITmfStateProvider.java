// Stand-in for Trace Compass's ITmfStateProvider: turns a trace's events into state changes.
package org.eclipse.tracecompass.tmf.core.statesystem;

import org.eclipse.tracecompass.statesystem.core.ITmfStateSystemBuilder;
import org.eclipse.tracecompass.tmf.core.event.ITmfEvent;
import org.eclipse.tracecompass.tmf.core.trace.ITmfTrace;

/**
 * Fills a state system from the events of a trace.
 */
public interface ITmfStateProvider {

	int getVersion();

	ITmfStateProvider getNewInstance();

	ITmfTrace getTrace();

	void assignTargetStateSystem(ITmfStateSystemBuilder ssb);

	void processEvent(ITmfEvent event);
}
