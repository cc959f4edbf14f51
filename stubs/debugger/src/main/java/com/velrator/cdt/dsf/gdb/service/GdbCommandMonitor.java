/* Stand-in for the maker's GdbCommandMonitor: only its about-to-resume event. */
package com.velrator.cdt.dsf.gdb.service;

/**
 * Watches the commands sent to GDB.
 */
public interface GdbCommandMonitor {

	/** Event sent just before the target resumes. */
	interface IAboutToResumeDMEvent {
	}
}
