package com.velrator.debug.tracecompass.tests;

import static org.junit.Assert.assertEquals;

import com.velrator.debug.tracecompass.ctf.coresight.CoreSightCtfFileWriter;
import com.velrator.debug.tracecompass.setting.coresight.CoreSightTraceSetting;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.junit.Test;

/**
 * Decoder rules of job 2: packets split across reads of the SWV socket are put back together,
 * multi-byte timestamps hold at most four payload bytes, and a packet cut short by the end of the
 * stream ends the read.
 */
public class DecoderRulesTest {

	@Test
	public void splitPacketsAreKeptForTheNextReadAndLongTimestampsSkipped() throws Exception {
		IProject project = TestSupport.cProject("decoder"); //$NON-NLS-1$
		int[] ports = new int[32];
		ports[31] = 1;
		CoreSightTraceSetting.getInstance().setDataOutputports(ports);
		try (ServerSocket device = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			CoreSightCtfFileWriter writer = TestSupport.writer(project, "split", device.getLocalPort()); //$NON-NLS-1$
			writer.startTraceDataCollection(false);
			try (Socket client = device.accept()) {
				OutputStream out = client.getOutputStream();
				// "H", then a PC sample and an instrumentation packet each cut in two; a timestamp of
				// four 7-bit payload bytes is taken, one needing a fifth is skipped; a timestamp cut
				// in two is put together, and a packet cut short when the stream ends is dropped
				for (int[] chunk : new int[][] { { 0x01, 'H', 0x17, 0x29, 0x11 }, { 0x00, 0x00, 0x01 },
						{ 'i', 0xC0, 0x81, 0x81, 0x81, 0x01, 0xC0, 0x81, 0x81, 0x81, 0x81, 0x01, 'j', 0x10 },
						{ 0x01, 'k', 0xC0, 0x85 }, { 0x03, 0x01, 'l', 0x10, 0x02, 'm' } }) {
					for (int b : chunk) {
						out.write(b);
					}
					out.flush();
					Thread.sleep(300);
				}
				client.shutdownOutput();
				List<String> expected = Arrays.asList(
						"[00000000000000000000] printf: { port = 0, message = [ [0] = 72, [1] = 0, [2] = 0, [3] = 0 ] }", //$NON-NLS-1$
						"[00000000000000000000] pcsample: { address = 0x1129 }", //$NON-NLS-1$
						"[00000000000002113665] printf: { port = 0, message = [ [0] = 105, [1] = 0, [2] = 0, [3] = 0 ] }", //$NON-NLS-1$
						"[00000000000002113666] printf: { port = 0, message = [ [0] = 106, [1] = 0, [2] = 0, [3] = 0 ] }", //$NON-NLS-1$
						"[00000000000002114055] printf: { port = 0, message = [ [0] = 107, [1] = 0, [2] = 0, [3] = 0 ] }", //$NON-NLS-1$
						"[00000000000002114056] printf: { port = 0, message = [ [0] = 108, [1] = 0, [2] = 0, [3] = 0 ] }"); //$NON-NLS-1$
				TestSupport.waitUntil(() -> TestSupport.babeltrace(writer.getTraceFolder().getLocation().toFile()).equals(expected));
			} finally {
				writer.stopTraceDataCollection(false);
				writer.closeTraceConnection();
			}
		}
	}
}
