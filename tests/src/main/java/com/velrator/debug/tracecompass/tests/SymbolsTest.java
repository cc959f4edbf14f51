/*
 * Tests how PC sample addresses become function lines in a trace's symbol data file. The first
 * test replays a capture through DebugSessionPlayer with trace on. The other two build writers by
 * hand for a SymbolAddressHandler or a MulticoreSymbolAddressHandler, add one address and then
 * remove the writers. The multicore test checks which writers' folders get the line by core name.
 * The last test only needs the removals to finish, after a lookup in the program "missing" and
 * after the session has ended. The setting is a shared singleton, so @After turns trace and PC
 * sampling off.
 */
package com.velrator.debug.tracecompass.tests;

import static org.junit.Assert.assertEquals;

import com.velrator.cdt.dsf.gdb.service.MulticoreService;
import com.velrator.debug.tracecompass.ctf.coresight.CoreSightCtfFileWriter;
import com.velrator.debug.tracecompass.debug.MulticoreSymbolAddressHandler;
import com.velrator.debug.tracecompass.debug.SymbolAddressHandler;
import com.velrator.debug.tracecompass.example.DebugSessionPlayer;
import com.velrator.debug.tracecompass.project.CtfProjectNatureHelper;
import com.velrator.debug.tracecompass.setting.coresight.CoreSightTraceSetting;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.cdt.dsf.gdb.service.GDBProcesses;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.junit.After;
import org.junit.Test;

/**
 * Job 3 and job 10: PC samples are resolved to the program's functions, on one core and per core.
 */
public class SymbolsTest {

	private final CoreSightTraceSetting setting = CoreSightTraceSetting.getInstance();

	@After
	public void traceOff() {
		setting.setEnableDebugTrace(false);
		setting.setEnablePcSampling(false);
	}

	@Test
	public void pcSamplesOfACaptureAreResolvedOncePerFunctionAddress() throws Exception {
		IProject project = TestSupport.cProject("symbols"); //$NON-NLS-1$
		int add = TestSupport.functionAddress(project, "add"); //$NON-NLS-1$
		int twice = TestSupport.functionAddress(project, "twice"); //$NON-NLS-1$
		int start = TestSupport.functionAddress(project, "_start"); //$NON-NLS-1$
		// The capture repeats add and twice and adds 0xdead0 and _start. Only the add and twice
		// lines are expected, each written once, and neither 0xdead0 nor _start gives a line.
		File capture = TestSupport.capture(CaptureTest.concat(TestSupport.pcSample(add), TestSupport.pcSample(add),
				TestSupport.pcSample(twice), TestSupport.pcSample(add), TestSupport.pcSample(0xdead0),
				TestSupport.pcSample(start), TestSupport.pcSample(twice)));
		setting.setEnablePcSampling(true);
		setting.setEnableDebugTrace(true);
		DebugSessionPlayer player = new DebugSessionPlayer(project, "main", capture, null); //$NON-NLS-1$
		try {
			player.launchStep();
			player.initialize();
			// The symbols file is located after initialize and before resume starts the samples.
			File symbols = CtfProjectNatureHelper.getSymbolDataFile(TestSupport.streamFolder(project)).getLocation().toFile();
			player.resume();
			Set<String> expected = new HashSet<>(Arrays.asList(line(add, "add"), line(twice, "twice"))); //$NON-NLS-1$ //$NON-NLS-2$
			TestSupport.waitUntil(() -> lines(symbols).equals(expected));
			// The pause lets any late duplicate reach the file before the exact count of 2 is
			// checked.
			Thread.sleep(1000);
			assertEquals(2, Files.readAllLines(symbols.toPath()).size());
		} finally {
			player.end();
		}
		// The session's end releases the writer of a capture with trace on
		TestSupport.waitUntil(() -> !TestSupport.swvJobRunning());
	}

	@Test
	public void multicoreHandlerWritesEachCoresLinesIntoItsWritersFolder() throws Exception {
		IProject project = TestSupport.cProject("multicore"); //$NON-NLS-1$
		int add = TestSupport.functionAddress(project, "add"); //$NON-NLS-1$
		setting.setEnablePcSampling(true);
		DebugSessionPlayer player = multicorePlayer(project, "main", 2); //$NON-NLS-1$
		try {
			MulticoreSymbolAddressHandler handler = new MulticoreSymbolAddressHandler(player.getSession().getId());
			// Of the four writers, only 1 and 2 get core names. Those are the folders checked for
			// the add line, and writer 3's file must stay empty.
			CoreSightCtfFileWriter[] writers = writers(project, player, handler, 4);
			// the first and the last writer have no core name
			writers[1].setCoreName("core0"); //$NON-NLS-1$
			writers[2].setCoreName("core1"); //$NON-NLS-1$
			for (CoreSightCtfFileWriter writer : writers) {
				handler.addAddressProvider(writer);
			}
			handler.addPcAddress(add);
			Set<String> expected = new HashSet<>(Arrays.asList(line(add, "add"))); //$NON-NLS-1$
			for (int i = 1; i < 3; i++) {
				File symbols = CtfProjectNatureHelper.getSymbolDataFile(writers[i].getTraceFolder()).getLocation().toFile();
				TestSupport.waitUntil(() -> lines(symbols).equals(expected));
			}
			// removeAll returns only once the queued address is handled, so writer 3's file can be
			// checked right after.
			removeAll(handler, writers);
			assertEquals(0, CtfProjectNatureHelper.getSymbolDataFile(writers[3].getTraceFolder()).getLocation().toFile().length());
		} finally {
			player.end();
		}
	}

