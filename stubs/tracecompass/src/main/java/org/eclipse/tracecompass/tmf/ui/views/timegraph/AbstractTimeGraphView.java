// Stand-in for Trace Compass's AbstractTimeGraphView: entries built in a job, shown as a tree.
package org.eclipse.tracecompass.tmf.ui.views.timegraph;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.tracecompass.tmf.core.signal.TmfTraceRangeUpdatedSignal;
import org.eclipse.tracecompass.tmf.core.trace.ITmfTrace;
import org.eclipse.tracecompass.tmf.core.trace.TmfTrace;
import org.eclipse.tracecompass.tmf.ui.widgets.timegraph.TimeGraphPresentationProvider;
import org.eclipse.tracecompass.tmf.ui.widgets.timegraph.model.ITimeGraphEntry;
import org.eclipse.tracecompass.tmf.ui.widgets.timegraph.model.TimeGraphEntry;
import org.eclipse.ui.part.ViewPart;

/**
 * A time graph view. When a trace is opened (and for the active trace when the view is created),
 * and when a range update signal names its trace, it runs {@link #buildEntryList} in a job whose
 * family is the view, then shows the entries as tree rows sorted by the comparator: the tree
 * columns, plus the number of time events. Tests read {@link #getEntries()}.
 */
public abstract class AbstractTimeGraphView extends ViewPart {

	private static final List<AbstractTimeGraphView> VIEWS = new CopyOnWriteArrayList<>();
	private static volatile @Nullable ITmfTrace activeTrace;

	private final String id;
	private final List<TimeGraphEntry> entries = new ArrayList<>();
	private final Consumer<Object> signalListener = s -> {
		if (s instanceof TmfTraceRangeUpdatedSignal && ((TmfTraceRangeUpdatedSignal) s).getTrace() == this.trace) {
			loadTrace(this.trace);
		}
	};
	private String[] columns = { "" }; //$NON-NLS-1$
	private TreeLabelProvider labelProvider = new TreeLabelProvider();
	private Comparator<ITimeGraphEntry> comparator = (a, b) -> 0;
	private volatile @Nullable ITmfTrace trace;
	private volatile long startTime = Long.MAX_VALUE;
	private volatile long endTime = Long.MIN_VALUE;
	private @Nullable TreeViewer viewer;
	private @Nullable Job job;

	/**
	 * Texts of the tree columns; column 0 shows the entry name.
	 */
	public static class TreeLabelProvider extends LabelProvider implements ITableLabelProvider {

