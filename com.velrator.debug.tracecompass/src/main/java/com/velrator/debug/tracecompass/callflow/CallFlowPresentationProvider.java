package com.velrator.debug.tracecompass.callflow;

import org.eclipse.swt.graphics.RGB;
import org.eclipse.tracecompass.tmf.ui.widgets.timegraph.StateItem;
import org.eclipse.tracecompass.tmf.ui.widgets.timegraph.TimeGraphPresentationProvider;
import org.eclipse.tracecompass.tmf.ui.widgets.timegraph.model.ITimeEvent;

/**
 * Presentation provider of the call flow view. Every time event of an address row is one run of
 * consecutive PC samples, so all events share a single state.
 */
public class CallFlowPresentationProvider extends TimeGraphPresentationProvider {

	private static final StateItem[] STATE_TABLE = {
			new StateItem(new RGB(0, 120, 200), Messages.CallFlowPresentationProvider_label) };

	@Override
	public StateItem[] getStateTable() {
		return STATE_TABLE;
	}

	@Override
	public int getStateTableIndex(ITimeEvent event) {
		return 0;
	}
}
