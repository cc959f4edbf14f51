/*
 * Connects a CDT debug session to CoreSight SWV trace capture. When the data model initializes, it
 * resolves the launch project's CTF stream folder. If trace is enabled, it asks the debug server
 * whether SWV is supported, sends the trace setup and start commands, obtains the SWV socket port
 * and starts a CTF file writer on that host and port. Property changes on the CoreSight setting
 * singleton go through handleTraceSettingsUpdate, which resends a monitor command or starts or
 * stops tracing. Suspend and resume events update that shared setting on the UI thread. The state
 * shared across these paths is the inherited sessionId and currentCtfFolder plus ctfFileWriter,
 * and handleEvent(DataModelInitializedEvent) must run first because until then every settings
 * update is ignored.
 */
package com.velrator.debug.tracecompass.debug.coresight;

import com.velrator.cdt.debug.adm.services.IAdmItmTraceService;
import com.velrator.cdt.dsf.gdb.service.GDBServerService;
import com.velrator.cdt.dsf.gdb.service.GdbCommandMonitor;
import com.velrator.debug.tracecompass.BundleUtils;
import com.velrator.debug.tracecompass.console.LiveConsoleData;
import com.velrator.debug.tracecompass.ctf.ICtfTraceDecoder;
import com.velrator.debug.tracecompass.ctf.coresight.CoreSightCtfFileWriter;
import com.velrator.debug.tracecompass.debug.AbstractDebugSessionHandler;
import com.velrator.debug.tracecompass.debug.Messages;
import com.velrator.debug.tracecompass.project.CtfProjectNatureHelper;
import com.velrator.debug.tracecompass.setting.coresight.CoreSightTraceSetting;

