// Stand-in for Trace Compass's ITimeEvent: one event (a state over a time range) of an entry.
package org.eclipse.tracecompass.tmf.ui.widgets.timegraph.model;

/**
 * A time event of a time graph entry.
 */
public interface ITimeEvent {

	ITimeGraphEntry getEntry();

	long getTime();

	long getDuration();
}
