package com.velrator.debug.tracecompass.example;

import com.velrator.cdt.debug.adm.services.AdmItmTraceService;
import com.velrator.cdt.dsf.gdb.service.GDBServerService;
import com.velrator.cdt.dsf.gdb.service.GdbCommandMonitor;
import com.velrator.cdt.dsf.gdb.service.SymbolLookUpService;
import com.velrator.debug.tracecompass.TraceCompassLaunchSequence;

import java.io.File;

import org.eclipse.cdt.dsf.concurrent.DefaultDsfExecutor;
import org.eclipse.cdt.dsf.datamodel.AbstractDMContext;
import org.eclipse.cdt.dsf.datamodel.DataModelInitializedEvent;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.gdb.service.command.GDBControl;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.Launch;

/**
 * Plays one debug session the way CDT's launcher and debugger would: a launch configuration naming
 * the project and its program, a DSF session with its services and the device serving an SWV
 * capture, the launcher's trace step, then the data model and run control events.
 */
public class DebugSessionPlayer {

	private static final String LAUNCH_TYPE_ID = "com.velrator.debug.tracecompass.example.launchType"; //$NON-NLS-1$

	private final DsfSession session;
	private final GDBServerService device;
	private final ILaunch launch;
	private final IDMContext context;

	/**
	 * Starts the session of a launch debugging the program of the project.
	 *
	 * @param project the project holding the sources and the program
	 * @param program the program (ELF) path, relative to the project
	 * @param capture the SWV capture the device streams, or null
	 * @param clock the device's ITM timestamp clock in Hz, or null when the device has none
	 * @throws CoreException when the launch configuration cannot be made
	 */
	public DebugSessionPlayer(IProject project, String program, File capture, Long clock) throws CoreException {
		ILaunchConfigurationWorkingCopy config = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType(LAUNCH_TYPE_ID).newInstance(null, project.getName());
		config.setAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", project.getName()); //$NON-NLS-1$
		config.setAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", program); //$NON-NLS-1$
		config.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.useProjBinaryForSymbols", true); //$NON-NLS-1$
		launch = new Launch(config, ILaunchManager.DEBUG_MODE, null);
		session = DsfSession.startSession(new DefaultDsfExecutor(), LAUNCH_TYPE_ID);
		session.registerModelAdapter(ILaunch.class, launch);
		device = new GDBServerService(session, capture);
		session.registerService(device);
		session.registerService(new GDBControl(session, config));
		session.registerService(new SymbolLookUpService(session));
		if (clock != null) {
			session.registerService(new AdmItmTraceService(clock));
		}
		context = new AbstractDMContext(session.getId(), new IDMContext[0]) {
		};
	}

	/**
	 * Opens the project of a folder, adding it to the workspace when it is not there yet.
	 *
	 * @param folder the project folder
	 * @return the open project
	 * @throws CoreException when the project cannot be created or opened
	 */
	public static IProject importProject(File folder) throws CoreException {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProject project = workspace.getRoot().getProject(folder.getName());
		if (!project.exists()) {
			IProjectDescription description = workspace.newProjectDescription(folder.getName());
			description.setLocation(new Path(folder.getAbsolutePath()));
			project.create(description, null);
		}
		project.open(null);
		return project;
	}

	public DsfSession getSession() {
		return session;
	}

	public GDBServerService getDevice() {
		return device;
	}

	/** The launcher's step that hands the session to the trace plug-ins. */
	public void launchStep() {
		new TraceCompassLaunchSequence().launchStep(session.getId(), launch);
	}

	/** The debugger's data model is ready. */
	public void initialize() {
		session.dispatchEvent(new DataModelInitializedEvent(context), null);
	}

	/** The target is about to run, and then runs. */
	public void resume() {
		session.dispatchEvent(new GdbCommandMonitor.IAboutToResumeDMEvent() {
		}, null);
		device.targetRunning();
	}

	/** The target has stopped. */
	public void suspend() {
		session.dispatchEvent(new IRunControl.ISuspendedDMEvent() {
		}, null);
	}

	/** The debug session ends. */
	public void end() {
		DsfSession.endSession(session);
	}
}
