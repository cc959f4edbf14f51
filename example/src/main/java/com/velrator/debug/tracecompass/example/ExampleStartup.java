package com.velrator.debug.tracecompass.example;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.PlatformUI;

/**
 * Plays one debug session when the workbench starts with the property {@code example.project}
 * naming a project folder (C sources and the program built from them): {@code example.program}
 * is the program's path in it (default {@code main}), {@code example.capture} the SWV capture the
 * device sends and {@code example.clock} the device's ITM timestamp clock in Hz (optional). The
 * target is resumed a moment after the session starts, runs until the device has sent the whole
 * capture, then stops; the session ends when the workbench closes.
 */
public class ExampleStartup implements IStartup {

	private static final long RESUME_DELAY = 3_000;
	private static final long CAPTURE_TIMEOUT = 120_000;
	private static final long READ_DELAY = 2_000;

	@Override
	public void earlyStartup() {
		String folder = System.getProperty("example.project"); //$NON-NLS-1$
		if (folder == null) {
			return;
		}
		String capture = System.getProperty("example.capture"); //$NON-NLS-1$
		String clock = System.getProperty("example.clock"); //$NON-NLS-1$
		try {
			DebugSessionPlayer player = new DebugSessionPlayer(DebugSessionPlayer.importProject(new File(folder)),
					System.getProperty("example.program", "main"), //$NON-NLS-1$ //$NON-NLS-2$
					capture == null ? null : new File(capture), clock == null ? null : Long.valueOf(clock));
			PlatformUI.getWorkbench().addWorkbenchListener(new IWorkbenchListener() {
				@Override
				public boolean preShutdown(IWorkbench workbench, boolean forced) {
					player.end();
					return true;
				}

				@Override
				public void postShutdown(IWorkbench workbench) {
					// Nothing left to do
				}
			});
			player.launchStep();
			player.initialize();
			Thread.sleep(RESUME_DELAY);
			player.resume();
			if (player.getDevice().awaitCaptureSent(CAPTURE_TIMEOUT)) {
				Thread.sleep(READ_DELAY);
				player.suspend();
			}
		} catch (CoreException | InterruptedException e) {
			ILog.of(getClass()).error("Unable to play the debug session", e); //$NON-NLS-1$
		}
	}
}
