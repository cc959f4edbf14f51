/* Stand-in for the maker's multicore service: host-side, plain settings. */
package com.velrator.cdt.dsf.gdb.service;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Host-side {@link IMulticoreService}: the enabled cores, in order, with their inferior ids.
 */
public class MulticoreService implements IMulticoreService {

	private final Map<String, String> coreInferiors;

	/** @param coreInferiors enabled core name to inferior id */
	public MulticoreService(Map<String, String> coreInferiors) {
		this.coreInferiors = new LinkedHashMap<>(coreInferiors);
	}

	@Override
	public int getEnabledCoreCount() {
		return coreInferiors.size();
	}

	@Override
	public String[] getEnabledCores() {
		return coreInferiors.keySet().toArray(new String[0]);
	}

	@Override
	public String getProcessInferior(String core) {
		return coreInferiors.get(core);
	}
}
