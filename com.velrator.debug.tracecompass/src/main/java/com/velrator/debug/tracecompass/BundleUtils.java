/*
 * Looks up this plug-in's OSGi bundle once and caches it. It then uses that bundle's platform log
 * to record exceptions as ERROR statuses tagged with the plug-in id.
 */
package com.velrator.debug.tracecompass;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.osgi.framework.Bundle;

public class BundleUtils {
	public static final String PLUGIN_ID = "com.velrator.debug.tracecompass" ;
	
	/**
	 * Filled lazily by getBundle. It stays null while the platform finds no bundle with PLUGIN_ID,
	 * so the lookup is tried again on the next call.
	 */
	private static Bundle fBundle;
	
	private BundleUtils() {
	}
	
	/** Get the trace type support plugin's bundle instance */
	public static synchronized @Nullable Bundle getBundle() {
		if (fBundle == null) {
			fBundle = Platform.getBundle(PLUGIN_ID);
		}
		return fBundle;
	}

	private static @Nullable ILog getLog() {
		Bundle bdl = getBundle();
		if (bdl != null) {
			return Platform.getLog(bdl);
		}
		return null;
	}
	
	/**
	 * Uses the throwable's own message as the status text. When no bundle or log is available,
	 * nothing is recorded.
	 */
	public static void logException(Throwable e) {
		ILog log = getLog();
		if(log != null) {
			log.log( new Status(IStatus.ERROR, PLUGIN_ID, e.getMessage(), e));
		}
	}
	
	public static void logException(@NonNull String message, Throwable e) {
		ILog log = getLog();
		if(log != null) {
			log.log( new Status(IStatus.ERROR, PLUGIN_ID, message, e));
		}
	}
}
