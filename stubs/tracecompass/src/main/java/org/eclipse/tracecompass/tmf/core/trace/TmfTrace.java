// Stand-in for Trace Compass's TmfTrace: the base of traces, holding their events in memory.
package org.eclipse.tracecompass.tmf.core.trace;

import java.io.File;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.tracecompass.tmf.core.event.ITmfEvent;
import org.eclipse.tracecompass.tmf.core.event.aspect.ITmfEventAspect;
import org.eclipse.tracecompass.tmf.core.event.aspect.TmfBaseAspects;
import org.eclipse.tracecompass.tmf.core.exceptions.TmfTraceException;
import org.eclipse.tracecompass.tmf.core.statesystem.TmfStateSystemAnalysisModule;
import org.eclipse.tracecompass.tmf.core.timestamp.TmfTimestamp;

/**
 * A trace whose events are held in a list, in time order; start and end time are those of the
 * first and last event (0 without events). A host makes an in-memory trace by subclassing it,
 * calling {@link #initTrace} (the resource may be null) and {@link #setEvents}.
 */
public abstract class TmfTrace implements ITmfTrace {

	private static final List<Consumer<Object>> LISTENERS = new CopyOnWriteArrayList<>();

	private @Nullable IResource resource;
	private String path = ""; //$NON-NLS-1$
	private String name = ""; //$NON-NLS-1$
	private @Nullable String traceTypeId;
	private volatile List<ITmfEvent> events = List.of();

	@Override
	public void initTrace(@Nullable IResource traceResource, String tracePath, Class<? extends ITmfEvent> type) throws TmfTraceException {
		resource = traceResource;
		path = tracePath;
		name = traceResource != null ? traceResource.getName() : new File(tracePath).getName();
	}

	/** Stand-in: sets the events, in time order. */
	public void setEvents(List<? extends ITmfEvent> newEvents) {
		events = List.copyOf(newEvents);
	}

	@Override
	public List<ITmfEvent> getEvents() {
		return events;
	}

	@Override
	public @Nullable IResource getResource() {
		return resource;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public TmfTimestamp getStartTime() {
		List<ITmfEvent> list = events;
		return list.isEmpty() ? TmfTimestamp.fromNanos(0) : list.get(0).getTimestamp();
	}

	@Override
	public TmfTimestamp getEndTime() {
		List<ITmfEvent> list = events;
		return list.isEmpty() ? TmfTimestamp.fromNanos(0) : list.get(list.size() - 1).getTimestamp();
	}

	/** Stand-in: the id of the trace type it is opened as. */
	public void setTraceTypeId(String id) {
		traceTypeId = id;
	}

	/** The id set when opened, else the class name. */
	@Override
	public String getTraceTypeId() {
		return traceTypeId != null ? traceTypeId : getClass().getName();
	}

	@Override
	public Iterable<ITmfEventAspect<?>> getEventAspects() {
		return List.of(TmfBaseAspects.getTimestampAspect(), TmfBaseAspects.getEventTypeAspect(), TmfBaseAspects.getContentsAspect());
	}

	@Override
	public void dispose() {
		TmfStateSystemAnalysisModule.disposeModules(this);
	}

	/** Hands a signal to every signal listener, later on another thread. */
	public void broadcastAsync(Object signal) {
		CompletableFuture.runAsync(() -> LISTENERS.forEach(l -> l.accept(signal)));
	}

	/** Stand-in: listens to the signals of {@link #broadcastAsync}. */
	public static void addSignalListener(Consumer<Object> listener) {
		LISTENERS.add(listener);
	}

	public static void removeSignalListener(Consumer<Object> listener) {
		LISTENERS.remove(listener);
	}
}
