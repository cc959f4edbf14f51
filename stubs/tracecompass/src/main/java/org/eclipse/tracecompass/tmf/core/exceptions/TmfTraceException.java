// Stand-in for Trace Compass's TmfTraceException (a trace cannot be opened or read).
package org.eclipse.tracecompass.tmf.core.exceptions;

/**
 * A trace could not be initialised or read.
 */
public class TmfTraceException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            what went wrong
	 * @param cause
	 *            the underlying failure, or null
	 */
	public TmfTraceException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param message
	 *            what went wrong
	 */
	public TmfTraceException(String message) {
		super(message);
	}
}
