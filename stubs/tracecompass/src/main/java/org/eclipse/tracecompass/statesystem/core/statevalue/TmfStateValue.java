// Stand-in for Trace Compass's TmfStateValue: factories and value equality.
package org.eclipse.tracecompass.statesystem.core.statevalue;

import java.util.Objects;

import org.eclipse.jdt.annotation.Nullable;

/**
 * An immutable state value, equal to another when their boxed values are equal.
 */
public final class TmfStateValue implements ITmfStateValue {

	private static final TmfStateValue NULL = new TmfStateValue(null);

	private final @Nullable Object value;

	private TmfStateValue(@Nullable Object value) {
		this.value = value;
	}

	public static TmfStateValue nullValue() {
		return NULL;
	}

	public static TmfStateValue newValueString(@Nullable String value) {
		return newValue(value);
	}

	public static TmfStateValue newValueInt(int value) {
		return new TmfStateValue(Integer.valueOf(value));
	}

	public static TmfStateValue newValue(@Nullable Object value) {
		return value == null ? NULL : new TmfStateValue(value);
	}

	@Override
	public boolean isNull() {
		return value == null;
	}

	@Override
	public @Nullable Object unboxValue() {
		return value;
	}

	@Override
	public boolean equals(@Nullable Object obj) {
		return obj instanceof TmfStateValue && Objects.equals(value, ((TmfStateValue) obj).value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(value);
	}

	@Override
	public String toString() {
		return value == null ? "nullValue" : value.toString(); //$NON-NLS-1$
	}
}
