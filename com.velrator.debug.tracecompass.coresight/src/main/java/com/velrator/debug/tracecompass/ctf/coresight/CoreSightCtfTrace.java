/*
 * Supplies the event aspects, that is the named columns, that a CoreSight CTF trace shows for each
 * event, plus the domain string "coresight". Four aspects each read one named field of the event
 * content and return its formatted text, or null when the event lacks that field. The source and
 * symbol aspects instead take the "address" field's formatted text and ask the event's own trace
 * to map it, so their result depends on that trace's lookups. The message aspect turns an array of
 * character codes into a bracketed list. getEventAspects hands out one shared immutable list,
 * whose order is the column order.
 */
package com.velrator.debug.tracecompass.ctf.coresight;

import com.google.common.collect.ImmutableList;
import com.velrator.debug.tracecompass.ctf.AbstractCtfTmfTrace;
import com.velrator.debug.tracecompass.debug.IDebugTmfTrace;

import java.util.Collection;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.tracecompass.common.core.NonNullUtils;
import org.eclipse.tracecompass.tmf.core.event.ITmfEvent;
import org.eclipse.tracecompass.tmf.core.event.ITmfEventField;
import org.eclipse.tracecompass.tmf.core.event.aspect.ITmfEventAspect;
import org.eclipse.tracecompass.tmf.core.event.aspect.TmfBaseAspects;
import org.eclipse.tracecompass.tmf.ctf.core.event.aspect.CtfChannelAspect;

public class CoreSightCtfTrace extends AbstractCtfTmfTrace implements IDebugTmfTrace {
        /**
         * Resolves the source file for an event's address through
         * AbstractCtfTmfTrace.getSourceFile, sharing the address lookup with SYMBOL_TYPE.
         */
        private static final ITmfEventAspect SOURCE_TYPE = new ITmfEventAspect() {

        @Override
        public String getName() {
            return Messages.CtfCoresightTrace_source_name;
        }

        @Override
        public String getHelpText() {
            return Messages.CtfCoresightTrace_source_help;
        }

        @Override
        public @Nullable String resolve(ITmfEvent event) {
            ITmfEventField field = getAddressField(event);
            // Both an address field and a trace of type AbstractCtfTmfTrace are needed; otherwise
            // the column stays empty (null).
            if ((field != null) && (event.getTrace() instanceof AbstractCtfTmfTrace)) {
                return ((AbstractCtfTmfTrace) event.getTrace()).getSourceFile(field.getFormattedValue());
            }
            return null;
        }

    };
    /**
     * Returns the content field named "address", or null when the event has none; SOURCE_TYPE and
     * SYMBOL_TYPE use it, while ADDRESS_TYPE looks the field up itself.
     */
    private static ITmfEventField getAddressField(ITmfEvent event) {
        return event.getContent().getField("address"); //$NON-NLS-1$
    }

    /**
     * Takes the same path as SOURCE_TYPE but maps the address to a symbol or function name via
     * getSymbol; its name and help text are fixed strings rather than Messages entries.
     */
    private static final ITmfEventAspect SYMBOL_TYPE = new ITmfEventAspect() {

        @Override
        public String getName() {
            return "Symbol"; //$NON-NLS-1$
        }

        @Override
        public String getHelpText() {
            return "Symbol or Function Name"; //$NON-NLS-1$
        }

        @Override
        public @Nullable String resolve(ITmfEvent event) {
            ITmfEventField field = getAddressField(event);
            if ((field != null) && (event.getTrace() instanceof AbstractCtfTmfTrace)) {
                return ((AbstractCtfTmfTrace) event.getTrace()).getSymbol(field.getFormattedValue());
            }
            return null;
        }

    };
    /**
     * PORT_TYPE, ADDRESS_TYPE, CYCLE_TYPE and DATA_TYPE differ only in the field they read
     * ("port", "address", "cycle", "data") and in their Messages texts.
     */
    private static final ITmfEventAspect PORT_TYPE = new ITmfEventAspect() {

        @Override
        public String getName() {
            return Messages.CtfCoresightTrace_port_name;
        }

        @Override
        public String getHelpText() {
            return Messages.CtfCoresightTrace_port_help;
        }

        @Override
        public @Nullable String resolve(ITmfEvent event) {
            ITmfEventField field = event.getContent().getField("port");  //$NON-NLS-1$
            if (field == null) {
                return null;
            }
            return field.getFormattedValue();
        }

    };
    private static final ITmfEventAspect ADDRESS_TYPE = new ITmfEventAspect() {

        @Override
        public String getName() {
            return Messages.CtfCoresightTrace_address_name;
        }

        @Override
        public String getHelpText() {
            return Messages.CtfCoresightTrace_address_help;
        }

        @Override
        public @Nullable String resolve(ITmfEvent event) {
            ITmfEventField field = event.getContent().getField("address");  //$NON-NLS-1$
            if (field == null) {
                return null;
            }
            return field.getFormattedValue();
        }

    };
    private static final ITmfEventAspect CYCLE_TYPE = new ITmfEventAspect() {

        @Override
        public String getName() {
            return Messages.CtfCoresightTrace_cycle_name;
        }

        @Override
        public String getHelpText() {
            return Messages.CtfCoresightTrace_cycle_help;
        }

        @Override
        public @Nullable String resolve(ITmfEvent event) {
            ITmfEventField field = event.getContent().getField("cycle"); //$NON-NLS-1$
            if (field == null) {
                return null;
            }
            return field.getFormattedValue();
        }

    };

