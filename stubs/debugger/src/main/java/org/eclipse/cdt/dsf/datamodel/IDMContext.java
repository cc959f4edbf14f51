/* Stand-in for CDT DSF's IDMContext: a node of the debugger's data model. */
package org.eclipse.cdt.dsf.datamodel;

/**
 * A data model context of a session, with its parent contexts.
 */
public interface IDMContext {

	/** @return the id of the session the context belongs to */
	String getSessionId();

	/** @return the parent contexts, none for a root */
	IDMContext[] getParents();
}
