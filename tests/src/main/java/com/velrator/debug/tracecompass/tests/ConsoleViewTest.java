/*
 * Works the live ITM console through its SWT widgets. Ports 0 and 2 are enabled, and port 2 is set
 * to RAW through its combo; a replayed session then writes Hello to port 0 and three values to
 * port 2. The test checks the live text and the redraw from LiveConsoleData's buffer when a tab is
 * selected. It also checks that Clear empties both tabs and the buffer, and that a later port 5
 * adds a tab without changing the selection or port 2's format. reset puts the setting and console
 * singletons back after each test.
 */
package com.velrator.debug.tracecompass.tests;

import static org.junit.Assert.assertEquals;

import com.velrator.debug.tracecompass.console.LiveConsoleData;
import com.velrator.debug.tracecompass.console.LiveConsoleData.FORMAT;
import com.velrator.debug.tracecompass.example.DebugSessionPlayer;
import com.velrator.debug.tracecompass.setting.coresight.CoreSightTraceSetting;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.After;
import org.junit.Test;

/**
 * Job 4: the live ITM console shows one tab per enabled port, the selected port's text live, a
 * selected tab redrawn from the buffer in its port's format, and Clear empties every port.
 */
public class ConsoleViewTest {

	private static final String VIEW = "com.velrator.debug.tracecompass.console.ui.TracecompassConsoleView"; //$NON-NLS-1$

	private final CoreSightTraceSetting setting = CoreSightTraceSetting.getInstance();

	@After
	public void reset() {
		TestSupport.ui(() -> {
			IViewPart view = page().findView(VIEW);
			if (view != null) {
				page().hideView(view);
			}
			setting.setDataOutputports(new int[32]);
			setting.setEnableDebugTrace(false);
			// LiveConsoleData keeps formats between tests, so the RAW format given to port 2 here
			// is set back to ASCII.
			LiveConsoleData.getInstance().saveFormat(2, FORMAT.ASCII);
			return null;
		});
	}

