// Stand-in for Trace Compass's ITmfStateSystemBuilder: write side of the in-memory state system.
package org.eclipse.tracecompass.statesystem.core;

import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.tracecompass.statesystem.core.statevalue.ITmfStateValue;

/**
 * Adds attributes and changes their values at given times.
 */
public interface ITmfStateSystemBuilder extends ITmfStateSystem {

	/**
	 * @param attribute
	 *            the path from the root
	 * @return the quark of that attribute, created with its parents when missing
	 */
	int getQuarkAbsoluteAndAdd(String... attribute);

	/**
	 * Pushes a value on the stack of an attribute: its own value becomes the stack depth and the
	 * sub-attribute named after the depth ("1", "2", ...) takes the value.
	 *
	 * @param t
	 *            the time of the push
	 * @param value
	 *            the value pushed
	 * @param attributeQuark
	 *            the stack attribute
	 */
	void pushAttribute(long t, @Nullable Object value, int attributeQuark);

	/**
	 * @param t
	 *            the time of the pop
	 * @param attributeQuark
	 *            the stack attribute
	 * @return the popped value, or null when the stack is empty
	 */
	@Nullable
	ITmfStateValue popAttribute(long t, int attributeQuark);

	/**
	 * Sets the attribute and all its sub-attributes to null.
	 *
	 * @param t
	 *            the time of the change
	 * @param attributeQuark
	 *            the attribute
	 */
	void removeAttribute(long t, int attributeQuark);
}
