/*
 * Checks the call flow analysis and view against a small CoreSight trace. record() writes one CTF
 * trace of seven PC samples, with its symbol table, into the callflow project, and both tests read
 * that folder. The first test opens the trace into the project's traces folder while the call flow
 * view is shown, waits for the view's build jobs and compares the whole source, symbol and address
 * tree with its time events. The second test builds the analysis state system on its own trace
 * object and checks single intervals: where each address run starts and ends.
 */
package com.velrator.debug.tracecompass.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velrator.debug.tracecompass.callflow.DebugTraceAnalysisModule;
import com.velrator.debug.tracecompass.callflow.ui.CallFlowView;
import com.velrator.debug.tracecompass.ctf.coresight.CoreSightCtfTrace;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.tracecompass.statesystem.core.ITmfStateSystem;
import org.eclipse.tracecompass.statesystem.core.interval.ITmfStateInterval;
import org.eclipse.tracecompass.tmf.core.statesystem.TmfStateSystemAnalysisModule;
import org.eclipse.tracecompass.tmf.ctf.core.event.CtfTmfEvent;
import org.eclipse.tracecompass.tmf.ui.project.model.TmfOpenTraceHelper;
import org.eclipse.tracecompass.tmf.ui.project.model.TmfProjectRegistry;
import org.eclipse.tracecompass.tmf.ui.widgets.timegraph.model.ITimeEvent;
import org.eclipse.tracecompass.tmf.ui.widgets.timegraph.model.TimeGraphEntry;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 8: the call flow view shows a CoreSight trace's PC samples as source, symbol and address rows.
 */
public class CallFlowTest {

	/** PC samples (ns, address): add of util.c, then add, add, twice, add, an unknown address twice. */
	private static final long[][] SAMPLES = { { 500, 0x2000 }, { 1000, 0x1139 }, { 2000, 0x1139 }, { 3000, 0x114d }, { 4000, 0x1139 },
			{ 5000, 0xdead0 }, { 6000, 0xdead0 } };

	private static IProject project;
	private static IFolder folder;

	@BeforeClass
	public static void record() throws Exception {
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("callflow"); //$NON-NLS-1$
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		byte[][] events = new byte[SAMPLES.length][];
		for (int i = 0; i < SAMPLES.length; i++) {
			// The address is split into four bytes, low byte first, and passed after the sample
			// time and the value 1; 0x1139 becomes 0x39, 0x11, 0, 0.
			int address = (int) SAMPLES[i][1];
			events[i] = OpenTraceTest.event(SAMPLES[i][0], 1, address & 0xFF, (address >> 8) & 0xFF, (address >> 16) & 0xFF, address >>> 24);
		}
		// Lines read address::symbol::file. 0xdead0 has no line, so it is filed under Unknown
		// Source and Unknown Symbol.
		folder = OpenTraceTest.record(project, "itm_trace_cf", OpenTraceTest.metadata(), //$NON-NLS-1$
				"0x1139::add::main.c\n0x114d::twice::main.c\n0x2000::add::util.c\n", events); //$NON-NLS-1$
	}

	@Test
	public void viewShowsSourceSymbolAddressRowsWithOneEventPerSampleRun() throws Exception {
		IWorkbenchPage page = TestSupport.ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage());
		CallFlowView view = TestSupport.ui(() -> (CallFlowView) page.showView(CallFlowView.ID));
		try {
			IStatus status = TmfOpenTraceHelper.openTraceFromPath(TmfProjectRegistry.getProject(project, true).getTracesFolder(),
					folder.getLocation().toOSString(), null);
			assertTrue(status.toString(), status.isOK());
			// In the time graph view classes, each build job belongs to the family of its own
			// view, so joining that family waits for the builds that opening the trace started.
			Job.getJobManager().join(view, null);
			// Each event is start+duration, and a run lasts until the next sample with a different
			// address. 0x1139, sampled at 1000 and 2000, runs to 2999 before 0x114d at 3000, so
			// 1000+1999. The first sample, 0x2000 at 500, gives 500+499, and the last run,
			// 0xdead0, ends at the final sample at 6000, so 5000+1000.
			assertEquals("[Unknown Source [Unknown Symbol [0xdead0 5000+1000]], " //$NON-NLS-1$
					+ "main.c [add [0x1139 1000+1999 4000+999], twice [0x114d 3000+999]], util.c [add [0x2000 500+499]]]", //$NON-NLS-1$
					rows(view.getEntries()));
		} finally {
			TestSupport.ui(() -> {
				page.hideView(view);
				return page.closeAllEditors(false);
			});
		}
	}

	@Test
	public void eachNewAddressClosesThePreviousOneAndUnknownAddressesGetLabels() throws Exception {
		CoreSightCtfTrace trace = new CoreSightCtfTrace();
		trace.initTrace(folder, folder.getLocation().toOSString(), CtfTmfEvent.class);
		try {
			ITmfStateSystem ss = TmfStateSystemAnalysisModule.getStateSystem(trace, DebugTraceAnalysisModule.ID);
			assertTrue(ss.waitUntilBuilt(10_000));
			// At t=2000 the repeated 0x1139 sample has not split the interval, which still spans
			// 1000-2999. The query at 4000 finds a separate 4000-4999 interval, closed by 0xdead0
			// at 5000.
			assertEquals("0x1139 1000-2999", state(ss, 2000, "main.c", "add", "0x1139")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			assertEquals("0x114d 3000-3999", state(ss, 3000, "main.c", "twice", "0x114d")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			assertEquals("0x1139 4000-4999", state(ss, 4000, "main.c", "add", "0x1139")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			assertEquals("0xdead0 5000-6000", state(ss, 5500, "Unknown Source", "Unknown Symbol", "0xdead0")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			// No address attribute anywhere has a child named 2, only the child named 1 that
			// state() reads.
			assertEquals(List.of(), ss.getQuarks("source", "*", "symbol", "*", "address", "*", "2")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		} finally {
			trace.dispose();
		}
	}

	/** The address pushed on an address attribute at t, with its interval. */
	private static String state(ITmfStateSystem ss, long t, String source, String symbol, String address) throws Exception {
		ITmfStateInterval i = ss.querySingleState(t, ss.getQuarkAbsolute("source", source, "symbol", symbol, "address", address, "1")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		return i.getStateValue() + " " + i.getStartTime() + "-" + i.getEndTime(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The rows by name, each with its time events (start+duration) and child rows. */
	private static String rows(List<TimeGraphEntry> entries) {
		List<String> rows = new ArrayList<>();
		for (TimeGraphEntry entry : entries) {
			StringBuilder row = new StringBuilder(entry.getName());
			for (Iterator<ITimeEvent> it = entry.getTimeEventsIterator(); it.hasNext();) {
				ITimeEvent event = it.next();
				row.append(' ').append(event.getTime()).append('+').append(event.getDuration());
			}
			List<TimeGraphEntry> children = entry.getChildren();
			// getChildren returns a new list, so sorting it here leaves the entry as it is and
			// makes the expected string independent of insertion order; the top level keeps the
			// order getEntries gives.
			children.sort(Comparator.comparing(TimeGraphEntry::getName));
			rows.add(children.isEmpty() ? row.toString() : row + " " + rows(children)); //$NON-NLS-1$
		}
		return rows.toString();
	}
}
