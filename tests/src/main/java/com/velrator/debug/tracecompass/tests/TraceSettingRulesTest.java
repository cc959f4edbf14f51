/*
 * Checks the rules of the shared CoreSightTraceSetting instance. Each setter leaves a "monitor
 * swvconfig" command that can be fetched by property name. The port setter fires a change event
 * only when the array's contents differ. A newly built instance maps a stored prescaler of 0 to 1
 * and writes nothing back to the preferences node. Every test that changes the singleton saves the
 * old values first and puts them back in a finally block, so a failing assertion does not carry
 * changed settings into other tests.
 */
package com.velrator.debug.tracecompass.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velrator.debug.tracecompass.setting.coresight.CoreSightTraceSetting;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.junit.Test;

/**
 * Rules jobs 2, 4 and 5 rest on: each setting's monitor command, the port masks, change events, and
 * what a new setting reads from and writes back to the preferences.
 */
public class TraceSettingRulesTest {

	/**
	 * Every expected command is this prefix, one keyword and value, and a trailing newline.
	 */
	private static final String PREFIX = "monitor swvconfig "; //$NON-NLS-1$
	private static final String PORTS = CoreSightTraceSetting.DATA_OUTPUT_PORTS_PROP_NAME;
	private static final String PRESCALER = CoreSightTraceSetting.TIMESTAMP_SCALER_PROP_NAME;
	private static final String RESOLUTION = CoreSightTraceSetting.SAMPLE_RESOLUTION_PROP_NAME;

	/**
	 * getInstance hands out one shared object, so changes made here outlive the test unless they
	 * are undone.
	 */
	private final CoreSightTraceSetting setting = CoreSightTraceSetting.getInstance();
	/**
	 * The instance-scope node that the third test seeds and then checks, expecting a new setting
	 * to read its prescaler and resolution from it.
	 */
	private final IEclipsePreferences node = InstanceScope.INSTANCE.getNode("com.velrator.debug.tracecompass.itm"); //$NON-NLS-1$

	@Test
	public void settersRecordTheirMonitorCommands() {
		// Current values are kept so the finally block can restore them whatever the asserts do.
		String prescaler = setting.getTimeStampPrescaler();
		boolean pcSampling = setting.isEnablePcSampling();
		int[] ports = setting.getDataOutputports();
		int[] privilege = setting.getPriviledgePortGroups();
		try {
			setting.setTimeStampPrescaler("16"); //$NON-NLS-1$
			assertEquals(PREFIX + "timestampprescalar 16\n", setting.getTraceSettingsCommand(PRESCALER)); //$NON-NLS-1$
			setting.setEnablePcSampling(true);
			assertEquals(PREFIX + "pcsampling 1\n", //$NON-NLS-1$
					setting.getTraceSettingsCommand(CoreSightTraceSetting.ENABLE_PC_SAMPLING_PROP_NAME));
			// With only element 31 set, the mask is 1, so the last element of the 32-entry array
			// becomes bit 0 of the hex value.
			int[] port0 = new int[32];
			port0[31] = 1;
			setting.setDataOutputports(port0);
			assertEquals(PREFIX + "stimports 1\n", setting.getTraceSettingsCommand(PORTS)); //$NON-NLS-1$
			// All 32 entries set give ffffffff: lowercase hex with no 0x prefix, and, as the "1"
			// case shows, no zero padding.
			int[] all = new int[32];
			Arrays.fill(all, 1);
			setting.setDataOutputports(all);
			assertEquals(PREFIX + "stimports ffffffff\n", setting.getTraceSettingsCommand(PORTS)); //$NON-NLS-1$
			// Four group flags 1,0,0,1 form binary 1001, which is 9.
			setting.setPriviledgePortGroups(new int[] { 1, 0, 0, 1 });
			assertEquals(PREFIX + "stimportsprivilege 9\n", //$NON-NLS-1$
					setting.getTraceSettingsCommand(CoreSightTraceSetting.ITM_PRIVILEDGE_PORTS_PROP_NAME));
			// The full command collection holds the latest privilege command as well as the single
			// lookup by property name.
			assertTrue(setting.getTraceSettingsCommands().contains(PREFIX + "stimportsprivilege 9\n")); //$NON-NLS-1$
		} finally {
			setting.setTimeStampPrescaler(prescaler);
			setting.setEnablePcSampling(pcSampling);
			setting.setDataOutputports(ports);
			setting.setPriviledgePortGroups(privilege);
		}
	}

	@Test
	public void portsFireOnlyWhenChanged() {
		int[] ports = setting.getDataOutputports();
		List<PropertyChangeEvent> events = new ArrayList<>();
		PropertyChangeListener listener = events::add;
		setting.addPropertyChangeListener(PORTS, listener);
		try {
			// A clone is a different array with equal contents, so no event here shows that the
			// setter compares contents, not references.
			setting.setDataOutputports(ports.clone());
			assertTrue(events.isEmpty());
			int[] changed = ports.clone();
			// XOR with 1 flips element 0 whatever its value, so the array is sure to differ in
			// exactly one place.
			changed[0] ^= 1;
			setting.setDataOutputports(changed);
			assertEquals(1, events.size());
		} finally {
			// The listener is removed first so it does not stay registered on the singleton or
			// record the restoring call.
			setting.removePropertyChangeListener(PORTS, listener);
			setting.setDataOutputports(ports);
		}
	}

	@Test
	public void newSettingMapsPrescalerZeroAndWritesNothingBack() throws Exception {
		// get returns null for an absent key; restore uses that null to remove the key again
		// rather than store a value.
		String prescaler = node.get(PRESCALER, null);
		String resolution = node.get(RESOLUTION, null);
		try {
			node.put(PRESCALER, "0"); //$NON-NLS-1$
			node.remove(RESOLUTION);
			// The private constructor is called reflectively to get an instance that reads the
			// preferences now, instead of the cached singleton.
			Constructor<CoreSightTraceSetting> constructor = CoreSightTraceSetting.class.getDeclaredConstructor();
			constructor.setAccessible(true);
			CoreSightTraceSetting fresh = constructor.newInstance();
			assertEquals("1", fresh.getTimeStampPrescaler()); //$NON-NLS-1$
			assertEquals(PREFIX + "timestampprescalar 1\n", fresh.getTraceSettingsCommand(PRESCALER)); //$NON-NLS-1$
			// With the resolution key removed, the command falls back to a resolution of 64.
			assertEquals(PREFIX + "pcsampleresolution 64\n", fresh.getTraceSettingsCommand(RESOLUTION)); //$NON-NLS-1$
			// The node still holds "0" and no resolution, so the constructor keeps its mapped and
			// default values in memory only.
			assertEquals("0", node.get(PRESCALER, null)); //$NON-NLS-1$
			assertNull(node.get(RESOLUTION, null));
		} finally {
			restore(PRESCALER, prescaler);
			restore(RESOLUTION, resolution);
		}
	}

	private void restore(String key, String value) {
		if (value == null) {
			node.remove(key);
		} else {
			node.put(key, value);
		}
	}
}
