// Stand-in for Trace Compass's TmfTraceException (a trace cannot be opened or read).
package org.eclipse.tracecompass.tmf.core.exceptions;

/**
 * A trace could not be initialised or read.
 */
public class TmfTraceException extends Exception {

	private static final long serialVersionUID = 1L;

	public TmfTraceException(String message, Throwable cause) {
		super(message, cause);
	}

	public TmfTraceException(String message) {
		super(message);
	}
}
