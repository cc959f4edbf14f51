// Stand-in for Trace Compass's ITmfEventAspect: one column of information taken from an event.
package org.eclipse.tracecompass.tmf.core.event.aspect;

import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.tracecompass.tmf.core.event.ITmfEvent;

/**
 * Resolves one piece of information (shown as a table column) from an event.
 *
 * @param <T>
 *            the type of the resolved value
 */
public interface ITmfEventAspect<T> {

	String getName();

	String getHelpText();

	@Nullable
	T resolve(ITmfEvent event);
}
