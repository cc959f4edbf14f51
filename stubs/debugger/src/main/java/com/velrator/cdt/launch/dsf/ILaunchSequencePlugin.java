/* Stand-in for the maker's ILaunchSequencePlugin: a step of the DSF launch sequence. */
package com.velrator.cdt.launch.dsf;

import org.eclipse.debug.core.ILaunch;

/**
 * A plug-in step run by the launcher while a debug session starts.
 */
public interface ILaunchSequencePlugin {

	/**
	 * @param sessionId the DSF session id
	 * @param launch    the launch
	 */
	void launchStep(String sessionId, ILaunch launch);
}
