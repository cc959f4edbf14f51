// Stand-in for Trace Compass's TmfEvent: a plain event hosts and traces build.
package org.eclipse.tracecompass.tmf.core.event;

import org.eclipse.tracecompass.tmf.core.timestamp.TmfTimestamp;
import org.eclipse.tracecompass.tmf.core.trace.ITmfTrace;

/**
 * An event made either by its full constructor or by the no-arg constructor followed by
 * {@link #init} (the way a trace instantiates its event class).
 */
public class TmfEvent implements ITmfEvent {

	private ITmfTrace trace;
	private TmfTimestamp timestamp;
	private String name;
	private ITmfEventField content;

	public TmfEvent() {
		this(null, TmfTimestamp.fromNanos(0), "", new TmfEventField(":root:", null)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public TmfEvent(ITmfTrace trace, TmfTimestamp timestamp, String name, ITmfEventField content) {
		init(trace, timestamp, name, content);
	}

	public void init(ITmfTrace eventTrace, TmfTimestamp time, String eventName, ITmfEventField eventContent) {
		this.trace = eventTrace;
		this.timestamp = time;
		this.name = eventName;
		this.content = eventContent;
	}

	@Override
	public ITmfTrace getTrace() {
		return trace;
	}

	@Override
	public TmfTimestamp getTimestamp() {
		return timestamp;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public ITmfEventField getContent() {
		return content;
	}

	@Override
	public String toString() {
		return timestamp + " " + name + ": " + content; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
