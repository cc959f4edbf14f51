// Stand-in for Trace Compass's CtfTmfTrace: a CTF trace folder, read through babeltrace2.
package org.eclipse.tracecompass.tmf.ctf.core.trace;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.tracecompass.tmf.core.event.ITmfEvent;
import org.eclipse.tracecompass.tmf.core.event.aspect.ITmfEventAspect;
import org.eclipse.tracecompass.tmf.core.event.aspect.TmfBaseAspects;
import org.eclipse.tracecompass.tmf.core.exceptions.TmfTraceException;
import org.eclipse.tracecompass.tmf.core.trace.TmfTrace;
import org.eclipse.tracecompass.tmf.ctf.core.event.aspect.CtfChannelAspect;

/**
 * A CTF trace: a folder with a text "metadata" file and stream files. initTrace runs
 * "babeltrace2 --clock-cycles --no-delta --color=never" on it and keeps every event in memory
 * (the traces' clock runs at 1 GHz, so cycles are nanoseconds).
 */
public class CtfTmfTrace extends TmfTrace {

	private static final String PLUGIN_ID = "stubs.tracecompass"; //$NON-NLS-1$
	private static final int CONFIDENCE = 10;
	private static final Pattern COMMENTS = Pattern.compile("/\\*.*?\\*/|(?m)(?<=^|\\s)//.*$", Pattern.DOTALL); //$NON-NLS-1$
	private static final Pattern ENV = Pattern.compile("\\benv\\s*\\{(.*?)\\}\\s*;", Pattern.DOTALL); //$NON-NLS-1$
	private static final Pattern ENTRY = Pattern.compile("([\\w.]+)\\s*=\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[^;]*?)\\s*;"); //$NON-NLS-1$

	@Override
	public IStatus validate(@Nullable IProject project, String path) {
		try {
			return new CtfTraceValidationStatus(CONFIDENCE, PLUGIN_ID, readEnvironment(new File(path)));
		} catch (IOException e) {
			return new Status(IStatus.ERROR, PLUGIN_ID, "Not a CTF trace: " + path, e); //$NON-NLS-1$
		}
	}

	@Override
	public void initTrace(@Nullable IResource resource, String path, Class<? extends ITmfEvent> type) throws TmfTraceException {
		super.initTrace(resource, path, type);
		File dir = new File(path);
		try {
			setEvents(BabeltraceReader.read(this, dir, type, readEnvironment(dir).containsKey("hostname"))); //$NON-NLS-1$
		} catch (IOException e) {
			throw new TmfTraceException("Cannot read CTF trace " + path, e); //$NON-NLS-1$
		}
	}

	@Override
	public Iterable<ITmfEventAspect<?>> getEventAspects() {
		return List.of(TmfBaseAspects.getTimestampAspect(), TmfBaseAspects.getEventTypeAspect(), new CtfChannelAspect(), TmfBaseAspects.getContentsAspect());
	}

	/** The env entries of dir/metadata, which must be text metadata starting with the CTF comment. */
	private static Map<String, String> readEnvironment(File dir) throws IOException {
		String text = Files.readString(new File(dir, "metadata").toPath(), StandardCharsets.UTF_8); //$NON-NLS-1$
		if (!text.startsWith("/* CTF")) { //$NON-NLS-1$
			throw new IOException("No CTF metadata in " + dir); //$NON-NLS-1$
		}
		Map<String, String> env = new LinkedHashMap<>();
		Matcher block = ENV.matcher(COMMENTS.matcher(text).replaceAll("")); //$NON-NLS-1$
		if (block.find()) {
			Matcher entry = ENTRY.matcher(block.group(1));
			while (entry.find()) {
				env.put(entry.group(1), entry.group(2));
			}
		}
		return env;
	}
}
