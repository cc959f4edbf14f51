// Stand-in for Trace Compass's TimeEvent: a plain time event.
package org.eclipse.tracecompass.tmf.ui.widgets.timegraph.model;

/**
 * A time event with an entry, a start time and a duration.
 */
public class TimeEvent implements ITimeEvent {

	private final ITimeGraphEntry entry;
	private final long time;
	private final long duration;

	public TimeEvent(ITimeGraphEntry entry, long time, long duration) {
		this.entry = entry;
		this.time = time;
		this.duration = duration;
	}

	@Override
	public ITimeGraphEntry getEntry() {
		return entry;
	}

	@Override
	public long getTime() {
		return time;
	}

	@Override
	public long getDuration() {
		return duration;
	}
}
