/*
 * Runs the trace enable, refresh-disable and settings workbench commands through the handler
 * service, as toolbar clicks would. It reads their toggle state and enablement on the UI thread
 * through TestSupport.ui. The first test checks that toggle state follows the setting whether it
 * is changed by command or directly. The second test plays a debug session over a gcc-built
 * project with an empty capture. It expects the enable command to be disabled while the target
 * runs, and expects toggling it to send swvsupported and swvstart, then swvstop, to the device.
 */
package com.velrator.debug.tracecompass.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velrator.debug.tracecompass.example.DebugSessionPlayer;
import com.velrator.debug.tracecompass.setting.coresight.CoreSightTraceSetting;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.commands.Command;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.handlers.RegistryToggleState;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Job 6: the trace on/off and refresh-on-suspend toggles follow the setting both ways, their
 * testers turn the buttons off while the target runs or trace is on, and trace on starts capture.
 */
public class TraceTogglesTest {

	private static final String ENABLE = "com.velrator.core.debug.trace.commandenable"; //$NON-NLS-1$
	private static final String REFRESH = "com.velrator.core.debug.trace.commanddisablerefresh"; //$NON-NLS-1$
	private static final String SETTINGS = "com.velrator.core.debug.trace.commandsettings"; //$NON-NLS-1$

	private final CoreSightTraceSetting setting = CoreSightTraceSetting.getInstance();

	/**
	 * Running this both before and after each test starts and leaves every test with trace off,
	 * the settings button on and refresh on suspend allowed.
	 */
	@Before
	@After
	public void traceOff() {
		setting.setEnableDebugTrace(false);
		setting.setEnableSettingsButton(true);
		setting.disableTraceRefreshOnSuspend(false);
	}

	@Test
	public void togglesFollowTheSettingBothWays() {
		execute(ENABLE);
		assertTrue(setting.isEnableDebugTrace() && checked(ENABLE));
		// The settings command is disabled while trace is on and enabled again once it is off.
		assertFalse(enabled(SETTINGS));
		execute(ENABLE);
		assertFalse(setting.isEnableDebugTrace() || checked(ENABLE));
		assertTrue(enabled(SETTINGS));
		setting.setEnableDebugTrace(true);
		assertTrue(checked(ENABLE));
		setting.setEnableDebugTrace(false);
		assertFalse(checked(ENABLE));

		// A checked refresh toggle means refresh on suspend is disabled, which is why checked goes
		// with isRefreshOnSuspendSupported being false.
		execute(REFRESH);
		assertTrue(!setting.isRefreshOnSuspendSupported() && checked(REFRESH));
		setting.disableTraceRefreshOnSuspend(false);
		assertFalse(checked(REFRESH));
	}

	@Test
	public void onOffIsOffWhileRunningAndStartsAndStopsCapture() throws Exception {
		// capture() with no bytes gives an empty capture file, so the player has no trace data to
		// deliver.
		DebugSessionPlayer player = new DebugSessionPlayer(TestSupport.cProject("toggles"), "main", //$NON-NLS-1$ //$NON-NLS-2$
				TestSupport.capture(), null);
		try {
			// The session is launched, initialized and resumed in that order before the enablement
			// checks.
			player.launchStep();
			player.initialize();
			player.resume();
			// waitUntil polls every 100 ms and fails the test after 30 seconds if the command
			// never becomes disabled.
			TestSupport.waitUntil(() -> !enabled(ENABLE));
			player.suspend();
			TestSupport.waitUntil(() -> enabled(ENABLE));
			// Suspending alone sends no monitor commands; only turning trace on does.
			assertTrue(player.getDevice().getMonitorCommands().isEmpty());
			execute(ENABLE);
			TestSupport.waitUntil(() -> player.getDevice().getMonitorCommands()
					.containsAll(Arrays.asList("monitor swvsupported", "monitor swvstart"))); //$NON-NLS-1$ //$NON-NLS-2$
			execute(ENABLE);
			TestSupport.waitUntil(() -> player.getDevice().getMonitorCommands().contains("monitor swvstop")); //$NON-NLS-1$
			// After a one-second pause any late command would show, and the last command must
			// still be swvstop.
			Thread.sleep(1000);
			List<String> commands = player.getDevice().getMonitorCommands();
			assertEquals(commands.toString(), "monitor swvstop", commands.get(commands.size() - 1)); //$NON-NLS-1$
		} finally {
			player.end();
		}
	}

	/** Runs a command as a click on its toolbar button does. */
	private static void execute(String id) {
		// executeCommand must run on the UI thread, hence the ui wrapper; a null event is passed.
		TestSupport.ui(() -> PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(id, null));
	}

	private static Command command(String id) {
		return PlatformUI.getWorkbench().getService(ICommandService.class).getCommand(id);
	}

	private static boolean checked(String id) {
		// The toggle's state value is cast to Boolean and unboxed, so a missing value would fail
		// here.
		return TestSupport.ui(() -> (Boolean) command(id).getState(RegistryToggleState.STATE_ID).getValue());
	}

	private static boolean enabled(String id) {
		return TestSupport.ui(() -> command(id).isEnabled());
	}
}
