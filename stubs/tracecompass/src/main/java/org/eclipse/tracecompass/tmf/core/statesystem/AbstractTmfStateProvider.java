// Stand-in for Trace Compass's AbstractTmfStateProvider: hands each event to eventHandle.
package org.eclipse.tracecompass.tmf.core.statesystem;

import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.tracecompass.statesystem.core.ITmfStateSystemBuilder;
import org.eclipse.tracecompass.tmf.core.event.ITmfEvent;
import org.eclipse.tracecompass.tmf.core.trace.ITmfTrace;

/**
 * A state provider whose subclass handles one event at a time.
 */
public abstract class AbstractTmfStateProvider implements ITmfStateProvider {

	private final ITmfTrace trace;
	private @Nullable ITmfStateSystemBuilder ssb;

	public AbstractTmfStateProvider(ITmfTrace trace, String id) {
		this.trace = trace;
	}

	@Override
	public ITmfTrace getTrace() {
		return trace;
	}

	protected @Nullable ITmfStateSystemBuilder getStateSystemBuilder() {
		return ssb;
	}

	@Override
	public void assignTargetStateSystem(ITmfStateSystemBuilder builder) {
		ssb = builder;
	}

	@Override
	public void processEvent(ITmfEvent event) {
		eventHandle(event);
	}

	protected abstract void eventHandle(ITmfEvent event);
}
