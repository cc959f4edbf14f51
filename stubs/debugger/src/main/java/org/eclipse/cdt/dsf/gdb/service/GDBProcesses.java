/* Stand-in for CDT DSF-GDB's processes service: host-side, one process with the given threads. */
package org.eclipse.cdt.dsf.gdb.service;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.datamodel.AbstractDMContext;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.IMIContainerDMContext;
import org.eclipse.cdt.dsf.mi.service.IMIExecutionDMContext;
import org.eclipse.cdt.dsf.service.DsfSession;

/**
 * Host-side {@link IGDBProcesses}: one debugged process whose threads have the given ids (e.g.
 * the inferior ids of the cores).
 */
public class GDBProcesses implements IGDBProcesses {

	private final IMIContainerDMContext container;
	private final IMIExecutionDMContext[] threads;

	/**
	 * @param session   the session
	 * @param threadIds the thread ids of the process
	 */
	public GDBProcesses(DsfSession session, String... threadIds) {
		container = new Container(session.getId());
		threads = new IMIExecutionDMContext[threadIds.length];
		for (int i = 0; i < threadIds.length; i++) {
			threads[i] = new Execution(container, threadIds[i]);
		}
	}

	@Override
	public void getProcessesBeingDebugged(IDMContext dmc, DataRequestMonitor<IDMContext[]> rm) {
		rm.setData(new IDMContext[] { container });
		rm.done();
	}

	@Override
	public IMIExecutionDMContext[] getExecutionContexts(IMIContainerDMContext containerDmc) {
		return containerDmc == container ? threads.clone() : new IMIExecutionDMContext[0];
	}

	private static final class Container extends AbstractDMContext implements IMIContainerDMContext {
		Container(String sessionId) {
			super(sessionId, new IDMContext[0]);
		}
	}

	private static final class Execution extends AbstractDMContext implements IMIExecutionDMContext {
		private final String threadId;

		Execution(IMIContainerDMContext container, String threadId) {
			super(container.getSessionId(), new IDMContext[] { container });
			this.threadId = threadId;
		}

		@Override
		public String getThreadId() {
			return threadId;
		}
	}
}
