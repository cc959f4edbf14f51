/* Stand-in for the maker's GDBServerService: the GDB server (device) with its SWV socket. */
package com.velrator.cdt.dsf.gdb.service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The device stand-in: takes the SWV monitor commands and serves the bytes of a capture file on a
 * loopback SWV socket.
 */
public class GDBServerService {

	private final File captureFile;
	private final List<String> monitorCommands = new CopyOnWriteArrayList<>();
	private final CountDownLatch captureSent = new CountDownLatch(1);
	private final CountDownLatch targetRunning = new CountDownLatch(1);

	/**
	 * Host-side.
	 *
	 * @param session     the session
	 * @param captureFile the SWV bytes the device sends, null for none
	 */
	public GDBServerService(DsfSession session, File captureFile) {
		this.captureFile = captureFile;
	}

	/**
	 * Opens the SWV socket on an ephemeral loopback port; its one client gets the capture's bytes
	 * once the target runs, and the connection stays open until the client closes it.
	 *
	 * @param type the interface type, e.g. SWV
	 * @param name the interface name
	 * @param rm   gets the port, 0 when no capture or socket can be had
	 */
	public void getPortNo(String type, String name, DataRequestMonitor<Integer> rm) {
		int port = 0;
		if (captureFile != null && captureFile.isFile()) {
			try {
				ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				port = server.getLocalPort();
				Thread thread = new Thread(() -> serve(server), "SWV device"); //$NON-NLS-1$
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				port = 0;
			}
		}
		rm.setData(port);
		rm.done();
	}

	private void serve(ServerSocket server) {
		try (server; Socket client = server.accept()) {
			server.close();
			targetRunning.await();
			client.getOutputStream().write(Files.readAllBytes(captureFile.toPath()));
			client.getOutputStream().flush();
			captureSent.countDown();
			InputStream in = client.getInputStream();
			byte[] buffer = new byte[256];
			while (in.read(buffer) != -1) {
				// wait for the client to close
			}
		} catch (IOException | InterruptedException e) {
			// the client went away
		}
	}

	/**
	 * Stand-in only: a {@code monitor ...} line for the device. It is recorded.
	 *
	 * @param command the line, e.g. {@code monitor swvstart}
	 * @return {@code 1} for swvsupported, null for swvconfig, swvstart and swvstop
	 * @throws CoreException for other monitor commands
	 */
	public String handleMonitorCommand(String command) throws CoreException {
		monitorCommands.add(command);
		String operation = command.substring(command.indexOf(' ') + 1).trim();
		if ("swvsupported".equals(operation)) { //$NON-NLS-1$
			return "1"; //$NON-NLS-1$
		}
		if (operation.startsWith("swvconfig") || "swvstart".equals(operation) || "swvstop".equals(operation)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return null;
		}
		throw new CoreException(new Status(IStatus.ERROR, "stubs.debugger", "Unknown monitor command: " + command)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Host-side: the target runs, so the SWV data it produces flows. */
	public void targetRunning() {
		targetRunning.countDown();
	}

	/** @return host-side: each monitor line received, in order */
	public List<String> getMonitorCommands() {
		return List.copyOf(monitorCommands);
	}

	/**
	 * Host-side.
	 *
	 * @param timeoutMillis how long to wait
	 * @return true once every byte of the capture was written to a client
	 */
	public boolean awaitCaptureSent(long timeoutMillis) {
		try {
			return captureSent.await(timeoutMillis, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}
}
