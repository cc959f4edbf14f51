/*
 * Acts as a launch-sequence step that looks up the DSF session by its id and hands it to the
 * shared trace initializer.
 */
package com.velrator.debug.tracecompass;

import com.velrator.cdt.launch.dsf.ILaunchSequencePlugin;

import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.ILaunch;

public class TraceCompassLaunchSequence implements ILaunchSequencePlugin {

    @Override
    public void launchStep(String sessionId, ILaunch launch) {
    	DsfSession session = DsfSession.getSession(sessionId);
    	TraceCompassInitializer.getInstance().initialize(session);
    }
}
