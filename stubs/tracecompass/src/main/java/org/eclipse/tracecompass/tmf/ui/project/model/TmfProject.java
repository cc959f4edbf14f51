// Stand-in for Trace Compass's TmfProject: a tracing project and its Traces folder.
package org.eclipse.tracecompass.tmf.ui.project.model;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;

/**
 * A tracing project: the workspace project with a "Traces" folder.
 */
public class TmfProject implements ITmfProjectModelElement {

	private final IProject project;
	private final TmfTraceFolder traces;

	TmfProject(IProject project) {
		this.project = project;
		this.traces = new TmfTraceFolder(project.getFolder("Traces")); //$NON-NLS-1$
	}

	@Override
	public String getName() {
		return project.getName();
	}

	@Override
	public IProject getResource() {
		return project;
	}

	public TmfTraceFolder getTracesFolder() {
		IFolder folder = traces.getResource();
		if (!folder.exists()) {
			try {
				folder.create(true, true, null);
			} catch (CoreException e) {
				// The project's trace nature may have created it meanwhile
				if (!folder.exists()) {
					ILog.of(TmfProject.class).error("Cannot create " + folder, e); //$NON-NLS-1$
				}
			}
		}
		return traces;
	}
}
