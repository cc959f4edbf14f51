/*
 * Holds localized console strings: the static block fills each public static String field from the
 * named properties bundle when the class loads.
 */
package com.velrator.debug.tracecompass.console.ui;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    private static final String BUNDLE_NAME = "com.velrator.debug.tracecompass.console.ui.messages"; //$NON-NLS-1$
    public static String CoreSightItmTraceConsoleView_Port_text;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages() {
    }
}
