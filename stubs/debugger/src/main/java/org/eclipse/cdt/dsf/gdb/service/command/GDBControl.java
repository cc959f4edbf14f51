/* Stand-in for CDT DSF-GDB's GDBControl: host-side command control running Debian's gdb. */
package org.eclipse.cdt.dsf.gdb.service.command;

import com.velrator.cdt.dsf.gdb.service.GDBServerService;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.eclipse.cdt.debug.core.CDebugUtils;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.datamodel.AbstractDMContext;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.gdb.launching.LaunchUtils;
import org.eclipse.cdt.dsf.mi.service.command.commands.CLICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOOBRecord;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MITargetStreamOutput;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Host-side {@link ICommandControlService}. Commands are answered in order on a background
 * thread, line by line: {@code monitor ...} lines go to the session's {@link GDBServerService},
 * other lines run in {@code gdb -batch} on the launch's program; each answer becomes a target
 * stream record of the command's output.
 */
public class GDBControl implements ICommandControlService {

	private static final String MONITOR = "monitor "; //$NON-NLS-1$

	private final DsfSession session;
	private final ILaunchConfiguration config;
	private final ICommandControlDMContext context;
	private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
			new LinkedBlockingQueue<>(), r -> {
				Thread thread = new Thread(r, "GDB command control"); //$NON-NLS-1$
				thread.setDaemon(true);
				return thread;
			});

	/**
	 * @param session the session
	 * @param config  the launch configuration giving gdb and the program
	 */
	public GDBControl(DsfSession session, ILaunchConfiguration config) {
		this.session = session;
		this.config = config;
		class Context extends AbstractDMContext implements ICommandControlDMContext {
			Context() {
				super(session.getId(), new IDMContext[0]);
			}
		}
		context = new Context();
		worker.allowCoreThreadTimeOut(true);
	}

	@Override
	public ICommandControlDMContext getContext() {
		return context;
	}

	@Override
	public <V extends MIInfo> void queueCommand(CLICommand<V> command, DataRequestMonitor<V> rm) {
		worker.execute(() -> {
			try {
				List<MIOOBRecord> records = new ArrayList<>();
				for (String line : command.getOperation().split("\n")) { //$NON-NLS-1$
					line = line.trim();
					String answer = line.isEmpty() ? null
							: line.startsWith(MONITOR) ? getServer().handleMonitorCommand(line) : runBatch(config, line);
					if (answer != null) {
						records.add(new MITargetStreamOutput(answer));
					}
				}
				rm.setData(command.getResult(new MIOutput(records.toArray(new MIOOBRecord[0]))));
			} catch (CoreException e) {
				rm.setStatus(e.getStatus());
			} catch (RuntimeException e) {
				rm.setStatus(new Status(IStatus.ERROR, "stubs.debugger", e.toString(), e)); //$NON-NLS-1$
			}
			rm.done();
		});
	}

	private GDBServerService getServer() throws CoreException {
		GDBServerService server = new DsfServicesTracker(null, session.getId()).getService(GDBServerService.class);
		if (server == null) {
			throw new CoreException(new Status(IStatus.ERROR, "stubs.debugger", "No GDB server in the session")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return server;
	}

	/**
	 * Stand-in only: the launch configuration of a session, through its ILaunch model adapter.
	 *
	 * @param session the session
	 * @return the configuration
	 * @throws CoreException when the session has no launch or configuration
	 */
	public static ILaunchConfiguration getLaunchConfiguration(DsfSession session) throws CoreException {
		ILaunch launch = (ILaunch) session.getModelAdapter(ILaunch.class);
		if (launch == null || launch.getLaunchConfiguration() == null) {
			throw new CoreException(new Status(IStatus.ERROR, "stubs.debugger", "No launch configuration in the session")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return launch.getLaunchConfiguration();
	}

	/**
	 * Stand-in only: runs {@code gdb -batch -nx -ex <command> <program>} with the configuration's
	 * gdb and program.
	 *
	 * @param config  the launch configuration
	 * @param command the CLI command
	 * @return what gdb printed on its standard output
	 * @throws CoreException when the program is missing, gdb cannot run or the command fails
	 */
	public static String runBatch(ILaunchConfiguration config, String command) throws CoreException {
		String program = CDebugUtils.verifyProgramPath(config).toOSString();
		String gdb = LaunchUtils.getGDBPath(config).toOSString();
		try {
			Process process = new ProcessBuilder(gdb, "-batch", "-nx", "-ex", command, program).start(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			process.getOutputStream().close();
			CompletableFuture<String> err = CompletableFuture.supplyAsync(() -> read(process.getErrorStream()));
			String out = read(process.getInputStream());
			if (process.waitFor() != 0) {
				throw new CoreException(new Status(IStatus.ERROR, "stubs.debugger", //$NON-NLS-1$
						"gdb failed on '" + command + "': " + err.join().trim())); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return out;
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, "stubs.debugger", "Cannot run " + gdb, e)); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new CoreException(Status.CANCEL_STATUS);
		}
	}

	private static String read(InputStream stream) {
		try (stream) {
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return ""; //$NON-NLS-1$
		}
	}
}
