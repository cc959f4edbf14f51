/* Stand-in for CDT DSF-MI's CLICommand: a console (CLI) command for the debugger. */
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

/**
 * A CLI command: one or more lines of debugger console text.
 *
 * @param <V> the type of the result
 */
public class CLICommand<V extends MIInfo> {

	private final IDMContext context;
	private final String operation;

	/**
	 * @param context   the context the command applies to
	 * @param operation the command text, lines separated by newlines
	 */
	public CLICommand(IDMContext context, String operation) {
		this.context = context;
		this.operation = operation;
	}

	/** @return the context the command applies to */
	public IDMContext getContext() {
		return context;
	}

	/** @return the command text */
	public String getOperation() {
		return operation;
	}

	/**
	 * @param output the debugger's output for this command
	 * @return the result built from the output; subclasses answer their own type
	 */
	@SuppressWarnings("unchecked")
	public V getResult(MIOutput output) {
		return (V) new MIInfo(output);
	}
}
