// Stand-in for Trace Compass's events editor: shows an open trace in its trace type's events table.
package org.eclipse.tracecompass.tmf.ui.editors;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.tracecompass.tmf.core.trace.ITmfTrace;
import org.eclipse.tracecompass.tmf.ui.project.model.TmfOpenTraceHelper;
import org.eclipse.tracecompass.tmf.ui.project.model.TmfProjectRegistry;
import org.eclipse.tracecompass.tmf.ui.project.model.TmfTraceElement;
import org.eclipse.tracecompass.tmf.ui.viewers.events.TmfEventsTable;
import org.eclipse.tracecompass.tmf.ui.views.timegraph.AbstractTimeGraphView;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IReusableEditor;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

/**
 * Editor on a file of a trace folder in Traces (e.g. Traces/&lt;name&gt;/metadata). It shows the
 * trace element's open trace (opening it when needed) in the events table registered for the
 * trace type (extension point {@value #TRACE_TYPE_UI_EXTENSION_POINT}: element "type" with
 * "tracetype" = the type id and child "eventsTableType" with "class", constructed with
 * (Composite, int)), else in a plain TmfEventsTable. Every setInput reloads it; closing it closes
 * the trace.
 */
public class TmfEventsEditor extends EditorPart implements IReusableEditor {

	public static final String ID = "org.eclipse.linuxtools.tmf.ui.editors.events"; //$NON-NLS-1$

	public static final String TRACE_TYPE_UI_EXTENSION_POINT = "org.eclipse.linuxtools.tmf.ui.tracetypeui"; //$NON-NLS-1$

	private static final int CACHE_SIZE = 1000;

	private @Nullable Composite parent;
	private @Nullable TmfEventsTable table;
	private @Nullable ITmfTrace trace;
	private @Nullable TmfTraceElement element;

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		if (!(input instanceof IFileEditorInput)) {
			throw new PartInitException("Not a trace file: " + input); //$NON-NLS-1$
		}
		setSite(site);
		setInput(input);
	}

	@Override
	public void setInput(IEditorInput input) {
		super.setInput(input);
		IFile file = ((IFileEditorInput) input).getFile();
		TmfTraceElement e = TmfProjectRegistry.getProject(file.getProject(), true).getTracesFolder().getTraceElement(file.getParent().getName());
		element = e;
		setPartName(e.getName());
		if (parent != null) {
			load();
		}
	}

	@Override
	public void createPartControl(Composite composite) {
		composite.setLayout(new FillLayout());
		parent = composite;
		load();
	}

	private void load() {
		Composite p = parent;
		TmfTraceElement e = element;
		if (e.getTrace() == null) {
			TmfOpenTraceHelper.openTrace(e);
		}
		ITmfTrace t = e.getTrace();
		if (table != null) {
			table.dispose();
		}
		trace = t;
		TmfEventsTable newTable = t == null ? new TmfEventsTable(p, CACHE_SIZE, List.of()) : createTable(p, t);
		newTable.setTrace(t);
		table = newTable;
		p.layout(true, true);
	}

	private static TmfEventsTable createTable(Composite p, ITmfTrace t) {
		for (IConfigurationElement ce : Platform.getExtensionRegistry().getConfigurationElementsFor(TRACE_TYPE_UI_EXTENSION_POINT)) {
			if (!"type".equals(ce.getName()) || !t.getTraceTypeId().equals(ce.getAttribute("tracetype"))) { //$NON-NLS-1$ //$NON-NLS-2$
				continue;
			}
			for (IConfigurationElement tableType : ce.getChildren("eventsTableType")) { //$NON-NLS-1$
				try {
					Class<?> c = Platform.getBundle(ce.getContributor().getName()).loadClass(tableType.getAttribute("class")); //$NON-NLS-1$
					return (TmfEventsTable) c.getConstructor(Composite.class, int.class).newInstance(p, CACHE_SIZE);
				} catch (ReflectiveOperationException | RuntimeException ex) {
					ILog.of(TmfEventsEditor.class).error("Cannot create events table " + tableType.getAttribute("class"), ex); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		return new TmfEventsTable(p, CACHE_SIZE, t.getEventAspects());
	}

	/** Stand-in: the table shown (null before the editor is shown). */
	public @Nullable TmfEventsTable getEventsTable() {
		return table;
	}

	/** Stand-in: the trace shown. */
	public @Nullable ITmfTrace getTrace() {
		return trace;
	}

	@Override
	public void dispose() {
		ITmfTrace t = trace;
		TmfTraceElement e = element;
		if (t != null && e != null && e.getTrace() == t) {
			e.setTrace(null);
			t.dispose();
			AbstractTimeGraphView.traceClosed(t);
		}
		super.dispose();
	}

	@Override
	public void setFocus() {
		if (table != null) {
			table.getTable().setFocus();
		}
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		// nothing to save
	}

	@Override
	public void doSaveAs() {
		// nothing to save
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}
}
