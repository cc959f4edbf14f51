/* Stand-in for CDT debug core's CDebugUtils: project and program of a launch configuration. */
package org.eclipse.cdt.debug.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Reads the project and program of a C/C++ launch configuration.
 */
public final class CDebugUtils {

	/** Attribute holding the project name. */
	public static final String PROJECT_ATTR = "org.eclipse.cdt.launch.PROJECT_ATTR"; //$NON-NLS-1$
	/** Attribute holding the program path, absolute or relative to the project. */
	public static final String PROGRAM_NAME = "org.eclipse.cdt.launch.PROGRAM_NAME"; //$NON-NLS-1$

	private CDebugUtils() {
	}

	/**
	 * @param config the launch configuration
	 * @return the project name, null when not set
	 * @throws CoreException when the configuration cannot be read
	 */
	public static String getProjectName(ILaunchConfiguration config) throws CoreException {
		return config.getAttribute(PROJECT_ATTR, (String) null);
	}

	/**
	 * @param config the launch configuration
	 * @return the absolute path of the program
	 * @throws CoreException when the program is not set or its file does not exist
	 */
	public static IPath verifyProgramPath(ILaunchConfiguration config) throws CoreException {
		String name = config.getAttribute(PROGRAM_NAME, ""); //$NON-NLS-1$
		if (name.isEmpty()) {
			throw error("No program given in the launch configuration"); //$NON-NLS-1$
		}
		IPath path = new Path(name);
		if (!path.isAbsolute()) {
			String projectName = getProjectName(config);
			IProject project = projectName == null || projectName.isEmpty() ? null
					: ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
			if (project == null || project.getLocation() == null) {
				throw error("No project location for the program " + name); //$NON-NLS-1$
			}
			path = project.getLocation().append(path);
		}
		if (!path.toFile().isFile()) {
			throw error("Program file does not exist: " + path.toOSString()); //$NON-NLS-1$
		}
		return path;
	}

	private static CoreException error(String message) {
		return new CoreException(new Status(IStatus.ERROR, "stubs.debugger", message)); //$NON-NLS-1$
	}
}
