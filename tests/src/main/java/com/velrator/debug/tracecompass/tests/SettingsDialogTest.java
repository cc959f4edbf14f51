/*
 * Drives the CoreSight settings dialog as a user would. open runs the settings command on the
 * display, then polls for the visible shell with the dialog's title; click and press flip buttons
 * and send the Selection events that SWT does not send for setSelection. The test checks the
 * singleton setting, its generated monitor command and the preference node after OK and after
 * Cancel. The port and PC sampling values read when the test instance is built are restored in
 * @After, which also closes a dialog still showing.
 */
package com.velrator.debug.tracecompass.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velrator.debug.tracecompass.setting.coresight.CoreSightTraceSetting;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.After;
import org.junit.Test;

/**
 * Job 5: the settings dialog, opened through its command, shows the saved settings, OK stores them
 * and Cancel changes nothing.
 */
public class SettingsDialogTest {

	private static final String PORTS = CoreSightTraceSetting.DATA_OUTPUT_PORTS_PROP_NAME;
	private static final String PC_SAMPLING = "Enable PC sampling"; //$NON-NLS-1$

	private final CoreSightTraceSetting setting = CoreSightTraceSetting.getInstance();
	private final IEclipsePreferences node = InstanceScope.INSTANCE.getNode("com.velrator.debug.tracecompass.itm"); //$NON-NLS-1$
	/**
	 * clone keeps the saved ports separate from whatever array the setting hands out.
	 */
	private final int[] ports = setting.getDataOutputports().clone();
	private final boolean pcSampling = setting.isEnablePcSampling();

	@After
	public void restore() {
		TestSupport.ui(() -> {
			if (dialog() != null) {
				dialog().close();
			}
			return null;
		});
		setting.setDataOutputports(ports);
		setting.setEnablePcSampling(pcSampling);
	}

	@Test
	public void dialogShowsTheSettingsOkStoresCancelDoesNot() throws Exception {
		setting.setEnablePcSampling(true);
		setting.setDataOutputports(new int[32]);
		Shell shell = open();
		TestSupport.ui(() -> {
			assertTrue(button(shell, PC_SAMPLING).getSelection());
			// With PC sampling on, each of these event options is expected to be disabled.
			for (String event : new String[] { "CPI", "Exceptions", "Sleep", "LSU", "Folding", "Exception trace" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				assertFalse(event, button(shell, event).isEnabled());
			}
			// The port buttons run from port 31 down to port 0, so index 31 is port 0 and index 29
			// is port 2. Ports 0 and 2 set bits 0 and 2, giving mask 5. The stored string lists
			// port 31 first, so it ends in 101.
			click(ports(shell).get(31)); // port 0
			click(ports(shell).get(29)); // port 2
			// press returns null so the lambda has a value to hand back through TestSupport.ui.
			return press(shell, IDialogConstants.OK_ID);
		});
		// The settings are read only once the shell is gone, after OK has been handled.
		TestSupport.waitUntil(shell::isDisposed);
		String stored = "00000000000000000000000000000101"; //$NON-NLS-1$
		assertEquals("monitor swvconfig stimports 5\n", setting.getTraceSettingsCommand(PORTS)); //$NON-NLS-1$
		assertEquals(stored, node.get(PORTS, null));
		assertTrue(setting.isEnablePcSampling());

		// The reopened dialog must show port 2 checked. Turning PC sampling off and checking port
		// 1 (index 30) and then pressing Cancel must leave the setting, the command and the node
		// unchanged.
		Shell again = open();
		TestSupport.ui(() -> {
			assertTrue(ports(again).get(29).getSelection());
			click(button(again, PC_SAMPLING));
			click(ports(again).get(30));
			return press(again, IDialogConstants.CANCEL_ID);
		});
		TestSupport.waitUntil(again::isDisposed);
		assertTrue(setting.isEnablePcSampling()
				&& node.getBoolean(CoreSightTraceSetting.ENABLE_PC_SAMPLING_PROP_NAME, false));
		assertEquals("monitor swvconfig stimports 5\n", setting.getTraceSettingsCommand(PORTS)); //$NON-NLS-1$
		assertEquals(stored, node.get(PORTS, null));
	}

	/** Runs the settings command as the toolbar button does and answers the dialog's shell. */
	private static Shell open() throws InterruptedException {
		// The command is posted with asyncExec, so the test thread goes on to poll for the shell.
		// The checked exception is rethrown unchecked because a Runnable cannot throw it.
		Display.getDefault().asyncExec(() -> {
			try {
				PlatformUI.getWorkbench().getService(IHandlerService.class)
						.executeCommand("com.velrator.core.debug.trace.commandsettings", null); //$NON-NLS-1$
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// The one-element array lets the polling lambda keep the shell it found.
		Shell[] shell = new Shell[1];
		TestSupport.waitUntil(() -> (shell[0] = TestSupport.ui(SettingsDialogTest::dialog)) != null);
		return shell[0];
	}

	private static Shell dialog() {
		return Arrays.stream(Display.getDefault().getShells())
				.filter(s -> s.isVisible() && "ARM CoreSight ITM Trace Settings".equals(s.getText())) //$NON-NLS-1$
				.findFirst().orElse(null);
	}

	private static Button button(Shell shell, Object textOrId) {
		// A button matches by its label, or by its data when press passes a dialog button id as an
		// Integer.
		return TestSupport.widgets(shell, Button.class).stream()
				.filter(b -> textOrId.equals(b.getText()) || textOrId.equals(b.getData())).findFirst().orElseThrow();
	}

	/** The port check buttons, created from port 31 down to port 0. */
	private static List<Button> ports(Shell shell) {
		Group group = TestSupport.widgets(shell, Group.class).stream()
				.filter(g -> "ITM stimulus ports".equals(g.getText())).findFirst().orElseThrow(); //$NON-NLS-1$
		// The group's first 32 buttons are the port check buttons.
		return TestSupport.widgets(group, Button.class).subList(0, 32);
	}

	private static void click(Button button) {
		button.setSelection(!button.getSelection());
		button.notifyListeners(SWT.Selection, new Event());
	}

	private static Object press(Shell shell, int id) {
		button(shell, Integer.valueOf(id)).notifyListeners(SWT.Selection, new Event());
		return null;
	}
}
