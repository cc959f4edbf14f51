/*
 * Builds a per-core state system from DTA trace events named EM, showing what each core (ip_name)
 * does over time. The event_type field indexes DtaEventType, whose mapped DtaState supplies the
 * string value pushed on the core's attribute stack and the style used to draw it. Start events
 * push a lasting state, and end events pop it and restore the one underneath. Trigger, sleep and
 * wake events draw a short marker of TRIGGER_DURATION, then restore or replace the current state.
 * A per-core deque mirrors the lasting values so the earlier state can be pushed back after an
 * interruption.
 */
package com.velrator.debug.tracecompass.callflow;

import com.velrator.debug.tracecompass.BundleUtils;

import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.tracecompass.common.core.NonNullUtils;
import org.eclipse.tracecompass.statesystem.core.ITmfStateSystemBuilder;
import org.eclipse.tracecompass.statesystem.core.statevalue.ITmfStateValue;
import org.eclipse.tracecompass.statesystem.core.statevalue.TmfStateValue;
import org.eclipse.tracecompass.tmf.core.event.ITmfEvent;
import org.eclipse.tracecompass.tmf.core.event.ITmfEventField;
import org.eclipse.tracecompass.tmf.core.statesystem.AbstractTmfStateProvider;
import org.eclipse.tracecompass.tmf.core.statesystem.ITmfStateProvider;
import org.eclipse.tracecompass.tmf.core.statesystem.TmfStateSystemAnalysisModule;
import org.eclipse.tracecompass.tmf.core.trace.ITmfTrace;
import org.eclipse.tracecompass.tmf.ui.colors.ColorUtils;
import org.eclipse.tracecompass.tmf.ui.widgets.timegraph.StateItem;

public class DtaAnalysisModule extends TmfStateSystemAnalysisModule  {
	public static final String ID = "com.velrator.debug.tracecompass.core.module.dta"; //$NON-NLS-1$
	
	/**
	 * Display states. Each constant holds its label as a string state value, plus a StateItem
	 * style made of colour, label and relative row height.
	 */
	public enum DtaState {
		ASSIGN_ALGO_STATE(new RGB(200, 200, 100), 1.0f, "ASSIGN ALGO"), //$NON-NLS-1$
		WORKING_STATE(new RGB(255, 0, 0), 1.0f, "WORKING"), //$NON-NLS-1$
		SLEEP_STATE(new RGB(100, 0, 200), 0.2f, "SLEEP"), //$NON-NLS-1$
		SLEEPING(new RGB(200, 200, 200), 0.8f, "INACTIVE"), //$NON-NLS-1$
		WOKEN_BY_STATE(new RGB(0, 100, 100), 0.2f, "WOKEN BY"), //$NON-NLS-1$
		QUEUED_CL_STATE(new RGB(0, 100, 200), 1.0f, "QUEUED CL"), //$NON-NLS-1$
		CL_STATE(new RGB(200, 200, 255), 0.6f, "COMMAND LIST"); //$NON-NLS-1$
		
		private TmfStateValue state;
		private StateItem stateItem;
		
		private DtaState(RGB stateColor, float heightFactor, String stateLabel) {
			state = TmfStateValue.newValueString(stateLabel);
			
			String hexColor = ColorUtils.toHexColor(stateColor.red, stateColor.green, stateColor.blue);
			
			// The keys follow Trace Compass style properties. The height factor, such as 0.2 for
			// SLEEP, draws that state as a thinner band than the 1.0 states.
			Map<String, Object> styleMap = new HashMap<>();
			styleMap.put("linear-gradient", false); //$NON-NLS-1$
			styleMap.put("background-color", hexColor); //$NON-NLS-1$
			styleMap.put("style-name", stateLabel); //$NON-NLS-1$
			styleMap.put("height", heightFactor);
			
			stateItem = new StateItem(styleMap);
		}
		
		/**
		 * @return the state
		 */
		public @Nullable TmfStateValue getState() {
			return state;
		}
		
		public @Nullable StateItem getStateItem() {
			return stateItem;
		}
		
		/**
		 * Matches by string value equality. An unknown value returns 0, the same ordinal as
		 * ASSIGN_ALGO_STATE, so callers cannot tell the two apart.
		 */
		public static int getOrdinalByState(ITmfStateValue stateValue) {
			for (DtaState currentState : DtaState.values()) {
				if (stateValue.equals(currentState.getState())) {
					return currentState.ordinal();
				}
			}
			return 0;
		}
	}
	
