/* Stand-in for CDT DSF's DefaultDsfExecutor: host-side, one daemon thread. */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * A single-thread {@link DsfExecutor}. Failures of the tasks it runs are printed, not lost.
 */
public class DefaultDsfExecutor extends ScheduledThreadPoolExecutor implements DsfExecutor {

	/** Creates the executor with its one daemon thread. */
	public DefaultDsfExecutor() {
		super(1, r -> {
			Thread thread = new Thread(r, "DSF executor"); //$NON-NLS-1$
			thread.setDaemon(true);
			return thread;
		});
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		super.afterExecute(r, t);
		if (t == null && r instanceof Future<?> future && future.isDone() && !future.isCancelled()) {
			try {
				future.get();
			} catch (ExecutionException e) {
				t = e.getCause();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		if (t != null) {
			t.printStackTrace();
		}
	}
}
