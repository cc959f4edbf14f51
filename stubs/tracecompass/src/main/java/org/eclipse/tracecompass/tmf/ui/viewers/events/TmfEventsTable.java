// Stand-in for Trace Compass's TmfEventsTable: an SWT table of a trace's events, one column per aspect.
package org.eclipse.tracecompass.tmf.ui.viewers.events;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.tracecompass.tmf.core.event.ITmfEvent;
import org.eclipse.tracecompass.tmf.core.event.aspect.ITmfEventAspect;
import org.eclipse.tracecompass.tmf.core.trace.ITmfTrace;

/**
 * A virtual table: a column per aspect (header = aspect name), a row per event (item data = the
 * event, cell = the aspect's resolved value as text). Its popup menu is rebuilt on every show by
 * {@link #appendToTablePopupMenu}. A host fills it with {@link #setTrace}.
 */
public class TmfEventsTable {

	private final Table table;
	private final List<ITmfEventAspect<?>> aspects = new ArrayList<>();
	private volatile List<ITmfEvent> events = List.of();

	public TmfEventsTable(Composite parent, int cacheSize, Iterable<ITmfEventAspect<?>> eventAspects) {
		eventAspects.forEach(aspects::add);
		table = new Table(parent, SWT.VIRTUAL | SWT.FULL_SELECTION | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		for (ITmfEventAspect<?> aspect : aspects) {
			TableColumn column = new TableColumn(table, SWT.LEFT);
			column.setText(aspect.getName());
			column.setToolTipText(aspect.getHelpText());
			column.setWidth(120);
		}
		table.addListener(SWT.SetData, e -> {
			TableItem item = (TableItem) e.item;
			ITmfEvent event = events.get(e.index);
			item.setData(event);
			for (int i = 0; i < aspects.size(); i++) {
				item.setText(i, text(aspects.get(i), event));
			}
		});
		MenuManager menu = new MenuManager();
		menu.setRemoveAllWhenShown(true);
		menu.addMenuListener(m -> {
			TableItem[] selection = table.getSelection();
			appendToTablePopupMenu(menu, selection.length > 0 ? selection[0] : null);
		});
		table.setMenu(menu.createContextMenu(table));
	}

	private static String text(ITmfEventAspect<?> aspect, ITmfEvent event) {
		try {
			Object value = aspect.resolve(event);
			return value == null ? "" : value.toString(); //$NON-NLS-1$
		} catch (RuntimeException e) {
			return ""; //$NON-NLS-1$
		}
	}

	public Table getTable() {
		return table;
	}

	public void setTrace(@Nullable ITmfTrace trace) {
		events = trace == null ? List.of() : trace.getEvents();
		table.clearAll();
		table.setItemCount(events.size());
	}

	protected void appendToTablePopupMenu(MenuManager tablePopupMenu, @Nullable TableItem selectedItem) {
		// nothing by default
	}

	public void dispose() {
		table.dispose();
	}
}
