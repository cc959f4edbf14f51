// Stand-in for Trace Compass's TmfStateSystemAnalysisModule: state systems built in memory.
package org.eclipse.tracecompass.tmf.core.statesystem;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.tracecompass.statesystem.core.ITmfStateSystem;
import org.eclipse.tracecompass.statesystem.core.StateSystem;
import org.eclipse.tracecompass.tmf.core.event.ITmfEvent;
import org.eclipse.tracecompass.tmf.core.trace.ITmfTrace;

/**
 * An analysis building a state system in a job. A host runs one with {@link #setTrace},
 * {@link #schedule}, {@link #waitForCompletion} and {@link #getStateSystem()}. Registered modules
 * ({@value #ANALYSIS_EXTENSION_POINT}: element "module" with "id" and "analysis_module", children
 * "tracetype" with "class", a trace class or interface the module applies to) are made once per
 * trace by {@link #getStateSystem(ITmfTrace, String)}. An exception of the provider skips the
 * event (it is logged).
 */
public abstract class TmfStateSystemAnalysisModule {

	public static final String ANALYSIS_EXTENSION_POINT = "org.eclipse.linuxtools.tmf.core.analysis"; //$NON-NLS-1$

	private static final Map<ITmfTrace, Map<String, TmfStateSystemAnalysisModule>> MODULES = new WeakHashMap<>();

	private ITmfTrace trace;
	private @Nullable StateSystem ss;
	private @Nullable Job job;

	protected abstract ITmfStateProvider createStateProvider();

	public ITmfTrace getTrace() {
		return trace;
	}

	public void setTrace(ITmfTrace newTrace) {
		trace = newTrace;
	}

	/** Starts building the state system (once). */
	public synchronized void schedule() {
		if (ss != null) {
			return;
		}
		ITmfTrace t = trace;
		StateSystem s = new StateSystem(t.getStartTime().toNanos());
		ITmfStateProvider provider = createStateProvider();
		provider.assignTargetStateSystem(s);
		ss = s;
		job = Job.create("Building state system", monitor -> { //$NON-NLS-1$
			try {
				for (ITmfEvent event : t.getEvents()) {
					if (monitor.isCanceled()) {
						return Status.CANCEL_STATUS;
					}
					s.updateEndTime(event.getTimestamp().toNanos());
					try {
						provider.processEvent(event);
					} catch (RuntimeException e) {
						ILog.of(TmfStateSystemAnalysisModule.class).error("State provider failed on " + event, e); //$NON-NLS-1$
					}
				}
				s.closeHistory(t.getEndTime().toNanos());
				return Status.OK_STATUS;
			} finally {
				s.cancel();
			}
		});
		job.setSystem(true);
		job.schedule();
	}

	/** Waits for the build; true when it completed. */
	public boolean waitForCompletion() {
		StateSystem s = ss;
		try {
			if (job != null) {
				job.join();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return s != null && s.waitUntilBuilt(0) && !s.isCancelled();
	}

	/** The state system, null before {@link #schedule}. */
	public @Nullable ITmfStateSystem getStateSystem() {
		return ss;
	}

	public void dispose() {
		if (job != null) {
			job.cancel();
		}
		if (ss != null) {
			ss.dispose();
		}
	}

	/** The state system of the module with that id for the trace, null when none applies. */
	public static @Nullable ITmfStateSystem getStateSystem(ITmfTrace trace, String id) {
		TmfStateSystemAnalysisModule module;
		synchronized (MODULES) {
			Map<String, TmfStateSystemAnalysisModule> modules = MODULES.computeIfAbsent(trace, k -> new HashMap<>());
			module = modules.computeIfAbsent(id, k -> createModule(trace, id));
		}
		if (module == null) {
			return null;
		}
		module.schedule();
		return module.getStateSystem();
	}

	/** Disposes the modules made for a trace. */
	public static void disposeModules(ITmfTrace trace) {
		Map<String, TmfStateSystemAnalysisModule> modules;
		synchronized (MODULES) {
			modules = MODULES.remove(trace);
		}
		if (modules != null) {
			modules.values().forEach(TmfStateSystemAnalysisModule::dispose);
		}
	}

	private static @Nullable TmfStateSystemAnalysisModule createModule(ITmfTrace trace, String id) {
		for (IConfigurationElement ce : Platform.getExtensionRegistry().getConfigurationElementsFor(ANALYSIS_EXTENSION_POINT)) {
			try {
				if ("module".equals(ce.getName()) && id.equals(ce.getAttribute("id")) && appliesTo(ce, trace) //$NON-NLS-1$ //$NON-NLS-2$
						&& ce.createExecutableExtension("analysis_module") instanceof TmfStateSystemAnalysisModule module) { //$NON-NLS-1$
					module.setTrace(trace);
					return module;
				}
			} catch (Exception e) {
				ILog.of(TmfStateSystemAnalysisModule.class).error("Cannot create analysis " + id, e); //$NON-NLS-1$
			}
		}
		return null;
	}

	private static boolean appliesTo(IConfigurationElement ce, ITmfTrace trace) throws ClassNotFoundException {
		IConfigurationElement[] types = ce.getChildren("tracetype"); //$NON-NLS-1$
		for (IConfigurationElement type : types) {
			if (Platform.getBundle(ce.getContributor().getName()).loadClass(type.getAttribute("class")).isInstance(trace)) { //$NON-NLS-1$
				return true;
			}
		}
		return types.length == 0;
	}
}
