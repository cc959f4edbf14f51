// Stand-in for Trace Compass's NonNullUtils: only checkNotNull, which the plug-ins call.
package org.eclipse.tracecompass.common.core;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Null checks that turn a nullable reference into a non-null one.
 */
public final class NonNullUtils {

	private NonNullUtils() {
	}

	public static <T> @NonNull T checkNotNull(@Nullable T obj) {
		if (obj == null) {
			throw new NullPointerException();
		}
		return obj;
	}
}
