/* Stand-in for CDT DSF's DsfExecutor: the executor that runs a session's work. */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.ScheduledExecutorService;

/**
 * The executor of a DSF session; all service calls and monitor completions run on it.
 */
public interface DsfExecutor extends ScheduledExecutorService {
}
