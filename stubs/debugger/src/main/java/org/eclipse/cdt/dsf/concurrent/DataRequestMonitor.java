/* Stand-in for CDT DSF's DataRequestMonitor: a request monitor carrying the answer. */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

/**
 * A {@link RequestMonitor} that also carries the request's data.
 *
 * @param <V> the type of the data
 */
public class DataRequestMonitor<V> extends RequestMonitor {

	private V data;

	/**
	 * @param executor runs the completion
	 * @param parent   completed after this monitor, may be null
	 */
	public DataRequestMonitor(Executor executor, RequestMonitor parent) {
		super(executor, parent);
	}

	/** @param data the answer */
	public synchronized void setData(V data) {
		this.data = data;
	}

	/** @return the answer, null unless set */
	public synchronized V getData() {
		return data;
	}
}
