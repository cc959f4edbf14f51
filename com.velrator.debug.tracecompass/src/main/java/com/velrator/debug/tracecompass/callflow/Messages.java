/*
 * Binds each public static String field to the same-named key of the callflow messages properties
 * bundle when the class loads.
 */
package com.velrator.debug.tracecompass.callflow;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.velrator.debug.tracecompass.callflow.messages"; //$NON-NLS-1$
	
	public static String CallFlowPresentationProvider_label;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}

}
