// Stand-in for Trace Compass's ITimeGraphEntry: a row of a time graph.
package org.eclipse.tracecompass.tmf.ui.widgets.timegraph.model;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A named row with child rows and time events.
 */
public interface ITimeGraphEntry {

	String getName();

	long getStartTime();

	long getEndTime();

	@Nullable
	ITimeGraphEntry getParent();

	List<? extends ITimeGraphEntry> getChildren();

	Iterator<ITimeEvent> getTimeEventsIterator();
}
