/*
 * Resolves trace addresses to function symbols on a multicore target, with one function table per
 * core. loadSymbolsAndFunctions fetches the DSF services, gathers the execution contexts of the
 * debugged processes and then requests function info per enabled core. Each reply fills a table
 * that maps a function name to its FunctionObject. Once the number of tables equals the enabled
 * core count, scheduleLookup runs. fillInSymbolFromAddress then asks the symbol lookup service
 * about every address for each decoder that has a core context, and each reply updates the symbol
 * data file when the symbol is in that core's table. The service fields and the context list are
 * shared state between these stages.
 */
package com.velrator.debug.tracecompass.debug;

import com.velrator.cdt.dsf.gdb.service.IMulticoreService;
import com.velrator.cdt.dsf.gdb.service.ISymbolLookUp;
import com.velrator.cdt.dsf.gdb.service.InfoFunctionService;
import com.velrator.cdt.dsf.gdb.service.SymbolLookUpService;
import com.velrator.cdt.dsf.gdb.service.command.FunctionObject;
import com.velrator.cdt.dsf.gdb.service.command.MISymbolInfoFunctionsInfo;
import com.velrator.debug.tracecompass.BundleUtils;
import com.velrator.debug.tracecompass.ctf.ICtfTraceDecoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfRunnable;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.gdb.service.IGDBProcesses;
import org.eclipse.cdt.dsf.mi.service.IMIContainerDMContext;
import org.eclipse.cdt.dsf.mi.service.IMIExecutionDMContext;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;

public class MulticoreSymbolAddressHandler extends SymbolAddressHandler {

	/**
	 * Maps a core name to a table of function name to FunctionObject. Its size is compared with
	 * the enabled core count to decide when loading is finished.
	 */
	private Map<String, Map<String, FunctionObject>> availableSymbolsForAllCores = new HashMap<>();
	/**
	 * Searched by getExecutionDMContextsForCore, which matches a context's thread id against a
	 * core's inferior id.
	 */
	private ArrayList<IMIExecutionDMContext> exeDMContextList = new ArrayList<>();

	private IMulticoreService multicoreService;
	private IGDBProcesses gdbProcService;
	private ICommandControlService commandControlService;
	private SymbolLookUpService symbolLookUpService;

	public MulticoreSymbolAddressHandler(String sessionId) {
		super(sessionId);
	}

	@Override
	public void loadSymbolsAndFunctions() {
		// Cleared first so that tables from an earlier load do not count toward the enabled core
		// total.
		availableSymbolsForAllCores.clear();
		exeDMContextList.clear();
		DsfSession currentSession = DsfSession.getSession(sessionId);
		if (currentSession != null) {
			initializeServices(sessionId);
			// With no multicore service or zero enabled cores, nothing is loaded and loading does
			// not schedule a lookup.
			if (multicoreService != null && multicoreService.getEnabledCoreCount() != 0) {
				String[] enabledCores = multicoreService.getEnabledCores();
				DataRequestMonitor<ArrayList<IMIExecutionDMContext>> dmContextRm = new DataRequestMonitor<ArrayList<IMIExecutionDMContext>>(
						currentSession.getExecutor(), null) {
					@Override
					protected void handleCompleted() {
						if (isSuccess()) {
							// The contexts must be stored before the per-core loads, because
							// loadSymbolAndFunctionsForCore reads them from this list.
							exeDMContextList = getData();
							for (String core : enabledCores) {
								loadSymbolAndFunctionsForCore(core);
							}
						} else {
							BundleUtils.logException("Unable to get the Execution contexts of the current debug session.", //$NON-NLS-1$
									new CoreException(getStatus()));
						}
					}
				};
				getExecutionDMContexts(sessionId, dmContextRm);
			}
		}
	}

	/**
	 * Services are fetched again on each load and the tracker is disposed right away; the
	 * references stay in the fields. Any service that is not found is logged and left null.
	 */
	private void initializeServices(String sessionId) {
		Bundle bundle = BundleUtils.getBundle();
		if (bundle != null) {
			DsfServicesTracker tracker = new DsfServicesTracker(bundle.getBundleContext(), sessionId);

			multicoreService = tracker.getService(IMulticoreService.class);
			if (multicoreService == null){
				BundleUtils.logException("Can not obtain the multicore service", null); //$NON-NLS-1$
			}
			gdbProcService = tracker.getService(IGDBProcesses.class);
			if (gdbProcService == null){
				BundleUtils.logException("Can not obtain the gdb process service", null); //$NON-NLS-1$
			}
			commandControlService = tracker.getService(ICommandControlService.class);
			if (commandControlService == null) {
				BundleUtils.logException("Can not obtain the command control service", null); //$NON-NLS-1$
			}
			// The service is cast to the concrete SymbolLookUpService type.
			symbolLookUpService = (SymbolLookUpService) tracker.getService(ISymbolLookUp.class);
			if (symbolLookUpService == null){
				BundleUtils.logException("Can not obtain the symbol lookup service", null); //$NON-NLS-1$
			}

			tracker.dispose();
		} else {
			BundleUtils.logException("Can not obtain the bundle of the trace compass", null); //$NON-NLS-1$
		}
	}

