/*
 * Sets up Eclipse projects that hold CTF traces for Trace Compass and drives the trace editors
 * that show them. makeTraceNature adds the TMF project nature and fixed top-level folders. Stream
 * folders are addressed under the records folder by getFolder, and createTraceStreamFolder fills a
 * new one with a metadata file and an optional empty symbols/data file. Stream data files are
 * found by name prefix. The editor methods find the open trace editor by the stream folder's name
 * and reopen, refresh, close or clear it on the SWT UI thread. Checked failures are mostly logged
 * through BundleUtils rather than propagated; isProjectTraceNature is the exception.
 */
package com.velrator.debug.tracecompass.project;

import com.velrator.debug.tracecompass.BundleUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.tracecompass.tmf.core.signal.TmfTraceRangeUpdatedSignal;
import org.eclipse.tracecompass.tmf.core.timestamp.TmfTimeRange;
import org.eclipse.tracecompass.tmf.core.timestamp.TmfTimestamp;
import org.eclipse.tracecompass.tmf.core.trace.ITmfTrace;
import org.eclipse.tracecompass.tmf.ctf.core.trace.CtfTmfTrace;
import org.eclipse.tracecompass.tmf.ui.project.model.ITmfProjectModelElement;
import org.eclipse.tracecompass.tmf.ui.project.model.TmfOpenTraceHelper;
import org.eclipse.tracecompass.tmf.ui.project.model.TmfProject;
import org.eclipse.tracecompass.tmf.ui.project.model.TmfProjectRegistry;
import org.eclipse.tracecompass.tmf.ui.project.model.TmfTraceElement;
import org.eclipse.tracecompass.tmf.ui.project.model.TmfTraceFolder;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IReusableEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.part.FileEditorInput;

public class CtfProjectNatureHelper {

    private CtfProjectNatureHelper() {
    }

    private static final String TRACES_RESOURCE_NAME = "Traces"; //$NON-NLS-1$
    private static final String EXPER_RESOURCE_NAME = "Experiments"; //$NON-NLS-1$

    /**
     * Prefix of stream data file names: getStreamFile appends an optional index to it, and
     * isDataFileCreated treats any file starting with it as stream data.
     */
    private static final String CTF_DATA_FILE_PREFIX = "stream"; //$NON-NLS-1$

    /**
     * Folder under which getFolder resolves stream folders; isProjectTraceNature also requires it
     * to exist.
     */
    public static final String ITM_TRACES_FOLDER_RECORDS = ".itm_trace_records"; //$NON-NLS-1$
    /**
     * Together these give symbols/data inside a stream folder, which createTraceStreamFolder
     * creates and getSymbolDataFile locates.
     */
    public static final String SYMBOL_DATA_FOLDER_NAME = "symbols"; //$NON-NLS-1$
    public static final String SYMBOL_DATA_FILE_NAME = "data"; //$NON-NLS-1$

