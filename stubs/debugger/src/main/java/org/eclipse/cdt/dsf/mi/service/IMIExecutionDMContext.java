/* Stand-in for CDT DSF-MI's IMIExecutionDMContext: a thread of a debugged process. */
package org.eclipse.cdt.dsf.mi.service;

import org.eclipse.cdt.dsf.datamodel.IDMContext;

/**
 * The context of a thread being debugged.
 */
public interface IMIExecutionDMContext extends IDMContext {

	/** @return the thread id as the debugger names it */
	String getThreadId();
}
