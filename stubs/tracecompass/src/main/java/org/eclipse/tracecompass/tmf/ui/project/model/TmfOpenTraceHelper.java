// Stand-in for Trace Compass's TmfOpenTraceHelper: opens trace folders in the events editor.
package org.eclipse.tracecompass.tmf.ui.project.model;

import java.io.File;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.tracecompass.tmf.core.event.ITmfEvent;
import org.eclipse.tracecompass.tmf.core.trace.ITmfTrace;
import org.eclipse.tracecompass.tmf.core.trace.TmfTrace;
import org.eclipse.tracecompass.tmf.core.trace.TraceValidationStatus;
import org.eclipse.tracecompass.tmf.ui.editors.TmfEventsEditor;
import org.eclipse.tracecompass.tmf.ui.views.timegraph.AbstractTimeGraphView;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IReusableEditor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Opens traces. Trace types come from {@value #TRACE_TYPE_EXTENSION_POINT}: elements "type" with
 * "id", "name", "trace_type" (an ITmfTrace class) and "event_type" (an ITmfEvent class); the one
 * whose validate answers OK with the highest confidence wins. The editor opens on
 * Traces/&lt;name&gt;/metadata on the UI thread (at once when called on it, else later).
 */
public final class TmfOpenTraceHelper {

	public static final String TRACE_TYPE_EXTENSION_POINT = "org.eclipse.linuxtools.tmf.core.tracetype"; //$NON-NLS-1$

	private static final String PLUGIN_ID = "stubs.tracecompass"; //$NON-NLS-1$

	private TmfOpenTraceHelper() {
	}

	/** Links the folder into Traces (unless there), opens it and shows it in its editor (new or reused). */
	public static IStatus openTraceFromPath(TmfTraceFolder destinationFolder, String path, @Nullable Shell shell) {
		File dir = new File(path).getAbsoluteFile();
		IFolder link = destinationFolder.getResource().getFolder(dir.getName());
		try {
			if (!link.exists()) {
				link.createLink(new Path(dir.getPath()), IResource.REPLACE, null);
			}
			link.refreshLocal(IResource.DEPTH_INFINITE, null);
		} catch (CoreException e) {
			return e.getStatus();
		}
		return open(destinationFolder.getTraceElement(link.getName()), null);
	}

	/** Reads the element's trace again into the given editor. */
	public static IStatus reopenTraceFromElement(@Nullable TmfTraceElement element, IReusableEditor editor) {
		return element == null ? Status.error("No trace element") : open(element, editor); //$NON-NLS-1$
	}

	private static IStatus open(TmfTraceElement element, @Nullable IReusableEditor reuse) {
		IStatus status = openTrace(element);
		if (status.isOK()) {
			Runnable show = () -> showEditor(element, reuse);
			if (Display.getCurrent() != null) {
				show.run();
			} else {
				Display.getDefault().asyncExec(show);
			}
		}
		return status;
	}

	/**
	 * Stand-in: reads the element's folder as the best-validating trace type; the new trace
	 * replaces (and disposes) the element's previous one and goes to the time graph views.
	 */
	public static IStatus openTrace(TmfTraceElement element) {
		IFolder folder = element.getResource();
		String path = folder.getLocation().toOSString();
		IConfigurationElement best = null;
		ITmfTrace trace = null;
		int bestConfidence = Integer.MIN_VALUE;
		for (IConfigurationElement ce : Platform.getExtensionRegistry().getConfigurationElementsFor(TRACE_TYPE_EXTENSION_POINT)) {
			try {
				if ("type".equals(ce.getName()) && ce.createExecutableExtension("trace_type") instanceof ITmfTrace candidate) { //$NON-NLS-1$ //$NON-NLS-2$
					IStatus status = candidate.validate(folder.getProject(), path);
					int confidence = status instanceof TraceValidationStatus ? ((TraceValidationStatus) status).getConfidence() : 0;
					if (status.isOK() && confidence > bestConfidence) {
						best = ce;
						trace = candidate;
						bestConfidence = confidence;
					}
				}
			} catch (CoreException | RuntimeException e) {
				ILog.of(TmfOpenTraceHelper.class).error("Bad trace type " + ce.getAttribute("id"), e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		if (best == null || trace == null) {
			return Status.error("No trace type can read " + path); //$NON-NLS-1$
		}
		try {
			String eventClass = best.getAttribute("event_type"); //$NON-NLS-1$
			Class<? extends ITmfEvent> eventType = eventClass == null ? ITmfEvent.class
					: Platform.getBundle(best.getContributor().getName()).loadClass(eventClass).asSubclass(ITmfEvent.class);
			if (trace instanceof TmfTrace) {
				((TmfTrace) trace).setTraceTypeId(best.getAttribute("id")); //$NON-NLS-1$
			}
			trace.initTrace(folder, path, eventType);
		} catch (Exception e) {
			return new Status(IStatus.ERROR, PLUGIN_ID, "Cannot open " + path, e); //$NON-NLS-1$
		}
		ITmfTrace old = element.getTrace();
		element.setTrace(trace);
		if (old != null) {
			old.dispose();
		}
		AbstractTimeGraphView.traceOpened(trace);
		return Status.OK_STATUS;
	}

	private static void showEditor(TmfTraceElement element, @Nullable IReusableEditor reuse) {
		FileEditorInput input = new FileEditorInput(element.getResource().getFile("metadata")); //$NON-NLS-1$
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = (window != null ? window : PlatformUI.getWorkbench().getWorkbenchWindows()[0]).getActivePage();
		IEditorPart editor = reuse;
		for (IEditorReference ref : page.findEditors(input, TmfEventsEditor.ID, IWorkbenchPage.MATCH_INPUT | IWorkbenchPage.MATCH_ID)) {
			editor = editor == null ? ref.getEditor(true) : editor;
		}
		try {
			if (editor instanceof IReusableEditor) {
				((IReusableEditor) editor).setInput(input);
			} else {
				page.openEditor(input, TmfEventsEditor.ID);
			}
		} catch (PartInitException e) {
			ILog.of(TmfOpenTraceHelper.class).error("Cannot open editor on " + input, e); //$NON-NLS-1$
		}
	}
}
