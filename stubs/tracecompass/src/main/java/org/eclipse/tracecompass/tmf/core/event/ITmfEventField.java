// Stand-in for Trace Compass's ITmfEventField: a named value with sub-fields.
package org.eclipse.tracecompass.tmf.core.event;

import java.util.Collection;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A field of an event: integers are Long, integer arrays long[], text String.
 */
public interface ITmfEventField {

	/**
	 * @return the field name
	 */
	String getName();

	/**
	 * @return the value, or null for a structure
	 */
	@Nullable
	Object getValue();

	/**
	 * @return the value as displayed (base-16 integers as "0x" + lowercase hex)
	 */
	String getFormattedValue();

	/**
	 * @return the sub-fields
	 */
	Collection<? extends ITmfEventField> getFields();

	/**
	 * @param path
	 *            names of nested sub-fields
	 * @return the sub-field at that path, or null
	 */
	@Nullable
	ITmfEventField getField(String... path);
}
