/*
 * Tracks DSF debug sessions and keeps one symbol address handler per session, acting as a trace
 * provider for those sessions. initialise registers this object once as a global session start and
 * end listener, and initialize also handles an already running session at once. When a session
 * starts, the handler subscribes to that session's service events and creates its handler. When a
 * session ends, it clears the current CTF folder, resets the trace setting flags on the UI thread
 * and drops the handler. Helper methods read the launch configuration to get the trace data port
 * and give a project the trace nature.
 */
package com.velrator.debug.tracecompass.debug;

import com.velrator.debug.tracecompass.BundleUtils;
import com.velrator.debug.tracecompass.ctf.ICtfTraceProvider;
import com.velrator.debug.tracecompass.project.CtfProjectNatureHelper;
import com.velrator.debug.tracecompass.setting.AbstractTraceSetting;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.swt.widgets.Display;

public abstract class AbstractDebugSessionHandler implements DsfSession.SessionStartedListener, DsfSession.SessionEndedListener, ICtfTraceProvider {

	/**
	 * Guards listener registration, so repeated initialise calls add the global session listeners
	 * only once.
	 */
	protected boolean initialized = false;
	protected String sessionId = "";//$NON-NLS-1$


	protected IFolder currentCtfFolder;
	protected AbstractTraceSetting traceSetting;
	@Deprecated(forRemoval = true)
	protected SymbolAddressHandler symbolAddressHandler;
	/**
	 * Keyed by session id. The first handler stored for an id is kept until that session ends, and
	 * later starts with the same id do not replace it.
	 */
	private Map<String,SymbolAddressHandler> symbolAddrHandlerMap = new HashMap<>();

	@Override
	public synchronized void initialise() {
		if (!initialized) {
			DsfSession.addSessionStartedListener(this);
			DsfSession.addSessionEndedListener(this);
			initialized = true;
		}
	}

	@Override
	public void initialize(DsfSession session) {
		// Registers the global listeners before handling the session. A null session only
		// registers them.
		initialise();
		if (session != null) {
			sessionStarted(session);
		}
	}

	@Override
	public void sessionStarted(DsfSession session) {
		session.addServiceEventListener(this, null);

		SymbolAddressHandler handler = createSymbolAddrHandler(session);
		// The deprecated field always points to the handler of the most recently started session,
		// while the map keeps the handler of each session.
		symbolAddressHandler = handler;
		// set within the session map if there is no key of this session id in that map
		if (!symbolAddrHandlerMap.containsKey(session.getId())) {
			symbolAddrHandlerMap.put(session.getId(),handler);
		}
	}

	/**
	 * Get the symbol address handler of the given session
	 * @return SymbolAddressHandler
	 */
	protected SymbolAddressHandler getSymbolAddrHandler(String sessionId) {
		return symbolAddrHandlerMap.get(sessionId);
	}

	/**
	 * Override point. Subclasses can return a specialised handler such as
	 * MulticoreSymbolAddressHandler, and sessionStarted stores whatever this returns.
	 */
	protected SymbolAddressHandler createSymbolAddrHandler(DsfSession session) {
		return new SymbolAddressHandler(session.getId());
	}


	public String getSessionId() {
		return sessionId;
	}

	@Override
	public void sessionEnded(DsfSession session) {
		currentCtfFolder = null;

		// asyncExec queues the flag reset on the SWT UI thread, so it may run after this method
		// has returned and the handler is gone.
		Display.getDefault().asyncExec(() -> {
			traceSetting.toggleDebugSessionState(false);
			traceSetting.setSessionSuspendHandled(false);
		});

		if (symbolAddrHandlerMap.containsKey(session.getId())) {
			symbolAddrHandlerMap.remove(session.getId());
		}
		// Stops this object from getting the events of the ended session; this undoes the
		// subscription made in sessionStarted.
		session.removeServiceEventListener(this);
	}

	protected ILaunchConfiguration getDebugConfig(DsfSession session) {
		// The ILaunch is obtained through the session's model adapter, and its configuration holds
		// the launch attributes.
		ILaunch launch = (ILaunch) session.getModelAdapter(ILaunch.class);
		return launch.getLaunchConfiguration();
	}

	/**
	 * The port from the trace setting is only a default that the launch attribute overrides; for
	 * example, an attribute of 2331 gives a trace data port of 2332.
	 */
	protected int getTraceSocketPort(ILaunchConfiguration config) throws CoreException {
			int portNumber = traceSetting.getTraceDataPort();
			portNumber = config.getAttribute("com.velrator.cdt.core.admPortNumber", portNumber); //$NON-NLS-1$
		return portNumber + 1; // port for trace data is "gdb port" + 1
	}

	protected void prepareProjectForCtfTrace(IProject debugProject) throws CoreException {
		try {
			// The nature check runs on the calling thread, and only the conversion is posted to
			// the UI thread, so the project may not have the nature yet when this returns. Check
			// failures are logged, not rethrown.
			if (!CtfProjectNatureHelper.isProjectTraceNature(debugProject)) {
				// async exec to run on UI thread
				Display.getDefault().asyncExec(() -> CtfProjectNatureHelper.makeTraceNature(debugProject));
			}
		} catch (CoreException e) {
			BundleUtils.logException("Unable to set project as trace nature", e);//$NON-NLS-1$
		}
	}
}
