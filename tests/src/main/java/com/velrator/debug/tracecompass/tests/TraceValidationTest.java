/*
 * Tests the CoreSight trace type on trace folders written by OpenTraceTest.record into one
 * "validation" project created before all tests. validate runs domain validation on a folder's
 * metadata. events initializes a trace on a folder and returns its events. resolve finds an event
 * aspect by its column name and resolves it. Domain cases come from editing the metadata text that
 * OpenTraceTest provides.
 */
package com.velrator.debug.tracecompass.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velrator.debug.tracecompass.ctf.coresight.CoreSightCtfEvent;
import com.velrator.debug.tracecompass.ctf.coresight.CoreSightCtfTrace;

import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.tracecompass.tmf.core.event.ITmfEvent;
import org.eclipse.tracecompass.tmf.core.event.aspect.ITmfEventAspect;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 7: the rules of the CoreSight trace type: domain validation, symbol map, message column.
 */
public class TraceValidationTest {

	/**
	 * A static field, so the project is created once and every folder in this class is recorded
	 * into it.
	 */
	private static IProject project;

	@BeforeClass
	public static void createProject() throws Exception {
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("validation"); //$NON-NLS-1$
		project.create(null);
		project.open(null);
	}

	@Test
	public void onlyCoresightAndE2studioDomainsAreAccepted() throws Exception {
		String metadata = OpenTraceTest.metadata();
		assertTrue(validate("core", metadata).isOK()); //$NON-NLS-1$
		// Swapping the quoted domain value keeps everything else valid, so acceptance depends only
		// on the domain name.
		assertTrue(validate("e2", metadata.replace("\"coresight\"", "\"e2studio\"")).isOK()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(IStatus.ERROR, validate("other", metadata.replace("\"coresight\"", "\"lttng\"")).getSeverity()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Renaming the key removes the domain entry altogether, which is also rejected.
		assertEquals(IStatus.ERROR, validate("none", metadata.replace("domain", "tracer_name")).getSeverity()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		IStatus notCtf = validate("text", "not CTF"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(IStatus.ERROR, notCtf.getSeverity());
		// Even plain text gives an error status, reported under this plugin id.
		assertEquals("stubs.tracecompass", notCtf.getPlugin()); //$NON-NLS-1$
	}

	@Test
	public void symbolsAreMappedByAddressWithTheLaterLineKept() throws Exception {
		// The bytes 0x40 and 0x1f, low byte first, match the symbol address 0x1f40 in the lines
		// below.
		byte[] pc = OpenTraceTest.event(1, 1, 0x40, 0x1f, 0, 0);
		// Both symbol lines share address 0x1f40, and the later one, add in main.c, is the one
		// kept.
		ITmfEvent event = events("symbols", "0x1f40::twice::a.c\n0x1f40::add::main.c\n", pc).get(0); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("add main.c", resolve(event, "Symbol") + " " + resolve(event, "Source")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// With no symbol file, Symbol and Source resolve to null, which concatenates to "null
		// null".
		event = events("nosymbols", null, pc).get(0); //$NON-NLS-1$
		assertEquals("null null", resolve(event, "Symbol") + " " + resolve(event, "Source")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	@Test
	public void messageColumnListsPrintableCharacters() throws Exception {
		// 72 and 105 are ASCII H and i; the zero bytes are dropped as non-printable, so an
		// all-zero payload gives an empty list.
		List<ITmfEvent> events = events("message", "", OpenTraceTest.event(1, 0, 0, 72, 105, 0, 0), //$NON-NLS-1$ //$NON-NLS-2$
				OpenTraceTest.event(2, 0, 0, 0, 0, 0, 0));
		assertEquals("[H, i]", resolve(events.get(0), "Message")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("[]", resolve(events.get(1), "Message")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static IStatus validate(String name, String metadata) throws Exception {
		// Validation folders are recorded with no symbol file.
		IFolder folder = OpenTraceTest.record(project, name, metadata, null);
		return new CoreSightCtfTrace().validate(project, folder.getLocation().toOSString());
	}

	private static List<ITmfEvent> events(String name, String symbols, byte[]... events) throws Exception {
		IFolder folder = OpenTraceTest.record(project, name, OpenTraceTest.metadata(), symbols, events);
		CoreSightCtfTrace trace = new CoreSightCtfTrace();
		trace.initTrace(folder, folder.getLocation().toOSString(), CoreSightCtfEvent.class);
		return trace.getEvents();
	}

	private static Object resolve(ITmfEvent event, String column) {
		// Linear search by aspect name; a missing column throws AssertionError naming it.
		for (ITmfEventAspect<?> aspect : event.getTrace().getEventAspects()) {
			if (aspect.getName().equals(column)) {
				return aspect.resolve(event);
			}
		}
		throw new AssertionError(column);
	}
}
