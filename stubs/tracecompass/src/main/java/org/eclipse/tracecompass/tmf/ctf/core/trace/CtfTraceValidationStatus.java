// Stand-in for Trace Compass's CtfTraceValidationStatus: validation with the metadata's environment.
package org.eclipse.tracecompass.tmf.ctf.core.trace;

import java.util.Map;

import org.eclipse.tracecompass.tmf.core.trace.TraceValidationStatus;

/**
 * Says a folder is a CTF trace and gives its metadata's env entries.
 */
public class CtfTraceValidationStatus extends TraceValidationStatus {

	private final Map<String, String> environment;

	public CtfTraceValidationStatus(int confidence, String pluginId, Map<String, String> environment) {
		super(confidence, pluginId);
		this.environment = environment;
	}

	public Map<String, String> getEnvironment() {
		return environment;
	}
}
