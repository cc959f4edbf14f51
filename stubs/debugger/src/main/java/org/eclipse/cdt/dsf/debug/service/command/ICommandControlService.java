/* Stand-in for CDT DSF's ICommandControlService: sends commands to the debugger. */
package org.eclipse.cdt.dsf.debug.service.command;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.commands.CLICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;

/**
 * The service that queues commands to the debugger and answers their results.
 */
public interface ICommandControlService {

	/** The context of the command control, root of the session's contexts. */
	interface ICommandControlDMContext extends IDMContext {
	}

	/** @return the command control's context */
	ICommandControlDMContext getContext();

	/**
	 * Queues a command; the monitor gets the command's result, or a failure status.
	 *
	 * @param command the command
	 * @param rm      completed when the debugger has answered
	 */
	<V extends MIInfo> void queueCommand(CLICommand<V> command, DataRequestMonitor<V> rm);
}