    private static final ITmfEventAspect DATA_TYPE = new ITmfEventAspect() {

        @Override
        public String getName() {
            return Messages.CtfCoresightTrace_data_name;
        }

        @Override
        public String getHelpText() {
            return Messages.CtfCoresightTrace_data_help;
        }

        @Override
        public @Nullable String resolve(ITmfEvent event) {
            ITmfEventField field = event.getContent().getField("data"); //$NON-NLS-1$
            if (field == null) {
                return null;
            }
            return field.getFormattedValue();
        }

    };

    /**
     * Renders the "message" field, whose value holds character codes, as a list such as "[H, i]".
     */
    private static final ITmfEventAspect PRINT_F_MESSAGE_TYPE = new ITmfEventAspect() {


        @Override
        public String getName() {
            return Messages.CtfCoresightTrace_message_text;
        }

        @Override
        public String getHelpText() {
            return Messages.CtfCoresightTrace_message_help;
        }

        @Override
        public @Nullable String resolve(ITmfEvent event) {
            ITmfEventField field = event.getContent().getField("message");  //$NON-NLS-1$
            if (null == field) {
                return null;
            }

            StringBuilder sb = new StringBuilder();

            // The field value must be a long[], and each element is taken as one character code.
            long[] values = (long[]) field.getValue();
            sb.append("["); //$NON-NLS-1$
            for (long value: values) {
                // Codes of 32 or less, meaning space and control codes, are dropped, so {72, 32,
                // 105} yields "[H, i]" with the space gone.
                if (value > 32) {
                    sb.append((char) value);
                    sb.append(", "); //$NON-NLS-1$
                }
            }
            // Length exceeds 3 only if at least one character was kept. For {72, 105} the builder
            // holds "[H, i, " (7 chars), and replacing the trailing ", " gives "[H, i]". With
            // nothing kept, "[" becomes "[]".
            if (sb.length() > 3) {
                sb.replace(sb.length() - 2, sb.length(), "]"); //$NON-NLS-1$
            } else {
                sb.append("]"); //$NON-NLS-1$
            }

            return sb.toString();
        }

    };
    /**
     * Shared immutable aspect list whose order sets the column order, with the timestamp first and
     * the contents last; CoreSightTmfEventsTable's short constructor uses it too.
     */
    protected static final @NonNull Collection<ITmfEventAspect<?>> CORESIGHT_CTF_ASPECTS = NonNullUtils.checkNotNull(
            ImmutableList.of(TmfBaseAspects.getTimestampAspect(), ADDRESS_TYPE, SYMBOL_TYPE,
                    SOURCE_TYPE, CYCLE_TYPE, DATA_TYPE, PORT_TYPE,
                    PRINT_F_MESSAGE_TYPE, TmfBaseAspects.getEventTypeAspect(), new CtfChannelAspect(), TmfBaseAspects.getContentsAspect()));

    @Override
    public Iterable<ITmfEventAspect<?>> getEventAspects() {
        return CORESIGHT_CTF_ASPECTS;
    }

    /**
     * Domain string that this trace type reports to AbstractCtfTmfTrace.
     */
    @Override
    protected String getDomain() {
        return "coresight"; //$NON-NLS-1$
    };

}
