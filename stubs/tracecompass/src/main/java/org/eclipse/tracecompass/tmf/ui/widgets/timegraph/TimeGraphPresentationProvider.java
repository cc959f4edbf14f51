// Stand-in for Trace Compass's TimeGraphPresentationProvider: maps time events to states.
package org.eclipse.tracecompass.tmf.ui.widgets.timegraph;

import org.eclipse.tracecompass.tmf.ui.widgets.timegraph.model.ITimeEvent;

/**
 * Gives the states a time graph shows and the state of each time event. This stand-in draws no
 * chart; the view lists entries with their event counts.
 */
public class TimeGraphPresentationProvider {

	public StateItem[] getStateTable() {
		return new StateItem[0];
	}

	public int getStateTableIndex(ITimeEvent event) {
		return 0;
	}
}
