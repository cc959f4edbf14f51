/*
 * Builds a three-level time graph of source, symbol and address entries from the debug trace state
 * system, and fills the address rows with time events. buildEntryList polls the state system while
 * it is being built. Each pass finds the source quarks and hands each source to fillSymbols, which
 * calls fillAddresses for that symbol's addresses. A name-keyed map shared across passes lets
 * later passes reuse entries. Each address entry's end time records how far its intervals have
 * been read, so the next pass resumes there.
 */
package com.velrator.debug.tracecompass.callflow.ui;

import com.velrator.debug.tracecompass.BundleUtils;
import com.velrator.debug.tracecompass.callflow.CallFlowPresentationProvider;
import com.velrator.debug.tracecompass.callflow.DebugTraceAnalysisModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.tracecompass.statesystem.core.ITmfStateSystem;
import org.eclipse.tracecompass.statesystem.core.exceptions.AttributeNotFoundException;
import org.eclipse.tracecompass.statesystem.core.exceptions.StateSystemDisposedException;
import org.eclipse.tracecompass.statesystem.core.interval.ITmfStateInterval;
import org.eclipse.tracecompass.tmf.core.statesystem.TmfStateSystemAnalysisModule;
import org.eclipse.tracecompass.tmf.core.trace.ITmfTrace;
import org.eclipse.tracecompass.tmf.ui.views.timegraph.AbstractStateSystemTimeGraphView;
import org.eclipse.tracecompass.tmf.ui.views.timegraph.AbstractTimeGraphView;
import org.eclipse.tracecompass.tmf.ui.widgets.timegraph.model.ITimeEvent;
import org.eclipse.tracecompass.tmf.ui.widgets.timegraph.model.ITimeGraphEntry;
import org.eclipse.tracecompass.tmf.ui.widgets.timegraph.model.TimeEvent;
import org.eclipse.tracecompass.tmf.ui.widgets.timegraph.model.TimeGraphEntry;
import org.eclipse.ui.PlatformUI;

/**
 *	View for displaying the call flow of a trace.
 *
 *   Entries are grouped as source, symbol and address.
 *   Address will be displayed in the tree view
 */
public class CallFlowView extends AbstractStateSystemTimeGraphView {

	/** the view ID */
	public static final String ID = "com.velrator.core.debug.trace.ui.views.callflow.ITMCallFlow"; //$NON-NLS-1$
    private static final String HELP_CONTEXT="com.velrator.debug.tracecompass.debugCallFlowContext";

	/**
	 * Milliseconds each pass waits for the state system build before working on what has been
	 * built so far.
	 */
	private static final long BUILD_UPDATE_TIMEOUT = 1000;
	/**
	 * Wrapper created in createPartControl that carries the help context and takes focus; it is
	 * null until then.
	 */
	private Composite container;

	private static class CallFlowEntryComparator implements Comparator<ITimeGraphEntry> {
		@Override
        public int compare(ITimeGraphEntry o1, ITimeGraphEntry o2) {
			// Plain String comparison, so sorting is case-sensitive and lexicographic: "b10" sorts
			// before "b9".
			return o1.getName().compareTo(o2.getName());
		}
	}

	private enum Columns{
		Address;

		/**
		 * Yields the constant names in declaration order, here only "Address", as the tree column
		 * headers; the label provider maps a column index back through values() in the same order.
		 */
		public static String[] getNames(){
			List<String> names= new ArrayList<>();
			for(Columns col: Columns.values()){
				names.add(col.name());
			}
			return names.toArray(new String[] {});
		}
	}

	/**
	 * Constructor
	 */
	public CallFlowView() {
		super(ID, new CallFlowPresentationProvider());
		setTreeColumns(Columns.getNames());
		setTreeLabelProvider(new CallFlowTreeLabelProvider());
		setEntryComparator(new CallFlowEntryComparator());
	}

