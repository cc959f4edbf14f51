/*
 * Base class for trace writers that receive CTF trace data from a server over TCP and hand it to
 * subclasses to store in a workspace folder. prepareForDataCollection creates the trace folder on
 * the UI thread and builds a background job. That job connects with a non-blocking SocketChannel
 * and Selector, then passes each readable key to processRead until the data ends (unless keepAlive
 * is set), the monitor is cancelled, or the connect fails. When the job ends, its listener
 * unregisters the writer as a symbol address provider, shows any error in a dialog and fires
 * COLLECTION_JOB_ENDED_STATUS. closeTraceConnection closes the socket and, when symbols are
 * loadable, schedules the post-processing job that prepareForDataCollection created, so those two
 * calls must come in that order. At construction, function symbol addresses are read from the
 * launch's ELF binary for isFunctionAddress.
 */
package com.velrator.debug.tracecompass.ctf;

import com.velrator.cdt.core.common.ObservableModel;
import com.velrator.debug.tracecompass.BundleUtils;
import com.velrator.debug.tracecompass.debug.SymbolAddressHandler;
import com.velrator.debug.tracecompass.project.CtfProjectNatureHelper;
import com.velrator.debug.tracecompass.setting.AbstractTraceSetting;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.cdt.core.IBinaryParser;
import org.eclipse.cdt.core.settings.model.ICConfigExtensionReference;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.debug.core.CDebugUtils;
import org.eclipse.cdt.dsf.gdb.launching.LaunchUtils;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.utils.elf.parser.GNUElfParser;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.tracecompass.ctf.core.CTFException;

public abstract class AbstractCtfFileFileWriter extends ObservableModel implements ICtfTraceDecoder {

	/**
	 * Maps each power of a thousand to its SI suffix; format uses floorEntry to pick the largest
	 * divisor not above the value, and the largest key, 10^18, still fits in a long.
	 */
	private static final NavigableMap<Long, String> suffixes = new TreeMap<>();
	static {
		suffixes.put(1_000L, "k"); //$NON-NLS-1$
		suffixes.put(1_000_000L, "M"); //$NON-NLS-1$
		suffixes.put(1_000_000_000L, "G"); //$NON-NLS-1$
		suffixes.put(1_000_000_000_000L, "T"); //$NON-NLS-1$
		suffixes.put(1_000_000_000_000_000L, "P"); //$NON-NLS-1$
		suffixes.put(1_000_000_000_000_000_000L, "E"); //$NON-NLS-1$
	}

    protected final static int SERVER_DATA_BUFFER_LIMIT = 4132;
    /**
     * DSF session identifier that getFunctionsFromBinary uses to find the launch whose binary
     * supplies function addresses.
     */
    protected final String sessionId;
    /**
     * Property name fired when the collection job finishes; the event's old value is null and its
     * new value is the job's IStatus.
     */
    public final static String COLLECTION_JOB_ENDED_STATUS = "collectionJobStatus"; //$NON-NLS-1$

    /**
     * Milliseconds to wait in select, and to sleep when it returns with no ready keys.
     */
    private final static long READ_DATA_EVENT_DELAY = 500;

    protected Job dataCollectionJob;
    private Job postDataCollectionJob;

    protected final IFolder ctfStreamFolder;

    protected SymbolAddressHandler symbolAddressHandler;

    private final IProject project;
    private final String serverIp;
    protected int serverPort;

    /**
     * Starts from the setting's isSymbolsLoadable flag; when true, the job registers this writer
     * as an address provider and closeTraceConnection schedules the post-processing job.
     */
    protected boolean processAddressesAfterCollection;
    protected final AbstractTraceSetting abstractTraceSetting;

    /**
     * When true, processReadySet keeps reading after processRead reports that no more data is
     * expected, so only cancellation or a failed connect ends the loop.
     */
    private final boolean keepAlive;

    private SocketChannel channel;
    private Selector selector;

    /**
     * Scratch buffer reused by isEndFlagBytes; its length of 128 is the size of the end marker,
     * which must be all 0xFF bytes.
     */
    private byte[] endBytes = new byte[128];

    /**
     * Last task name pushed to the monitor, so setTaskName is called only when getTaskStatus
     * changes.
     */
    private String collectionTaskStatus;

    /**
     * Addresses of FUNCTION symbols from the launch's ELF binary, filled once at construction;
     * stays empty when no session, launch, configuration or binary is found.
     */
    private Set<Long> functionAddresses = new HashSet<Long>();
    private String coreName = ""; //$NON-NLS-1$

