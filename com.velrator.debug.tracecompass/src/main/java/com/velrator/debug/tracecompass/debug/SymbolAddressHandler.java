/*
 * Resolves program-counter addresses collected from trace decoders into function names and source
 * files through a debugger session, and appends each match as a line to the symbol data file of
 * every registered trace. The first provider added after a stop loads the function list once, and
 * its completion starts a single-thread poll loop that drains queued addresses and sends new ones
 * to the symbol lookup service on the session executor. A Phaser counts pending addresses: each
 * queued address registers a party and each answered or released address deregisters one. This
 * lets removal of the last provider wait for pending lookups before it refreshes trace editors and
 * resets state.
 */
package com.velrator.debug.tracecompass.debug;

import com.velrator.cdt.dsf.gdb.service.ISymbolLookUp;
import com.velrator.cdt.dsf.gdb.service.InfoFunctionService;
import com.velrator.cdt.dsf.gdb.service.SymbolLookUpService;
import com.velrator.cdt.dsf.gdb.service.command.CLIInfoFunctionInfo;
import com.velrator.cdt.dsf.gdb.service.command.FunctionObject;
import com.velrator.debug.tracecompass.BundleUtils;
import com.velrator.debug.tracecompass.ctf.ICtfTraceDecoder;
import com.velrator.debug.tracecompass.project.CtfProjectNatureHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Phaser;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfRunnable;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.swt.widgets.Display;

public class SymbolAddressHandler {

	/**
	 * Maps a function name to its FunctionObject and is filled when the function list arrives; a
	 * lookup writes a line only when the returned name is a key here.
	 */
	private Map<String, FunctionObject> availableSymbols = new HashMap<String, FunctionObject>();
	/**
	 * Holds addresses already sent for lookup, so addPcAddress and doCollection skip them; it is
	 * cleared when the last provider is removed.
	 */
	private final Set<Long> pcSymbols = new TreeSet<Long>();
	private final BlockingQueue<Long> addressToLookUp = new LinkedBlockingQueue<Long>();
	/**
	 * A single thread, so scheduled doCollection runs never overlap one another.
	 */
	private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	private ScheduledFuture<?> querySchedule = null;
	/**
	 * Delay in milliseconds before the next poll when the queue is empty.
	 */
	private static final long ADDRESS_QUERY_INTERVAL = 50;
	protected final String sessionId;
	private boolean started = false;
	/**
	 * The function list is requested only on the first start; later restarts only resume polling.
	 */
	private boolean initialised = false;
	private LinkedHashSet<ICtfTraceDecoder> addressProviders = new LinkedHashSet<>();
	/**
	 * Keeps every provider added since the last full stop, so lookups still answering after a
	 * removal write to that trace and its editor is refreshed.
	 */
	protected LinkedHashSet<ICtfTraceDecoder> addressProvidersClone = new LinkedHashSet<>();
	protected Phaser phaser = null;

	public SymbolAddressHandler(String sessionId) {
		this.sessionId = sessionId;
		// Starts with one party for the handler itself; addPcAddress adds one more per queued
		// address.
		phaser = new Phaser(1);
	}

	public void addAddressProvider(ICtfTraceDecoder addressProvider) {
		addressProviders.add(addressProvider);
		addressProvidersClone.add(addressProvider);
		if (started) {
			return;
		}
		started = true;
		if (!initialised) {
			loadSymbolsAndFunctions();
			initialised = true;
		} else {
			scheduleLookup();
		}
	}

	/**
	 * Blocks the calling thread until pending lookups finish when the last provider goes, then
	 * refreshes editors and resets for a later restart.
	 */
	public void removeAddressProvider(ICtfTraceDecoder addressProvider) {
		addressProviders.remove(addressProvider);
		if (!addressProviders.isEmpty()) {
			return;
		}

		// Force all queued jobs to execute before proceeding
		while (phaser.getRegisteredParties() > 1) {
			phaser.arriveAndAwaitAdvance();
		}
		// Drops the handler's own party; this must follow the wait loop, or the phase could
		// advance without it.
		phaser.arriveAndDeregister();

		for (final ICtfTraceDecoder addressProviderClone : addressProvidersClone) {
			// Editor refresh runs later on the UI thread, once per trace that took part.
			Display.getDefault().asyncExec(() -> {
				CtfProjectNatureHelper.refreshCtfTraceInputInEditor(addressProviderClone.getTraceFolder(),
						new NullProgressMonitor());
			});
		}

		// Clearing this lets the same addresses be looked up again after a restart.
		pcSymbols.clear();
		addressProvidersClone.clear();
		started = false;
		phaser.forceTermination();
		phaser = new Phaser(1);
	}

