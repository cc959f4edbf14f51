// Stand-in for Trace Compass's TraceValidationStatus: an OK status with a confidence.
package org.eclipse.tracecompass.tmf.core.trace;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Says a trace type can read a trace; among several, the highest confidence wins.
 */
public class TraceValidationStatus extends Status {

	private final int confidence;

	public TraceValidationStatus(int confidence, String pluginId) {
		super(IStatus.OK, pluginId, "OK"); //$NON-NLS-1$
		this.confidence = confidence;
	}

	public int getConfidence() {
		return confidence;
	}
}
