// Stand-in for Trace Compass's AttributeNotFoundException (checked state system error).
package org.eclipse.tracecompass.statesystem.core.exceptions;

/**
 * No attribute has the given path or quark.
 */
public class AttributeNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public AttributeNotFoundException(String message) {
		super(message);
	}
}