	protected void scheduleLookup() {

		if (!started) {
			return;
		}

		// Pending addresses are drained at once; otherwise the next poll waits 50 ms.
		if (!addressToLookUp.isEmpty()) {
			querySchedule = scheduler.schedule(this::doCollection, 0, TimeUnit.MILLISECONDS);

		} else {
			querySchedule = scheduler.schedule(this::doCollection, ADDRESS_QUERY_INTERVAL, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Drains the queue under the same lock as addPcAddress and sends only addresses not yet in
	 * pcSymbols. When the queue is empty it keeps polling while started and cancels the pending
	 * task once stopped. Once the session has ended, queued addresses are released unresolved.
	 */
	private void doCollection() {
		synchronized (this) {

			if (addressToLookUp.isEmpty()) {
				if (!started) {
					if (querySchedule != null && !querySchedule.isDone()) {
						querySchedule.cancel(false);
						querySchedule = null;
					}
				} else {
					scheduleLookup();
				}
				return;
			}
			DsfSession currentSession = DsfSession.getSession(sessionId);
			if (currentSession != null) {
				List<Long> addresses = new ArrayList<>();
				List<Long> addressesToQuery = new ArrayList<>();
				addressToLookUp.drainTo(addresses);

				for (Long address : addresses) {
					if (!pcSymbols.contains(address)) {
						addressesToQuery.add(address);
						// Marked before the query so a concurrent addPcAddress does not queue the
						// same address again.
						pcSymbols.add(address);
					}
				}
				fillInSymbolFromAddress(currentSession, addressesToQuery.toArray(new Long[] {}));
			} else {
				// The session has ended, so nothing can answer these addresses and their parties
				// are freed here.
				List<Long> addresses = new ArrayList<>();
				addressToLookUp.drainTo(addresses);
				releaseAddresses(addresses.toArray(new Long[] {}));
			}
		}
	}

	/**
	 * Releases the phaser parties of addresses that no lookup answers, then polls again.
	 */
	protected void releaseAddresses(Long[] addresses) {
		// One deregistration per address, matching the one register call addPcAddress made for it.
		for (int i = 0; i < addresses.length; i++) {
			phaser.arriveAndDeregister();
		}
		scheduleLookup();
	}

	public void addPcAddress(long address) {
		synchronized (this) {
			// Duplicates are ignored, so calling this twice with 0x400 before a drain queues it
			// and registers a party only once.
			if (!addressToLookUp.contains(address) && !pcSymbols.contains(address)) {
				addressToLookUp.add(address);
				phaser.register();
			}
		}
	}

	/**
	 * Requests the function list asynchronously; polling starts only in its completion handler, so
	 * lookups never run before the list request has finished.
	 */
	public void loadSymbolsAndFunctions() {
		DsfSession currentSession = DsfSession.getSession(sessionId);
		if (currentSession != null) {
			InfoFunctionService infoFunctionService = new InfoFunctionService(currentSession);
			DataRequestMonitor<CLIInfoFunctionInfo> drm = new DataRequestMonitor<CLIInfoFunctionInfo>(
					currentSession.getExecutor(), null) {
				@Override
				protected void handleCompleted() {
					CLIInfoFunctionInfo info = getData();

					// Lookup starts once the function list request ends; after an error no function
					// is known, so lookups write no line and only release their addresses.
					if (info != null && !info.isError()) {
						for (FunctionObject functionObject : info.getFunctions()) {
							availableSymbols.put(functionObject.getFunctionName(), functionObject);
						}
					} else {
						setStatus(new Status(IStatus.ERROR, BundleUtils.PLUGIN_ID,
								"Unable to get function information"));
					}
					scheduleLookup();
				}
			};
			// The service is initialized before the request is queued on the session executor
			// below.
			infoFunctionService.initialize(null);

			currentSession.getExecutor().execute(new DsfRunnable() {
				@Override
				public void run() {
					infoFunctionService.getInfoFunction(drm);
				}
			});
		}
	}

	/**
	 * One monitor per address: on completion it writes a line for every trace in the clone set,
	 * releases the address's phaser party and schedules the next poll.
	 */
	protected class SymbolDataRequestMonitor extends DataRequestMonitor<String> {

		private Long address;

		public SymbolDataRequestMonitor(Executor executor, RequestMonitor parentRequestMonitor, Long address) {
			super(executor, parentRequestMonitor);
			this.address = address;
		}

		protected void updateInfoInSymbolDataFile(ICtfTraceDecoder addressProvider, String symbol,
				Map<String, FunctionObject> availableSymbolMap) {
			IFolder traceFolder = addressProvider.getTraceFolder();
			FunctionObject functionObject = availableSymbolMap.get(symbol);

			String data = encodeLine(functionObject);

			IFile addressFile = CtfProjectNatureHelper.getSymbolDataFile(traceFolder);
			appendAddress(addressFile, data);
		}

		protected void appendAddress(IFile addressFile, String data) {
			// When the symbol data file does not exist, the line is dropped without any log entry.
			if (addressFile.exists()) {
				try (InputStream stream = new ByteArrayInputStream(data.getBytes(Charset.forName("UTF-8")))) {
					addressFile.appendContents(stream, false, false, new NullProgressMonitor());
				} catch (CoreException | IOException e) {
					BundleUtils.logException("Unable to write symbol address file", e);
				}
			}
		}

		@Override
		protected void handleCompleted() {
			String symbol = getData();
			// A null or unknown symbol writes nothing, but the party is still released below.
			for (ICtfTraceDecoder addressProviderClone : addressProvidersClone) {
				if (symbol != null && availableSymbols.containsKey(symbol)) {
					updateInfoInSymbolDataFile(addressProviderClone, symbol, availableSymbols);
				}
			}
			// Released before the parent completes, so removeAddressProvider can proceed as soon
			// as the last address is answered.
			phaser.arriveAndDeregister();
			handleCompletedParentRm();
			scheduleLookup();
		}

		protected String encodeLine(FunctionObject functionObject) {
			// Address 4198400 with function main in main.c gives "0x401000::main::main.c" followed
			// by the platform line separator.
			return String.format("%s::%s::%s%n", getHex(address), functionObject.getFunctionName(),
					functionObject.getFileName());
		}
		protected void handleCompletedParentRm() {
			super.handleCompleted();
		}
	}

	protected void fillInSymbolFromAddress(DsfSession session, Long[] addresses) {
		session.getExecutor().execute(new DsfRunnable() {
			@Override
			public void run() {
				DsfServicesTracker servicesTracker = new DsfServicesTracker(BundleUtils.getBundle().getBundleContext(),
						session.getId());
				SymbolLookUpService symbolLookUpService = (SymbolLookUpService) servicesTracker.getService(ISymbolLookUp.class);
				// The tracker is disposed as soon as the service is fetched; the cast requires the
				// registered ISymbolLookUp to be a SymbolLookUpService.
				servicesTracker.dispose();
				if (symbolLookUpService != null) {
					for (Long address : addresses) {
						DataRequestMonitor<String> drm = new SymbolDataRequestMonitor(session.getExecutor(), null,
								address);
						symbolLookUpService.getAddressSymbol(getHex(address), drm);
					}
				} else {
					// Without a lookup service, the addresses are released unresolved, so the
					// phaser can still advance.
					releaseAddresses(addresses);
				}
			}
		});
	}

	public static String getHex(long data) {
		// Lowercase with no padding: 255 gives "0xff", and a negative value gives all sixteen
		// two's-complement digits.
		return "0x" + Long.toHexString(data);
	}

	// Utility function to extract the address string from
	// lines read from the symbolData file
	public static String decodeAddress(@NonNull String data) throws CoreException {
		String[] fields = decodeLine(data);
		// A line with fewer fields yields an empty string, so decodeSource("0x401000::main")
		// returns "".
		return fields.length > 0 ? fields[0] : "";
	}

	// Utility function to extract the symbol string from
	// lines read from the symbolData file
	public static String decodeSymbol(@NonNull String data) throws CoreException {
		String[] fields = decodeLine(data);
		return fields.length > 1 ? fields[1] : "";
	}

	// Utility function to extract the source string from
	// lines read from the symbolData file
	public static String decodeSource(@NonNull String data) throws CoreException {
		String[] fields = decodeLine(data);
		return fields.length > 2 ? fields[2] : "";
	}

	private static String[] decodeLine(String data) throws CoreException {
		// Splits on every "::", so a name containing "::" shifts the later fields; trailing empty
		// fields are dropped by split.
		return data.split("::");
	}

}
