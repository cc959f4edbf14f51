package com.velrator.debug.tracecompass.setting.coresight;

import com.velrator.debug.tracecompass.BundleUtils;
import com.velrator.debug.tracecompass.setting.AbstractTraceSetting;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

/**
 * ITM trace setting class providing method for communication with J-link
 * commands. Values are stored in the instance preferences node.
 */
public class CoreSightTraceSetting extends AbstractTraceSetting {
	/**
	 * Trace data port returned by getTraceDataPort; no setting changes it.
	 */
	private static final int DEFAULT_PORT = 61236;

	/**
	 * Every persisted value of this class lives in this instance-scope node; firePropertyChange
	 * writes and flushes it.
	 */
	private static final IEclipsePreferences CORESIGHT_ITM_PREF_NODE = InstanceScope.INSTANCE
			.getNode("com.velrator.debug.tracecompass.itm"); //$NON-NLS-1$

	/**
	 * Created on the first getInstance call; the constructor is private, so all handlers and
	 * testers share this one object.
	 */
	private static CoreSightTraceSetting instance;

	private static final String SWV_CONFIG_COMMAND_PREFIX = "monitor swvconfig"; //$NON-NLS-1$

	/**
	 * J-link setting : Enable PC sampling
	 */
	public static final String ENABLE_PC_SAMPLING_PROP_NAME = "enablePcSampling"; //$NON-NLS-1$
	private boolean enablePcSampling;

	/**
	 * J-link setting : PC sample resolution
	 */
	public static final String SAMPLE_RESOLUTION_PROP_NAME = "samplingResolution"; //$NON-NLS-1$
	private String samplingResolution;
	public static final String[] SAMPLE_RESOLUTION_ITEMS;

	static {
		// steps of 64 up to 1024, then steps of 1024 up to 16384
		List<String> values = new ArrayList<>();
		// The step is added before the value is stored, so 0 is never offered: 64, 128, ..., 1024,
		// then 2048, 3072, ..., 16384, 31 items in all. The bound is checked before the step, so
		// the last item, 16384, exceeds 0x3fff.
		for (int i = 0; i < 0x3fff; ) {
			if (i < 1024) {
				i = i + 0x40;
			} else {
				i = i + 0x400;
			}

			values.add(Integer.toString(i));
		}
		SAMPLE_RESOLUTION_ITEMS = values.toArray(new String[0]);
	}

	/**
	 * J-link settings : Enable output of data on the selected ITM ports as byte
	 * array with binary representation, one bit per port, from left to right 0
	 * means port is disabled.
	 */
	public static final String DATA_OUTPUT_PORTS_PROP_NAME = "dataOutputports"; //$NON-NLS-1$
	/**
	 * A list with 32 elements containing one bit per each ITM port, from left to
	 * right.
	 */
	private int[] dataOutputports;

	public static final String ENABLE_ON_OFF_BUTTON_PROP_NAME = "enableOnOffButton"; //$NON-NLS-1$
	private boolean enableOnOffButton = true;

	public static final String ENABLE_SETTINGS_BUTTON_PROP_NAME = "enableSettingsButton"; //$NON-NLS-1$
	private boolean enableSettingsButton = true;

	/**
	 * J-link setting : Enable timestamps
	 */
	public static final String ENABLE_TIMESTAMP_PROP_NAME = "enableTimeStamp"; //$NON-NLS-1$
	private boolean enableTimeStamp;

	/**
	 * J-link setting : Timestamp prescaler
	 */
	public static final String TIMESTAMP_SCALER_PROP_NAME = "timeStampPrescaler"; //$NON-NLS-1$
	private String timeStampPrescaler;
	public static final String[] PRESCALER_ITEMS = {"1", "4", "16", "64"}; //$NON-NLS-1$

	/**
	 * J-link setting : Enable CPI event trace
	 */
	public static final String ENABLE_TRACE_CPI_PROP_NAME = "enableTraceCpi"; //$NON-NLS-1$
	private boolean enableTraceCpi;

	/**
	 * J-link setting : Enable trace Sleep
	 */
	public static final String ENABLE_TRACE_SLEEP_PROP_NAME = "enableTraceSleep"; //$NON-NLS-1$
	private boolean enableTraceSleep;

	/**
	 * J-link setting : Enable trace fold information
	 */
	public static final String ENABLE_TRACE_FOLD_PROP_NAME = "enableTraceFold"; //$NON-NLS-1$
	private boolean enableTraceFold;

