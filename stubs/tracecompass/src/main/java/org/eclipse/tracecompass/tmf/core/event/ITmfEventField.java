// Stand-in for Trace Compass's ITmfEventField: a named value with sub-fields.
package org.eclipse.tracecompass.tmf.core.event;

import java.util.Collection;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A field of an event: integers are Long, integer arrays long[], text String.
 */
public interface ITmfEventField {

	String getName();

	@Nullable
	Object getValue();

	String getFormattedValue();

	Collection<? extends ITmfEventField> getFields();

	@Nullable
	ITmfEventField getField(String... path);
}