    /**
     * Opens the project if it is closed, appends the TMF nature id to its description and creates
     * the Traces, Experiments, .itm_trace_records and .tracing folders where absent. The progress
     * service runs it with fork=false and cancelable=false, so it executes in the calling thread
     * with no cancel option. CoreExceptions thrown in execute arrive wrapped in
     * InvocationTargetException and are logged with the project name.
     */
    public static void makeTraceNature(IProject project) {
        WorkspaceModifyOperation action = new WorkspaceModifyOperation() {
            @Override
            protected void execute(IProgressMonitor progressMonitor) throws CoreException, InvocationTargetException, InterruptedException {
                if(!project.isOpen()) {
                    project.open(progressMonitor);
                }
                IProjectDescription description = project.getDescription();
                String[] prevNatures = description.getNatureIds();
                // The new array is one slot longer: existing ids are copied in order and the TMF
                // nature id takes the last slot, so two existing natures give a three-element
                // array.
                String[] newNatures = new String[prevNatures.length + 1];
                System.arraycopy(prevNatures, 0, newNatures, 0, prevNatures.length);
                newNatures[prevNatures.length] = "org.eclipse.linuxtools.tmf.project.nature"; //$NON-NLS-1$
                description.setNatureIds(newNatures);
                project.setDescription(description, null);

                // Create "Traces" folder if necessary
                IFolder folder = project.getFolder(TRACES_RESOURCE_NAME);
                if (!folder.exists()) {
                    folder.create(true, true, null);
                }

                // Create "Experiments" folder if necessary
                folder = project.getFolder(EXPER_RESOURCE_NAME);
                if (!folder.exists()) {
                    folder.create(true, true, null);
                }

                // Create ".itm_trace_records" folder if necessary
                folder = project.getFolder(ITM_TRACES_FOLDER_RECORDS);
                if (!folder.exists()) {
                    folder.create(true, true, null);
                }

                // Create ".tracing" folder if necessary
                folder = project.getFolder(".tracing");
                if (!folder.exists()) {
                    folder.create(true, true, null);
                }
            }
        };
        try {
            PlatformUI.getWorkbench().getProgressService().run(false, false, action);
        } catch (InvocationTargetException e) {
            BundleUtils.logException("Error add CTF trace project nature " + project.getName(), e); //$NON-NLS-1$
        } catch (InterruptedException e) {
            BundleUtils.logException("Error add CTF trace project nature " + project.getName(), e); //$NON-NLS-1$
        }
    }

    /**
     * Works only when the folder does not exist yet. It then creates the folder, writes the
     * metadata text as UTF-8 to a file named metadata and, if processAddressesAfterCollection is
     * set, adds a symbols subfolder holding an empty data file. An existing folder is left
     * untouched, so a second call never overwrites its metadata.
     */
    public static void createTraceStreamFolder(IFolder folder, String metadata, boolean processAddressesAfterCollection) {
        WorkspaceModifyOperation action = new WorkspaceModifyOperation() {
            @Override
            protected void execute(IProgressMonitor progressMonitor) throws CoreException, InvocationTargetException, InterruptedException {
                if (!folder.exists()) {
                    folder.create(true, true, null);

                    // The metadata file is written through java.io at the folder's file-system
                    // location, not through the workspace API. A failed write is only logged, and
                    // the symbol step still runs.
                    try (PrintWriter writer = new PrintWriter(new File(folder.getLocation().toFile(), "metadata"), StandardCharsets.UTF_8.name())) { //$NON-NLS-1$
                        writer.write(metadata);
                    } catch (FileNotFoundException | UnsupportedEncodingException e1) {
                        BundleUtils.logException("Error add create CTF metadata", e1); //$NON-NLS-1$
                    }

                    // create the symbol data file folder and file if necessary
                    if (processAddressesAfterCollection) {
                        IFolder symbolDataFolder = folder.getFolder(SYMBOL_DATA_FOLDER_NAME);
                        symbolDataFolder.create(false, false, progressMonitor);

                        // The data file starts with zero bytes and is created through the
                        // workspace API, unlike the metadata file.
                        symbolDataFolder.getFile(SYMBOL_DATA_FILE_NAME).create(new ByteArrayInputStream(new byte[0]),
                                false, progressMonitor);
                    }
                }
            }
        };
        try {
            PlatformUI.getWorkbench().getProgressService().run(false, false, action);
        } catch (InvocationTargetException e) {
            String location = folder.getLocation().toOSString();
            BundleUtils.logException("Unable to create CTF trace data folder in " + location, e); //$NON-NLS-1$
        } catch (InterruptedException e) {
            String location = folder.getLocation().toOSString();
            BundleUtils.logException("Unable to create CTF trace data folder in " + location, e); //$NON-NLS-1$
        }
    }

