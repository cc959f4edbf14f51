/* Stand-in for CDT DSF's IRunControl: only its suspended event. */
package org.eclipse.cdt.dsf.debug.service;

/**
 * Run control of the debugged target.
 */
public interface IRunControl {

	/** Event sent when the target has suspended. */
	interface ISuspendedDMEvent {
	}
}
