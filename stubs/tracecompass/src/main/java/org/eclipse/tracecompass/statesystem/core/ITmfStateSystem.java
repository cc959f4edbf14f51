// Stand-in for Trace Compass's ITmfStateSystem: read side of the in-memory state system.
package org.eclipse.tracecompass.statesystem.core;

import java.util.List;

import org.eclipse.tracecompass.statesystem.core.exceptions.AttributeNotFoundException;
import org.eclipse.tracecompass.statesystem.core.exceptions.StateSystemDisposedException;
import org.eclipse.tracecompass.statesystem.core.interval.ITmfStateInterval;

/**
 * An attribute tree (quarks addressed by absolute paths) whose attributes hold values over time.
 */
public interface ITmfStateSystem {

	long getStartTime();

	long getCurrentEndTime();

	boolean waitUntilBuilt(long timeout);

	boolean isCancelled();

	int getQuarkAbsolute(String... attribute) throws AttributeNotFoundException;

	List<Integer> getQuarks(String... pattern);

	String getAttributeName(int attributeQuark);

	ITmfStateInterval querySingleState(long t, int attributeQuark) throws StateSystemDisposedException;
}
