// Stand-in for Trace Compass's ColorUtils: colours as "#rrggbb" strings.
package org.eclipse.tracecompass.tmf.ui.colors;

/**
 * Colour conversions.
 */
public final class ColorUtils {

	private ColorUtils() {
	}

	public static String toHexColor(int red, int green, int blue) {
		return String.format("#%02x%02x%02x", red, green, blue); //$NON-NLS-1$
	}
}