	@Test
	public void consoleShowsEnabledPortsLiveAndRedrawsFromTheBuffer() throws Exception {
		IProject project = TestSupport.cProject("console"); //$NON-NLS-1$
		LiveConsoleData data = LiveConsoleData.getInstance();
		IViewPart view = TestSupport.ui(() -> {
			data.clearConsoleText();
			data.saveFormat(0, FORMAT.ASCII);
			data.saveFormat(2, FORMAT.ASCII);
			setting.setDataOutputports(ports(0, 2));
			setting.setEnableDebugTrace(true);
			return page().showView(VIEW);
		});
		assertEquals(Arrays.asList("Port 0", "Port 2"), TestSupport.ui(ConsoleViewTest::tabs)); //$NON-NLS-1$ //$NON-NLS-2$
		TestSupport.ui(() -> {
			// Selecting a combo item or a tab from code fires no SWT.Selection, so the listeners
			// are notified by hand; the block ends with port 0's tab selected.
			Combo combo = find(item(2).getControl(), Combo.class, c -> true);
			combo.select(Arrays.asList(combo.getItems()).indexOf("RAW")); //$NON-NLS-1$
			combo.notifyListeners(SWT.Selection, new Event());
			return select(0);
		});
		DebugSessionPlayer player = new DebugSessionPlayer(project, "main", TestSupport.capture(0x00, 0x00, 0x00, 0x00, //$NON-NLS-1$
				0x00, 0x80, 0x01, 'H', 0x01, 'e', 0x01, 'l', 0x01, 'l', 0x01, 'o', // "Hello" on port 0
				0x11, 1, 0x12, 2, 0, 0x13, 0, 0, 1, 0), 1_000_000_000L); // 1, 2 and 65536 on port 2
		try {
			player.launchStep();
			player.initialize();
			player.resume();
			TestSupport.waitUntil(() -> "Hello".equals(TestSupport.ui(() -> text(0)))); //$NON-NLS-1$
			// a record of the port byte alone and a null record in a batch show nothing
			data.consoleDataUpdated(Arrays.asList(new byte[] { 0 }, null, new byte[] { 0, '!' }));
			// The first byte of each record is its port, so the last record adds ! to port 0 live.
			assertEquals("Hello!", TestSupport.ui(() -> text(0))); //$NON-NLS-1$
			// Selecting port 0 again redraws its text from the buffer, which must match the live
			// text.
			TestSupport.ui(() -> select(0));
			assertEquals("Hello!", TestSupport.ui(() -> text(0))); //$NON-NLS-1$
			// Port 2's buffer holds 19 bytes once all three records have arrived: 3 * 4 plus 1, 2
			// and 4, the payload sizes of the values 1, 2 and 65536.
			TestSupport.waitUntil(() -> data.getFullData(2).remaining() == 3 * 4 + 1 + 2 + 4);
			TestSupport.ui(() -> select(2));
			// RAW shows each value as a number followed by a tab.
			assertEquals("1\t2\t65536\t", TestSupport.ui(() -> text(2))); //$NON-NLS-1$

			TestSupport.ui(() -> PlatformUI.getWorkbench().getService(IHandlerService.class)
					.executeCommand("com.velrator.debug.tracecompass.console.clear", null)); //$NON-NLS-1$
			TestSupport.waitUntil(() -> TestSupport.ui(() -> text(0) + text(2)).isEmpty());
			// Redrawing port 0 after Clear shows that the buffer was emptied as well as the text
			// widgets.
			TestSupport.ui(() -> select(0));
			assertEquals("", TestSupport.ui(() -> text(0))); //$NON-NLS-1$

			TestSupport.ui(() -> {
				setting.setDataOutputports(ports(0, 2, 5));
				return null;
			});
			assertEquals(Arrays.asList("Port 0", "Port 2", "Port 5"), TestSupport.ui(ConsoleViewTest::tabs)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// After port 5 is added, the selected tab and port 2's RAW choice are unchanged.
			assertEquals("Port 0", TestSupport.ui(() -> folder().getSelection().getText())); //$NON-NLS-1$
			assertEquals("RAW", TestSupport.ui(() -> find(item(2).getControl(), Combo.class, c -> true).getText())); //$NON-NLS-1$
			TestSupport.ui(() -> {
				page().hideView(view);
				return null;
			});
		} finally {
			player.end();
		}
	}

	private static int[] ports(int... numbers) {
		int[] flags = new int[32];
		for (int port : numbers) {
			// Flags run from port 31 at index 0 to port 0 at index 31, so ports(0, 2) sets indices
			// 31 and 29.
			flags[31 - port] = 1;
		}
		return flags;
	}

	private static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	private static CTabFolder folder() {
		// The window holds other tab folders, so the one chosen is the folder with a tab whose
		// text starts with Port.
		return find(page().getWorkbenchWindow().getShell(), CTabFolder.class,
				f -> Arrays.stream(f.getItems()).anyMatch(i -> i.getText().startsWith("Port "))); //$NON-NLS-1$
	}

	private static List<String> tabs() {
		return Arrays.stream(folder().getItems()).map(CTabItem::getText).collect(Collectors.toList());
	}

	private static CTabItem item(int port) {
		// Throws NoSuchElementException when the port has no tab.
		return Arrays.stream(folder().getItems()).filter(i -> i.getText().equals("Port " + port)).findFirst().get(); //$NON-NLS-1$
	}

	private static String text(int port) {
		return find(item(port).getControl(), Text.class, t -> true).getText();
	}

	/** Selects a port's tab as a click does. */
	private static CTabItem select(int port) {
		CTabItem item = item(port);
		// The event carries the tab as its item, as a click's event does.
		item.getParent().setSelection(item);
		Event event = new Event();
		event.item = item;
		item.getParent().notifyListeners(SWT.Selection, event);
		return item;
	}

	private static <T extends Control> T find(Control control, Class<T> type, Predicate<T> test) {
		return TestSupport.widgets(control, type).stream().filter(test).findFirst().orElse(null);
	}
}
