// Stand-in for Trace Compass's TimeGraphEntry: a plain time graph row.
package org.eclipse.tracecompass.tmf.ui.widgets.timegraph.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A time graph row; safe to read while a build job is adding children and events.
 */
public class TimeGraphEntry implements ITimeGraphEntry {

	private final String name;
	private final List<TimeGraphEntry> children = new ArrayList<>();
	private final List<ITimeEvent> events = new ArrayList<>();
	private volatile @Nullable TimeGraphEntry parent;
	private final long startTime;
	private long endTime;

	public TimeGraphEntry(String name, long startTime, long endTime) {
		this.name = name;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public long getStartTime() {
		return startTime;
	}

	@Override
	public synchronized long getEndTime() {
		return endTime;
	}

	public synchronized void updateEndTime(long time) {
		endTime = Math.max(endTime, time);
	}

	@Override
	public @Nullable TimeGraphEntry getParent() {
		return parent;
	}

	public synchronized void addChild(TimeGraphEntry child) {
		child.parent = this;
		children.add(child);
	}

	@Override
	public synchronized List<TimeGraphEntry> getChildren() {
		return new ArrayList<>(children);
	}

	/**
	 * This only appends the event; in Trace Compass, addEvent also widens the entry's start and
	 * end times to cover the event.
	 */
	public synchronized void addEvent(ITimeEvent event) {
		events.add(event);
	}

	@Override
	public synchronized Iterator<ITimeEvent> getTimeEventsIterator() {
		return new ArrayList<>(events).iterator();
	}

	public synchronized int getTimeEventCount() {
		return events.size();
	}

	@Override
	public String toString() {
		return name;
	}
}
