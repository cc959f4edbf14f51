/*
 * Declares two initialisation entry points, one of them given a DSF session.
 */
package com.velrator.debug.tracecompass.ctf;

import org.eclipse.cdt.dsf.service.DsfSession;

public interface ICtfTraceProvider {
	
	public void initialise();
	
	public void initialize(DsfSession session);
}
