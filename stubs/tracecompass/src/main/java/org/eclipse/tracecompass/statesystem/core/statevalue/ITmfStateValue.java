// Stand-in for Trace Compass's ITmfStateValue: a value held by a state system attribute.
package org.eclipse.tracecompass.statesystem.core.statevalue;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A value of a state system attribute (string, integer, long, double or null).
 */
public interface ITmfStateValue {

	boolean isNull();

	@Nullable
	Object unboxValue();
}
