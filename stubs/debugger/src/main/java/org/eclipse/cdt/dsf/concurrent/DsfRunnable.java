/* Stand-in for CDT DSF's DsfRunnable: a runnable meant for a session executor. */
package org.eclipse.cdt.dsf.concurrent;

/**
 * A runnable submitted to a DSF executor.
 */
public abstract class DsfRunnable implements Runnable {
}
