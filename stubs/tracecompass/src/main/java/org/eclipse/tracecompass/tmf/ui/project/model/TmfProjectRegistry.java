// Stand-in for Trace Compass's TmfProjectRegistry: the tracing project of a workspace project.
package org.eclipse.tracecompass.tmf.ui.project.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Keeps one {@link TmfProject} per workspace project.
 */
public final class TmfProjectRegistry {

	private static final Map<IProject, TmfProject> PROJECTS = new ConcurrentHashMap<>();

	private TmfProjectRegistry() {
	}

	public static @Nullable TmfProject getProject(IProject project, boolean force) {
		return force ? PROJECTS.computeIfAbsent(project, TmfProject::new) : PROJECTS.get(project);
	}
}
