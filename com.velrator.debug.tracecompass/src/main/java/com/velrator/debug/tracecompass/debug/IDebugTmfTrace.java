/*
 * Marker type for debug-session traces; adds nothing to ITmfTrace.
 */
package com.velrator.debug.tracecompass.debug;

import org.eclipse.tracecompass.tmf.core.trace.ITmfTrace;

public interface IDebugTmfTrace extends ITmfTrace {

}
