// Stand-in for Trace Compass's TmfTraceFolder: the Traces folder of a tracing project.
package org.eclipse.tracecompass.tmf.ui.project.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * A folder whose sub-folders (usually links to trace folders) are the trace elements.
 */
public class TmfTraceFolder implements ITmfProjectModelElement {

	private final IFolder folder;
	private final Map<String, TmfTraceElement> elements = new ConcurrentHashMap<>();

	TmfTraceFolder(IFolder folder) {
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

	public List<ITmfProjectModelElement> getChildren() {
		List<ITmfProjectModelElement> children = new ArrayList<>();
		try {
			if (folder.exists()) {
				for (IResource member : folder.members()) {
					if (member instanceof IFolder) {
						children.add(getTraceElement(member.getName()));
					}
				}
			}
		} catch (CoreException e) {
			// no children
		}
		return children;
	}

	public TmfTraceElement getTraceElement(String name) {
		return elements.computeIfAbsent(name, n -> new TmfTraceElement(folder.getFolder(n)));
	}
}