	/**
	 * Event kinds in the order of their numeric event_type index, from 0 for ASSIGN_ALGO to 7 for
	 * END_CL. The end kinds carry no state because they only pop.
	 */
	public enum DtaEventType {
		ASSIGN_ALGO("ASSIGN ALGO", DtaState.ASSIGN_ALGO_STATE), //$NON-NLS-1$
		START_WORK("START WORK", DtaState.WORKING_STATE), //$NON-NLS-1$
		END_WORK("END WORK", null), //$NON-NLS-1$
		SLEEP("SLEEP", DtaState.SLEEP_STATE), //$NON-NLS-1$
		WOKEN_BY("WOKEN BY", DtaState.WOKEN_BY_STATE), //$NON-NLS-1$
		QUEUED_CL("QUEUED CL", DtaState.QUEUED_CL_STATE), //$NON-NLS-1$
		START_CL("STARTED CL", DtaState.CL_STATE), //$NON-NLS-1$
		END_CL("END CL", null); //$NON-NLS-1$

		private final String label;
		private DtaState state;
		
		private DtaEventType(String label, DtaState state) {
			this.label = label;
			this.state = state;
		}
		
		/**
		 * @return the label
		 */
		public String getLabel() {
			return label;
		}
		
		/**
		 * @return the state
		 */
		public @Nullable DtaState getEventToState() {
			return state;
		}
		
		@Deprecated
		public static int getOrdinalByState(ITmfStateValue stateValue) {
			for (DtaEventType type : DtaEventType.values()) {
				DtaState currentState = type.getEventToState();
				if(currentState != null && stateValue.equals(currentState.getState())) {
					return type.getEventToState().ordinal();
				}
			}
			return 0;
		}
	}

	@Override
	protected ITmfStateProvider createStateProvider() {
		return new StateProvider(getTrace());
	}
	
	private static class StateProvider extends AbstractTmfStateProvider {
		private static final int TRIGGER_DURATION = 1;
		private static final String TRACE_NAME = "DTA"; //$NON-NLS-1$
		/**
		 * Maps each core id to the lasting state values currently stacked on that core's
		 * attribute, oldest first. The newest value is pushed again whenever a marker or end event
		 * has popped the attribute.
		 */
		private Map<String, Deque<ITmfStateValue>> pushedValMap = new HashMap<>();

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

