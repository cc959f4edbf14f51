/*
 * Holds the localized strings for this package. The static block has NLS load the messages bundle
 * and assign each public static String field the entry whose key matches its name. The private
 * constructor prevents instances, since the fields are only read statically.
 */
package com.velrator.debug.tracecompass.ctf;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    /**
     * Base name of the properties bundle that supplies the field values.
     */
    private static final String BUNDLE_NAME = "com.velrator.debug.tracecompass.ctf.messages"; //$NON-NLS-1$

    public static String AbstractCtfFileFileWriter_wait_message;

    public static String AbstractCtfFileFileWriter_collection_task_name;
    public static String AbstractCtfFileFileWriter_job_title_prefix;

    public static String AbstractCtfFileFileWriter_read_task_message;
    public static String CoreSightCtfFileWriter_task_label;

    public static String CoreSightCtfFileWriter_task_label_cleanup;

    public static String CoreSightCtfFileWriter_task_label_canceling;

    public static String CoreSightCtfFileWriter_job_name;

    public static String CoreSightCtfStreamHandler_job_waiting_for_connection_message;
    public static String CoreSightCtfStreamHandler_error_title;
    public static String CoreSightCtfStreamHandler_connection_error;

    public static String CoreSightCtfStreamReader_Reader_Error_unable_to_open;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages() {
    }
}
