// Stand-in for Trace Compass's CtfChannelAspect: the stream (channel) an event was read from.
package org.eclipse.tracecompass.tmf.ctf.core.event.aspect;

import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.tracecompass.tmf.core.event.ITmfEvent;
import org.eclipse.tracecompass.tmf.core.event.aspect.ITmfEventAspect;
import org.eclipse.tracecompass.tmf.ctf.core.event.CtfTmfEvent;

/**
 * Resolves a CTF event's channel: the name of its stream file.
 */
public class CtfChannelAspect implements ITmfEventAspect<String> {

	@Override
	public String getName() {
		return "Channel"; //$NON-NLS-1$
	}

	@Override
	public String getHelpText() {
		return "Stream the event was read from"; //$NON-NLS-1$
	}

	@Override
	public @Nullable String resolve(ITmfEvent event) {
		return event instanceof CtfTmfEvent ? ((CtfTmfEvent) event).getChannel() : null;
	}
}
