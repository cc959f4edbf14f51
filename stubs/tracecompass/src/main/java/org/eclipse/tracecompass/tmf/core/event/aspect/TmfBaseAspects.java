// Stand-in for Trace Compass's TmfBaseAspects: the timestamp, event type and contents aspects.
package org.eclipse.tracecompass.tmf.core.event.aspect;

import java.util.function.Function;

import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.tracecompass.tmf.core.event.ITmfEvent;
import org.eclipse.tracecompass.tmf.core.event.ITmfEventField;
import org.eclipse.tracecompass.tmf.core.timestamp.TmfTimestamp;

/**
 * The aspects every trace has.
 */
public final class TmfBaseAspects {

	private static final ITmfEventAspect<TmfTimestamp> TIMESTAMP = aspect("Timestamp", "Timestamp of the event", ITmfEvent::getTimestamp); //$NON-NLS-1$ //$NON-NLS-2$
	private static final ITmfEventAspect<String> EVENT_TYPE = aspect("Event type", "Name of the event type", ITmfEvent::getName); //$NON-NLS-1$ //$NON-NLS-2$
	private static final ITmfEventAspect<ITmfEventField> CONTENTS = aspect("Contents", "Fields of the event", ITmfEvent::getContent); //$NON-NLS-1$ //$NON-NLS-2$

	private TmfBaseAspects() {
	}

	public static ITmfEventAspect<TmfTimestamp> getTimestampAspect() {
		return TIMESTAMP;
	}

	public static ITmfEventAspect<String> getEventTypeAspect() {
		return EVENT_TYPE;
	}

	public static ITmfEventAspect<ITmfEventField> getContentsAspect() {
		return CONTENTS;
	}

	private static <T> ITmfEventAspect<T> aspect(String name, String help, Function<ITmfEvent, T> resolver) {
		return new ITmfEventAspect<>() {
			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getHelpText() {
				return help;
			}

			@Override
			public @Nullable T resolve(ITmfEvent event) {
				return resolver.apply(event);
			}
		};
	}
}
