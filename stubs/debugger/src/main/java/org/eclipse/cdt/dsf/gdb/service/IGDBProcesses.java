/* Stand-in for CDT DSF-GDB's IGDBProcesses: the processes and threads being debugged. */
package org.eclipse.cdt.dsf.gdb.service;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.IMIContainerDMContext;
import org.eclipse.cdt.dsf.mi.service.IMIExecutionDMContext;

/**
 * The processes service of the GDB debugger.
 */
public interface IGDBProcesses {

	/**
	 * @param dmc the context to search under, e.g. the command control's
	 * @param rm  gets the contexts of the processes being debugged
	 */
	void getProcessesBeingDebugged(IDMContext dmc, DataRequestMonitor<IDMContext[]> rm);

	/**
	 * @param containerDmc a process
	 * @return the contexts of its threads
	 */
	IMIExecutionDMContext[] getExecutionContexts(IMIContainerDMContext containerDmc);
}