    /**
     * getFunctionsFromBinary runs synchronously here, after sessionId is set, so the ELF file is
     * parsed on the constructing thread before any collection starts.
     */
    public AbstractCtfFileFileWriter(String sessionId, IProject project, String serverIp, int serverPort, IFolder ctfStreamFolder, SymbolAddressHandler symbolAddressHandler, AbstractTraceSetting abstractTraceSetting, boolean keepAlive) {
        this.sessionId = sessionId;
        this.project = project;
        this.serverIp = serverIp;
        this.serverPort = serverPort;
        this.ctfStreamFolder = ctfStreamFolder;
        this.symbolAddressHandler = symbolAddressHandler;
        this.abstractTraceSetting = abstractTraceSetting;
        this.processAddressesAfterCollection = abstractTraceSetting.isSymbolsLoadable();
        this.keepAlive = keepAlive;

        getFunctionsFromBinary();
    }

    @Override
    public String getCoreName() {
        return coreName;
    }

    public void setCoreName(String name) {
        coreName = name;
    }

    /**
     * The first call opens the selector and a non-blocking channel and starts the connect. A later
     * call reuses the existing channel only if it is still connected, and otherwise throws.
     * Reading loops until the monitor is cancelled or processReadySet reports that reading is
     * done.
     */
    private void readDataForServer(IFolder ctfStreamFolder, String serverIp, int serverPort, IProgressMonitor monitor)
            throws IOException, CTFException {
 
        if (channel == null) {
            // Create the selector
            selector = Selector.open();
            // Create the socket channel and connect
            channel = SocketChannel.open();
            channel.configureBlocking(false);
            channel.connect(new InetSocketAddress(serverIp, serverPort));
            // Register interest in connect and read events.
            int operations = SelectionKey.OP_CONNECT | SelectionKey.OP_READ;
            // With both OP_CONNECT and OP_READ registered, select can report the connect
            // completion and later the incoming data on the same key.
            channel.register(selector, operations);
        } else if (!channel.isConnected()) {
            throw new IOException("Connection is closed"); //$NON-NLS-1$
        }

        // Now just wait until the server responds and makes the connection.
        monitor.beginTask(Messages.AbstractCtfFileFileWriter_collection_task_name, IProgressMonitor.UNKNOWN);
        boolean doneReading = false;
        while (!monitor.isCanceled() && !doneReading) {
            // So long as the channel is open and ready for IO. The timeout lets a cancel be seen
            // while the server sends nothing.
            if (selector.select(READ_DATA_EVENT_DELAY) > 0) {
                doneReading = processReadySet(selector.selectedKeys(), ctfStreamFolder, monitor);
            } else {
                try {
                    // No key became ready within the timeout, so this waits one more delay before
                    // the next select; an idle pass therefore takes about a second in total.
                    Thread.sleep(READ_DATA_EVENT_DELAY);
                } catch (InterruptedException e) {
                    // Empty
                }
            }
        }
        monitor.done();
    }

    /**
     * Returns true to end reading, either when the connect cannot complete or when processRead
     * reports no more data and keepAlive is off. Returns false once every ready key is handled, so
     * the caller selects again.
     */
    private boolean processReadySet(Set<SelectionKey> readySet, IFolder ctfStreamFolder, IProgressMonitor monitor) throws IOException, CTFException {
        Iterator<SelectionKey> iterator = readySet.iterator();
        while (iterator.hasNext()) {
            SelectionKey key = iterator.next();
            // Now that you have the keyset, you can remove any keys you have processed from the keyset.
            iterator.remove();
            // The connection attempt can be completed
            if (key.isConnectable()) {
                // If the connection attempt is complete
                boolean connected = processConnect(key);
                // processConnect returns false both while finishConnect has not yet completed and
                // when no connection is pending, so either case ends the read loop.
                if (!connected) {
                    return true;
                }
            }
            // Read if the incoming message is ready
            if (key.isReadable()) {
                // process the ready set here.
                boolean waitForMoreData = processRead(key, ctfStreamFolder, monitor);
                // If no more data is expected and not keeping connection alive, stop reading
                if (!waitForMoreData && !keepAlive) {
                    return true;
                }

                String status = getTaskStatus();
                if( !status.equals( collectionTaskStatus)) {
                	collectionTaskStatus = status;
                	monitor.setTaskName(collectionTaskStatus);
                }
            }
        }
        return false;
    }

