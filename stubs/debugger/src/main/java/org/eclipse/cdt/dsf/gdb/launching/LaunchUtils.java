/* Stand-in for CDT DSF-GDB's LaunchUtils: the debugger path of a launch configuration. */
package org.eclipse.cdt.dsf.gdb.launching;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Launch helpers of the GDB debugger.
 */
public final class LaunchUtils {

	/** Attribute holding the GDB executable. */
	public static final String DEBUG_NAME = "org.eclipse.cdt.dsf.gdb.DEBUG_NAME"; //$NON-NLS-1$

	private LaunchUtils() {
	}

	/**
	 * @param config the launch configuration
	 * @return the GDB executable, {@code gdb} when not set
	 */
	public static IPath getGDBPath(ILaunchConfiguration config) {
		String gdb = "gdb"; //$NON-NLS-1$
		try {
			gdb = config.getAttribute(DEBUG_NAME, gdb);
		} catch (CoreException e) {
			// keep the default
		}
		return new Path(gdb);
	}
}
