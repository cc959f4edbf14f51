// Stand-in for Trace Compass's ITmfStateInterval: one value of one attribute over a time range.
package org.eclipse.tracecompass.statesystem.core.interval;

import org.eclipse.tracecompass.statesystem.core.statevalue.ITmfStateValue;

/**
 * The value an attribute holds from its start time to its end time, both inclusive.
 */
public interface ITmfStateInterval {

	long getStartTime();

	long getEndTime();

	int getAttribute();

	ITmfStateValue getStateValue();
}
