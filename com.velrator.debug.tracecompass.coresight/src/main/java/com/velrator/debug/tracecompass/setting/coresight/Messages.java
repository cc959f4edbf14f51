package com.velrator.debug.tracecompass.setting.coresight;

import org.eclipse.osgi.util.NLS;

/**
 * Message class for CoreSight trace setting bundle.
 */
public class Messages extends NLS {
	/**
	 * NLS fills each public static String field from the same-named key in this bundle.
	 */
	private static final String BUNDLE_NAME = "com.velrator.debug.tracecompass.setting.coresight.messages"; //$NON-NLS-1$

	public static String CoreSightTraceSetting_store_error;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
