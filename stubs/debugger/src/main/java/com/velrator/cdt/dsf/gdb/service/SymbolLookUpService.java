/* Stand-in for the maker's SymbolLookUpService: gdb's "info symbol" on the launch's program. */
package com.velrator.cdt.dsf.gdb.service;

import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.gdb.service.command.GDBControl;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.CoreException;

/**
 * Answers the function at an address from {@code info symbol <address>}, run in gdb on the
 * session's program off the executor thread. The context is not used: every core runs the same
 * program.
 */
public class SymbolLookUpService implements ISymbolLookUp {

	/** e.g. {@code add + 4 in section .text} or {@code main in section .text}. */
	private static final Pattern SYMBOL = Pattern.compile("^(.+?)(?: \\+ \\d+)? in section \\S+"); //$NON-NLS-1$

	private final DsfSession session;

	/** @param session the session */
	public SymbolLookUpService(DsfSession session) {
		this.session = session;
	}

	@Override
	public void getAddressSymbol(String hexAddress, DataRequestMonitor<String> rm) {
		CompletableFuture.runAsync(() -> {
			try {
				String out = GDBControl.runBatch(GDBControl.getLaunchConfiguration(session), "info symbol " + hexAddress); //$NON-NLS-1$
				Matcher matcher = SYMBOL.matcher(out.trim());
				rm.setData(matcher.find() ? matcher.group(1) : null);
			} catch (CoreException e) {
				rm.setStatus(e.getStatus());
			}
			rm.done();
		});
	}

	@Override
	public void getAddressSymbol(IDMContext context, String hexAddress, DataRequestMonitor<String> rm) {
		getAddressSymbol(hexAddress, rm);
	}
}