	private void loadSymbolAndFunctionsForCore(String core) {
		DsfSession currentSession = DsfSession.getSession(sessionId);
		if (currentSession == null) {
			return;
		}
		IMIExecutionDMContext context = getExecutionDMContextsForCore(core);
		if (context == null) {
			// A core without a context is logged and gets an empty table, so that the lookup is
			// still scheduled once every core is counted.
			putCoreTable(core, new HashMap<>());
			return;
		}
		// A new InfoFunctionService is created and initialized for each core request.
		final InfoFunctionService infoFunctionService = new InfoFunctionService(currentSession);
		infoFunctionService.initialize(null);
		// The request is posted to the session executor, the thread DSF services expect calls on;
		// the reply comes back through the monitor.
		currentSession.getExecutor().execute(new DsfRunnable() {
			@Override
			public void run() {
				MulticoreFunctionsInfoDataRequestMonitor drm = new MulticoreFunctionsInfoDataRequestMonitor(
						currentSession.getExecutor(), null, core);
				infoFunctionService.getInfoFunctionForThread(context, drm);
			}
		});
	}

	/**
	 * Stores a core's function table; when the tables of all enabled cores are loaded, the lookup
	 * is scheduled.
	 */
	private void putCoreTable(String core, Map<String, FunctionObject> table) {
		availableSymbolsForAllCores.put(core, table);
		// For example, with 3 enabled cores the third distinct core stored makes the size 3 and
		// triggers scheduleLookup. Storing a core name again replaces its entry and does not raise
		// the count.
		if (availableSymbolsForAllCores.size() == multicoreService.getEnabledCoreCount()) {
			scheduleLookup();
		}
	}

	private class MulticoreFunctionsInfoDataRequestMonitor extends DataRequestMonitor<MISymbolInfoFunctionsInfo> {

		private String core;

		public MulticoreFunctionsInfoDataRequestMonitor(Executor executor, RequestMonitor parentRequestMonitor,
				String coreName) {
			super(executor, parentRequestMonitor);
			core = coreName;
		}

		@Override
		protected void handleSuccess() {
			MISymbolInfoFunctionsInfo info = getData();
			Map<String, FunctionObject> availableSymbols = new HashMap<>();
			for (FunctionObject functionObject : info.getFunctionObject()) {
				// If two function objects share a name, the later one replaces the earlier one in
				// the table.
				availableSymbols.put(functionObject.getFunctionName(), functionObject);
			}
			putCoreTable(core, availableSymbols);
			super.handleSuccess();
		}

		@Override
		protected void handleFailure() {
			// An empty table still counts toward the enabled cores, so the last core to complete
			// schedules the lookup either way.
			putCoreTable(core, new HashMap<>());
			setStatus(new Status(IStatus.ERROR, BundleUtils.PLUGIN_ID, "Unable to get function information")); //$NON-NLS-1$
			super.handleFailure();
		}

	}

	@Override
	protected void fillInSymbolFromAddress(DsfSession session, Long[] addresses) {
		session.getExecutor().execute(new DsfRunnable() {
			@Override
			public void run() {
				// Without the lookup service no address is resolved, so the addresses are released.
				if (symbolLookUpService == null) {
					releaseAddresses(addresses);
					return;
				}
				// The last decoder's monitors release the addresses; if it is skipped, this does.
				boolean lastDecoderAsked = false;
				for (ICtfTraceDecoder addressProviderClone : addressProvidersClone) {
					// Reset on each pass, so after the loop the flag is true only if the last
					// decoder in iteration order was asked. With no decoders it stays false and
					// the addresses are released.
					lastDecoderAsked = false;
					String coreName = addressProviderClone.getCoreName();
					if (coreName == null || coreName.isEmpty()) {
						BundleUtils.logException("CTF Trace decoder does not contain the core name information.", null);//$NON-NLS-1$
						// Only this decoder is skipped; the remaining decoders are still asked.
						continue;
					}
					IMIExecutionDMContext context = getExecutionDMContextsForCore(coreName);
					if (context == null) {
						continue;
					}
					lastDecoderAsked = true;

					for (Long address : addresses) {
						DataRequestMonitor<String> drm = new MulticoreSymbolDataRequestMonitor(session.getExecutor(),
								null, addressProviderClone, address);

						// The address is sent to the service as a hex string built by getHex.
						symbolLookUpService.getAddressSymbol(context, SymbolAddressHandler.getHex(address), drm);
					}
				}
				if (!lastDecoderAsked) {
					releaseAddresses(addresses);
				}
			}
		});
	}

