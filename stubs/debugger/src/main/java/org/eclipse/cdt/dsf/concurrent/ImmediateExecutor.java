/* Stand-in for CDT DSF's ImmediateExecutor: runs each task at once on the calling thread. */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

/**
 * An executor that runs each runnable in the thread that hands it over.
 */
public final class ImmediateExecutor implements Executor {

	private static final ImmediateExecutor INSTANCE = new ImmediateExecutor();

	private ImmediateExecutor() {
	}

	/** @return the shared instance */
	public static ImmediateExecutor getInstance() {
		return INSTANCE;
	}

	@Override
	public void execute(Runnable command) {
		command.run();
	}
}
