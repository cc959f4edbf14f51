// Stand-in for Trace Compass's StateSystemDisposedException (checked state system error).
package org.eclipse.tracecompass.statesystem.core.exceptions;

/**
 * The state system was disposed before the query.
 */
public class StateSystemDisposedException extends Exception {

	private static final long serialVersionUID = 1L;

	public StateSystemDisposedException(String message) {
		super(message);
	}
}