	@Test
	public void addressesAreReleasedWhenTheFunctionListFailsOrTheSessionHasEnded() throws Exception {
		IProject project = TestSupport.cProject("nosymbols"); //$NON-NLS-1$
		setting.setEnablePcSampling(true);
		DebugSessionPlayer player = multicorePlayer(project, "missing", 1); //$NON-NLS-1$
		try {
			String id = player.getSession().getId();
			// Each handler kind queues an address for a named writer, and its removal must still
			// finish within the 10 seconds of removeAll.
			for (SymbolAddressHandler handler : new SymbolAddressHandler[] { new SymbolAddressHandler(id),
					new MulticoreSymbolAddressHandler(id) }) {
				CoreSightCtfFileWriter[] writers = writers(project, player, handler, 1);
				writers[0].setCoreName("core0"); //$NON-NLS-1$
				handler.addAddressProvider(writers[0]);
				handler.addPcAddress(0x1000);
				removeAll(handler, writers);
			}
			SymbolAddressHandler handler = new SymbolAddressHandler(id);
			CoreSightCtfFileWriter[] writers = writers(project, player, handler, 1);
			handler.addAddressProvider(writers[0]);
			// The session ends before the address is added, and the removal must still finish.
			player.end();
			handler.addPcAddress(0x1000);
			removeAll(handler, writers);
		} finally {
			player.end();
		}
	}

	/** A session of the project's program with a trace nature, whose cores core0, core1, ... are threads 1, 2, ... */
	private static DebugSessionPlayer multicorePlayer(IProject project, String program, int count) throws Exception {
		// No capture is given, so this session replays no samples.
		DebugSessionPlayer player = new DebugSessionPlayer(project, program, null, null);
		TestSupport.ui(() -> {
			CtfProjectNatureHelper.makeTraceNature(project);
			return null;
		});
		// The LinkedHashMap keeps the cores in order, so core0 maps to thread 1, core1 to thread
		// 2, and so on.
		Map<String, String> cores = new LinkedHashMap<>();
		for (int i = 0; i < count; i++) {
			cores.put("core" + i, Integer.toString(i + 1)); //$NON-NLS-1$
		}
		player.getSession().registerService(new MulticoreService(cores));
		player.getSession().registerService(new GDBProcesses(player.getSession(), cores.values().toArray(new String[0])));
		return player;
	}

	/** Writers of a handler, each with its own trace folder holding a symbol data file. */
	private static CoreSightCtfFileWriter[] writers(IProject project, DebugSessionPlayer player, SymbolAddressHandler handler,
			int count) throws Exception {
		CoreSightCtfFileWriter[] writers = new CoreSightCtfFileWriter[count];
		for (int i = 0; i < count; i++) {
			// The handler's class name is part of the folder name, e.g. core0SymbolAddressHandler.
			// The two handler kinds in the loop therefore write to separate folders.
			IFolder folder = CtfProjectNatureHelper.getFolder(project, "core" + i + handler.getClass().getSimpleName()); //$NON-NLS-1$
			writers[i] = new CoreSightCtfFileWriter(project, "localhost", 0, folder, 1, //$NON-NLS-1$
					player.getSession().getId(), handler);
			// Each writer's symbol data file must exist before a test adds addresses.
			TestSupport.waitUntil(() -> CtfProjectNatureHelper.getSymbolDataFile(folder).getLocation().toFile().exists());
		}
		return writers;
	}

	/** Removes the writers from the handler, which waits for every queued address to be released. */
	private static void removeAll(SymbolAddressHandler handler, CoreSightCtfFileWriter[] writers) throws Exception {
		// The removals run on another thread and are awaited for 10 seconds, so a handler that
		// never releases fails the test instead of hanging it.
		CompletableFuture.runAsync(() -> Arrays.stream(writers).forEach(handler::removeAddressProvider)).get(10, TimeUnit.SECONDS);
	}

	private static String line(int address, String function) {
		// For example, 0x1f40 and add give 0x1f40::add::main.c.
		return "0x" + Integer.toHexString(address) + "::" + function + "::main.c"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private static Set<String> lines(File file) {
		try {
			return new HashSet<>(Files.readAllLines(file.toPath()));
		} catch (IOException e) {
			// A file that cannot be read counts as empty, so waitUntil keeps polling until it
			// appears.
			return new HashSet<>();
		}
	}
}
