/*
 * Holds the localized texts for the CoreSight trace settings form as public static fields. The
 * static block has NLS fill each field from the properties bundle named by BUNDLE_NAME, matching
 * keys to field names, so renaming a field means renaming its key too.
 */
package com.velrator.debug.tracecompass.setting.ui.coresight;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.velrator.debug.tracecompass.setting.ui.coresight.messages"; //$NON-NLS-1$

	/**
	 * Private, since callers use only the static fields.
	 */
	private Messages() {
	}

	public static String CoreSightTraceSettingsComposite_cpi;
	public static String CoreSightTraceSettingsComposite_exc;
	public static String CoreSightTraceSettingsComposite_exetrc;
	public static String CoreSightTraceSettingsComposite_fold;
	public static String CoreSightTraceSettingsComposite_lsu;
	public static String CoreSightTraceSettingsComposite_port_label;
	public static String CoreSightTraceSettingsComposite_prescaler;
	public static String CoreSightTraceSettingsComposite_privilege;
	public static String CoreSightTraceSettingsComposite_sleep;

	public static String CoreSightTraceSettingsComposite_enable_resolution;
	public static String CoreSightTraceSettingsComposite_enable_prescaler;
	public static String CoreSightTraceSettingsComposite_enable_ports;

	public static String CoreSightTraceSettingsComposite_ports;
	public static String CoreSightTraceSettingsComposite_events;
	public static String CoreSightTraceSettingsComposite_timestamp;
	public static String CoreSightTraceSettingsComposite_resolution;
	public static String CoreSightTraceSettingsComposite_sampling;
	
	static {

		// Runs once when the class is first loaded, before the form reads any field.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
}
