// Stand-in for Trace Compass's in-memory state system backend (no counterpart by this name).
package org.eclipse.tracecompass.statesystem.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.tracecompass.statesystem.core.exceptions.AttributeNotFoundException;
import org.eclipse.tracecompass.statesystem.core.exceptions.StateSystemDisposedException;
import org.eclipse.tracecompass.statesystem.core.interval.ITmfStateInterval;
import org.eclipse.tracecompass.statesystem.core.statevalue.ITmfStateValue;
import org.eclipse.tracecompass.statesystem.core.statevalue.TmfStateValue;

/**
 * The state system an analysis module builds, safe to read while it is built. Every attribute is
 * null from the start time on; a change at t closes the ongoing interval at t - 1. A change
 * before the ongoing interval's start is applied at that start, and a change at that very start
 * replaces the ongoing value. The ongoing interval lasts until the current end time.
 */
public class StateSystem implements ITmfStateSystemBuilder {

	private static final class Attribute {
		final String name;
		final Map<String, Integer> children = new LinkedHashMap<>();
		final TreeMap<Long, ITmfStateInterval> intervals = new TreeMap<>();
		long start;
		TmfStateValue value = TmfStateValue.nullValue();

		Attribute(String name, long start) {
			this.name = name;
			this.start = start;
		}
	}

	private record Interval(long getStartTime, long getEndTime, int getAttribute, ITmfStateValue getStateValue) implements ITmfStateInterval {
	}

	private final List<Attribute> attributes = new ArrayList<>();
	private final Map<String, Integer> roots = new LinkedHashMap<>();
	private final CountDownLatch built = new CountDownLatch(1);
	private final long startTime;
	private long endTime;
	private volatile boolean cancelled;
	private volatile boolean disposed;

	public StateSystem(long startTime) {
		this.startTime = startTime;
		this.endTime = startTime;
	}

	@Override
	public long getStartTime() {
		return startTime;
	}

	@Override
	public synchronized long getCurrentEndTime() {
		return endTime;
	}

	/** Moves the current end time forward to t. */
	public synchronized void updateEndTime(long t) {
		endTime = Math.max(endTime, t);
	}

	/** Ends the build at the given end time. */
	public void closeHistory(long end) {
		updateEndTime(end);
		built.countDown();
	}

	/** Ends the build as cancelled (or failed), unless it is built already. */
	public void cancel() {
		if (built.getCount() > 0) {
			cancelled = true;
			built.countDown();
		}
	}

	public void dispose() {
		disposed = true;
		cancel();
	}

	@Override
	public boolean waitUntilBuilt(long timeout) {
		try {
			return built.await(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return built.getCount() == 0;
		}
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public synchronized int getQuarkAbsolute(String... attribute) throws AttributeNotFoundException {
		List<Integer> quarks = getQuarks(attribute);
		if (quarks.isEmpty() || attribute.length == 0) {
			throw new AttributeNotFoundException(String.join("/", attribute)); //$NON-NLS-1$
		}
		return quarks.get(0);
	}

	@Override
	public synchronized int getQuarkAbsoluteAndAdd(String... attribute) {
		int quark = -1;
		for (String name : attribute) {
			quark = child(quark, name);
		}
		return quark;
	}

	/** "*" matches any name (in a getQuarkAbsolute path too). */
	@Override
	public synchronized List<Integer> getQuarks(String... pattern) {
		List<Integer> current = List.of(-1);
		for (String name : pattern) {
			List<Integer> next = new ArrayList<>();
			for (int q : current) {
				Map<String, Integer> level = q < 0 ? roots : attributes.get(q).children;
				if ("*".equals(name)) { //$NON-NLS-1$
					next.addAll(level.values());
				} else if (level.containsKey(name)) {
					next.add(level.get(name));
				}
			}
			current = next;
		}
		return current;
	}

	@Override
	public synchronized String getAttributeName(int attributeQuark) {
		return attributes.get(attributeQuark).name;
	}

	@Override
	public synchronized ITmfStateInterval querySingleState(long t, int attributeQuark) throws StateSystemDisposedException {
		if (disposed) {
			throw new StateSystemDisposedException("Disposed"); //$NON-NLS-1$
		}
		Attribute a = attributes.get(attributeQuark);
		if (t >= a.start) {
			return new Interval(a.start, Math.max(t, endTime), attributeQuark, a.value);
		}
		return t < startTime ? new Interval(t, startTime - 1, attributeQuark, TmfStateValue.nullValue()) : a.intervals.floorEntry(t).getValue();
	}

	private void modify(long t, @Nullable Object value, int quark) {
		Attribute a = attributes.get(quark);
		long time = Math.max(t, a.start);
		if (time > a.start) {
			a.intervals.put(a.start, new Interval(a.start, time - 1, quark, a.value));
			a.start = time;
		}
		a.value = TmfStateValue.newValue(value);
		endTime = Math.max(endTime, time);
	}

	private int depth(int quark) {
		return attributes.get(quark).value.unboxValue() instanceof Integer depth ? depth : 0;
	}

	@Override
	public synchronized void pushAttribute(long t, @Nullable Object value, int attributeQuark) {
		int depth = depth(attributeQuark) + 1;
		modify(t, depth, attributeQuark);
		modify(t, value, child(attributeQuark, String.valueOf(depth)));
	}

	@Override
	public synchronized @Nullable ITmfStateValue popAttribute(long t, int attributeQuark) {
		int depth = depth(attributeQuark);
		if (depth == 0) {
			return null;
		}
		int sub = child(attributeQuark, String.valueOf(depth));
		ITmfStateValue popped = attributes.get(sub).value;
		modify(t, null, sub);
		modify(t, depth == 1 ? null : depth - 1, attributeQuark);
		return popped;
	}

	@Override
	public synchronized void removeAttribute(long t, int attributeQuark) {
		modify(t, null, attributeQuark);
		attributes.get(attributeQuark).children.values().forEach(child -> removeAttribute(t, child));
	}

	/** The quark of a child of quark (-1: the root), added when missing. */
	private int child(int quark, String name) {
		Map<String, Integer> level = quark < 0 ? roots : attributes.get(quark).children;
		return level.computeIfAbsent(name, n -> {
			attributes.add(new Attribute(n, startTime));
			return attributes.size() - 1;
		});
	}
}
