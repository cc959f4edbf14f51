// Stand-in for Trace Compass's in-memory state system (no Trace Compass counterpart by this name):
// the attribute tree with one list of intervals per attribute.
package org.eclipse.tracecompass.statesystem.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.tracecompass.statesystem.core.exceptions.AttributeNotFoundException;
import org.eclipse.tracecompass.statesystem.core.exceptions.StateSystemDisposedException;
import org.eclipse.tracecompass.statesystem.core.interval.ITmfStateInterval;
import org.eclipse.tracecompass.statesystem.core.statevalue.ITmfStateValue;
import org.eclipse.tracecompass.statesystem.core.statevalue.TmfStateValue;

/**
 * The in-memory state system an analysis module builds. Every attribute starts null at the start
 * time; each change closes the ongoing interval at t - 1. A change at t before the ongoing
 * interval's start is applied at that start, and a change at the very start of the ongoing
 * interval replaces its value. Safe to read while it is being built.
 */
public class StateSystem implements ITmfStateSystemBuilder {

	private static final class Attribute {
		final String name;
		final Map<String, Integer> children = new LinkedHashMap<>();
		final List<ITmfStateInterval> intervals = new ArrayList<>();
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

	/**
	 * @param startTime
	 *            the first time covered
	 */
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

	/**
	 * Moves the current end time forward to t (the runner calls it for every event).
	 *
	 * @param t
	 *            a time reached by the build
	 */
	public synchronized void updateEndTime(long t) {
		endTime = Math.max(endTime, t);
	}

	/**
	 * Ends the build: the ongoing values last until endTime and waiters are released.
	 *
	 * @param end
	 *            the last time
	 */
	public void closeHistory(long end) {
		updateEndTime(end);
		built.countDown();
	}

	/**
	 * Marks the build as cancelled (or failed) and releases waiters.
	 */
	public void cancel() {
		cancelled = true;
		built.countDown();
	}

	/**
	 * Releases the state system; later queries fail.
	 */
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
		Map<String, Integer> level = roots;
		int quark = -1;
		for (String name : attribute) {
			Integer q = level.get(name);
			if (q == null) {
				throw new AttributeNotFoundException(String.join("/", attribute)); //$NON-NLS-1$
			}
			quark = q;
			level = attributes.get(q).children;
		}
		return quark;
	}

	@Override
	public synchronized int getQuarkAbsoluteAndAdd(String... attribute) {
		int quark = -1;
		for (String name : attribute) {
			quark = child(quark, name);
		}
		return quark;
	}

	@Override
	public synchronized List<Integer> getQuarks(String... pattern) {
		List<Integer> current = new ArrayList<>(List.of(-1));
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
			throw new StateSystemDisposedException("State system disposed"); //$NON-NLS-1$
		}
		Attribute a = attributes.get(attributeQuark);
		if (t >= a.start) {
			return new Interval(a.start, Math.max(t, endTime), attributeQuark, a.value);
		}
		List<ITmfStateInterval> list = a.intervals;
		int lo = 0;
		int hi = list.size() - 1;
		while (lo <= hi) {
			int mid = (lo + hi) >>> 1;
			ITmfStateInterval i = list.get(mid);
			if (t < i.getStartTime()) {
				hi = mid - 1;
			} else if (t > i.getEndTime()) {
				lo = mid + 1;
			} else {
				return i;
			}
		}
		long end = lo < list.size() ? list.get(lo).getStartTime() - 1 : a.start - 1;
		return new Interval(t, end, attributeQuark, TmfStateValue.nullValue());
	}

	private void modify(long t, @Nullable Object value, int quark) {
		Attribute a = attributes.get(quark);
		long time = Math.max(t, a.start);
		if (time > a.start) {
			a.intervals.add(new Interval(a.start, time - 1, quark, a.value));
			a.start = time;
		}
		a.value = TmfStateValue.newValue(value);
		endTime = Math.max(endTime, time);
	}

	private int depth(int quark) {
		Object v = attributes.get(quark).value.unboxValue();
		return v instanceof Integer ? (Integer) v : 0;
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
		for (int child : attributes.get(attributeQuark).children.values()) {
			removeAttribute(t, child);
		}
	}

	/** The quark of a child of quark (-1: the root), added when missing. */
	private int child(int quark, String name) {
		Map<String, Integer> level = quark < 0 ? roots : attributes.get(quark).children;
		Integer q = level.get(name);
		if (q == null) {
			q = attributes.size();
			attributes.add(new Attribute(name, startTime));
			level.put(name, q);
		}
		return q;
	}
}
