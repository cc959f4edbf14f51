// Stand-in for Trace Compass's TmfEventField: a plain event field hosts and traces build.
package org.eclipse.tracecompass.tmf.core.event;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A field with a value and sub-fields; the formatted value is the value's text (long[] as
 * "[1, 2]"), or for a structure "name=value, ..." of its sub-fields.
 */
public class TmfEventField implements ITmfEventField {

	private final String name;
	private final @Nullable Object value;
	private final List<ITmfEventField> fields;

	public TmfEventField(String name, @Nullable Object value, ITmfEventField... fields) {
		this.name = name;
		this.value = value;
		this.fields = List.of(fields);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public @Nullable Object getValue() {
		return value;
	}

	@Override
	public String getFormattedValue() {
		if (value == null) {
			return fields.isEmpty() ? "" : "{" + this + "}"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return value instanceof long[] ? Arrays.toString((long[]) value) : value.toString();
	}

	@Override
	public Collection<? extends ITmfEventField> getFields() {
		return fields;
	}

	@Override
	public @Nullable ITmfEventField getField(String... path) {
		ITmfEventField field = this;
		for (String n : path) {
			field = field.getFields().stream().filter(f -> f.getName().equals(n)).findFirst().orElse(null);
			if (field == null) {
				return null;
			}
		}
		return field;
	}

	@Override
	public String toString() {
		return fields.stream().map(f -> f.getName() + '=' + f.getFormattedValue()).collect(Collectors.joining(", ")); //$NON-NLS-1$
	}
}
