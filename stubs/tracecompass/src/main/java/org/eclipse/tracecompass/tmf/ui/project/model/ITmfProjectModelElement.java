// Stand-in for Trace Compass's ITmfProjectModelElement: an element of a tracing project.
package org.eclipse.tracecompass.tmf.ui.project.model;

import org.eclipse.core.resources.IResource;

/**
 * An element of the project model, backed by a resource.
 */
public interface ITmfProjectModelElement {

	String getName();

	IResource getResource();
}
