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

	/**
	 * @return the name (the column header)
	 */
	String getName();

	/**
	 * @return a description (the column tooltip)
	 */
	String getHelpText();

	/**
	 * @param event
	 *            an event
	 * @return the value for that event, or null
	 */
	@Nullable
	T resolve(ITmfEvent event);
}