	private class MulticoreSymbolDataRequestMonitor extends SymbolDataRequestMonitor {

		private ICtfTraceDecoder addressProvider = null;

		public MulticoreSymbolDataRequestMonitor(Executor executor, RequestMonitor parentRequestMonitor,
				ICtfTraceDecoder addressProvider, Long address) {
			super(executor, parentRequestMonitor, address);
			this.addressProvider = addressProvider;
		}

		@Override
		protected void handleCompleted() {
			// Update the function information to symbol data only when the ctf trace decoder has a core name
			String targetCore = addressProvider.getCoreName();
			if (targetCore == null || targetCore.isEmpty()) {
				BundleUtils.logException(
						"Failded to update info to the symbol data file as CTF Trace Decoder does not contain the core name",
						null);
				return;
			}
			final String symbol = getData();
			// A null symbol, or one missing from the core's table, skips the file update, but the
			// phaser, the parent and scheduleLookup steps below still run.
			if (symbol != null && availableSymbolsForAllCores.get(targetCore).containsKey(symbol)) {
				// Update info to the symbol data file
				updateInfoInSymbolDataFile(addressProvider, symbol,
						availableSymbolsForAllCores.get(targetCore));
			}
			// for the last ctftrace decoder, deregister from the phaser
			if (addressProvider.equals(getLastCTFTraceDecoder())) {
				// Runs once for each reply whose decoder is the last one in addressProvidersClone.
				phaser.arriveAndDeregister();
			}
			handleCompletedParentRm();
			// Each reply, successful or not, triggers another scheduleLookup.
			scheduleLookup();
		}

		private ICtfTraceDecoder getLastCTFTraceDecoder() {
			// Walks the whole collection to reach its last element; it returns null when the
			// collection is empty.
			Iterator<ICtfTraceDecoder> iterator = addressProvidersClone.iterator();
			ICtfTraceDecoder lastItem = null;
			while (iterator.hasNext()) {
				lastItem = iterator.next();
			}
			return lastItem;
		}
	}

	private void getExecutionDMContexts(String sessionId, final DataRequestMonitor<ArrayList<IMIExecutionDMContext>> parentRm) {
    	DsfSession currentSession = DsfSession.getSession(sessionId);
		// On failure the parent gets an empty list instead of no data, and the parent's status is
		// copied from this request's status either way.
		DataRequestMonitor<IDMContext[]> procDrm = new DataRequestMonitor<IDMContext[]>(
				currentSession.getExecutor(),
				parentRm) {
			@Override
			protected void handleCompleted() {
				// Just return empty array if we cannot get the contexts
				ArrayList<IMIExecutionDMContext> returnedContexts = new ArrayList<>();
				if (isSuccess()) {
					for ( IDMContext dmc : getData()) {
						// Contexts without a container ancestor are skipped; for each container,
						// all of its execution contexts are added.
						IMIContainerDMContext containerDmc
							= DMContexts.getAncestorOfType(
									dmc, IMIContainerDMContext.class);

						if (containerDmc != null) {
							IMIExecutionDMContext[] executionDmcs = gdbProcService.getExecutionContexts(containerDmc);
							returnedContexts.addAll(Arrays.asList(executionDmcs));
						}
					}
					parentRm.setData(returnedContexts);
				} else {
					parentRm.setData(new ArrayList<>());
				}
				parentRm.setStatus(getStatus());
				parentRm.done();
			}
		};
		gdbProcService.getProcessesBeingDebugged(commandControlService.getContext(), procDrm);
    }

	private IMIExecutionDMContext getExecutionDMContextsForCore(String coreName) {
		// Core name is mapped to an inferior id, and the first context whose thread id equals that
		// id is returned. A missing id or no match is logged and gives null.
		String inferiorId = multicoreService.getProcessInferior(coreName);
		if (inferiorId == null || inferiorId.isEmpty()) {
			BundleUtils.logException("Unable to get the inferior ID of the core", null);
			return null;
		}
		for (IMIExecutionDMContext context : exeDMContextList) {
			if (context.getThreadId().equals(inferiorId)) {
				return context;
			}
		}
		BundleUtils.logException("Unable to get the Execution context of the current core", null);
		return null;
	}
}
