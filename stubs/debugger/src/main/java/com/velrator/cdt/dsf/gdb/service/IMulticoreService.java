/* Stand-in for the maker's IMulticoreService: the enabled cores of the target. */
package com.velrator.cdt.dsf.gdb.service;

/**
 * The cores of a multicore target and the GDB inferior of each.
 */
public interface IMulticoreService {

	/** @return how many cores are enabled */
	int getEnabledCoreCount();

	/** @return the names of the enabled cores */
	String[] getEnabledCores();

	/**
	 * @param core a core name
	 * @return the inferior id debugging that core, null when unknown
	 */
	String getProcessInferior(String core);
}
