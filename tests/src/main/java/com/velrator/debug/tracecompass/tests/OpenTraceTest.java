/*
 * Writes CoreSight trace folders by hand and opens them in the workbench's events editor. record
 * lays down the bundle's metadata, an optional symbols/data file and a single stream0 packet built
 * from event byte arrays. The tests then check the editor's trace type, columns, rows, the popup's
 * Go to source and Clear items, and the path that reloads an open trace after new data and
 * broadcasts its range. Widget and page access goes through TestSupport.ui, and every test closes
 * all editors in finally.
 */
package com.velrator.debug.tracecompass.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velrator.debug.tracecompass.ctf.coresight.CoreSightCtfTrace;
import com.velrator.debug.tracecompass.project.CtfProjectNatureHelper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.tracecompass.tmf.core.signal.TmfTraceRangeUpdatedSignal;
import org.eclipse.tracecompass.tmf.core.trace.TmfTrace;
import org.eclipse.tracecompass.tmf.ui.editors.TmfEventsEditor;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

/**
 * Job 7: a recorded CoreSight trace opens in its events table, whose popup goes to source and clears.
 */
public class OpenTraceTest {

	@Test
	public void recordedTraceOpensInCoreSightTableWithSourceAndClearPopup() throws Exception {
		IProject project = TestSupport.cProject("opentrace"); //$NON-NLS-1$
		// The first event has timestamp 3 and id 0 (printf), with port 0 and message bytes
		// 'H',0,0,0. The second has timestamp 5 and id 1 (pcsample), with address bytes
		// 0x40,0x1f,0,0, which is 0x1f40 read little-endian. That address matches the symbols
		// line, so its row shows add and main.c.
		IFolder folder = record(project, "itm_trace_x", metadata(), "0x1f40::add::main.c\n", //$NON-NLS-1$ //$NON-NLS-2$
				event(3, 0, 0, 'H', 0, 0, 0), event(5, 1, 0x40, 0x1f, 0, 0));
		IWorkbenchPage page = TestSupport.ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage());
		try {
			TmfEventsEditor editor = TestSupport.ui(() -> {
				page.closeAllEditors(false);
				CtfProjectNatureHelper.refreshCtfTraceInputInEditor(folder, new NullProgressMonitor());
				return traceEditor(page);
			});
			assertTrue(editor.getTrace() instanceof CoreSightCtfTrace);
			Table table = editor.getEventsTable().getTable();
			assertEquals("[Timestamp, Address, Symbol, Source, Cycle, Data, Port, Message, Event type, Channel, Contents]", //$NON-NLS-1$
					TestSupport.ui(() -> Arrays.toString(Arrays.stream(table.getColumns()).map(TableColumn::getText).toArray())));
			// The printf row has empty address, symbol, source, cycle and data cells, port 0 and
			// message [H].
			assertEquals("[, , , , , 0, [H], printf, stream0]", row(table, 0)); //$NON-NLS-1$
			assertEquals("[0x1f40, add, main.c, , , , , pcsample, stream0]", row(table, 1)); //$NON-NLS-1$
			assertEquals(2, (int) TestSupport.ui(table::getItemCount));

			// popup selects row 1, the pcsample row, so Go to source opens the file named by its
			// symbol line.
			popup(table, "Go to source"); //$NON-NLS-1$
			assertEquals("main.c", TestSupport.ui(() -> page.getActiveEditor().getEditorInput().getName())); //$NON-NLS-1$
			// Clear empties stream0 on disk. The events editor is then replaced by a new one that
			// shows zero rows.
			popup(table, "Clear trace table"); //$NON-NLS-1$
			assertEquals(0, new File(folder.getLocation().toFile(), "stream0").length()); //$NON-NLS-1$
			TmfEventsEditor reopened = TestSupport.ui(() -> traceEditor(page));
			assertTrue(reopened != editor && reopened.getTrace() instanceof CoreSightCtfTrace);
			assertEquals(0, (int) TestSupport.ui(() -> reopened.getEventsTable().getTable().getItemCount()));
		} finally {
			TestSupport.ui(() -> page.closeAllEditors(false));
		}
	}

	@Test
	public void updateReopensTheOpenTraceWithItsNewDataAndBroadcastsTheRange() throws Exception {
		IProject project = TestSupport.cProject("updatetrace"); //$NON-NLS-1$
		IFolder folder = record(project, "itm_trace_u", metadata(), null, event(3, 0, 0, 'H', 0, 0, 0)); //$NON-NLS-1$
		IWorkbenchPage page = TestSupport.ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage());
		// Signals may arrive on other threads, hence the copy-on-write list.
		List<Object> signals = new CopyOnWriteArrayList<>();
		Consumer<Object> listener = signals::add;
		TmfTrace.addSignalListener(listener);
		try {
			TestSupport.ui(() -> page.closeAllEditors(false));
			// opened from a background thread, as a refresh after collection may be
			CtfProjectNatureHelper.refreshCtfTraceInputInEditor(folder, new NullProgressMonitor());
			// stream0 is rewritten with a second event (id 2, no fields) at timestamp 5.
			// updateTraceDataInEditor must then reload the open editor to 2 rows and send a
			// range-updated signal.
			record(project, "itm_trace_u", metadata(), null, event(3, 0, 0, 'H', 0, 0, 0), event(5, 2)); //$NON-NLS-1$
			CtfProjectNatureHelper.updateTraceDataInEditor(folder);
			TestSupport.waitUntil(() -> TestSupport.ui(() -> traceEditor(page).getEventsTable().getTable().getItemCount()) == 2);
			TestSupport.waitUntil(() -> signals.stream().anyMatch(TmfTraceRangeUpdatedSignal.class::isInstance));
		} finally {
			TmfTrace.removeSignalListener(listener);
			TestSupport.ui(() -> page.closeAllEditors(false));
		}
	}

	/**
	 * getEditor(true) restores an editor that is not yet created. The first TmfEventsEditor found
	 * is returned, and finding none fails the test.
	 */
	private static TmfEventsEditor traceEditor(IWorkbenchPage page) {
		for (IEditorReference reference : page.getEditorReferences()) {
			if (reference.getEditor(true) instanceof TmfEventsEditor editor) {
				return editor;
			}
		}
		throw new AssertionError("no trace editor"); //$NON-NLS-1$
	}

	/** The row's cells from Address to Channel. */
	private static String row(Table table, int index) {
		return TestSupport.ui(() -> {
			// Of 11 columns, index 0 (Timestamp) and the last (Contents) are left out, so cell i
			// reads column i + 1. That gives the 9 cells from Address to Channel.
			String[] cells = new String[table.getColumnCount() - 2];
			Arrays.setAll(cells, i -> table.getItem(index).getText(i + 1));
			return Arrays.toString(cells);
		});
	}

	/** Selects the second row, shows the table's popup and runs its item of that name. */
	private static void popup(Table table, String name) {
		TestSupport.ui(() -> {
			// The Show event is sent before the items are searched, so any listener that fills the
			// menu on show has run.
			table.setSelection(1);
			table.getMenu().notifyListeners(SWT.Show, new Event());
			MenuItem item = Arrays.stream(table.getMenu().getItems()).filter(i -> i.getText().equals(name)).findFirst()
					.orElseThrow(() -> new AssertionError(name));
			item.notifyListeners(SWT.Selection, new Event());
			return null;
		});
	}

	/** The CTF metadata the writer copies into a recorded trace. */
	static String metadata() throws Exception {
		return new String(Platform.getBundle("com.velrator.debug.tracecompass.coresight") //$NON-NLS-1$
				.getEntry("resources/coresight").openStream().readAllBytes(), StandardCharsets.UTF_8); //$NON-NLS-1$
	}

	/** An event as the writer puts it into stream0: timestamp, id, then field bytes. */
	static byte[] event(long timestamp, int id, int... fields) {
		// 10 bytes hold the 8-byte timestamp and the 2-byte id. Each field int is cut to one byte,
		// so event(5, 1, 0x40, 0x1f, 0, 0) is 14 bytes.
		ByteBuffer buffer = ByteBuffer.allocate(10 + fields.length).order(ByteOrder.LITTLE_ENDIAN).putLong(timestamp).putShort((short) id);
		Arrays.stream(fields).forEach(b -> buffer.put((byte) b));
		return buffer.array();
	}

	/** A recorded trace folder: metadata, stream0 (one packet of the events), symbols/data unless null. */
	static IFolder record(IProject project, String name, String metadata, String symbols, byte[]... events) throws Exception {
		// The folder lies under the project's records folder, where getFolder looks it up by name.
		File dir = new File(project.getLocation().toFile(), CtfProjectNatureHelper.ITM_TRACES_FOLDER_RECORDS + "/" + name); //$NON-NLS-1$
		new File(dir, "symbols").mkdirs(); //$NON-NLS-1$
		Files.writeString(new File(dir, "metadata").toPath(), metadata); //$NON-NLS-1$
		if (symbols != null) {
			Files.writeString(new File(dir, "symbols/data").toPath(), symbols); //$NON-NLS-1$
		}
		// The 45 header bytes are the 4-byte magic, the 16-byte value, 1 byte, two 8-byte
		// timestamps and two 4-byte sizes. The packet ends at the largest event timestamp, or at 0
		// when there are no events.
		int size = 45 + Arrays.stream(events).mapToInt(e -> e.length).sum();
		long end = Arrays.stream(events).mapToLong(e -> ByteBuffer.wrap(e).order(ByteOrder.LITTLE_ENDIAN).getLong()).max().orElse(0);
		// Both the packet and content sizes are given in bits, size * 8. The events follow the
		// header with no padding.
		ByteBuffer packet = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).putInt(0xC1FC1FC1)
				.put(HexFormat.of().parseHex("e3efb2120ba611e69a2a080027b7e62b")).put((byte) 0).putLong(0).putLong(end) //$NON-NLS-1$
				.putInt(size * 8).putInt(size * 8);
		Arrays.stream(events).forEach(packet::put);
		Files.write(new File(dir, "stream0").toPath(), packet.array()); //$NON-NLS-1$
		// The files were written through java.io, so the workspace is refreshed before the folder
		// is looked up as a resource.
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		return CtfProjectNatureHelper.getFolder(project, name);
	}
}