    /**
     * Same flow as the other createTraceStreamFolder, except that the metadata is copied from a
     * file bundled under the plug-in's resources folder. The project is used only in the log
     * message.
     */
    @Deprecated
    public static void createTraceStreamFolder(IProject project, IFolder folder, String metadataFileName,
            boolean processAddressesAfterCollection) {
        WorkspaceModifyOperation action = new WorkspaceModifyOperation() {
            @Override
            protected void execute(IProgressMonitor progressMonitor) throws CoreException, InvocationTargetException, InterruptedException {
                if (!folder.exists()) {
                    folder.create(true, true, null);
                    copyCtfMetadataToProject(folder.getLocation().toFile(), metadataFileName);

                    // create the symbol data file folder and file if necessary
                    if (processAddressesAfterCollection) {
                        IFolder symbolDataFolder = folder.getFolder(SYMBOL_DATA_FOLDER_NAME);
                        symbolDataFolder.create(false, false, progressMonitor);

                        symbolDataFolder.getFile(SYMBOL_DATA_FILE_NAME).create(new ByteArrayInputStream(new byte[0]),
                                false, progressMonitor);
                    }
                }
            }
        };
        try {
            PlatformUI.getWorkbench().getProgressService().run(false, false, action);
        } catch (InvocationTargetException e) {
            BundleUtils.logException("Error add CTF trace project nature " + project.getName(), e); //$NON-NLS-1$
        } catch (InterruptedException e) {
            BundleUtils.logException("Error add CTF trace project nature " + project.getName(), e); //$NON-NLS-1$
        }
    }

    /**
     * True only when the TMF nature id is present and the .itm_trace_records folder exists, both
     * of which makeTraceNature sets up. getDescription throws CoreException for a closed or
     * missing project, and that exception propagates to the caller.
     */
    public static boolean isProjectTraceNature(IProject project) throws CoreException {
        IProjectDescription description = project.getDescription();
        boolean nature = Arrays.asList(description.getNatureIds())
                .contains("org.eclipse.linuxtools.tmf.project.nature"); //$NON-NLS-1$
        IFolder folder = project.getFolder(ITM_TRACES_FOLDER_RECORDS);
        if (folder.exists() && nature) {
            return true;
        }
        return false;
    }

