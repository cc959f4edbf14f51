// Stand-in for Trace Compass's tracing project nature (org.eclipse.linuxtools.tmf.project.nature).
package org.eclipse.tracecompass.tmf.ui.project.model;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

/**
 * The tracing project nature; it configures nothing.
 */
public class TmfProjectNature implements IProjectNature {

	private IProject project;

	@Override
	public void configure() {
		// nothing to configure
	}

	@Override
	public void deconfigure() {
		// nothing to deconfigure
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public void setProject(IProject value) {
		project = value;
	}
}