		@Override
		protected void eventHandle(ITmfEvent event) {
			if(!"EM".equals(event.getName())) { //$NON-NLS-1$
				return;
			}
			
			ITmfEventField content = event.getContent();
			ITmfStateSystemBuilder stateBuilder = NonNullUtils.checkNotNull(getStateSystemBuilder());
			try {
				// Retrieve the timestamp in nanoseconds
				long timestamp = event.getTimestamp().normalize(0, -9).getValue();
				ITmfEventField eventField = content.getField("event_type"); //$NON-NLS-1$
				// Example: an event_type of "2" selects END_WORK. A value outside 0 to 7 is logged
				// through InvalidDtaData and the event is dropped.
				int eventTypeIndex = Integer.parseInt(eventField.getFormattedValue());
				ITmfEventField idField = content.getField("ip_name"); //$NON-NLS-1$
				String coreId = idField.getFormattedValue();
				
				if(eventTypeIndex < 0 || eventTypeIndex >= DtaEventType.values().length) {
					throw new InvalidDtaData("Invalid event type: " + eventTypeIndex); //$NON-NLS-1$
				}
				DtaEventType eventType = DtaEventType.values()[eventTypeIndex];
				
				int coreQuarkKey = stateBuilder.getQuarkAbsoluteAndAdd("ip_name", coreId); //$NON-NLS-1$
				
				//Dispose data recorded at the edge
				if (timestamp == event.getTrace().getEndTime().getValue()) {
					// Events stamped exactly at the trace end time stop here, before any push or
					// pop, and the per-core deque is left untouched.
					stateBuilder.removeAttribute(timestamp, 0);
					return;
				}
				
				// A core seen for the first time gets an empty deque, so its first event pops
				// nothing.
				Deque<ITmfStateValue> pushedValStack = pushedValMap.get(coreId);
				if(pushedValStack == null) {
					pushedValStack = new LinkedList<>();
					pushedValMap.put(coreId, pushedValStack);
				}
				
				ITmfStateValue poppedItem = null;

				switch (eventType) {
				case ASSIGN_ALGO:
				case QUEUED_CL:
					// This is a trigger event => there does not seem to be an action
					// already recorded, so that just these triggers are shown
					if(!pushedValStack.isEmpty()) {
						stateBuilder.popAttribute(timestamp, coreQuarkKey);
					}
					// Trigger example with deque [WORKING]: WORKING is popped at t, ASSIGN ALGO
					// shows from t to t+1, and WORKING is pushed again at t+1. The deque itself is
					// unchanged.
					stateBuilder.pushAttribute(timestamp, eventType.getEventToState().getState().unboxValue(), coreQuarkKey);
					stateBuilder.popAttribute(timestamp + TRIGGER_DURATION, coreQuarkKey);
					
					if(!pushedValStack.isEmpty()) {
						stateBuilder.pushAttribute(timestamp + TRIGGER_DURATION, pushedValStack.peekLast().unboxValue(), coreQuarkKey);
					}
					break;
				case START_WORK:
				case START_CL:
					// This is a context start => there is already an action
					// recorded, so record "below" this action
					if(!pushedValStack.isEmpty()) {
						stateBuilder.popAttribute(timestamp, coreQuarkKey);
					}
					stateBuilder.pushAttribute(timestamp, eventType.getEventToState().getState().unboxValue(), coreQuarkKey);
					// Only start events and SLEEP grow the deque, so it records the nesting of
					// lasting states. For example, START WORK then STARTED CL gives [WORKING,
					// COMMAND LIST].
					pushedValStack.add(eventType.getEventToState().getState());
					break;				
				case END_WORK:
				case END_CL:
					if(!pushedValStack.isEmpty()) {
						// The popped value is what the state system held, so removeFromStack can
						// cut the deque back to that entry. On an empty deque poppedItem stays
						// null and nothing is removed.
						poppedItem = stateBuilder.popAttribute(timestamp, coreQuarkKey);
					}
					
					removeFromStack(pushedValStack, poppedItem);
					
					if(!pushedValStack.isEmpty()) {
						// Example: with deque [WORKING, COMMAND LIST], END CL pops COMMAND LIST
						// and leaves [WORKING]. WORKING is then pushed again at the same
						// timestamp.
						stateBuilder.pushAttribute(timestamp, pushedValStack.peekLast().unboxValue(), coreQuarkKey);
					}
					break;
				case SLEEP:
					if(!pushedValStack.isEmpty()) {
						stateBuilder.popAttribute(timestamp, coreQuarkKey);
					}
					
					// This is a context start
					ITmfEventField eventLinkField = content.getField("event_ip"); //$NON-NLS-1$
					String coreLinkId = eventLinkField.getFormattedValue();
					stateBuilder.pushAttribute(timestamp, eventType.getEventToState().getState().unboxValue(), coreQuarkKey);
					// Link the parent core of the event
					stateBuilder.pushAttribute(timestamp, coreLinkId, coreQuarkKey);
					stateBuilder.popAttribute(timestamp + TRIGGER_DURATION, coreQuarkKey);
					stateBuilder.popAttribute(timestamp + TRIGGER_DURATION, coreQuarkKey);

					//Record inactive status
					stateBuilder.pushAttribute(timestamp + TRIGGER_DURATION, DtaState.SLEEPING.getState().unboxValue(), coreQuarkKey);
					// The interrupted state stays in the deque beneath INACTIVE; for example,
					// [WORKING] becomes [WORKING, INACTIVE].
					pushedValStack.add(DtaState.SLEEPING.getState());
					
					break;
				case WOKEN_BY:
					//Stop inactive
					if(!pushedValStack.isEmpty()) {
						poppedItem = stateBuilder.popAttribute(timestamp, coreQuarkKey);
					}
					
					// This is a context start
					eventLinkField = content.getField("event_ip"); //$NON-NLS-1$
					coreLinkId = eventLinkField.getFormattedValue();
					stateBuilder.pushAttribute(timestamp, eventType.getEventToState().getState().unboxValue(), coreQuarkKey);
					// Link the parent core of the event
					stateBuilder.pushAttribute(timestamp, coreLinkId, coreQuarkKey);
					stateBuilder.popAttribute(timestamp + TRIGGER_DURATION, coreQuarkKey);
					stateBuilder.popAttribute(timestamp + TRIGGER_DURATION, coreQuarkKey);
					
					
					// Continuing from SLEEP: INACTIVE is popped at t and WOKEN BY with the link
					// shows until t+1. The deque drops back to [WORKING], and WORKING is pushed at
					// t+1.
					removeFromStack(pushedValStack, poppedItem);
					
					if(!pushedValStack.isEmpty()) {
						stateBuilder.pushAttribute(timestamp + TRIGGER_DURATION, pushedValStack.peekLast().unboxValue(), coreQuarkKey);
					}
					break;
				default: 
					break;
				}
			} catch (InvalidDtaData e) {
				BundleUtils.logException(e);
			}
		}

		/**
		 * Removes entries from the newest end up to and including the first one equal to
		 * poppedItem. If none matches, including a null poppedItem, the deque ends up empty.
		 */
		private void removeFromStack(Deque<ITmfStateValue> pushedValStack, ITmfStateValue poppedItem) {
			//Remove all the objects until the end stop is reached
			Iterator<ITmfStateValue> di = pushedValStack.descendingIterator();
			while(di.hasNext()) {
				ITmfStateValue item = di.next();
				di.remove();
				
				if(item.equals(poppedItem)) {
					break;
				}
			}	
		}
	}
}
