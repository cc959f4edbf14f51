// Stand-in for Trace Compass's StateItem: the style (colour, label, ...) of one time graph state.
package org.eclipse.tracecompass.tmf.ui.widgets.timegraph;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.RGB;
import org.eclipse.tracecompass.tmf.ui.colors.ColorUtils;

/**
 * A state's style map, with keys such as "background-color" ("#rrggbb"), "style-name" (the label)
 * and "height".
 */
public class StateItem {

	private final Map<String, Object> style;

	public StateItem(Map<String, Object> style) {
		this.style = new HashMap<>(style);
	}

	public StateItem(RGB color, String label) {
		this(Map.of("background-color", ColorUtils.toHexColor(color.red, color.green, color.blue), "style-name", label)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public Map<String, Object> getStyleMap() {
		return style;
	}
}
