package com.velrator.debug.tracecompass.tests;

import static org.junit.Assert.assertTrue;

import com.velrator.debug.tracecompass.ctf.coresight.CoreSightCtfFileWriter;
import com.velrator.debug.tracecompass.debug.SymbolAddressHandler;
import com.velrator.debug.tracecompass.project.CtfProjectNatureHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * What the tests share: a C project built with gcc, capture files, babeltrace2, waiting.
 */
final class TestSupport {

	private static final String SOURCE = "int add(int a, int b) { return a + b; }\n" //$NON-NLS-1$
			+ "int twice(int a) { return add(a, a); }\n" //$NON-NLS-1$
			+ "int main(void) { return twice(2); }\n"; //$NON-NLS-1$

	private TestSupport() {
	}

	/** A project holding main.c and the program main built from it with gcc -g. */
	static IProject cProject(String name) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		project.getFile("main.c").create(new ByteArrayInputStream(SOURCE.getBytes(StandardCharsets.UTF_8)), true, null); //$NON-NLS-1$
		File folder = project.getLocation().toFile();
		run(folder, "gcc", "-g", "-O0", "-o", "main", "main.c"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		return project;
	}

	/** The address of a function of the project's program, from nm. */
	static int functionAddress(IProject project, String function) {
		for (String line : run(project.getLocation().toFile(), "nm", "main")) { //$NON-NLS-1$ //$NON-NLS-2$
			String[] parts = line.trim().split(" "); //$NON-NLS-1$
			if (parts.length == 3 && parts[2].equals(function)) {
				return Integer.parseInt(parts[0], 16);
			}
		}
		throw new AssertionError(function);
	}

	/** A capture file holding the given bytes. */
	static File capture(int... bytes) throws IOException {
		File file = File.createTempFile("swv", ".bin"); //$NON-NLS-1$ //$NON-NLS-2$
		byte[] data = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			data[i] = (byte) bytes[i];
		}
		Files.write(file.toPath(), data);
		return file;
	}

	/** The bytes of a PC sample packet. */
	static int[] pcSample(int address) {
		return new int[] { 0x17, address & 0xFF, (address >> 8) & 0xFF, (address >> 16) & 0xFF, address >>> 24 };
	}

	/** A writer of the project's trace folder of that name, reading a server's port, once the folder holds its metadata. */
	static CoreSightCtfFileWriter writer(IProject project, String name, int port) throws Exception {
		ui(() -> {
			CtfProjectNatureHelper.makeTraceNature(project);
			return null;
		});
		IFolder folder = CtfProjectNatureHelper.getFolder(project, name);
		CoreSightCtfFileWriter writer = new CoreSightCtfFileWriter(project, "localhost", port, folder, 1_000_000_000, "none", //$NON-NLS-1$ //$NON-NLS-2$
				new SymbolAddressHandler("none")); //$NON-NLS-1$
		waitUntil(() -> new File(folder.getLocation().toFile(), "metadata").exists()); //$NON-NLS-1$
		return writer;
	}

	/** The events babeltrace2 reads from a trace folder, one line each. */
	static List<String> babeltrace(File folder) {
		return run(folder, "babeltrace2", "--clock-cycles", "--no-delta", "--color=never", folder.getPath()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/** The stream folder of a capture of the project, once it holds its metadata. */
	static IFolder streamFolder(IProject project) throws Exception {
		File records = new File(project.getLocation().toFile(), ".itm_trace_records"); //$NON-NLS-1$
		waitUntil(() -> records.list() != null && records.list().length > 0
				&& new File(records, records.list()[0] + "/metadata").exists()); //$NON-NLS-1$
		return project.getFolder(".itm_trace_records").getFolder(records.list()[0]); //$NON-NLS-1$
	}

	/** Whether the SWV trace collection job of a capture is running. */
	static boolean swvJobRunning() {
		return Arrays.stream(Job.getJobManager().find(null)).anyMatch(job -> job.getName().contains("SWV")); //$NON-NLS-1$
	}

	static List<String> run(File folder, String... command) {
		try {
			Process process = new ProcessBuilder(command).directory(folder).redirectErrorStream(true).start();
			String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			process.waitFor();
			return Arrays.asList(out.split("\n")); //$NON-NLS-1$
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30_000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end); //$NON-NLS-1$
			Thread.sleep(100);
		}
	}

	/** The controls of a type in a widget tree, in creation order. */
	static <T extends Control> List<T> widgets(Control control, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(control)) {
			found.add(type.cast(control));
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				found.addAll(widgets(child, type));
			}
		}
		return found;
	}

	/** Runs on the UI thread and answers the result. */
	static <T> T ui(Callable<T> callable) {
		AtomicReference<T> result = new AtomicReference<>();
		Display.getDefault().syncExec(() -> {
			try {
				result.set(callable.call());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		return result.get();
	}
}
