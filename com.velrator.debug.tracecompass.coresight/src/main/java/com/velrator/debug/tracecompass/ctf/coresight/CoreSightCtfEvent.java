/*
 * Event type whose getTrace returns the parent's trace cast to CoreSightCtfTrace, so callers get
 * the CoreSight trace without casting.
 */
package com.velrator.debug.tracecompass.ctf.coresight;

import org.eclipse.tracecompass.tmf.ctf.core.event.CtfTmfEvent;

/**
 * CTF event for CoreSight trace files.
 */

public class CoreSightCtfEvent extends CtfTmfEvent {

    @Override
    public CoreSightCtfTrace getTrace() {
        return (CoreSightCtfTrace) super.getTrace();
    }

}