	/**
	 * J-link setting : Enable Exc information
	 */
	public static final String ENABLE_TRACE_EXC_PROP_NAME = "enableExc"; //$NON-NLS-1$
	private boolean enableExc;

	/**
	 * J-link setting : Enable LSU information
	 */
	public static final String ENABLE_TRACE_LSU_PROP_NAME = "enableLsu"; //$NON-NLS-1$
	private boolean enableLsu;

	/**
	 * J-link setting : Enable execution trace information
	 */
	public static final String ENABLE_TRACE_EXE_TRC_PROP_NAME = "enableExetrc"; //$NON-NLS-1$
	private boolean enableExetrc;

	/**
	 * J-link setting : access rights of each group : 8 ports per group, with R/W
	 * in priviledge mode
	 */
	public static final String ITM_PRIVILEDGE_PORTS_PROP_NAME = "priviledgePortGroups"; //$NON-NLS-1$
	private int[] priviledgePortGroups;

	/**
	 * @return a single instance of {@link CoreSightTraceSetting}
	 */
	public static CoreSightTraceSetting getInstance() {
		if (instance == null) {
			instance = new CoreSightTraceSetting();
		}
		return instance;
	}

	private CoreSightTraceSetting() {
	}

	@Override
	protected void initSettingValues() {
		// Each setter also records its monitor command, so loading the preferences fills the
		// command map too. Events fired here are not written back while the initial load is still
		// running.
		setEnableDebugTrace(CORESIGHT_ITM_PREF_NODE.getBoolean(ENABLE_DEBUG_TRACE_PROP_NAME, false));
		setEnablePcSampling(CORESIGHT_ITM_PREF_NODE.getBoolean(ENABLE_PC_SAMPLING_PROP_NAME, false));
		// A missing preference falls back to the first item, "64".
		setSamplingResolution(CORESIGHT_ITM_PREF_NODE.get(SAMPLE_RESOLUTION_PROP_NAME, SAMPLE_RESOLUTION_ITEMS[0]));
		setEnableTimeStamp(CORESIGHT_ITM_PREF_NODE.getBoolean(ENABLE_TIMESTAMP_PROP_NAME, false));
		setTimeStampPrescaler(getTimeStampPrescalerPreference());
		setEnableTraceCpi(CORESIGHT_ITM_PREF_NODE.getBoolean(ENABLE_TRACE_CPI_PROP_NAME, false));
		setEnableTraceSleep(CORESIGHT_ITM_PREF_NODE.getBoolean(ENABLE_TRACE_SLEEP_PROP_NAME, false));
		setEnableTraceFold(CORESIGHT_ITM_PREF_NODE.getBoolean(ENABLE_TRACE_FOLD_PROP_NAME, false));
		setEnableExc(CORESIGHT_ITM_PREF_NODE.getBoolean(ENABLE_TRACE_EXC_PROP_NAME, false));
		setEnableLsu(CORESIGHT_ITM_PREF_NODE.getBoolean(ENABLE_TRACE_LSU_PROP_NAME, false));
		setEnableExetrc(CORESIGHT_ITM_PREF_NODE.getBoolean(ENABLE_TRACE_EXE_TRC_PROP_NAME, false));
		// Defaults are all-zero arrays: 32 entries for the ports, none enabled, and 4 for the
		// privilege groups.
		setDataOutputports(stringToIntArr(
				CORESIGHT_ITM_PREF_NODE.get(DATA_OUTPUT_PORTS_PROP_NAME, intToString(new int[32]))));
		setPriviledgePortGroups(stringToIntArr(CORESIGHT_ITM_PREF_NODE.get(ITM_PRIVILEDGE_PORTS_PROP_NAME,
				intToString(new int[4]))));
		// The stored key holds the "disable" flag, the inverse of isRefreshOnSuspendSupported.
		disableTraceRefreshOnSuspend(CORESIGHT_ITM_PREF_NODE.getBoolean(TRACE_DISABLE_REFRESH_PROP_NAME, false));
	}

	/**
	 * A stored "0" is not among the prescaler items and is mapped to "1"; any other stored string
	 * passes through unchanged.
	 */
	private String getTimeStampPrescalerPreference() {
		String prescaler = CORESIGHT_ITM_PREF_NODE.get(TIMESTAMP_SCALER_PROP_NAME, PRESCALER_ITEMS[0]);
		if ("0".equals(prescaler)) { //$NON-NLS-1$
			return PRESCALER_ITEMS[0];
		}
		return prescaler;
	}

