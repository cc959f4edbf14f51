/* Stand-in for CDT DSF's AbstractDMContext: base of the contexts the stand-ins create. */
package org.eclipse.cdt.dsf.datamodel;

/**
 * An {@link IDMContext} holding its session id and parents.
 */
public abstract class AbstractDMContext implements IDMContext {

	private final String sessionId;
	private final IDMContext[] parents;

	/**
	 * @param sessionId the session id
	 * @param parents   the parent contexts
	 */
	protected AbstractDMContext(String sessionId, IDMContext[] parents) {
		this.sessionId = sessionId;
		this.parents = parents.clone();
	}

	@Override
	public String getSessionId() {
		return sessionId;
	}

	@Override
	public IDMContext[] getParents() {
		return parents.clone();
	}
}
