/* Stand-in for CDT DSF's DataModelInitializedEvent: the session's data model is ready. */
package org.eclipse.cdt.dsf.datamodel;

/**
 * Event sent when the data model of a session has been initialized.
 */
public class DataModelInitializedEvent {

	private final IDMContext context;

	/** @param context the root context of the data model */
	public DataModelInitializedEvent(IDMContext context) {
		this.context = context;
	}

	/** @return the root context of the data model */
	public IDMContext getDMContext() {
		return context;
	}
}