	/**
	 * @return {@code true} if PC sampling is enabled
	 */
	public boolean isEnablePcSampling() {
		return enablePcSampling;
	}

	/**
	 * Set PC sampling
	 * 
	 * @param enablePcSampling
	 *            {@code true} to enable PC sampling
	 */
	public void setEnablePcSampling(boolean enablePcSampling) {
		// As in every setter, the command is replaced before the field changes and even when the
		// value is the same, so the map matches the last value set.
		propertySwvMonitorCommandMap.put(ENABLE_PC_SAMPLING_PROP_NAME,
				SWV_CONFIG_COMMAND_PREFIX + " pcsampling " //$NON-NLS-1$
						+ boolToBit(enablePcSampling) + "\n"); //$NON-NLS-1$

		Boolean oldValue = this.enablePcSampling;
		this.enablePcSampling = enablePcSampling;
		firePropertyChange(ENABLE_PC_SAMPLING_PROP_NAME, oldValue, enablePcSampling);
	}

	/**
	 * @return J-Link PC sampling rate (number of clock cycles between each sample)
	 */
	public String getSamplingResolution() {
		return samplingResolution;
	}

	/**
	 * Set J-Link PC sampling rate (number of clock cycles between each sample)
	 * 
	 * @param samplingResolution
	 *            J-Link PC sampling rate, like values in
	 *            {@link #SAMPLE_RESOLUTION_ITEMS}
	 */
	public void setSamplingResolution(String samplingResolution) {
		propertySwvMonitorCommandMap.put(SAMPLE_RESOLUTION_PROP_NAME,
				SWV_CONFIG_COMMAND_PREFIX + " pcsampleresolution " + samplingResolution + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
		String oldValue = this.samplingResolution;
		this.samplingResolution = samplingResolution;
		firePropertyChange(SAMPLE_RESOLUTION_PROP_NAME, oldValue, samplingResolution);
	}

	/**
	 * @return {@code true} if timestamps are enabled
	 */
	public boolean isEnableTimeStamp() {
		return enableTimeStamp;
	}

	/**
	 * Set timestamps
	 * 
	 * @param enableTimeStamp
	 *            {@code true} to enable timestamps
	 */
	public void setEnableTimeStamp(boolean enableTimeStamp) {
		propertySwvMonitorCommandMap.put(ENABLE_TIMESTAMP_PROP_NAME,
				SWV_CONFIG_COMMAND_PREFIX + " timestamp " //$NON-NLS-1$
						+ boolToBit(enableTimeStamp) + "\n"); //$NON-NLS-1$
		Boolean oldValue = this.enableTimeStamp;
		this.enableTimeStamp = enableTimeStamp;
		firePropertyChange(ENABLE_TIMESTAMP_PROP_NAME, oldValue, enableTimeStamp);
	}

	/**
	 * @return J-Link timestamp prescaler
	 */
	public String getTimeStampPrescaler() {
		return timeStampPrescaler;
	}

	/**
	 * Set timestamp prescaler
	 * 
	 * @param timeStampPrescaler
	 *            J-Link timestamp prescaler value
	 */
	public void setTimeStampPrescaler(String timeStampPrescaler) {
		propertySwvMonitorCommandMap.put(TIMESTAMP_SCALER_PROP_NAME, SWV_CONFIG_COMMAND_PREFIX + " timestampprescalar " //$NON-NLS-1$
				+ timeStampPrescaler + "\n"); //$NON-NLS-1$
		String oldValue = this.timeStampPrescaler;
		this.timeStampPrescaler = timeStampPrescaler;
		firePropertyChange(TIMESTAMP_SCALER_PROP_NAME, oldValue, timeStampPrescaler);
	}

	/**
	 * @return {@code true} if traces for each instuction are enabled
	 */
	public boolean isEnableTraceCpi() {
		return enableTraceCpi;
	}

	/**
	 * Set traces for each instuction
	 * 
	 * @param enableTraceCpi
	 *            {@code true} to enable traces for each instuction
	 */
	public void setEnableTraceCpi(boolean enableTraceCpi) {
		propertySwvMonitorCommandMap.put(ENABLE_TRACE_CPI_PROP_NAME,
				SWV_CONFIG_COMMAND_PREFIX + " eventcpi " //$NON-NLS-1$
						+ boolToBit(enableTraceCpi) + "\n"); //$NON-NLS-1$
		Boolean oldValue = this.enableTraceCpi;
		this.enableTraceCpi = enableTraceCpi;
		firePropertyChange(ENABLE_TRACE_CPI_PROP_NAME, oldValue, enableTraceCpi);
	}

	/**
	 * @return {@code true} if traces for sleep operation are enabled
	 */
	public boolean isEnableTraceSleep() {
		return enableTraceSleep;
	}

	/**
	 * Set traces for sleep operation
	 * 
	 * @param enableTraceSleep
	 *            {@code true} to enable traces for sleep operation
	 */
	public void setEnableTraceSleep(boolean enableTraceSleep) {
		propertySwvMonitorCommandMap.put(ENABLE_TRACE_SLEEP_PROP_NAME,
				SWV_CONFIG_COMMAND_PREFIX + " eventsleep " //$NON-NLS-1$
						+ boolToBit(enableTraceSleep) + "\n"); //$NON-NLS-1$
		Boolean oldValue = this.enableTraceSleep;
		this.enableTraceSleep = enableTraceSleep;
		firePropertyChange(ENABLE_TRACE_SLEEP_PROP_NAME, oldValue, enableTraceSleep);
	}

	/**
	 * @return {@code true} if traces for folding operation are enabled
	 */
	public boolean isEnableTraceFold() {
		return enableTraceFold;
	}

	/**
	 * Set traces for folding operation
	 * 
	 * @param enableTraceFold
	 *            {@code true} to enable traces for folding operation
	 */
	public void setEnableTraceFold(boolean enableTraceFold) {
		propertySwvMonitorCommandMap.put(ENABLE_TRACE_FOLD_PROP_NAME,
				SWV_CONFIG_COMMAND_PREFIX + " eventfold "//$NON-NLS-1$
						+ boolToBit(enableTraceFold) + "\n"); //$NON-NLS-1$
		Boolean oldValue = this.enableTraceFold;
		this.enableTraceFold = enableTraceFold;
		firePropertyChange(ENABLE_TRACE_FOLD_PROP_NAME, oldValue, enableTraceFold);
	}

	/**
	 * @return {@code true} if traces for exceptions operation are enabled
	 */
	public boolean isEnableExc() {
		return enableExc;
	}

	/**
	 * Set traces for exceptions operation
	 * 
	 * @param enableExc
	 *            {@code true} to enable traces for exceptions operation
	 */
	public void setEnableExc(boolean enableExc) {
		propertySwvMonitorCommandMap.put(ENABLE_TRACE_EXC_PROP_NAME,
				SWV_CONFIG_COMMAND_PREFIX + " eventexc " //$NON-NLS-1$
						+ boolToBit(enableExc) + "\n"); //$NON-NLS-1$
		Boolean oldValue = this.enableExc;
		this.enableExc = enableExc;
		firePropertyChange(ENABLE_TRACE_EXC_PROP_NAME, oldValue, enableExc);
	}

	/**
	 * @return {@code true} if traces for LSU operation are enabled
	 */
	public boolean isEnableLsu() {
		return enableLsu;
	}

	/**
	 * Set traces for LSU operation
	 * 
	 * @param enableLsu
	 *            {@code true} to enable traces for LSU operation
	 */
	public void setEnableLsu(boolean enableLsu) {
		propertySwvMonitorCommandMap.put(ENABLE_TRACE_LSU_PROP_NAME,
				SWV_CONFIG_COMMAND_PREFIX + " eventlsu " //$NON-NLS-1$
						+ boolToBit(enableLsu) + "\n"); //$NON-NLS-1$
		Boolean oldValue = this.enableLsu;
		this.enableLsu = enableLsu;
		firePropertyChange(ENABLE_TRACE_LSU_PROP_NAME, oldValue, enableLsu);
	}

	/**
	 * @return {@code true} if execution trace is enabled
	 */
	public boolean isEnableExetrc() {
		return enableExetrc;
	}

	/**
	 * Set execution trace
	 * 
	 * @param enableExetrc
	 *            {@code true} to enable execution trace
	 */
	public void setEnableExetrc(boolean enableExetrc) {
		propertySwvMonitorCommandMap.put(ENABLE_TRACE_EXE_TRC_PROP_NAME,
				SWV_CONFIG_COMMAND_PREFIX + " eventexetrc " //$NON-NLS-1$
						+ boolToBit(enableExetrc) + "\n"); //$NON-NLS-1$
		Boolean oldValue = this.enableExetrc;
		this.enableExetrc = enableExetrc;
		firePropertyChange(ENABLE_TRACE_EXE_TRC_PROP_NAME, oldValue, enableExetrc);
	}

	/**
	 * Set J-Link ITM ports that should be enabled.
	 * 
	 * @param dataOutputports
	 *            J-Link ITM ports that should be enabled given as is received from
	 *            the J-Link, 32 ints, 1 per each port, starting from left
	 */
	public void setDataOutputports(int[] dataOutputports) {
		// The 32 entries are read as one binary number with the leftmost entry as the highest bit,
		// port 31. Example: only the last two entries set gives "0...011", value 3, command
		// "stimports 3". 32 bits always fit in an unsigned long.
		String hex = Long.toHexString(Long.parseUnsignedLong(intToString(dataOutputports), 2));
		propertySwvMonitorCommandMap.put(DATA_OUTPUT_PORTS_PROP_NAME,
				SWV_CONFIG_COMMAND_PREFIX + " stimports " + hex + "\n"); //$NON-NLS-1$ //$NON-NLS-2$

		boolean changed = false;
		if (this.dataOutputports != null) {
			// Compares over the new array's length, so the old array must be at least as long.
			for (int i = 0; i < dataOutputports.length; i++) {
				if (this.dataOutputports[i] != dataOutputports[i]) {
					changed = true;
					break;
				}
			}
		} else {
			changed = true;
		}

		// When nothing changed, no event fires and the preference is not rewritten, though the
		// command above was still refreshed.
		if (changed) {
			// The caller's array is kept as is; changing it later alters this setting without an
			// event.
			this.dataOutputports = dataOutputports;
			// The old value is passed as null rather than the previous array.
			firePropertyChange(DATA_OUTPUT_PORTS_PROP_NAME, null, this.dataOutputports);
		}
	}

	/**
	 * @return array of 4 ints, one per group of 8 stimulus ports. For each value
	 *         of 1, the corresponding group of 8 ports is accessible in
	 *         privileged mode only.
	 */
	public int[] getPriviledgePortGroups() {
		return priviledgePortGroups;
	}

	/**
	 * @param priviledgePortGroups
	 *            Array of 4 elements, one per group of 8 stimulus ports. For each
	 *            value of 1, the corresponding group of 8 ports is accessible in
	 *            privileged mode only.
	 */
	public void setPriviledgePortGroups(int[] priviledgePortGroups) {
		// Same encoding with 4 entries: {1, 0, 0, 1} gives "1001", value 9, command
		// "stimportsprivilege 9".
		String hex = Integer.toHexString(Integer.parseInt(intToString(priviledgePortGroups), 2));

		propertySwvMonitorCommandMap.put(ITM_PRIVILEDGE_PORTS_PROP_NAME,
				SWV_CONFIG_COMMAND_PREFIX + " stimportsprivilege " + hex + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
		boolean changed = false;
		if (this.priviledgePortGroups != null) {
			// Same length rule as in setDataOutputports.
			for (int i = 0; i < priviledgePortGroups.length; i++) {
				if (this.priviledgePortGroups[i] != priviledgePortGroups[i]) {
					changed = true;
					break;
				}
			}
		} else {
			changed = true;
		}
		if (changed) {
			int[] oldPriviledgePortMask = this.priviledgePortGroups;
			this.priviledgePortGroups = priviledgePortGroups;
			firePropertyChange(ITM_PRIVILEDGE_PORTS_PROP_NAME, oldPriviledgePortMask, priviledgePortGroups);
		}
	}

	/**
	 * One int per character: "0101" gives {0, 1, 0, 1}, an empty string gives an empty array, and
	 * any non-digit character throws NumberFormatException.
	 */
	private int[] stringToIntArr(String value) {
		int[] result = new int[value.length()];

		for (int i = 0; i < value.length(); i++) {
			result[i] = Integer.parseInt(value.substring(i, i + 1));
		}

		return result;
	}

	@Override
	public String getTraceStartCommand() {
		return "monitor swvstart\n"; //$NON-NLS-1$
	}

	@Override
	public String getTraceStopCommand() {
		return "monitor swvstop\n"; //$NON-NLS-1$
	}

	private static String boolToBit(boolean bool) {
		return bool ? "1" : "0"; //$NON-NLS-1$
	}

	/**
	 * super is called first so listeners are notified even during the initial load; writing to
	 * preferences starts only after it.
	 */
	@Override
	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		super.firePropertyChange(propertyName, oldValue, newValue);
		if (!isInitialLoadCompleted()) {
			return;
		}

		// Only Boolean, String and int[] values are stored; any other type is skipped, but the
		// node is still flushed.
		if (newValue instanceof Boolean) {
			CORESIGHT_ITM_PREF_NODE.putBoolean(propertyName, (Boolean) newValue);
		} else if (newValue instanceof String) {
			CORESIGHT_ITM_PREF_NODE.put(propertyName, (String) newValue);
		} else if (newValue instanceof int[]) {
			CORESIGHT_ITM_PREF_NODE.put(propertyName, intToString((int[]) newValue));
		}

		try {
			// Flushes on every change; a failure is logged and the in-memory value stays as set.
			CORESIGHT_ITM_PREF_NODE.flush();
		} catch (BackingStoreException e) {
			BundleUtils.logException(Messages.CoreSightTraceSetting_store_error, e);
		}
	}

	@Override
	public boolean isSymbolsLoadable() {
		// Symbols are loadable only while PC sampling is enabled.
		return isEnablePcSampling();
	}

	@Override
	public boolean isRefreshOnSuspendSupported() {
		return isTraceRefreshOnSuspendSupport;
	}

	@Override
	public int getTraceDataPort() {
		return DEFAULT_PORT;
	}

	@Override
	public String getTraceSupportedMonitorCommand() {
		return "monitor swvsupported\n"; //$NON-NLS-1$
	}

	@Override
	public String getTraceSettingsCommands() {
		StringBuilder sb = new StringBuilder();
		// Commands are joined in the map's iteration order; each already ends with a newline.
		for (String command : propertySwvMonitorCommandMap.values()) {
			sb.append(command);
		}
		return sb.toString();
	}

	public String getTraceSettingsCommand(String key) {
		return propertySwvMonitorCommandMap.get(key);
	}

	/**
	 * Get J-Link ITM ports that are enabled.
	 * 
	 * @return J-Link ITM ports that are enables
	 */
	public int[] getDataOutputports() {
		return dataOutputports;
	}

	public List<Integer> getPortsNumbers() {
		List<Integer> ports = new ArrayList<>();
		// Index i stands for port 31 - i: the last entry is port 0, the first is port 31. Needs
		// dataOutputports set, as initSettingValues does.
		for (int i = 0; i < dataOutputports.length; i++) {
			if (dataOutputports[i] == 1) {
				ports.add(31 - i);
			}
		}
		return ports;
	}

	public boolean isItmPortsEnabled() {
		// True when at least one port entry is 1.
		if (Long.parseUnsignedLong(intToString(dataOutputports), 2) > 0) {
			return true;
		}
		return false;
	}

	public void disableTraceRefreshOnSuspend(boolean value) {
		// Argument and field are inverse: the event carries the old and new "disable" flag,
		// matching the preference key read in initSettingValues.
		boolean oldValue = !isTraceRefreshOnSuspendSupport;
		isTraceRefreshOnSuspendSupport = !value;
		firePropertyChange(TRACE_DISABLE_REFRESH_PROP_NAME, oldValue, value);
	}

	public boolean isEnableOnOffButton() {
		return enableOnOffButton;
	}

	/**
	 * initSettingValues does not read this key back, so the flag starts as true each session even
	 * though changes are written to preferences.
	 */
	public void setEnableOnOffButton(boolean flag) {
		boolean oldValue = enableOnOffButton;
		enableOnOffButton = flag;
		// This event drives the re-evaluation in CoreSightTraceEnablePropertyTester.
		firePropertyChange(ENABLE_ON_OFF_BUTTON_PROP_NAME, oldValue, flag);
	}

	public boolean isEnableSettingsButton() {
		return enableSettingsButton;
	}

	/**
	 * TraceEnableCommandHandler passes the previous trace state here, so the settings button is
	 * enabled only while trace is off.
	 */
	public void setEnableSettingsButton(boolean flag) {
		boolean oldValue = enableSettingsButton;
		enableSettingsButton = flag;
		firePropertyChange(ENABLE_SETTINGS_BUTTON_PROP_NAME, oldValue, flag);
	}
}
