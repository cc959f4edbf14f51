package com.velrator.debug.tracecompass.tests;

import com.velrator.debug.tracecompass.example.DebugSessionPlayer;
import com.velrator.debug.tracecompass.setting.coresight.CoreSightTraceSetting;

import org.eclipse.core.resources.IProject;
import org.junit.Test;

/**
 * Job 1: the launcher's step registers the trace providers, and the CoreSight handler created from
 * the registry listens to the given session.
 */
public class LaunchStepTest {

	@Test
	public void launchStepHandsTheSessionToTheCoreSightHandler() throws Exception {
		IProject project = TestSupport.cProject("launchstep"); //$NON-NLS-1$
		CoreSightTraceSetting.getInstance().setEnableDebugTrace(true);
		DebugSessionPlayer player = new DebugSessionPlayer(project, "main", TestSupport.capture(), null); //$NON-NLS-1$
		try {
			player.launchStep();
			player.initialize();
			TestSupport.waitUntil(() -> player.getDevice().getMonitorCommands().contains("monitor swvsupported")); //$NON-NLS-1$
			TestSupport.waitUntil(TestSupport::swvJobRunning);
		} finally {
			CoreSightTraceSetting.getInstance().setEnableDebugTrace(false);
			TestSupport.waitUntil(() -> !TestSupport.swvJobRunning());
			player.end();
		}
	}
}
