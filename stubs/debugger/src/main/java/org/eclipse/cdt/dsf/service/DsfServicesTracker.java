/* Stand-in for CDT DSF's DsfServicesTracker: finds the services of a session by type. */
package org.eclipse.cdt.dsf.service;

import org.osgi.framework.BundleContext;

/**
 * Finds the services registered in one session.
 */
public class DsfServicesTracker {

	private final String sessionId;
	private volatile boolean disposed;

	/**
	 * @param bundleContext the caller's bundle context (unused by the stand-in)
	 * @param sessionId     the session
	 */
	public DsfServicesTracker(BundleContext bundleContext, String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * @param type the wanted type
	 * @return the first service of the session that is of the type, else null (also once disposed
	 *         or when the session has ended)
	 */
	public <V> V getService(Class<V> type) {
		DsfSession session = DsfSession.getSession(sessionId);
		if (disposed || session == null) {
			return null;
		}
		for (Object service : session.services) {
			if (type.isInstance(service)) {
				return type.cast(service);
			}
		}
		return null;
	}

	/** Releases the tracker. */
	public void dispose() {
		disposed = true;
	}
}
