/* Stand-in for the maker's InfoFunctionService: gdb's "info functions" on the launch's program. */
package com.velrator.cdt.dsf.gdb.service;

import com.velrator.cdt.dsf.gdb.service.command.CLIInfoFunctionInfo;
import com.velrator.cdt.dsf.gdb.service.command.FunctionObject;
import com.velrator.cdt.dsf.gdb.service.command.MISymbolInfoFunctionsInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.gdb.service.command.GDBControl;
import org.eclipse.cdt.dsf.mi.service.IMIExecutionDMContext;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.CoreException;

/**
 * Answers the functions with debug information (name and source file) from {@code info functions},
 * run in gdb on the session's program off the executor thread.
 */
public class InfoFunctionService {

	/** A declaration line of a file section, e.g. {@code 3:	static int add(int, int);}. */
	private static final Pattern DECLARATION = Pattern.compile("^(?:\\d+:)?\\s*([^(]*?)\\s*\\(.*;$"); //$NON-NLS-1$

	private final DsfSession session;

	/** @param session the session */
	public InfoFunctionService(DsfSession session) {
		this.session = session;
	}

	/** @param rm completed at once, may be null */
	public void initialize(RequestMonitor rm) {
		if (rm != null) {
			rm.done();
		}
	}

	/**
	 * @param rm gets the functions; on failure the data is an error info and the status an error
	 */
	public void getInfoFunction(DataRequestMonitor<CLIInfoFunctionInfo> rm) {
		CompletableFuture.runAsync(() -> {
			try {
				rm.setData(new CLIInfoFunctionInfo(queryFunctions(), false));
			} catch (CoreException e) {
				rm.setData(new CLIInfoFunctionInfo(new FunctionObject[0], true));
				rm.setStatus(e.getStatus());
			}
			rm.done();
		});
	}

	/**
	 * @param context the thread (every core runs the same program in the stand-in)
	 * @param rm      gets the functions, or an error status
	 */
	public void getInfoFunctionForThread(IMIExecutionDMContext context, DataRequestMonitor<MISymbolInfoFunctionsInfo> rm) {
		CompletableFuture.runAsync(() -> {
			try {
				rm.setData(new MISymbolInfoFunctionsInfo(queryFunctions()));
			} catch (CoreException e) {
				rm.setStatus(e.getStatus());
			}
			rm.done();
		});
	}

	private FunctionObject[] queryFunctions() throws CoreException {
		String out = GDBControl.runBatch(GDBControl.getLaunchConfiguration(session), "info functions"); //$NON-NLS-1$
		List<FunctionObject> functions = new ArrayList<>();
		String file = null;
		for (String line : out.split("\\R")) { //$NON-NLS-1$
			if (line.startsWith("Non-debugging symbols:")) { //$NON-NLS-1$
				break;
			}
			if (line.startsWith("File ") && line.endsWith(":")) { //$NON-NLS-1$ //$NON-NLS-2$
				file = line.substring(5, line.length() - 1);
				continue;
			}
			Matcher matcher = DECLARATION.matcher(line);
			if (file != null && matcher.matches()) {
				// The name is the last word before the parameters: "static char *name" gives "name".
				String name = matcher.group(1).replaceAll(".*[\\s*&]", ""); //$NON-NLS-1$ //$NON-NLS-2$
				if (!name.isEmpty()) {
					functions.add(new FunctionObject(name, file));
				}
			}
		}
		return functions.toArray(new FunctionObject[0]);
	}
}
