/*
 * Holds whether debug tracing is enabled and whether a debug session is running, and derives from
 * both whether trace settings may still be edited. Each change is published as a property-change
 * event through the observable base. Subclasses supply the initial values, the data port and the
 * command strings for starting, stopping and configuring the trace. The constructor runs the
 * subclass's initialization before marking the initial load complete.
 */
package com.velrator.debug.tracecompass.setting;

import com.velrator.cdt.core.common.ObservableModel;

import java.util.HashMap;
import java.util.Map;

/**
 * Trace setting abstract class.
 *
 */
public abstract class AbstractTraceSetting extends ObservableModel {

	public static final String ENABLE_DEBUG_TRACE_PROP_NAME = "enableDebugTrace"; //$NON-NLS-1$
	
	public static final String TRACE_SETTINGS_UPDATEABLE_PROP_NAME = "traceSettingsUpdatable"; //$NON-NLS-1$
	
	public static final String TRACE_DISABLE_REFRESH_PROP_NAME = "disableRefreshOnSuspend"; //$NON-NLS-1$

	protected boolean isTraceRefreshOnSuspendSupport = true;

	protected Map<String,String> propertySwvMonitorCommandMap = new HashMap<String,String> ();
	
	
// Instance variables
	
	private boolean enableDebugTrace;
	
	private boolean sessionStarted;
	
	private final boolean initialLoadCompleted;
	
	private boolean sessionSuspendHandled = false;
	
	
// Constructors
	
	protected AbstractTraceSetting () {
		// Runs before initialLoadCompleted is set, so isInitialLoadCompleted returns false inside
		// it; it also runs before subclass field initializers.
		this.initSettingValues();
		this.initialLoadCompleted = true;
	}
	
	protected abstract void initSettingValues ();
	
	
// Access methods
	
	public boolean isEnableDebugTrace () {
		return this.enableDebugTrace;
	}
	
	public boolean isTraceSettingsUpdatable () {
		// Settings are editable unless tracing is enabled and a session has started: enabled and
		// started gives false, while disabled gives true whatever the session state.
		return this.isEnableDebugTrace() ? !this.sessionStarted : true;
	}
	
	public void setEnableDebugTrace (boolean enableTrace) {
		final boolean oldValue = this.enableDebugTrace;
		this.enableDebugTrace = enableTrace;
		this.firePropertyChange(ENABLE_DEBUG_TRACE_PROP_NAME, oldValue, this.enableDebugTrace);
		// Updatability depends on the enable flag, so it is re-announced on every enable change.
		this.firePropertyChange(TRACE_SETTINGS_UPDATEABLE_PROP_NAME, null, this.isTraceSettingsUpdatable());
	}
	
	public void toggleDebugSessionState (boolean sessionStarted) {
		this.sessionStarted = sessionStarted;
		this.firePropertyChange(TRACE_SETTINGS_UPDATEABLE_PROP_NAME, null, this.isTraceSettingsUpdatable());
	}
	
	public boolean isSessionSuspendHandled () {
		return this.sessionSuspendHandled;
	}
	
	public void setSessionSuspendHandled (boolean sessionHandled) {
		this.sessionSuspendHandled = sessionHandled;
	}
	
	protected boolean isInitialLoadCompleted () {
		return this.initialLoadCompleted;
	}
	
	public abstract boolean isSymbolsLoadable();
	
	public abstract boolean isRefreshOnSuspendSupported();

	public abstract int getTraceDataPort();

	public abstract String getTraceStartCommand();

	public abstract String getTraceStopCommand();

	public abstract String getTraceSupportedMonitorCommand();

	public abstract String getTraceSettingsCommands();

	
// Utility methods
	
	protected String intToString (int[] intArr) {
		// Joins the decimal values with no separator, so {1, 23} gives "123" and an empty array
		// gives an empty string.
		final StringBuilder builder = new StringBuilder();
		for(int i : intArr) {
			builder.append(Integer.toString(i));
		}
		return builder.toString();
	}
	
	
}
