// Stand-in for Trace Compass's ITmfStateSystemBuilder: write side of the in-memory state system.
package org.eclipse.tracecompass.statesystem.core;

import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.tracecompass.statesystem.core.statevalue.ITmfStateValue;

/**
 * Adds attributes and changes their values at given times.
 */
public interface ITmfStateSystemBuilder extends ITmfStateSystem {

	int getQuarkAbsoluteAndAdd(String... attribute);

	void pushAttribute(long t, @Nullable Object value, int attributeQuark);

	@Nullable
	ITmfStateValue popAttribute(long t, int attributeQuark);

	void removeAttribute(long t, int attributeQuark);
}
