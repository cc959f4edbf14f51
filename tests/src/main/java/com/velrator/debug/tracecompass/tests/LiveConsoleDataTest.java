/*
 * Tests the shared LiveConsoleData singleton. The first test checks which port records it keeps,
 * how it evicts and how it clears them; the second checks that a per-port format outlives a fresh
 * instance through instance-scope preferences; the third checks how the live port flags of two
 * named sources combine. All tests share one instance, so the @After method clears the text and
 * resets both test sources to all-zero flags, keeping one test's records and flags out of the
 * next.
 */
package com.velrator.debug.tracecompass.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.velrator.debug.tracecompass.console.LiveConsoleData;
import com.velrator.debug.tracecompass.console.LiveConsoleData.FORMAT;

import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.junit.After;
import org.junit.Test;

/**
 * Job 4: the rules of the live console's data: the records kept per port, Clear, the formats kept
 * across restarts and the live ports of several sources.
 */
public class LiveConsoleDataTest {

	private final LiveConsoleData data = LiveConsoleData.getInstance();

	@After
	public void clear() {
		data.clearConsoleText();
		data.setActiveListPort(new int[32], "test.a"); //$NON-NLS-1$
		data.setActiveListPort(new int[32], "test.b"); //$NON-NLS-1$
	}

	@Test
	public void recordsOfValidPortsAreKeptOldestEvictedFirstAndClearedTogether() {
		data.clearConsoleText();
		byte[] first = new byte[60000];
		byte[] second = new byte[60000];
		Arrays.fill(first, (byte) 1);
		Arrays.fill(second, (byte) 2);
		first[0] = 3;
		second[0] = 3;
		// The first byte of each record is its port. -1 and 32 lie outside 0..31, and ports 3 and
		// 4 get the records that follow.
		data.consoleDataUpdated(Arrays.asList(new byte[] { -1, 'x' }, new byte[] { 32, 'y' }, new byte[] { 3, 'a' }, first,
				new byte[] { 4, 'b' }, second));
		// Ports 31 and 0 stay empty, so the out-of-range records -1 and 32 are not wrapped into
		// range.
		assertEquals(0, data.getFullData(31).remaining() + data.getFullData(0).remaining());
		ByteBuffer port3 = data.getFullData(3);
		// Port 3 holds a 4-byte length and then a 59999-byte payload, which is only the second big
		// record without its port byte. The earlier 'a' and first records were evicted. Port 4
		// likewise holds 4 + 1 = 5 bytes.
		assertEquals(4 + 59999, port3.remaining());
		assertEquals(59999, port3.getInt());
		assertEquals(2, port3.get());
		assertEquals(5, data.getFullData(4).remaining());
		data.clearConsoleText();
		assertEquals(0, data.getFullData(3).remaining() + data.getFullData(4).remaining());
	}

	@Test
	public void formatOfEachPortIsReadBackAfterARestart() throws Exception {
		// The format is kept in preferences that outlive the test, so the old value is put back in
		// finally.
		FORMAT old = data.getFormat(7);
		try {
			data.saveFormat(7, FORMAT.RAW);
			// The formats are stored as one 32-byte array holding a FORMAT ordinal per port,
			// indexed by port number.
			byte[] index = InstanceScope.INSTANCE.getNode("com.velrator.debug.tracecompass.dataports.format") //$NON-NLS-1$
					.getByteArray("INDEX", null); //$NON-NLS-1$
			assertEquals(32, index.length);
			assertEquals(FORMAT.RAW.ordinal(), index[7]);
			// The private constructor builds a second instance, as a restart would, and it must
			// read the saved formats back.
			Constructor<LiveConsoleData> constructor = LiveConsoleData.class.getDeclaredConstructor();
			constructor.setAccessible(true);
			LiveConsoleData restarted = constructor.newInstance();
			assertEquals(FORMAT.RAW, restarted.getFormat(7));
			assertEquals(data.getFormat(6), restarted.getFormat(6));
		} finally {
			data.saveFormat(7, old);
		}
	}

	@Test
	public void livePortsJoinTheFlagsOfEverySource() {
		// Other sources may already flag ports, so the expected array starts from the current live
		// ports.
		int[] before = data.getLiveDataPorts();
		int[] expected = before.clone();
		expected[0] = 1;
		expected[5] = 1;
		data.setActiveListPort(flag(0), "test.a"); //$NON-NLS-1$
		data.setActiveListPort(flag(5), "test.b"); //$NON-NLS-1$
		assertArrayEquals(expected, data.getLiveDataPorts());
		// A new call for test.a replaces its earlier flags. Port 0 falls back to its value in
		// before, while port 5 stays 1 through test.b.
		data.setActiveListPort(flag(5), "test.a"); //$NON-NLS-1$
		expected[0] = before[0];
		assertArrayEquals(expected, data.getLiveDataPorts());
	}

	private static int[] flag(int index) {
		int[] flags = new int[32];
		flags[index] = 1;
		return flags;
	}
}
