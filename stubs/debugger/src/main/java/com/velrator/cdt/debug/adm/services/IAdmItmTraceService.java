/* Stand-in for the maker's IAdmItmTraceService: the ITM timestamp clock of the device. */
package com.velrator.cdt.debug.adm.services;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;

/**
 * ITM trace service of the debug adapter.
 */
public interface IAdmItmTraceService {

	/** @param rm gets the ITM timestamp count frequency in Hz */
	void queryITMTimestampCountFrequency(DataRequestMonitor<Long> rm);
}
