package com.velrator.debug.tracecompass.callflow;

import com.velrator.debug.tracecompass.ctf.AbstractCtfTmfTrace;
import com.velrator.debug.tracecompass.debug.SymbolAddressHandler;

import org.eclipse.tracecompass.common.core.NonNullUtils;
import org.eclipse.tracecompass.statesystem.core.ITmfStateSystemBuilder;
import org.eclipse.tracecompass.tmf.core.event.ITmfEvent;
import org.eclipse.tracecompass.tmf.core.event.ITmfEventField;
import org.eclipse.tracecompass.tmf.core.statesystem.AbstractTmfStateProvider;
import org.eclipse.tracecompass.tmf.core.statesystem.ITmfStateProvider;
import org.eclipse.tracecompass.tmf.core.statesystem.TmfStateSystemAnalysisModule;
import org.eclipse.tracecompass.tmf.core.trace.ITmfTrace;

public class DebugTraceAnalysisModule extends TmfStateSystemAnalysisModule{
	public static final String ID = "com.velrator.debug.tracecompass.core.module";
	public static final String PC_SAMPLE = "pcsample";
	public static final String PC_SAMPLE_SOURCE = "source";
	public static final String PC_SAMPLE_SYMBOL = "symbol";
	public static final String PC_SAMPLE_ADDRESS = "address";
	
    @Override
    protected ITmfStateProvider createStateProvider() {
        return new StateProvider(getTrace());
    }

	private static class StateProvider extends AbstractTmfStateProvider {
		private static final String ETM_TRACE_TYPE = "etm";
		private static final String UNKNOWN_SYMBOL_LABEL = "Unknown Symbol";
		private static final String UNKNOWN_SOURCE_LABEL = "Unknown Source";
		private static final String TRACE_NAME = "CoreSight_ITM";

		public StateProvider(ITmfTrace trace) {
			super(trace, TRACE_NAME);
		}

		@Override
		public int getVersion() {
			return 0;
		}

		@Override
		public ITmfStateProvider getNewInstance() {
			return new StateProvider(getTrace());
		}
		
		/**
		 * Quark of the address attribute that holds the currently pushed value. The value -1 means
		 * no sample has been handled yet, so there is nothing to pop.
		 */
		private int previousAddressQuark = -1;

		@Override
		protected void eventHandle(ITmfEvent event) {
			if (!isDebugEvent(event)) {
				return;
			}
			
			ITmfEventField content = event.getContent();
			ITmfStateSystemBuilder stateBuilder = NonNullUtils.checkNotNull(getStateSystemBuilder());

			// Retrieve the timestamp in nanoseconds since that's the pcsample timestamp
			long timestamp = event.getTimestamp().normalize(0, -9).getValue();
			// Empty lookups fall back to fixed labels, so the attribute path never contains an
			// empty name.
			String source = getPcAddressSource(content);
			if (source.isEmpty()) {
				source = UNKNOWN_SOURCE_LABEL;
			}
			
			String symbol = getPcAddressSymbol(content);
			if (symbol.isEmpty()) {
				symbol = UNKNOWN_SYMBOL_LABEL;
			}
			
			String hexAddress = SymbolAddressHandler.getHex(getPcAddress(content));
			
			int addressQuarkKey = stateBuilder.getQuarkAbsoluteAndAdd(PC_SAMPLE_SOURCE, source, PC_SAMPLE_SYMBOL, symbol, PC_SAMPLE_ADDRESS, hexAddress);
			
			// Example: samples at address A (t1), A (t2) and B (t3) push A at t1 and leave it open
			// at t2 because the quark is unchanged. At t3 they pop A and push B.
			if(addressQuarkKey != previousAddressQuark) {
				if (previousAddressQuark != -1) {
					stateBuilder.popAttribute(timestamp, previousAddressQuark);
				}
				
				stateBuilder.pushAttribute(timestamp, hexAddress, addressQuarkKey);
			}
			
			previousAddressQuark = addressQuarkKey;
		}

		private boolean isDebugEvent(ITmfEvent event) {
			if(!PC_SAMPLE.equals(event.getName()) && !ETM_TRACE_TYPE.equals(event.getName())) {
				return false;
			}
			return true;
		}

		private long getPcAddress(ITmfEventField content) {
			ITmfEventField field = content.getField(PC_SAMPLE_ADDRESS);
			// A missing address field counts as address 0, which is then looked up and recorded
			// like any other address.
			if(field == null) {
				return 0;
			}
			return (long) field.getValue();
		}
				
		private String getPcAddressSymbol(ITmfEventField content) {
			String address = SymbolAddressHandler.getHex(getPcAddress(content));
			// Symbol and source lookups need an AbstractCtfTmfTrace. Any other trace type yields
			// an empty string, which is later replaced by the unknown labels.
			if(getTrace() instanceof AbstractCtfTmfTrace) {
				String symbol = ((AbstractCtfTmfTrace)getTrace()).getSymbol(address);
				return symbol == null ? "" : symbol;
			}
			return "";
		}
		
		private String getPcAddressSource(ITmfEventField content) {
			String address = SymbolAddressHandler.getHex(getPcAddress(content));
			if(getTrace() instanceof AbstractCtfTmfTrace) {
				String source = ((AbstractCtfTmfTrace)getTrace()).getSourceFile(address);
				return source == null ? "" : source;
			}
			return "";
		}		
	}

}