    @Override
    public void createPartControl(Composite parent) {
        // Wrapping the view in a filled composite gives one control to attach the help context to
        // and to focus.
        container = new Composite(parent, SWT.NONE);
        container.setLayout(new FillLayout());
        PlatformUI.getWorkbench().getHelpSystem().setHelp(container, HELP_CONTEXT);
        super.createPartControl(container);
    }

    @Override
    public void setFocus() {
        // Requires createPartControl to have run first, since container is assigned there.
        container.setFocus();
    }


	@Override
	protected @Nullable List<ITimeEvent> getEventList(@NonNull TimeGraphEntry entry, ITmfStateSystem ss, @NonNull List<List<ITmfStateInterval>> fullStates, @Nullable List<ITmfStateInterval> prevFullState, @NonNull IProgressMonitor monitor) {
		return null;
	}

	@Override
	protected void buildEntryList(@NonNull ITmfTrace trace, @NonNull ITmfTrace parentTrace, @NonNull IProgressMonitor monitor) {
		final ITmfStateSystem ssq = TmfStateSystemAnalysisModule.getStateSystem(trace, DebugTraceAnalysisModule.ID);
		if (ssq == null) {
			return;
		}

		// Keys are bare names for sources and addresses, and source-qualified names for symbols,
		// since two sources can hold a symbol of the same name. An entry is created the first time
		// a key is seen and reused on every later pass.
		Map<String, TimeGraphEntry> ent= new HashMap<>();
		long start = ssq.getStartTime();
		// Only widens the view's range, so a state system that starts later never moves the start
		// forward.
		setStartTime(Math.min(getStartTime(), start));
		boolean complete = false;
		while (!complete) {
			if (monitor.isCanceled()) {
				return;
			}
			// Returns true once the build has finished; until then the pass works on the part
			// built so far.
			complete = ssq.waitUntilBuilt(BUILD_UPDATE_TIMEOUT);
			if (ssq.isCancelled()) {
				return;
			}
			long end= ssq.getCurrentEndTime();
			if (start == end && !complete) { // when complete execute one last time regardless of end time
				continue;
			}
			// The view's end is one past the last built time, so the last instant is included.
			long endTime = end + 1;
			setEndTime(Math.max(getEndTime(), endTime));
			/* Find all sources */
			List<Integer> sourceList =  ssq.getQuarks(new String[]{"source", "*"});

			for(int sourceQ: sourceList){
				final String source= ssq.getAttributeName(sourceQ);
				TimeGraphEntry sourceTimeGraphEntry= null;
				if(!ent.containsKey(source)){
					sourceTimeGraphEntry= new TimeGraphEntry(source, start, end);
					ent.put(source, sourceTimeGraphEntry);
				}
				// Reading back from the map lets the same path serve both new and already known
				// sources.
				sourceTimeGraphEntry= ent.get(source);
				sourceTimeGraphEntry.updateEndTime(end);
				/* Find all symbols */
				List<Integer> symbolsList=  ssq.getQuarks(new String[]{"source", source, "symbol", "*"});
				fillSymbols(symbolsList, ssq, sourceTimeGraphEntry, ent, monitor);

				List<TimeGraphEntry> existing= getEntryList(ssq);
				if(existing != null && existing.contains(sourceTimeGraphEntry)){
					// don't add already existing entries to avoid memory build up
					continue;
				}
				// Each source is handed to the view once as a top-level entry; its symbol and
				// address children come with it through addChild.
				addToEntryList(parentTrace, ssq, Collections.singletonList(sourceTimeGraphEntry));
			}
			// Redraws after every pass, so progress shows while the build goes on.
			refresh();
		}
	}

