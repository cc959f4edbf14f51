// Stand-in for Trace Compass's TmfTraceElement: a trace of a tracing project and its open trace.
package org.eclipse.tracecompass.tmf.ui.project.model;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.tracecompass.tmf.core.trace.ITmfTrace;

/**
 * A trace folder in the Traces folder, with the trace opened from it (while its editor is open).
 */
public class TmfTraceElement implements ITmfProjectModelElement {

	private final IFolder folder;
	private volatile @Nullable ITmfTrace trace;

	TmfTraceElement(IFolder folder) {
		this.folder = folder;
	}

	@Override
	public String getName() {
		return folder.getName();
	}

	@Override
	public IFolder getResource() {
		return folder;
	}

	public @Nullable ITmfTrace getTrace() {
		return trace;
	}

	public void setTrace(@Nullable ITmfTrace openTrace) {
		trace = openTrace;
	}

	public void deleteSupplementaryFolder() {
		IFolder tracing = folder.getProject().getFolder(".tracing"); //$NON-NLS-1$
		IFolder supplementary = tracing.getFolder(getName());
		try {
			if (tracing.exists()) {
				tracing.refreshLocal(IFolder.DEPTH_ONE, null);
			}
			if (supplementary.exists()) {
				supplementary.delete(true, null);
			}
		} catch (CoreException e) {
			ILog.of(TmfTraceElement.class).error("Cannot delete " + supplementary, e); //$NON-NLS-1$
		}
	}
}