	/**
	 * Implemented by subclasses to consume data from the readable key's channel into the stream
	 * folder; it returns true while more data is expected.
	 */
	protected abstract boolean processRead(SelectionKey key,
			IFolder ctfStreamFolder, IProgressMonitor monitor)
			throws IOException, CTFException;

	/**
	 * Text for the progress monitor, queried after each read; the result is compared with equals,
	 * so it must not be null.
	 */
	protected abstract String getTaskStatus();

	private boolean processConnect(SelectionKey key) throws IOException {
        SocketChannel channel = (SocketChannel) key.channel();

        try {
            // Finish the connection. If the connection operation failed
            // this will raise an IOException.
            if (channel.isConnectionPending()) {
                // In non-blocking mode finishConnect returns false while the handshake is still in
                // progress; a thrown failure is logged and rethrown, wrapped with the connection
                // error message.
                return channel.finishConnect();
            }
        } catch (IOException e) {
            BundleUtils.logException(Messages.CoreSightCtfStreamHandler_connection_error, e);
            throw new IOException(Messages.CoreSightCtfStreamHandler_connection_error, e);
        }
        return false;
    }

    /**
     * The returned job is not scheduled here. An I/O or CTF failure during its run becomes an
     * ERROR status, which the listener added in prepareForDataCollection shows in a dialog; a
     * cancelled monitor yields CANCEL_STATUS.
     */
    protected Job createDataCollectionJob(String jobName) {
        // Performed as a background job to prevent blocking the UI.
        return new Job(Messages.AbstractCtfFileFileWriter_job_title_prefix + jobName) {

            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                	if( processAddressesAfterCollection ) {
                		symbolAddressHandler.addAddressProvider( AbstractCtfFileFileWriter.this );
                	}
                	// Make sure the trace is closed and ready for the data
                	CtfProjectNatureHelper.closeEditorAndClearTrace( ctfStreamFolder );
                    readDataForServer(ctfStreamFolder, serverIp, serverPort, monitor);
                } catch (IOException | CTFException e) {
                    BundleUtils.logException("Error receiving trace data stream", e); //$NON-NLS-1$
                    return new Status(IStatus.ERROR, BundleUtils.PLUGIN_ID, "Error receiving trace data stream.", e); //$NON-NLS-1$
                }
                if (monitor.isCanceled()) {
                	return Status.CANCEL_STATUS;
                }
                return Status.OK_STATUS;
            }
        };
    }

    /**
     * Order matters here. Settings are updated first, and the post-processing job is created
     * before closeTraceConnection can schedule it. The collection job and its completion listener
     * are built but left unscheduled.
     */
    protected void prepareForDataCollection(String jobName){

        updateSettingsForCollection();
    	
    	if( processAddressesAfterCollection ) {
    		prepareForPostProcessAfterCollection( jobName );
    	}

        // Run in UI thread
        Display.getDefault().asyncExec(() -> {
            // Runs asynchronously, so the folder may not exist yet when this method returns;
            // getMetaData must be overridden because the base version throws.
            CtfProjectNatureHelper.createTraceStreamFolder(ctfStreamFolder, getMetaData(), processAddressesAfterCollection );
        });

        dataCollectionJob = createDataCollectionJob( jobName );
        dataCollectionJob.addJobChangeListener(new JobChangeAdapter() {
            @Override
            public void done(IJobChangeEvent event) {
            	// Removed on every outcome, so a cancelled or failed job leaves no provider
            	// registered.
            	symbolAddressHandler.removeAddressProvider( AbstractCtfFileFileWriter.this );
                // Check the status message issued during data reading. If there is an error,
                // display error message.
                if (event.getResult().getSeverity() == Status.ERROR) {
                    // This callback occurs in a non-gui thread!
                    Display.getDefault().asyncExec(() -> MessageDialog.openError(Display.getDefault().getActiveShell(),
                            event.getResult().getMessage(), event.getResult().getException().getMessage()));
                }
                // Listeners receive the final IStatus whatever its severity, after any error
                // dialog has been queued.
                firePropertyChange(COLLECTION_JOB_ENDED_STATUS, null, event.getResult());
                super.done(event);
            }
        });

    }


    /**
     * Subclasses that call prepareForDataCollection must override this to supply the CTF metadata
     * text, since the base version throws UnsupportedOperationException.
     */
    protected String getMetaData() {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    protected String getMetaDatafileName() {
        throw new UnsupportedOperationException();
    }

    /**
     * Marked as a user job, so the platform shows its progress to the user when
     * closeTraceConnection schedules it.
     */
    protected void prepareForPostProcessAfterCollection(String jobName) {
        postDataCollectionJob = createPostAddressProcessJob(jobName);
        postDataCollectionJob.setUser(true);
    }

    /**
     * Widens a signed byte to its unsigned value in the range 0 to 255; for example, byte -1
     * (0xFF) gives 255.
     */
    protected static int unsignedToBytes(byte b) {
        return b & 0xFF;
    }

    /**
     * The base job does nothing and returns OK; subclasses override this to post-process addresses
     * after collection.
     */
    protected Job createPostAddressProcessJob(String jobName) {
        return new Job(Messages.CoreSightCtfFileWriter_job_name + " " + jobName) { //$NON-NLS-1$

            @Override
            public IStatus run(IProgressMonitor monitor) {
                return Status.OK_STATUS;
            }
        };
    }

    @Override
    public void stopTraceDataCollection() {
        // Delegates with isCancel false, so a running job is cancelled yet marked as ending OK.
        stopTraceDataCollection(false);
    }

    @Override
    public void stopTraceDataCollection(boolean isCancel) {
        // If its in progress shut down the job.
        if (dataCollectionJob != null && dataCollectionJob.getState() == Job.RUNNING) {
            // Cancelling stops the job's thread from reading; without isCancel the job still ends OK.
            dataCollectionJob.cancel();
            if (!isCancel) {
                dataCollectionJob.done(Status.OK_STATUS);
            }
        }
    }
    
    @Override
    public void closeTraceConnection() {
        // Closing the channel also cancels its key. Setting channel to null makes the next
        // readDataForServer open a new selector and connection instead of throwing.
        if (channel != null && channel.isOpen()) {
            try {
                channel.close();
                selector.close();
            } catch (IOException e) {
                BundleUtils.logException("Unable to close trace socket connection", e); //$NON-NLS-1$
            }
            channel = null;
        }

        if (processAddressesAfterCollection) {
            // The post-processing job must already exist here, which prepareForDataCollection
            // ensures when processAddressesAfterCollection is true.
            postDataCollectionJob.schedule();
        }
    }

    /**
     * Returns true only if exactly 128 bytes remain and every one is 0xFF. Any other length
     * returns false without reading, and after a check the position is moved back so the caller
     * can still consume those bytes.
     */
    protected boolean isEndFlagBytes(ByteBuffer sourceDataBuffer) {

        if (sourceDataBuffer.remaining() != endBytes.length) {
            return false;
        }

        sourceDataBuffer.get(endBytes);
        boolean endFlagFound = true;
        for (byte endByte : endBytes) {
            if ((endByte & 0xFF) != 0xFF) {// Not FF, not end flag
                endFlagFound = false;
                break;
            }
        }
        // Back to pre-read values
        sourceDataBuffer.position(sourceDataBuffer.position() - endBytes.length);

        return endFlagFound;
    }


	@Override
	public void addConsoleDataListener(IConsoleDataListener listener) {
		// Not necessarily used for file decoders
	}

	@Override
	public void removeConsoleDataListener(IConsoleDataListener listener) {
		// Not necessarily used for file decoders
	}

	@Override
	public void updateSettingsForCollection() {
		// Not used here
	}
	
	@Override
	public IFolder getTraceFolder() {
		return ctfStreamFolder;
	}

	/**
	 * Values below 1000 give "< 1k". Negatives are formatted as their magnitude with a leading
	 * minus, and Long.MIN_VALUE is first moved to MIN_VALUE + 1 because it has no positive
	 * counterpart.
	 */
	public static String format(long value) {
        // Long.MIN_VALUE == -Long.MIN_VALUE so we need an adjustment here
        if (value == Long.MIN_VALUE) return format(Long.MIN_VALUE + 1);
        if (value < 0) return "-" + format(-value); //$NON-NLS-1$
        if (value < 1000) return "< 1k"; //Deal with easy case //$NON-NLS-1$

        Map.Entry<Long, String> e = suffixes.floorEntry(value);
        Long divideBy = e.getKey();
        String suffix = e.getValue();

        // Dividing by a tenth of the unit keeps one decimal digit. For example, 1,234,567 picks
        // 10^6 and "M", so truncated is 12, giving "1.2M"; 15,000 picks 10^3, so truncated is 150,
        // giving "15k".
        long truncated = value / (divideBy / 10L); //the number part of the output times 10
        // A decimal is shown only for values under ten units and only when the tenths digit is
        // non-zero, so 1,000 gives "1k" rather than "1.0k".
        boolean hasDecimal = truncated < 100 && (truncated / 10.0) > (truncated / 10);
        return hasDecimal ? (truncated / 10.0) + suffix : (truncated / 10) + suffix;
    }

    /**
	 * Supplies the ELF parser with GNU tool paths derived from the launch's GDB path.
	 */
	private static class GNUToolPathProvider implements ICConfigExtensionReference {

		private ILaunchConfiguration launchConfig;
		
		public GNUToolPathProvider(ILaunchConfiguration config) {
			this.launchConfig = config;
		}
	
		/**
		 * Only getExtensionData carries data; the other members return null or do nothing.
		 */
		@Override
		public String getExtensionPoint(){ 
			return null; 
		}
	
		@Override
		public String getID() { 
			return null; 
		}
	
		@Override
		public void setExtensionData(String k, String v) throws CoreException { 
			// Not used here
		}

		@Override
		public ICConfigurationDescription getConfiguration() { 
			return null; 
		}

		@Override
		public String getExtensionData(String toolName) {
			IPath gdbPath = LaunchUtils.getGDBPath(launchConfig);
			// Replaces the first "gdb" in the GDB file name with the tool name, keeping the same
			// directory; for example, /tools/bin/target-gdb with objdump becomes
			// /tools/bin/target-objdump.
			return gdbPath.removeLastSegments(1).append(gdbPath.lastSegment().replaceFirst("gdb", toolName)).toString(); //$NON-NLS-1$
		}
	}

	/**
	 * A missing session, launch or configuration returns early, leaving functionAddresses empty.
	 */
	protected void getFunctionsFromBinary() {
		
		DsfSession session = DsfSession.getSession(sessionId);
		
		// Check the session first
		if (session == null) {
			return;
		}

        ILaunch launch = (ILaunch) session.getModelAdapter(ILaunch.class);
        
        // Get the launch
        if (launch == null) {
            return;
        }

        ILaunchConfiguration config = launch.getLaunchConfiguration();
        
        // Get the launch configuration.
        if (config == null) {
            return;
        }

        IBinaryParser.IBinaryObject binaryObject = null;
        String symbolsFileName = null;

        
        try {
        	// We first try to get the path for the binary file
        	if (config.hasAttribute("org.eclipse.cdt.debug.gdbjtag.core.useProjBinaryForSymbols") && //$NON-NLS-1$
        			config.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.useProjBinaryForSymbols", true)) { //$NON-NLS-1$
        		IPath programFile = CDebugUtils.verifyProgramPath(config);
        		if(programFile != null) {
        			symbolsFileName = programFile.toOSString();
        		}
        	} else {
        		// Otherwise we get the path for the symbols file name
        		symbolsFileName = config.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.symbolsFileName", ""); //$NON-NLS-1$ //$NON-NLS-2$
        	}
        	
        	if(symbolsFileName != null) {
        		GNUElfParser parser = new GNUElfParser();
        		parser.setExtensionReference(new GNUToolPathProvider(config));
        		IPath path = new Path(symbolsFileName);
        		binaryObject = (IBinaryParser.IBinaryObject) parser.getBinary(path);
        	}
        } catch (IOException | CoreException e) {
            // A failure is only logged; binaryObject stays null, so no addresses are loaded.
            BundleUtils.logException("Unable to load file.", e); //$NON-NLS-1$
        }

        if (binaryObject == null) {
            return;
        }

        IBinaryParser.ISymbol[] symbols = binaryObject.getSymbols();
        for (IBinaryParser.ISymbol symbol : symbols) {
        	// Only function symbols that have an address are kept, stored as long values, so
        	// isFunctionAddress matches exact start addresses.
        	if(symbol.getType() == IBinaryParser.ISymbol.FUNCTION && symbol.getAddress() != null) {
        		functionAddresses.add(symbol.getAddress().getValue().longValue());
        	}
        }
	}
	
	/**
	 * True only for an exact function symbol address from the binary; an address inside a function
	 * body does not match.
	 */
	protected boolean isFunctionAddress(long address) {	
		return functionAddresses.contains(address);
	}
}
