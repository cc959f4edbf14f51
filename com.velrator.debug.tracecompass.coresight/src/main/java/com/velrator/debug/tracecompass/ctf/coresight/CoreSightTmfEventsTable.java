/*
 * Event table for CoreSight traces that adds two right-click menu items. "Clear trace table" is
 * offered when a CTF folder named after the trace exists in the trace's project, or, for a project
 * whose name starts with ".tracecompass-", in the workspace project named by the rest of that
 * name. "Go to source" is offered when the row's "source" column names a file that exists in the
 * trace's project, and it opens that file in an editor. With no row selected, the clear item falls
 * back to the first row below the header, while the source item needs a real selection.
 */
package com.velrator.debug.tracecompass.ctf.coresight;

import com.velrator.debug.tracecompass.BundleUtils;
import com.velrator.debug.tracecompass.ctf.AbstractDebugTraceTmfEventsTable;
import com.velrator.debug.tracecompass.project.CtfProjectNatureHelper;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.tracecompass.tmf.core.event.aspect.ITmfEventAspect;
import org.eclipse.tracecompass.tmf.ctf.core.event.CtfTmfEvent;
import org.eclipse.tracecompass.tmf.ctf.core.trace.CtfTmfTrace;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

public class CoreSightTmfEventsTable extends AbstractDebugTraceTmfEventsTable {

    // Name prefix of a shadow project; the rest of the name is the workspace project's name
    private static final String SHADOW_PROJECT_NAME_PREFIX = ".tracecompass-"; //$NON-NLS-1$

    /**
     * Menu action holding the file to open; run opens it in the active page of the active
     * workbench window.
     */
    private static class ShowSourceAction extends Action {
        private IFile file;

        public ShowSourceAction(IFile file) {
            super(Messages.CoreSightTmfEventsTable_go_to_source_menu);
            this.file = file;
        }

        @Override
        public void run() {
            IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
            try {
                IDE.openEditor(page, file);
            } catch (PartInitException e) {
                // A failure to open the editor is only logged.
                BundleUtils.logException("Unable to open part show show menu", e); //$NON-NLS-1$
            }
        };
    }

    /**
     * Menu action that passes its stream folder to CtfProjectNatureHelper.clearTraceTable when
     * run.
     */
    private static class ClearTraceTableAction extends Action {
        private IFolder ctfStreamFolder;

        public ClearTraceTableAction(IFolder ctfStreamFolder) {
            super(Messages.CoreSightTmfEventsTable_clear_trace_table_menu);
            this.ctfStreamFolder = ctfStreamFolder;
        }

        @Override
        public void run() {
            CtfProjectNatureHelper.clearTraceTable(ctfStreamFolder);
        }
    }

    /**
     * Shows the aspects in CoreSightCtfTrace.CORESIGHT_CTF_ASPECTS.
     */
    public CoreSightTmfEventsTable(Composite parent, int cacheSize) {
        this(parent, cacheSize, CoreSightCtfTrace.CORESIGHT_CTF_ASPECTS);
    }

    /**
     * Constructor
     *
     * @param parent
     *            the parent composite
     * @param cacheSize
     *            number of events to cache
     * @param aspects
     *            list of aspects to be shown in the table
     */
    public CoreSightTmfEventsTable(Composite parent, int cacheSize, @NonNull Iterable<ITmfEventAspect<?>> aspects) {
        super(parent, cacheSize, aspects);
    }

    @Override
    protected void appendToTablePopupMenu(MenuManager tablePopupMenu, TableItem selectedItem) {
        // Runs before the null check because it can pick a row by itself when nothing is selected.
        addClearTraceTableMenuItem(tablePopupMenu, selectedItem);

        if (selectedItem == null) {
            return;
        }
        /* Find column with title "source" */
        Table table = selectedItem.getParent();
        int index = -1;
        // The column is found by its title, compared without regard to case, so the source
        // column's title must read "source".
        for (int i = 0; i < table.getColumnCount(); i++) {
            if ("source".equalsIgnoreCase(table.getColumn(i).getText())) { //$NON-NLS-1$
                index = i;
                break;
            }
        }

        /* Check if 'source' column existed and entry is not empty */
        if (index == -1 || selectedItem.getText(index).isEmpty()) {
            return;
        }

        // Row data is taken to be a CtfTmfEvent, and the project comes from its trace's resource.
        CtfTmfEvent data = (CtfTmfEvent) selectedItem.getData();
        String source = selectedItem.getText(index);
        IProject project = data.getTrace().getResource().getProject();
        if (project == null || source.isEmpty()){
            return;
        }

        // One leading "../" is removed, so "../src/main.c" is looked up as "src/main.c" relative
        // to the project root.
        if (source.startsWith("../")) { //$NON-NLS-1$
            source = source.substring(3);
        }

        IFile file = project.getFile(source);
        if (file.exists()) {
            tablePopupMenu.add(new ShowSourceAction(file));
        }
    }

    private void addClearTraceTableMenuItem(MenuManager tablePopupMenu, TableItem selectedItem) {
        // if the selected item is null, take the item below the header.
        if (selectedItem == null && getTable().getItemCount() > 1) {
            Point tableLocation = getTable().getLocation();
            TableItem tableItem = getTable().getItem(new Point(tableLocation.x,
                    tableLocation.y + getTable().getHeaderHeight() + getTable().getItemHeight()));
            selectedItem = tableItem;
        }
        if (selectedItem == null) {
            return;
        }
        CtfTmfEvent data = (CtfTmfEvent) selectedItem.getData();
        // A row without event data adds no item.
        if (data == null) {
            return;
        }
        CtfTmfTrace trace = data.getTrace();
        String traceName = trace.getName();
        IProject project = trace.getResource().getProject();
        // The folder is first sought in the trace's own project.
        IFolder ctfFolder = CtfProjectNatureHelper.getFolder(project, traceName);
        if (ctfFolder.exists() ) {
            tablePopupMenu.add(new ClearTraceTableAction(ctfFolder));
        } else {
            // Fallback for shadow projects: ".tracecompass-demo" maps to the workspace project
            // "demo", and the folder is sought there.
            String shadowProjectName = project.getName();
            if (shadowProjectName.startsWith(SHADOW_PROJECT_NAME_PREFIX)) {
                IProject projectRoot = project.getWorkspace().getRoot()
                        .getProject(shadowProjectName.substring(SHADOW_PROJECT_NAME_PREFIX.length()));
                 ctfFolder = CtfProjectNatureHelper.getFolder(projectRoot, traceName);
                 if (ctfFolder.exists()) {
                    tablePopupMenu.add(new ClearTraceTableAction(ctfFolder));
                }
            }
        }
    }

}
