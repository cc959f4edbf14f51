/*
 * Stand-in for CDT's process factory, which the served CDT core library ships without; its binary
 * parsers start addr2line and c++filt through it.
 */
package org.eclipse.cdt.utils.spawner;

import java.io.IOException;

/**
 * Starts the GNU tools the binary parsers use, as plain processes.
 */
public class ProcessFactory {

	private static final ProcessFactory INSTANCE = new ProcessFactory();

	/** @return the factory */
	public static ProcessFactory getFactory() {
		return INSTANCE;
	}

	/**
	 * @param cmdarray the command and its arguments
	 * @param envp     the environment, name=value each
	 * @return the started process
	 * @throws IOException when it cannot be started
	 */
	public Process exec(String[] cmdarray, String[] envp) throws IOException {
		return Runtime.getRuntime().exec(cmdarray, envp);
	}
}
