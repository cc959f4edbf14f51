/*
 * Holds the localized texts used by the CoreSight trace aspects and the table menus. When the
 * class loads, NLS.initializeMessages fills each public static String field from the key of the
 * same name in this package's "messages" properties bundle. Renaming a field therefore needs the
 * matching key renamed too, or the field is left without its text.
 */
package com.velrator.debug.tracecompass.ctf.coresight;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    private static final String BUNDLE_NAME = "com.velrator.debug.tracecompass.ctf.coresight.messages"; //$NON-NLS-1$ //$NON-NLS-2$

    public static String CoreSightTmfEventsTable_go_to_source_menu;
    public static String CtfCoresightTrace_port_name;
    public static String CtfCoresightTrace_port_help;
    public static String CtfCoresightTrace_address_name;
    public static String CtfCoresightTrace_address_help;
    public static String CtfCoresightTrace_cycle_name;
    public static String CtfCoresightTrace_cycle_help;
    public static String CtfCoresightTrace_data_name;
    public static String CtfCoresightTrace_data_help;
    public static String CtfCoresightTrace_message_text;
    public static String CtfCoresightTrace_message_help;
    public static String CtfCoresightTrace_source_help;
    public static String CtfCoresightTrace_source_name;
    public static String CoreSightCtfStreamHandler_job_reading_message;
    public static String CoreSightCtfStreamHandler_show_live_job_title;
    public static String CoreSightCtfStreamReader_Job_Name;
    public static String CoreSightTmfEventsTable_clear_trace_table_menu;
    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Private so that the class is used only through its static fields.
     */
    private Messages() {
    }
}
