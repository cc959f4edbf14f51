/*
 * Replays a debug session's SWV capture and checks the result from the outside: the CTF events
 * babeltrace prints, the monitor commands the player's device received, the project's trace nature
 * and folders, and an editor on the stream folder that opens on suspend and closes on resume. The
 * second test starts collections against a loopback server that never accepts connections. It then
 * watches thread stacks to see the reading end after a plain stop and after a cancel. Both tests
 * change the CoreSightTraceSetting singleton, and traceOff switches tracing off after each one.
 */
package com.velrator.debug.tracecompass.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velrator.debug.tracecompass.ctf.coresight.CoreSightCtfFileWriter;
import com.velrator.debug.tracecompass.example.DebugSessionPlayer;
import com.velrator.debug.tracecompass.project.CtfProjectNatureHelper;
import com.velrator.debug.tracecompass.setting.coresight.CoreSightTraceSetting;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.junit.After;
import org.junit.Test;

/**
 * Job 2 and job 11: a debug session's SWV capture becomes a CTF trace, and run control opens and
 * closes it.
 */
public class CaptureTest {

	private final CoreSightTraceSetting setting = CoreSightTraceSetting.getInstance();

	@After
	public void traceOff() {
		setting.setEnableDebugTrace(false);
	}

	@Test
	public void captureIsDecodedIntoCtfAndFollowsRunControl() throws Exception {
		IProject project = TestSupport.cProject("capture"); //$NON-NLS-1$
		int add = TestSupport.functionAddress(project, "add"); //$NON-NLS-1$
		// Timestamps are cycle counts added up along the stream: H at 3, i at 3 + 389 = 392, and
		// the PC sample and the overflow one cycle later at 393. The port 1 byte and the closing
		// sleep and DWT packets give no line in the expected output.
		int[] bytes = concat(new int[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x80, // sync, sync end
				0x01, 'H', 0x30, // "H" on port 0, then 3 cycles
				0x09, 'x', // port 1 is not enabled
				0x01, 'i', 0xC0, 0x85, 0x03 }, // "i", then 389 cycles
				TestSupport.pcSample(add), new int[] { 0x10, // 1 cycle
						0x70, 0x70, // one run of overflows
						0x15, 0x00, 0x05, 0x01, 0x0E, 0x11, 0x00, 0x47, 1, 2, 3, 4 }); // sleep, DWT
		int[] ports = new int[32];
		// Index 31 of the flags is port 0, as in ConsoleViewTest.ports, so only port 0 is enabled.
		ports[31] = 1;
		setting.setDataOutputports(ports);
		setting.setEnablePcSampling(true);
		setting.setEnableDebugTrace(true);
		DebugSessionPlayer player = new DebugSessionPlayer(project, "main", TestSupport.capture(bytes), 1_000_000_000L); //$NON-NLS-1$
		try {
			player.launchStep();
			player.initialize();
			IFolder stream = TestSupport.streamFolder(project);
			player.resume();
			File folder = stream.getLocation().toFile();
			List<String> expected = Arrays.asList(
					"[00000000000000000003] printf: { port = 0, message = [ [0] = 72, [1] = 0, [2] = 0, [3] = 0 ] }", //$NON-NLS-1$
					"[00000000000000000392] printf: { port = 0, message = [ [0] = 105, [1] = 0, [2] = 0, [3] = 0 ] }", //$NON-NLS-1$
					"[00000000000000000393] pcsample: { address = 0x" + Integer.toHexString(add) + " }", //$NON-NLS-1$ //$NON-NLS-2$
					"[00000000000000000393] overflow: { }"); //$NON-NLS-1$
			// The CTF files are written while the session runs, so the output is polled until it
			// matches. Each message is padded to four bytes; 72 is the ASCII code of H.
			TestSupport.waitUntil(() -> TestSupport.babeltrace(folder).equals(expected));
			assertTrue(player.getDevice().getMonitorCommands().containsAll(Arrays.asList("monitor swvsupported", //$NON-NLS-1$
					"monitor swvconfig stimports 1", "monitor swvconfig pcsampling 1", "monitor swvstart"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			TestSupport.waitUntil(() -> TestSupport.ui(() -> CtfProjectNatureHelper.isProjectTraceNature(project)));
			assertTrue(project.getFolder("Traces").exists() && project.getFolder(".tracing").exists()); //$NON-NLS-1$ //$NON-NLS-2$

			// A resolution change during the session reaches the device as a monitor command; the
			// later change to 64 is not checked.
			setting.setSamplingResolution("128"); //$NON-NLS-1$
			TestSupport.waitUntil(() -> player.getDevice().getMonitorCommands()
					.contains("monitor swvconfig pcsampleresolution 128")); //$NON-NLS-1$
			setting.setSamplingResolution("64"); //$NON-NLS-1$

			player.suspend();
			// editorsOf counts editors on files of the stream folder: suspending must open exactly
			// one, and resuming must close it.
			TestSupport.waitUntil(() -> editorsOf(stream) == 1);
			player.resume();
			TestSupport.waitUntil(() -> editorsOf(stream) == 0);

			setting.setEnableDebugTrace(false);
			// Switching trace off must send swvstop and end the SWV job.
			TestSupport.waitUntil(() -> player.getDevice().getMonitorCommands().contains("monitor swvstop")); //$NON-NLS-1$
			TestSupport.waitUntil(() -> !TestSupport.swvJobRunning());
		} finally {
			player.end();
		}
	}

	@Test
	public void stoppingOrCancellingACollectionWhoseServerDoesNotAnswerEndsItsReading() throws Exception {
		IProject project = TestSupport.cProject("idle"); //$NON-NLS-1$
		List<Socket> queued = new ArrayList<>();
		// The server has a backlog of 1 on an ephemeral loopback port and never calls accept.
		// Connections are queued until one times out after 300 ms, so the writer's own connection
		// then stays pending.
		try (ServerSocket device = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// connections that fill the server's backlog, so that the writer's stays pending
			try {
				while (true) {
					queued.add(new Socket());
					queued.get(queued.size() - 1).connect(device.getLocalSocketAddress(), 300);
				}
			} catch (SocketTimeoutException e) {
				// the backlog is full
			}
			for (boolean cancel : new boolean[] { false, true }) {
				CoreSightCtfFileWriter writer = TestSupport.writer(project, "idle" + cancel, device.getLocalPort()); //$NON-NLS-1$
				writer.startTraceDataCollection(false);
				TestSupport.waitUntil(CaptureTest::reading);
				writer.stopTraceDataCollection(cancel);
				TestSupport.waitUntil(() -> !reading());
				writer.closeTraceConnection();
			}
		} finally {
			for (Socket socket : queued) {
				socket.close();
			}
		}
	}

	/** Whether a thread reads a trace server's socket. */
	private static boolean reading() {
		// Frames are matched by method name alone, in every live thread and any class.
		return Thread.getAllStackTraces().values().stream()
				.anyMatch(stack -> Arrays.stream(stack).anyMatch(frame -> frame.getMethodName().equals("readDataForServer"))); //$NON-NLS-1$
	}

	static long editorsOf(IFolder stream) {
		// Only the parent folder's name is compared, not its path.
		return TestSupport.ui(() -> Arrays.stream(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.getEditorReferences()).map(CaptureTest::input).filter(input -> input instanceof FileEditorInput
						&& ((FileEditorInput) input).getFile().getParent().getName().equals(stream.getName()))
				.count());
	}

	private static Object input(IEditorReference reference) {
		try {
			// getEditorInput throws when the input cannot be restored; the null returned here is
			// dropped by the instanceof filter.
			return reference.getEditorInput();
		} catch (Exception e) {
			return null;
		}
	}

	static int[] concat(int[]... parts) {
		return Arrays.stream(parts).flatMapToInt(IntStream::of).toArray();
	}
}
