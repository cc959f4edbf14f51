/* Stand-in for the maker's FunctionObject: a function of the program and its source file. */
package com.velrator.cdt.dsf.gdb.service.command;

/**
 * A function with debug information: its name and source file.
 */
public class FunctionObject {

	private final String functionName;
	private final String fileName;

	/**
	 * @param functionName the function name
	 * @param fileName     the source file as gdb names it
	 */
	public FunctionObject(String functionName, String fileName) {
		this.functionName = functionName;
		this.fileName = fileName;
	}

	/** @return the function name */
	public String getFunctionName() {
		return functionName;
	}

	/** @return the source file */
	public String getFileName() {
		return fileName;
	}
}
