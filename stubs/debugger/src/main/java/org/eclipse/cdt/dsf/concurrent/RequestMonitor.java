/* Stand-in for CDT DSF's RequestMonitor: status of an asynchronous request and its completion. */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Completion callback of an asynchronous request. {@link #done()} runs {@link #handleCompleted()}
 * on the monitor's executor; by default that calls {@link #handleSuccess()} or
 * {@link #handleFailure()}, which complete the parent monitor, passing a failure on.
 */
public class RequestMonitor {

	private final Executor executor;
	private final RequestMonitor parent;
	private IStatus status = Status.OK_STATUS;
	private boolean done;

	/**
	 * @param executor runs the completion
	 * @param parent   completed after this monitor, may be null
	 */
	public RequestMonitor(Executor executor, RequestMonitor parent) {
		this.executor = executor;
		this.parent = parent;
	}

	/** @param status the request's outcome */
	public synchronized void setStatus(IStatus status) {
		this.status = status;
	}

	/** @return the request's outcome, OK unless set */
	public synchronized IStatus getStatus() {
		return status;
	}

	/** @return whether the status is neither an error nor a cancellation */
	public boolean isSuccess() {
		return !getStatus().matches(IStatus.ERROR | IStatus.CANCEL);
	}

	/** Marks the request as finished and runs {@link #handleCompleted()} on the executor. */
	public void done() {
		synchronized (this) {
			if (done) {
				throw new IllegalStateException("RequestMonitor done() called twice: " + this); //$NON-NLS-1$
			}
			done = true;
		}
		executor.execute(this::handleCompleted);
	}

	/** Calls {@link #handleSuccess()} or {@link #handleFailure()} by status. */
	protected void handleCompleted() {
		if (isSuccess()) {
			handleSuccess();
		} else {
			handleFailure();
		}
	}

	/** Completes the parent. */
	protected void handleSuccess() {
		if (parent != null) {
			parent.done();
		}
	}

	/** Passes the failure status to the parent and completes it. */
	protected void handleFailure() {
		if (parent != null) {
			parent.setStatus(getStatus());
			parent.done();
		}
	}
}
