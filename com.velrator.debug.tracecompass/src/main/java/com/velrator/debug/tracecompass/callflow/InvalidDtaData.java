package com.velrator.debug.tracecompass.callflow;

/**
 * Extends Throwable directly, so catch (Exception) blocks never catch it.
 */
public class InvalidDtaData extends Throwable {
	private static final long serialVersionUID = 1L;

	/**
	 * Exception for DTA data related problems
	 *
	 * @param errorMessage
	 *            Error message to send
	 */
	public InvalidDtaData(String errorMessage) {
		super(errorMessage);
	}

}
