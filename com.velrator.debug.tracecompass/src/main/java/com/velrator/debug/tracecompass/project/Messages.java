/*
 * NLS fills each public static String field when the class loads, taking values from the messages
 * bundle and matching keys to field names.
 */
package com.velrator.debug.tracecompass.project;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

  private static final String BUNDLE_NAME = "com.velrator.debug.tracecompass.project.messages"; //$NON-NLS-1$

  public static String CtfProjectNatureHelper_unable_to_open_error;

  static {
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }

  private Messages() {
  }

}
