/* Stand-in for the maker's CLIInfoFunctionInfo: the answer to "info functions". */
package com.velrator.cdt.dsf.gdb.service.command;

/**
 * The functions of the program, or an error.
 */
public class CLIInfoFunctionInfo {

	private final FunctionObject[] functions;
	private final boolean error;

	/**
	 * @param functions the functions
	 * @param error     whether gdb could not answer
	 */
	public CLIInfoFunctionInfo(FunctionObject[] functions, boolean error) {
		this.functions = functions.clone();
		this.error = error;
	}

	/** @return whether gdb could not answer */
	public boolean isError() {
		return error;
	}

	/** @return the functions */
	public FunctionObject[] getFunctions() {
		return functions.clone();
	}
}
