// Stand-in for Trace Compass's CtfTmfEvent: an event read from a CTF trace.
package org.eclipse.tracecompass.tmf.ctf.core.event;

import org.eclipse.tracecompass.tmf.core.event.TmfEvent;
import org.eclipse.tracecompass.tmf.ctf.core.trace.CtfTmfTrace;

/**
 * An event of a {@link CtfTmfTrace}, made by its no-arg constructor and filled by the trace.
 */
public class CtfTmfEvent extends TmfEvent {

	private String channel = ""; //$NON-NLS-1$

	@Override
	public CtfTmfTrace getTrace() {
		return (CtfTmfTrace) super.getTrace();
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String streamName) {
		channel = streamName;
	}
}