import org.eclipse.cdt.debug.core.CDebugUtils;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfRunnable;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.datamodel.DataModelInitializedEvent;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.mi.service.command.commands.CLICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOOBRecord;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MITargetStreamOutput;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class CoresightDebugSessionHandler extends AbstractDebugSessionHandler {

	/** The interface type. */
	private static final String INTERFACE_TYPE = "SWV"; //$NON-NLS-1$

	/** The Constant CORESIGHT_LIVE_PORTS_ID. */
	private static final String CORESIGHT_LIVE_PORTS_ID = "coresight"; //$NON-NLS-1$

	/**
	 * The Class SwvSupportedCommand.
	 */
	private static class SwvSupportedCommand extends CLICommand<SwvSupportedCommandResult> {

		/**
		 * Instantiates a new swv supported command.
		 *
		 * @param ctx the ctx
		 * @param oper the oper
		 */
		public SwvSupportedCommand(IDMContext ctx, String oper) {
			super(ctx, oper);
		}

		/**
		 * Wraps the raw MI output so that SwvSupportedCommandResult.isSupported can scan its
		 * out-of-band records afterwards.
		 */
		@Override
		public SwvSupportedCommandResult getResult(MIOutput output) {
			return new SwvSupportedCommandResult(output);
		}
	}

	/** The ctf file writer. */
	private ICtfTraceDecoder ctfFileWriter;

	/**
	 * Instantiates a new coresight debug session handler.
	 */
	public CoresightDebugSessionHandler() {
		// The listener keeps LiveConsoleData's active port list in step with later changes to the
		// data output ports, and the call below seeds that list with the current ports.
		traceSetting = CoreSightTraceSetting.getInstance();
		traceSetting.addPropertyChangeListener(CoreSightTraceSetting.DATA_OUTPUT_PORTS_PROP_NAME, propChangeEvent -> LiveConsoleData
				.getInstance().setActiveListPort((int[]) propChangeEvent.getNewValue(), CORESIGHT_LIVE_PORTS_ID));

		LiveConsoleData.getInstance().setActiveListPort(getCoreSightTraceSetting().getDataOutputports(),
				CORESIGHT_LIVE_PORTS_ID);
	}

	@Override
	public void initialise() {
		super.initialise();
		// Registers a second listener on the same singleton, one that reacts to every property
		// name and turns it into trace commands.
		traceSetting = CoreSightTraceSetting.getInstance();
		traceSetting.addPropertyChangeListener(event -> {
			String propName = event.getPropertyName();
			if (CoreSightTraceSetting.ENABLE_DEBUG_TRACE_PROP_NAME.equals(propName)) {
				// Toggling trace passes a null command, which means the default settings plus
				// start, and false selects the start-or-stop path rather than a plain update.
				handleTraceSettingsUpdate(null, false);
			} else if (CoreSightTraceSetting.TRACE_SETTINGS_UPDATEABLE_PROP_NAME.equals(propName)
					|| CoreSightTraceSetting.ENABLE_ON_OFF_BUTTON_PROP_NAME.equals(propName)
					|| CoreSightTraceSetting.ENABLE_SETTINGS_BUTTON_PROP_NAME.equals(propName)
					|| CoreSightTraceSetting.TRACE_DISABLE_REFRESH_PROP_NAME.equals(propName)) {
				//Event for trace settings update or button state: no monitor command, do nothing
			} else {
				// Any other property is mapped to its own monitor command and sent as an update,
				// so no socket or writer is touched.
				handleTraceSettingsUpdate(getCoreSightTraceSetting().getTraceSettingsCommand(event.getPropertyName()),
						true);
			}
		});
	}

	/**
	 * Get the SWV port No and start FileWriter
	 * @param session
	 * @param config
	 */
	private void getSWVPortNoAndStartFileWriter(DsfSession session, ILaunchConfiguration config) {
		// The tracker is disposed as soon as the service is fetched, and the service reference is
		// then used directly.
		final DsfServicesTracker tracker = new DsfServicesTracker(BundleUtils.getBundle().getBundleContext(), sessionId);
		GDBServerService gdbServerService = tracker.getService(GDBServerService.class);
		tracker.dispose();
		// The result arrives on the session executor, and an Integer of 0 is treated the same as
		// no port.
		gdbServerService.getPortNo(INTERFACE_TYPE, INTERFACE_TYPE, new DataRequestMonitor<Integer>(session.getExecutor(), null) {
			@Override
			protected void handleCompleted() {
				Integer swvPort = getData();
				// No port, or a port of 0, means the server could not create the SWV socket, so no
				// writer is started.
				if (swvPort == null || swvPort == 0) {
					Display.getDefault().asyncExec(() -> MessageDialog.openWarning(Display.getDefault().getActiveShell(),
							"Error", "SWV Socket cannot be created so SWV trace cannot not be retrieved.")); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					try {
						createAndStartCtfFileWriter(config, swvPort);
					} catch (CoreException e) {
						BundleUtils.logException(Messages.DebugSessionHandler_error_server_host, e);
					}
				}
			}
		});
	}
	
	/**
	 * Creates the and start ctf file writer.
	 *
	 * @param swvPort    the swv port
	 * @param host       the host
	 * @param project    the project
	 * @param clockSpeed the clock count
	 */
	private void createAndStartCtfFileWriter(int swvPort, String host, IProject project, int clockSpeed) {
		// Each writer reads SWV data from host and port, writes into the current CTF folder and
		// receives the session and symbol handler used for decoding.
		ctfFileWriter = new CoreSightCtfFileWriter(project, host, swvPort, currentCtfFolder, clockSpeed, sessionId,
				symbolAddressHandler);
		ctfFileWriter.addConsoleDataListener(LiveConsoleData.getInstance());
		// Registering the console listener before starting collection means live console data from
		// the very first packets reaches LiveConsoleData.
		ctfFileWriter.startTraceDataCollection(false);
	}

	protected void createAndStartCtfFileWriter(ILaunchConfiguration config, int swvPort) throws CoreException {

		// The target host comes from a launch attribute and falls back to localhost when the
		// attribute is not set.
		String host = config.getAttribute("com.velrator.cdt.core.ipAddress", "localhost"); //$NON-NLS-1$ //$NON-NLS-2$

		String launchProjectName = CDebugUtils.getProjectName(config);
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(launchProjectName);

		prepareProjectForCtfTrace(project);

		// An existing writer is restarted rather than replaced, so a second start reuses its
		// connection instead of opening a new one.
		if (ctfFileWriter == null) {
			DsfServicesTracker tracker = new DsfServicesTracker(BundleUtils.getBundle().getBundleContext(), sessionId);
			IAdmItmTraceService itmService = tracker.getService(IAdmItmTraceService.class);
			tracker.dispose();
			if (itmService != null) {
				// With ImmediateExecutor, the callback and the writer creation run on whichever
				// thread completes the frequency query.
				DataRequestMonitor<Long> drm = new DataRequestMonitor<Long>(ImmediateExecutor.getInstance(), null) {
					@Override
					protected void handleCompleted() {
						// The long frequency is narrowed to int, so values above 2147483647 wrap. A
						// failed query gives the clock speed of 1 used without the service.
						int clockSpeed = getData() == null ? 1 : getData().intValue();
						createAndStartCtfFileWriter(swvPort, host, project, clockSpeed);
					}
				};
				itmService.queryITMTimestampCountFrequency(drm);
			} else {
				// Without the ITM service, no frequency can be read, so a clock speed of 1 is
				// used.
				createAndStartCtfFileWriter(swvPort, host, project, 1);
			}
		} else {
			ctfFileWriter.startTraceDataCollection(false);
		}
	}

	private void handleTraceSettingsUpdate(@Nullable String updatedCommand, boolean isUpdate) {
		// Does nothing until the session is live and handleEvent has set currentCtfFolder, so
		// setting changes made before a session starts are dropped.
		DsfSession currentSession = DsfSession.getSession(sessionId);
		if (currentSession != null && currentCtfFolder != null) {
			if (isUpdate) {
				if (ctfFileWriter != null) {
					// The writer re-reads its collection settings before the new command reaches
					// the server.
					ctfFileWriter.updateSettingsForCollection();
				}
				sendTraceCommand(updatedCommand, currentSession, false);
			} else {
				// On the start-or-stop path, enabling first checks SWV support, while disabling
				// sends the stop command with socket handling so that its completion releases the
				// writer.
				if (traceSetting.isEnableDebugTrace()) {
					checkDeviceAndHandleSocket(updatedCommand, currentSession);
				} else {
					sendTraceCommand(getCoreSightTraceSetting().getTraceStopCommand(), currentSession, true);
				}
			}
		}
	}

	private void checkDeviceAndHandleSocket(@Nullable String updatedCommand,DsfSession session) {
		final DsfServicesTracker servicesTracker = new DsfServicesTracker(BundleUtils.getBundle().getBundleContext(),
				session.getId());
		// The support query is a monitor command taken from the setting, and its answer is parsed
		// by SwvSupportedCommandResult.
		String commandToSendToServer = getCoreSightTraceSetting().getTraceSupportedMonitorCommand();
		// Command queueing runs on the DSF session executor, which is where ICommandControlService
		// is used.
		session.getExecutor().execute(new DsfRunnable() {
			@Override
			public void run() {
				ICommandControlService commandControlService = servicesTracker
						.getService(ICommandControlService.class);
				if (commandControlService == null) {
					return;
				}
				ICommandControlService.ICommandControlDMContext commandControlContext = commandControlService.getContext();
				commandControlService.queueCommand(
						new SwvSupportedCommand(commandControlContext, commandToSendToServer),
						new DataRequestMonitor<SwvSupportedCommandResult>(session.getExecutor(), null) {
							@Override
							protected void handleSuccess() {
								// Trace is only started when the server reports support, and an
								// unsupported or failed query sends nothing.
								if (getData().isSupported()) {
									sendTraceCommand(updatedCommand, session, true);
								}
							}
							/* (non-Javadoc)
							 * @see org.eclipse.cdt.dsf.concurrent.DataRequestMonitor#handleCompleted()
							 */
							@Override
							protected void handleCompleted() {
								super.handleCompleted();
								// Disposing in handleCompleted releases the tracker after success
								// and after failure alike.
								servicesTracker.dispose();
							}
						});
			}
		});
	}
	
	private void sendTraceCommand(@Nullable String updatedCommand, DsfSession session,boolean handleSocketConnection) {
		final DsfServicesTracker servicesTracker = new DsfServicesTracker(BundleUtils.getBundle().getBundleContext(), session.getId());
		String commandToSendToServer;
		// A null command stands for a full start: all current settings commands followed by the
		// start command, joined into one string.
		if (updatedCommand == null) {
			commandToSendToServer = getCoreSightTraceSetting().getTraceSettingsCommands()
					+ getCoreSightTraceSetting().getTraceStartCommand();
		} else {
			commandToSendToServer = updatedCommand;
		}
		session.getExecutor().execute(new DsfRunnable() {
			@Override
			public void run() {
				ICommandControlService commandControlService = servicesTracker
						.getService(ICommandControlService.class);
				if (commandControlService == null) {
					return;
				}
				ICommandControlService.ICommandControlDMContext commandControlContext = commandControlService.getContext();
				// The command is queued as a raw CLI command, so its text must already be in the
				// form the debug server accepts.
				commandControlService.queueCommand(new CLICommand(commandControlContext, commandToSendToServer),
						new DataRequestMonitor<MIInfo>(session.getExecutor(), null) {
							@Override
							protected void handleSuccess() {
								// Only the start and stop paths pass true here, so plain setting
								// updates never open or close the SWV socket.
								if(handleSocketConnection) {
									ILaunchConfiguration config = getDebugConfig(session);
									// The enable flag is read again when the command completes:
									// enabled fetches the port and starts the writer, disabled
									// means the stop command succeeded and the writer is released.
									if (traceSetting.isEnableDebugTrace()) {
										getSWVPortNoAndStartFileWriter(session, config);
									} else {
										cleanupWriter();
									}
								}
							}
							/* (non-Javadoc)
							 * @see org.eclipse.cdt.dsf.concurrent.DataRequestMonitor#handleCompleted()
							 */
							@Override
							protected void handleCompleted() {
								super.handleCompleted();
								servicesTracker.dispose();
							}
						});
			}
		});
	}

	/**
	 * Handle event.
	 *
	 * @param event the event
	 */
	@DsfServiceEventHandler
	public void handleEvent(DataModelInitializedEvent event) {
		// Stores the session id on the shared field that every other method here uses to find the
		// session and its services.
		sessionId = event.getDMContext().getSessionId();
		DsfSession currentSession = DsfSession.getSession(sessionId);
		ILaunchConfiguration config = getDebugConfig(currentSession);
		try {
			String launchProjectName = CDebugUtils.getProjectName(config);
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(launchProjectName);
			// Sets the CTF folder that both handleTraceSettingsUpdate and the suspend and resume
			// handlers require to be non-null.
			currentCtfFolder = CtfProjectNatureHelper.getFolder(project, CtfProjectNatureHelper.createStreamFolderName());
			if (traceSetting.isEnableDebugTrace()) {
				// Starting trace is deferred to the UI thread, the same thread the settings
				// listeners normally run on.
				Display.getDefault().asyncExec(() -> handleTraceSettingsUpdate(null, false));
			}
		} catch (CoreException e) {
			BundleUtils.logException("Unable to get project details", e); //$NON-NLS-1$
		}
	}

	/*
	 * @see
	 * com.velrator.debug.tracecompass.debug.AbstractDebugSessionHandler#handleEvent(
	 * org.eclipse.cdt.dsf.gdb.service.GdbCommandMonitor.IAboutToResumeDMEvent)
	 */
	@DsfServiceEventHandler
	public void handleEvent(GdbCommandMonitor.IAboutToResumeDMEvent event) {
		// On resume, the session is marked running and the suspend-handled flag is reset so the
		// next suspend refreshes once. The on/off button is disabled and the previous trace is
		// cleared from the editor.
		Display.getDefault().asyncExec(() -> {
			traceSetting.toggleDebugSessionState(true);
			traceSetting.setSessionSuspendHandled(false);
			getCoreSightTraceSetting().setEnableOnOffButton(false);
			if (traceSetting.isEnableDebugTrace() && currentCtfFolder != null) {
				CtfProjectNatureHelper.closeEditorAndClearTrace(currentCtfFolder);
			}
		});
	}

	/*
	 * @see
	 * com.velrator.debug.tracecompass.debug.AbstractDebugSessionHandler#handleEvent(
	 * org.eclipse.cdt.dsf.debug.service.IRunControl.ISuspendedDMEvent)
	 */
	@DsfServiceEventHandler
	public void handleEvent(IRunControl.ISuspendedDMEvent event) {
		// On suspend, the on/off button is enabled again, and the trace editor is refreshed only
		// when the setting supports refresh on suspend and the refresh has not yet been done.
		Display.getDefault().asyncExec(() -> {
			traceSetting.toggleDebugSessionState(false);
			getCoreSightTraceSetting().setEnableOnOffButton(true);
			if (traceSetting.isEnableDebugTrace() && currentCtfFolder != null && traceSetting.isRefreshOnSuspendSupported()
					&& !traceSetting.isSessionSuspendHandled()) {
				// The flag is set before refreshing, so repeated suspend events before the next
				// resume do not refresh again.
				traceSetting.setSessionSuspendHandled(true);
				CtfProjectNatureHelper.refreshCtfTraceInputInEditor(currentCtfFolder, new NullProgressMonitor());
			}
		});
	}

	/**
	 * The Class SwvSupportedCommandResult.
	 */
	private static class SwvSupportedCommandResult extends MIInfo {

		/** The Constant SUPPORTED_FLAG. */
		private static final String SUPPORTED_FLAG = "1"; //$NON-NLS-1$

		/**
		 * Instantiates a new swv supported command result.
		 *
		 * @param record the record
		 */
		public SwvSupportedCommandResult(MIOutput record) {
			super(record);
		}

		/**
		 * Checks if is supported.
		 *
		 * @return true, if is supported
		 */
		public boolean isSupported() {
			// Only the last target stream record decides the answer, and it counts as supported if
			// it contains the flag anywhere. For example, records "0" then "1" give true, "1" then
			// "0" give false, and "10" alone gives true.
			MIOOBRecord[] result = getMIOutput().getMIOOBRecords();
			boolean supported = false;
			for (@Nullable
			MIOOBRecord item : result) {
				if (item instanceof MITargetStreamOutput) {
					supported = ((MITargetStreamOutput) item).getCString().contains(SUPPORTED_FLAG);
				}
			}
			return supported;
		}
	}

	
	/*
	 * @see
	 * com.velrator.debug.tracecompass.debug.AbstractDebugSessionHandler#sessionEnded
	 * (org.eclipse.cdt.dsf.service.DsfSession)
	 */
	@Override
	public void sessionEnded(DsfSession session) {
		// Afterwards the on/off button is re-enabled on the UI thread and any remaining writer is
		// released.
		super.sessionEnded(session);
		Display.getDefault().asyncExec(() -> getCoreSightTraceSetting().setEnableOnOffButton(true));
		// A writer left over is released here, also when tracing was turned off but the stop
		// command never completed.
		if (ctfFileWriter != null) {
			cleanupWriter();
		}
	}

	/**
	 * Cleanup writer. Synchronized, as the session end and the stop command's completion can both
	 * release the writer.
	 */
	private synchronized void cleanupWriter() {
		// Stops collection, closes the connection and detaches the console listener in that order,
		// then clears the field so a later start builds a new writer.
		if (ctfFileWriter != null) {
			ctfFileWriter.stopTraceDataCollection(false);
			ctfFileWriter.closeTraceConnection();
			ctfFileWriter.removeConsoleDataListener(LiveConsoleData.getInstance());
			ctfFileWriter = null;
		}
	}

	/**
	 * Gets the core sight trace setting.
	 *
	 * @return the core sight trace setting
	 */
	private CoreSightTraceSetting getCoreSightTraceSetting() {
		// The cast holds because both the constructor and initialise assign the
		// CoreSightTraceSetting singleton to traceSetting.
		return (CoreSightTraceSetting) traceSetting;
	}

}