    @Deprecated
    private static void copyCtfMetadataToProject(File parentFolder, String metadataFileName) {
        URL fileURL = BundleUtils.getBundle().getEntry("resources/" + metadataFileName); //$NON-NLS-1$

        try (BufferedReader in = new BufferedReader(new InputStreamReader(fileURL.openStream()));
                PrintWriter writer = new PrintWriter(new File(parentFolder, "metadata"), "UTF-8")) { //$NON-NLS-1$ //$NON-NLS-2$
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                writer.println(inputLine);
            }
        } catch (IOException ioe) {
            BundleUtils.logException("Unable to copy meta data", ioe); //$NON-NLS-1$
        }
    }

    /**
     * Returns a handle to .itm_trace_records/name; the folder does not have to exist.
     */
    public static IFolder getFolder(IProject project, String name) {
        return project.getFolder(ITM_TRACES_FOLDER_RECORDS).getFolder(name);
    }

    /**
     * "itm_trace_" followed by a 14-digit local timestamp; HH is the 24-hour hour (00-23). Two
     * calls within the same second give the same name.
     */
    public static String createStreamFolderName() {
        return new SimpleDateFormat("'itm_trace_'yyyyMMddHHmmss").format(new Date()); //$NON-NLS-1$
    }

    /**
     * Handle-based location of the file named stream with no index; the file does not have to
     * exist.
     */
    public static File getStreamFile(IFolder ctfStreamFolder) {
        return ctfStreamFolder.getFile(CTF_DATA_FILE_PREFIX).getLocation().toFile();
    }

    /**
     * The index is appended directly to the prefix: 0 gives stream0 and 3 gives stream3.
     * clearTraceTable uses index 0.
     */
    public static File getStreamFile(IFolder ctfStreamFolder, int index) {
        return ctfStreamFolder.getFile(CTF_DATA_FILE_PREFIX + index).getLocation().toFile();
    }

    /**
     * Handle to symbols/data in the given stream folder, the same file that
     * createTraceStreamFolder creates.
     */
    public static IFile getSymbolDataFile(IFolder folder) {
        return folder.getFolder(SYMBOL_DATA_FOLDER_NAME).getFile(SYMBOL_DATA_FILE_NAME);
    }

    /**
     * Scans the children of the trace folder for a TmfTraceElement whose name equals the stream
     * folder's name. Because the loop does not break, the last match wins; null means no match.
     * Children of other types are skipped even when their names match.
     */
    public static TmfTraceElement getSelectedTmfTraceElement(TmfTraceFolder traceFolder, IFolder ctfStreamFolder) {
        TmfTraceElement currentTmfTraceElement = null;
        for (ITmfProjectModelElement traceProjectModelItem : traceFolder.getChildren()) {
            if (traceProjectModelItem.getName().equals(ctfStreamFolder.getName())
                    && (traceProjectModelItem instanceof TmfTraceElement)) {
                currentTmfTraceElement = (TmfTraceElement) traceProjectModelItem;
            }
        }
        return currentTmfTraceElement;
    }

    /**
     * Once stream data is present, opens the stream folder's location as a trace through
     * TmfOpenTraceHelper, parented to the active window's shell. A CoreException from the refresh
     * is logged with the localized message.
     */
    public static void refreshCtfTraceInputInEditor(IFolder ctfStreamFolder, IProgressMonitor monitor) {
        TmfProject tmfProject = TmfProjectRegistry.getProject(ctfStreamFolder.getProject(), true);
        TmfTraceFolder traceFolder = tmfProject.getTracesFolder();

        try {
            // Files written through java.io become visible before the check below.
            ctfStreamFolder.refreshLocal(IResource.DEPTH_INFINITE, monitor);
            // The trace is opened only once at least one stream file is present. The active window
            // is only known on the UI thread, so its shell is taken there.
            if (isDataFileCreated(ctfStreamFolder)) {
                // A one-element array lets the lambda pass the shell back, since captured locals
                // must be effectively final. syncExec blocks until the value is set.
                Shell[] shell = new Shell[1];
                Display.getDefault().syncExec(() -> shell[0] = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
                TmfOpenTraceHelper.openTraceFromPath(traceFolder, ctfStreamFolder.getLocation().toOSString(), shell[0]);
            }
        } catch (CoreException e) {
            BundleUtils.logException(Messages.CtfProjectNatureHelper_unable_to_open_error, e);
        }
    }

    /**
     * Returns at once; the work runs later on the UI thread. If a reusable editor shows a file
     * inside a folder with the stream folder's name, the matching trace element is reopened in
     * that editor. For a CTF trace, a range-updated signal spanning BIG_BANG to BIG_CRUNCH is then
     * broadcast, so listeners get the widest possible range.
     */
    public static void updateTraceDataInEditor(IFolder ctfStreamFolder) {
        TmfProject tmfProject = TmfProjectRegistry.getProject(ctfStreamFolder.getProject(), true);
        TmfTraceFolder traceFolder = tmfProject.getTracesFolder();

        Display.getDefault().asyncExec(() -> {
            IEditorPart editor = findEditor(ctfStreamFolder.getName(), true);
            if (editor != null && editor instanceof IReusableEditor) {
                TmfTraceElement currentTmfTraceElement = getSelectedTmfTraceElement(traceFolder, ctfStreamFolder);
                // With no matching trace element there is nothing to reopen, and the editor is
                // left as it is.
                if (currentTmfTraceElement == null) {
                    return;
                }
                TmfOpenTraceHelper.reopenTraceFromElement(currentTmfTraceElement, (IReusableEditor) editor);

                ITmfTrace tmfTrace = currentTmfTraceElement.getTrace();
                if (tmfTrace instanceof CtfTmfTrace) {
                    CtfTmfTrace ctfTmfTrace = (CtfTmfTrace) tmfTrace;
                    TmfTimeRange range = new TmfTimeRange(TmfTimestamp.BIG_BANG, TmfTimestamp.BIG_CRUNCH);
                    TmfTraceRangeUpdatedSignal signal = new TmfTraceRangeUpdatedSignal(ctfTmfTrace, ctfTmfTrace, range);
                    ctfTmfTrace.broadcastAsync(signal);
                }
            }
        });
    }

    /**
     * Later on the UI thread, closes the stream folder's editor without saving (false) and deletes
     * the trace element's supplementary folder. Nothing happens when no reusable editor matches.
     */
    public static void closeEditorAndClearTrace(IFolder ctfStreamFolder) {
        TmfProject tmfProject = TmfProjectRegistry.getProject(ctfStreamFolder.getProject(), true);
        TmfTraceFolder traceFolder = tmfProject.getTracesFolder();

        Display.getDefault().asyncExec(() -> {
            IEditorPart editor = findEditor(ctfStreamFolder.getName(), true);
            if (editor != null && editor instanceof IReusableEditor) {
                PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeEditor(editor, false);
                TmfTraceElement currentTmfTraceElement = getSelectedTmfTraceElement(traceFolder, ctfStreamFolder);
                if(currentTmfTraceElement != null) {
                    currentTmfTraceElement.deleteSupplementaryFolder();
                }
            }
        });
    }

    /**
     * True when the folder exists and holds at least one existing file whose name starts with
     * stream, so stream, stream0 and streamX all count even when empty. Members come from the
     * workspace's view of the folder, which is why refreshCtfTraceInputInEditor refreshes first. A
     * CoreException is logged and gives false.
     */
    private static boolean isDataFileCreated(IFolder ctfStreamFolder) {
        if (!ctfStreamFolder.exists()) {
            return false;
        }
        try {
            for (IResource resource : ctfStreamFolder.members()) {
                if (resource instanceof IFile && resource.exists()) {
                    IFile file = (IFile) resource;
                    if (file.getName().startsWith(CTF_DATA_FILE_PREFIX)) {
                        return true;
                    }
                }
            }
        } catch (CoreException e) {
            BundleUtils.logException("Unable to find trace data file", e); //$NON-NLS-1$
        }
        return false;
    }

    /**
     * Returns the first editor in the active page whose FileEditorInput file sits directly in a
     * folder named input. Only the parent's name is compared, not its full path. restore=true
     * creates an editor that has not been restored yet. It reads the active workbench window, so
     * callers run it on the UI thread. An editor that fails to initialize is logged and the search
     * continues.
     */
    private static IEditorPart findEditor(String input, boolean restore) {
        IWorkbench wb = PlatformUI.getWorkbench();
        IWorkbenchPage activePage = wb.getActiveWorkbenchWindow().getActivePage();
        for (IEditorReference editorReference : activePage.getEditorReferences()) {
            try {
                IEditorInput editorInput = editorReference.getEditorInput();
                if (editorInput instanceof FileEditorInput) {
                    FileEditorInput inputFile = (FileEditorInput) editorInput;
                    IFile file = inputFile.getFile();
                    if (file.getParent().getName().equals(input)) {
                        return editorReference.getEditor(restore);
                    }
                }
            } catch (PartInitException e) {
                BundleUtils.logException(e);
            }
        }
        return null;
    }

    /**
     * Uses syncExec, unlike the async variants, so closing the editor and deleting supplementary
     * data finish before stream0 is truncated. After truncation stream0 still exists with zero
     * length, so the refresh at the end finds stream data and opens the emptied trace again.
     */
    public static void clearTraceTable(IFolder ctfStreamFolder) {
        IProject project = ctfStreamFolder.getProject();
        TmfProject tmfProject = TmfProjectRegistry.getProject(project, true);
        TmfTraceFolder traceFolder = tmfProject.getTracesFolder();
        Display.getDefault().syncExec(() -> {
            IEditorPart editor = findEditor(ctfStreamFolder.getName(), true);
            if (editor != null && editor instanceof IReusableEditor) {
                PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeEditor(editor, false);

                TmfTraceElement currentTmfTraceElement = getSelectedTmfTraceElement(traceFolder, ctfStreamFolder);
                if (currentTmfTraceElement != null) {
                    currentTmfTraceElement.deleteSupplementaryFolder();
                }
            }
        });
        File targetTraceFile = CtfProjectNatureHelper.getStreamFile(ctfStreamFolder, 0);
        // opening the stream file for writing truncates it to zero length
        try (FileOutputStream targetStream = new FileOutputStream(targetTraceFile)) {
        } catch (IOException e) {
            BundleUtils.logException("Unable to clear trace data", e); //$NON-NLS-1$
        }

        refreshCtfTraceInputInEditor(ctfStreamFolder, new NullProgressMonitor());
    }

}
