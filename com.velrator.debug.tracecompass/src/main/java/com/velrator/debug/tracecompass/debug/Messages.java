/*
 * Loads localized strings for this package into its public static fields through NLS when the
 * class is first loaded.
 */
package com.velrator.debug.tracecompass.debug;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.velrator.debug.tracecompass.debug.messages"; //$NON-NLS-1$
	public static String DebugSessionHandler_error_server_host;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
