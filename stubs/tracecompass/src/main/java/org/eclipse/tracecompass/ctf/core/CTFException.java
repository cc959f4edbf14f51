// Stand-in for Trace Compass's CTFException (checked error of CTF reading and writing).
package org.eclipse.tracecompass.ctf.core;

/**
 * A failure while reading or writing CTF data.
 */
public class CTFException extends Exception {

	private static final long serialVersionUID = 1L;

	public CTFException(String message) {
		super(message);
	}

	public CTFException(Throwable cause) {
		super(cause);
	}
}