		@Override
		public @Nullable Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			return columnIndex == 0 ? ((ITimeGraphEntry) element).getName() : ""; //$NON-NLS-1$
		}
	}

	/** The presentation provider is not used: no chart is drawn. */
	public AbstractTimeGraphView(String id, TimeGraphPresentationProvider pres) {
		this.id = id;
	}

	protected abstract void buildEntryList(ITmfTrace trace, ITmfTrace parentTrace, IProgressMonitor monitor);

	protected void setTreeColumns(String[] cols) {
		columns = cols.clone();
	}

	protected void setTreeLabelProvider(TreeLabelProvider provider) {
		labelProvider = provider;
	}

	protected void setEntryComparator(Comparator<ITimeGraphEntry> entryComparator) {
		comparator = entryComparator;
	}

	public void setStartTime(long time) {
		startTime = time;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setEndTime(long time) {
		endTime = time;
	}

	public long getEndTime() {
		return endTime;
	}

	public @Nullable ITmfTrace getTrace() {
		return trace;
	}

	/** Adds top-level entries (ignored when parentTrace is no longer shown). */
	protected void addToEntryList(ITmfTrace parentTrace, List<TimeGraphEntry> list) {
		synchronized (entries) {
			if (parentTrace == trace) {
				entries.addAll(list);
			}
		}
	}

	/** Stand-in: a copy of the top-level entries, sorted by the comparator. */
	public List<TimeGraphEntry> getEntries() {
		synchronized (entries) {
			return sorted(entries);
		}
	}

	private List<TimeGraphEntry> sorted(List<TimeGraphEntry> list) {
		List<TimeGraphEntry> copy = new ArrayList<>(list);
		copy.sort(comparator);
		return copy;
	}

	protected void clearEntries() {
		synchronized (entries) {
			entries.clear();
		}
	}

	@Override
	public void createPartControl(Composite parent) {
		TreeViewer v = new TreeViewer(parent, SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		v.getTree().setHeaderVisible(true);
		for (String column : columns) {
			new TreeColumn(v.getTree(), SWT.LEFT).setText(column);
		}
		new TreeColumn(v.getTree(), SWT.LEFT).setText("Time events"); //$NON-NLS-1$
		for (TreeColumn c : v.getTree().getColumns()) {
			c.setWidth(200);
		}
		v.setContentProvider(new ITreeContentProvider() {
			@Override
			public Object[] getElements(Object input) {
				return getEntries().toArray();
			}

			@Override
			public Object[] getChildren(Object element) {
				return sorted(((TimeGraphEntry) element).getChildren()).toArray();
			}

			@Override
			public @Nullable Object getParent(Object element) {
				return ((TimeGraphEntry) element).getParent();
			}

			@Override
			public boolean hasChildren(Object element) {
				return !((TimeGraphEntry) element).getChildren().isEmpty();
			}
		});
		v.setLabelProvider(new TreeLabelProvider() {
			@Override
			public String getColumnText(Object element, int i) {
				return i < columns.length ? labelProvider.getColumnText(element, i) : Integer.toString(((TimeGraphEntry) element).getTimeEventCount());
			}
		});
		v.setInput(this);
		viewer = v;
		VIEWS.add(this);
		TmfTrace.addSignalListener(signalListener);
		if (activeTrace != null) {
			loadTrace(activeTrace);
		}
	}

	@Override
	public void setFocus() {
		if (viewer != null) {
			viewer.getControl().setFocus();
		}
	}

	@Override
	public void dispose() {
		VIEWS.remove(this);
		TmfTrace.removeSignalListener(signalListener);
		if (job != null) {
			job.cancel();
		}
		super.dispose();
	}

	/** Shows the current entries, later on the UI thread. */
	public void refresh() {
		Display.getDefault().asyncExec(() -> {
			TreeViewer v = viewer;
			if (v != null && !v.getControl().isDisposed()) {
				v.refresh();
				v.expandAll();
			}
		});
	}

	/** Stand-in: rebuilds the entries for a trace (none for null) once the previous build stopped. */
	public synchronized void loadTrace(@Nullable ITmfTrace newTrace) {
		Job previous = job;
		if (previous != null) {
			previous.cancel();
		}
		trace = newTrace;
		job = new Job("Building " + id) { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					if (previous != null) {
						previous.join();
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				clearEntries();
				startTime = Long.MAX_VALUE;
				endTime = Long.MIN_VALUE;
				if (newTrace != null && !monitor.isCanceled()) {
					buildEntryList(newTrace, newTrace, monitor);
				}
				refresh();
				return Status.OK_STATUS;
			}

			@Override
			public boolean belongsTo(Object family) {
				return family == AbstractTimeGraphView.this;
			}
		};
		job.schedule();
	}

	/** Stand-in: makes a trace the active one and loads it into every open time graph view. */
	public static void traceOpened(ITmfTrace opened) {
		activeTrace = opened;
		VIEWS.forEach(v -> v.loadTrace(opened));
	}

	/** Stand-in: empties the views showing a closed trace. */
	public static void traceClosed(ITmfTrace closed) {
		if (activeTrace == closed) {
			activeTrace = null;
		}
		VIEWS.stream().filter(v -> v.trace == closed).forEach(v -> v.loadTrace(null));
	}
}
