package com.velrator.debug.tracecompass.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velrator.debug.tracecompass.callflow.DtaAnalysisModule;
import com.velrator.debug.tracecompass.debug.IDtaTmfTrace;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.tracecompass.statesystem.core.ITmfStateSystem;
import org.eclipse.tracecompass.tmf.core.event.TmfEvent;
import org.eclipse.tracecompass.tmf.core.event.TmfEventField;
import org.eclipse.tracecompass.tmf.core.statesystem.TmfStateSystemAnalysisModule;
import org.eclipse.tracecompass.tmf.core.timestamp.TmfTimestamp;
import org.eclipse.tracecompass.tmf.core.trace.TmfTrace;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 9: the DTA analysis turns the EM events of a trace into per core states.
 */
public class DtaAnalysisTest {

	private static final class Trace extends TmfTrace implements IDtaTmfTrace {
		@Override
		public IStatus validate(IProject project, String path) {
			return Status.OK_STATUS;
		}
	}

	private static final Trace TRACE = new Trace();
	private static ITmfStateSystem ss;

	@BeforeClass
	public static void build() throws Exception {
		TRACE.initTrace(null, "dta", TmfEvent.class); //$NON-NLS-1$
		// event types: 0 ASSIGN ALGO, 1 START WORK, 3 SLEEP, 4 WOKEN BY, 5 QUEUED CL, 6 START CL, 7 END CL
		TRACE.setEvents(List.of(em(100, 1, "A"), em(200, 6, "A"), em(300, 7, "A"), em(400, 0, "A"), em(500, 5, "A"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				em(600, 3, "A"), em(650, 8, "A"), em(660, 8, "C"), em(700, 4, "A"), em(800, 1, "A"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		ss = TmfStateSystemAnalysisModule.getStateSystem(TRACE, DtaAnalysisModule.ID);
		assertTrue(ss.waitUntilBuilt(10_000));
	}

	/** An EM event of a core, linked to core B. */
	private static TmfEvent em(long t, long type, String core) {
		return new TmfEvent(TRACE, TmfTimestamp.fromNanos(t), "EM", new TmfEventField(":root:", null, //$NON-NLS-1$ //$NON-NLS-2$
				new TmfEventField("event_type", type), new TmfEventField("ip_name", core), new TmfEventField("event_ip", "B"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/** What core A shows at each time ("1") or what is pushed over it ("2"). */
	private static void assertShown(String level, String... expected) throws Exception {
		int quark = ss.getQuarkAbsolute("ip_name", "A", level); //$NON-NLS-1$ //$NON-NLS-2$
		for (String e : expected) {
			long t = Long.parseLong(e.substring(0, e.indexOf(' ')));
			assertEquals(e, t + " " + ss.querySingleState(t, quark).getStateValue()); //$NON-NLS-1$
		}
	}

	@Test
	public void endOfCommandListReturnsTheCoreToWorking() throws Exception {
		assertShown("1", "100 WORKING", "199 WORKING", "200 COMMAND LIST", "299 COMMAND LIST", "300 WORKING"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		assertEquals("1", ss.querySingleState(300, ss.getQuarkAbsolute("ip_name", "A")).getStateValue().toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void triggersShowForOneNanosecondAndRestoreTheEnclosingState() throws Exception {
		assertShown("1", "399 WORKING", "400 ASSIGN ALGO", "401 WORKING", "500 QUEUED CL", "501 WORKING"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}

	@Test
	public void sleepShowsInactiveUntilWokenByWithTheLinkedCore() throws Exception {
		assertShown("1", "600 SLEEP", "601 INACTIVE", "699 INACTIVE", "700 WOKEN BY", "701 WORKING"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		assertShown("2", "599 nullValue", "600 B", "601 nullValue", "700 B", "701 nullValue"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}

	@Test
	public void outOfRangeEventTypeIsSkipped() throws Exception {
		assertEquals(601, ss.querySingleState(650, ss.getQuarkAbsolute("ip_name", "A", "1")).getStartTime()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(List.of(), ss.getQuarks("ip_name", "C")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void eventAtTheTracesEndNullsTheAttributes() throws Exception {
		assertShown("1", "799 WORKING", "800 nullValue"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(ss.querySingleState(800, ss.getQuarkAbsolute("ip_name", "A")).getStateValue().isNull()); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
