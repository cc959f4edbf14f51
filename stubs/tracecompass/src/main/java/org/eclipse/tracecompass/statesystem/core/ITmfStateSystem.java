// Stand-in for Trace Compass's ITmfStateSystem: read side of the in-memory state system.
package org.eclipse.tracecompass.statesystem.core;

import java.util.List;

import org.eclipse.tracecompass.statesystem.core.exceptions.AttributeNotFoundException;
import org.eclipse.tracecompass.statesystem.core.exceptions.StateSystemDisposedException;
import org.eclipse.tracecompass.statesystem.core.interval.ITmfStateInterval;

/**
 * An attribute tree (quarks addressed by absolute paths) whose attributes hold values over time.
 */
public interface ITmfStateSystem {

	/**
	 * @return the first time covered
	 */
	long getStartTime();

	/**
	 * @return the latest time built so far
	 */
	long getCurrentEndTime();

	/**
	 * @param timeout
	 *            milliseconds to wait at most
	 * @return true once the state system is completely built (or was cancelled)
	 */
	boolean waitUntilBuilt(long timeout);

	/**
	 * @return true when building was cancelled or failed
	 */
	boolean isCancelled();

	/**
	 * @param attribute
	 *            the path from the root
	 * @return its quark
	 * @throws AttributeNotFoundException
	 *             when no attribute has that path
	 */
	int getQuarkAbsolute(String... attribute) throws AttributeNotFoundException;

	/**
	 * @param pattern
	 *            a path from the root in which "*" matches any one attribute name
	 * @return the quarks of the matching attributes, in creation order per level
	 */
	List<Integer> getQuarks(String... pattern);

	/**
	 * @param attributeQuark
	 *            a quark
	 * @return the last element of its path
	 */
	String getAttributeName(int attributeQuark);

	/**
	 * @param t
	 *            a time
	 * @param attributeQuark
	 *            a quark
	 * @return the interval of that attribute containing t (null-valued gaps included)
	 * @throws StateSystemDisposedException
	 *             when the state system was disposed
	 */
	ITmfStateInterval querySingleState(long t, int attributeQuark) throws StateSystemDisposedException;
}
