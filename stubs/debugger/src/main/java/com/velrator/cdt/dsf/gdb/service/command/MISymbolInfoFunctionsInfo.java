/* Stand-in for the maker's MISymbolInfoFunctionsInfo: the functions seen from one thread. */
package com.velrator.cdt.dsf.gdb.service.command;

/**
 * The functions of the program debugged in a thread.
 */
public class MISymbolInfoFunctionsInfo {

	private final FunctionObject[] functions;

	/** @param functions the functions */
	public MISymbolInfoFunctionsInfo(FunctionObject[] functions) {
		this.functions = functions.clone();
	}

	/** @return the functions */
	public FunctionObject[] getFunctionObject() {
		return functions.clone();
	}
}
