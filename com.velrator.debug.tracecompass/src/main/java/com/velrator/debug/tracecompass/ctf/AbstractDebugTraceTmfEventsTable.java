/*
 * An abstract events table that only forwards its parent, cache size and aspects to TmfEventsTable
 * and adds no behaviour of its own.
 */
package com.velrator.debug.tracecompass.ctf;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.tracecompass.tmf.core.event.aspect.ITmfEventAspect;
import org.eclipse.tracecompass.tmf.ui.viewers.events.TmfEventsTable;

public abstract class AbstractDebugTraceTmfEventsTable extends TmfEventsTable {

    public AbstractDebugTraceTmfEventsTable(Composite parent, int cacheSize, Iterable<ITmfEventAspect<?>> aspects) {
		super(parent, cacheSize, aspects);
	}

}