	private void fillSymbols(List<Integer> symbolsList, ITmfStateSystem ssq, TimeGraphEntry source, Map<String, TimeGraphEntry> ent, IProgressMonitor monitor) {
		for(int symbolQuark: symbolsList){
			final String symbol= ssq.getAttributeName(symbolQuark);
			final String symbolKey= source.getName() + "::" + symbol; //$NON-NLS-1$
			TimeGraphEntry symbolTimeGraphEntry= null;
			if(!ent.containsKey(symbolKey)){
				// A new symbol takes its source's time range, and addChild makes the source its
				// parent, which fillAddresses uses to rebuild the quark path.
				symbolTimeGraphEntry= new TimeGraphEntry(symbol, source.getStartTime(), source.getEndTime());
				source.addChild(symbolTimeGraphEntry);
				ent.put(symbolKey, symbolTimeGraphEntry);
			}
			symbolTimeGraphEntry= ent.get(symbolKey);
			// Stretching the symbol to the source end each pass sets how far its addresses are
			// queried.
			symbolTimeGraphEntry.updateEndTime(source.getEndTime());

			List<Integer> addressList= ssq.getQuarks(new String[]{"source", source.getName(), "symbol", symbol, "address", "*"});

			fillAddresses( addressList, ssq, symbolTimeGraphEntry, ent, monitor);
		}
	}

	private void fillAddresses(List<Integer> addressList, ITmfStateSystem ssq, TimeGraphEntry symbol, Map<String, TimeGraphEntry> ent,
			IProgressMonitor monitor) {
		for(int addressQuark: addressList){
			final String address= ssq.getAttributeName(addressQuark);
			try {
				// Resolves the address attribute by its full path; a missing attribute or a
				// disposed state system is logged and the loop moves on to the next address.
				int addressTimeQuarks= ssq.getQuarkAbsolute(new String[]{"source", symbol.getParent().getName(), "symbol", symbol.getName(), "address", address});
				TimeGraphEntry addressTimeGraphEntry= null;
				if(!ent.containsKey(address)){
					// Starting and ending a new entry at the symbol start makes the first query
					// begin there.
					addressTimeGraphEntry= new TimeGraphEntry(address, symbol.getStartTime(), symbol.getStartTime());
					symbol.addChild(addressTimeGraphEntry);
					ent.put(address, addressTimeGraphEntry);
				}
				addressTimeGraphEntry= ent.get(address);
				// resume querying from where the previous pass stopped
				long start= addressTimeGraphEntry.getEndTime();
				// Walk consecutive intervals until past the symbol end. Each step starts one after
				// the previous interval end, so every time is visited once. An interval still open
				// at the current end time of a state system being built is left for a later pass.
				while (start <= symbol.getEndTime()) {
					ITmfStateInterval interval= ssq.querySingleState(start, addressTimeQuarks);
					// waitUntilBuilt(0) only checks, without waiting; during a build such an
					// interval may still grow, so the pass stops and a later pass re-queries from
					// the same start.
					if (interval.getEndTime() >= ssq.getCurrentEndTime() && !ssq.waitUntilBuilt(0)) {
						break;
					}
					if(!interval.getStateValue().isNull()){
						// Intervals with a null value are gaps and get no event. Example: an
						// interval from 10 to 19 becomes an event at 10 with duration 9, then
						// start and the entry end both move to 20.
						addressTimeGraphEntry.addEvent(new TimeEvent(addressTimeGraphEntry, interval.getStartTime(), interval.getEndTime()- interval.getStartTime()));
					}
					start= interval.getEndTime() + 1;
					addressTimeGraphEntry.updateEndTime(interval.getEndTime() + 1);
				}
			} catch (AttributeNotFoundException | StateSystemDisposedException e) {
				BundleUtils.logException(e);
			}
		}

	}

	/**
	 * Label provider
	 */
	protected static class CallFlowTreeLabelProvider extends AbstractTimeGraphView.TreeLabelProvider {

		@Override
		public String getColumnText(Object element, int columnIndex) {
			// Elements are expected to be TimeGraphEntry; columnIndex picks a Columns constant by
			// position, so index 0 is Address.
			TimeGraphEntry entry = (TimeGraphEntry) element;
			Columns column = Columns.values()[columnIndex];
			switch (column) {
            case Address:
				return entry.getName();
			default:
				return ""; //$NON-NLS-1$
			}
		}

	}



}
