// Stand-in for Trace Compass's ITmfTrace: a trace, its events and their aspects.
package org.eclipse.tracecompass.tmf.core.trace;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.tracecompass.tmf.core.event.ITmfEvent;
import org.eclipse.tracecompass.tmf.core.event.aspect.ITmfEventAspect;
import org.eclipse.tracecompass.tmf.core.exceptions.TmfTraceException;
import org.eclipse.tracecompass.tmf.core.timestamp.TmfTimestamp;

/**
 * A trace. Unlike Trace Compass, the stand-in holds all events in memory ({@link #getEvents()}).
 */
public interface ITmfTrace {

	IStatus validate(IProject project, String path);

	void initTrace(@Nullable IResource resource, String path, Class<? extends ITmfEvent> type) throws TmfTraceException;

	@Nullable
	IResource getResource();

	String getName();

	String getPath();

	String getTraceTypeId();

	TmfTimestamp getStartTime();

	TmfTimestamp getEndTime();

	Iterable<ITmfEventAspect<?>> getEventAspects();

	List<ITmfEvent> getEvents();

	void dispose();
}
