/* Stand-in for the maker's ITM trace service: host-side, answers a fixed clock. */
package com.velrator.cdt.debug.adm.services;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;

/**
 * Host-side {@link IAdmItmTraceService} answering the clock given to it.
 */
public class AdmItmTraceService implements IAdmItmTraceService {

	private final long frequency;

	/** @param frequency the ITM timestamp count frequency in Hz */
	public AdmItmTraceService(long frequency) {
		this.frequency = frequency;
	}

	@Override
	public void queryITMTimestampCountFrequency(DataRequestMonitor<Long> rm) {
		rm.setData(frequency);
		rm.done();
	}
}
