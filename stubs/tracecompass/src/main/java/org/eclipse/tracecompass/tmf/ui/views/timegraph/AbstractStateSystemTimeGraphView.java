// Stand-in for Trace Compass's AbstractStateSystemTimeGraphView.
package org.eclipse.tracecompass.tmf.ui.views.timegraph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.tracecompass.statesystem.core.ITmfStateSystem;
import org.eclipse.tracecompass.statesystem.core.interval.ITmfStateInterval;
import org.eclipse.tracecompass.tmf.core.trace.ITmfTrace;
import org.eclipse.tracecompass.tmf.ui.widgets.timegraph.TimeGraphPresentationProvider;
import org.eclipse.tracecompass.tmf.ui.widgets.timegraph.model.ITimeEvent;
import org.eclipse.tracecompass.tmf.ui.widgets.timegraph.model.TimeGraphEntry;

/**
 * A time graph view that also files its entries by state system.
 */
public abstract class AbstractStateSystemTimeGraphView extends AbstractTimeGraphView {

	private final Map<ITmfStateSystem, List<TimeGraphEntry>> ssEntries = new HashMap<>();

	public AbstractStateSystemTimeGraphView(String id, TimeGraphPresentationProvider pres) {
		super(id, pres);
	}

	/** Time events for zoomed drawing: never called, this stand-in draws no chart. */
	protected abstract @Nullable List<ITimeEvent> getEventList(TimeGraphEntry entry, ITmfStateSystem ss, List<List<ITmfStateInterval>> fullStates,
			@Nullable List<ITmfStateInterval> prevFullState, IProgressMonitor monitor);

	protected @Nullable List<TimeGraphEntry> getEntryList(ITmfStateSystem ss) {
		synchronized (ssEntries) {
			List<TimeGraphEntry> list = ssEntries.get(ss);
			return list == null ? null : new ArrayList<>(list);
		}
	}

	protected void addToEntryList(ITmfTrace parentTrace, ITmfStateSystem ss, List<TimeGraphEntry> list) {
		synchronized (ssEntries) {
			ssEntries.computeIfAbsent(ss, k -> new ArrayList<>()).addAll(list);
		}
		addToEntryList(parentTrace, list);
	}

	@Override
	protected void clearEntries() {
		super.clearEntries();
		synchronized (ssEntries) {
			ssEntries.clear();
		}
	}
}
