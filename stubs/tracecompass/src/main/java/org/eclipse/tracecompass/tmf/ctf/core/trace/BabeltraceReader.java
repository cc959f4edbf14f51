// Stand-in part of Trace Compass's CTF reader (no counterpart by this name): babeltrace2 output.
package org.eclipse.tracecompass.tmf.ctf.core.trace;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.tracecompass.tmf.core.event.ITmfEvent;
import org.eclipse.tracecompass.tmf.core.event.ITmfEventField;
import org.eclipse.tracecompass.tmf.core.event.TmfEventField;
import org.eclipse.tracecompass.tmf.core.exceptions.TmfTraceException;
import org.eclipse.tracecompass.tmf.core.timestamp.TmfTimestamp;
import org.eclipse.tracecompass.tmf.ctf.core.event.CtfTmfEvent;

/**
 * Reads "[cycles] name: { field = value, ... }" lines (all brace groups merge into the content):
 * integers become Long (base 16 formatted "0x" + lowercase hex, others as printed), integer
 * arrays long[], strings String, enums their label, reals Double. The channel is the name of the
 * stream file when there is one.
 */
final class BabeltraceReader {

	private static final class Field extends TmfEventField {
		private final String formatted;

		Field(String name, @Nullable Object value, String formatted, ITmfEventField... fields) {
			super(name, value, fields);
			this.formatted = formatted;
		}

		@Override
		public String getFormattedValue() {
			return formatted;
		}
	}

	private final String s;
	private int i;

	private BabeltraceReader(String line, int start) {
		s = line;
		i = start;
	}

	/**
	 * Events come from running the external babeltrace2 program and parsing its text output,
	 * whereas Trace Compass parses the CTF stream files itself in Java.
	 */
	static List<ITmfEvent> read(CtfTmfTrace trace, File dir, Class<? extends ITmfEvent> type, boolean hostname) throws IOException, TmfTraceException {
		File[] streams = dir.listFiles(f -> f.isFile() && !f.getName().equals("metadata") && !f.getName().startsWith(".")); //$NON-NLS-1$ //$NON-NLS-2$
		// The channel is set only when the folder holds exactly one stream file, and is empty
		// otherwise, unlike Trace Compass, which gives each event the name of the stream file it
		// came from.
		String channel = streams != null && streams.length == 1 ? streams[0].getName() : ""; //$NON-NLS-1$
		List<ITmfEvent> events = new ArrayList<>();
		File err = File.createTempFile("babeltrace2", ".err"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			Process p = new ProcessBuilder("babeltrace2", "--clock-cycles", "--no-delta", "--color=never", dir.getPath()).redirectError(err).start(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			Constructor<? extends CtfTmfEvent> constructor = (CtfTmfEvent.class.isAssignableFrom(type) ? type.asSubclass(CtfTmfEvent.class) : CtfTmfEvent.class).getDeclaredConstructor();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					int close = line.indexOf("] "); //$NON-NLS-1$
					if (!line.startsWith("[") || close < 0) { //$NON-NLS-1$
						continue;
					}
					String rest = line.substring(close + 2);
					int brace = rest.indexOf(": {"); //$NON-NLS-1$
					String name = brace >= 0 ? rest.substring(0, brace) : rest.replaceFirst(":\\s*$", ""); //$NON-NLS-1$ //$NON-NLS-2$
					name = hostname ? name.substring(name.indexOf(' ') + 1) : name;
					List<ITmfEventField> fields = new ArrayList<>();
					BabeltraceReader parser = new BabeltraceReader(rest, brace + 2);
					while (brace >= 0 && parser.i < rest.length() && rest.charAt(parser.i) == '{') {
						fields.addAll(parser.struct());
						parser.skip(", "); //$NON-NLS-1$
					}
					CtfTmfEvent event = constructor.newInstance();
					// The printed clock cycles become nanoseconds unchanged, whereas Trace Compass
					// converts cycles using the frequency and offset of the clock declared in the
					// metadata.
					event.init(trace, TmfTimestamp.fromNanos(Long.parseLong(line.substring(1, close).trim())), name,
							new TmfEventField(":root:", null, fields.toArray(new ITmfEventField[0]))); //$NON-NLS-1$
					event.setChannel(channel);
					events.add(event);
				}
			}
			if (p.waitFor() != 0) {
				List<String> lines = Files.readAllLines(err.toPath());
				throw new TmfTraceException("babeltrace2 failed on " + dir + ": " + lines.subList(Math.max(0, lines.size() - 3), lines.size())); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return events;
		} catch (ReflectiveOperationException | RuntimeException | InterruptedException e) {
			throw new TmfTraceException("Cannot read " + dir, e); //$NON-NLS-1$
		} finally {
			Files.deleteIfExists(err.toPath());
		}
	}

	private void skip(String chars) {
		while (i < s.length() && chars.indexOf(s.charAt(i)) >= 0) {
			i++;
		}
	}

	/** Parses "{ name = value, ... }" (or "[ [0] = value, ... ]") at i. */
	private List<ITmfEventField> struct() {
		char close = s.charAt(i) == '{' ? '}' : ']';
		List<ITmfEventField> fields = new ArrayList<>();
		i++;
		skip(" "); //$NON-NLS-1$
		while (i < s.length() && s.charAt(i) != close) {
			int eq = s.indexOf(" = ", i); //$NON-NLS-1$
			String name = s.substring(i, eq);
			i = eq + 3;
			fields.add(value(name));
			skip(", "); //$NON-NLS-1$
		}
		i++;
		return fields;
	}

	private ITmfEventField value(String name) {
		char c = s.charAt(i);
		if (c == '{') {
			return new TmfEventField(name, null, struct().toArray(new ITmfEventField[0]));
		}
		if (c == '[') {
			List<ITmfEventField> items = struct();
			String formatted = items.stream().map(ITmfEventField::getFormattedValue).collect(Collectors.joining(", ", "[", "]")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			Object array = items.stream().allMatch(f -> f.getValue() instanceof Long) ? items.stream().mapToLong(f -> (Long) f.getValue()).toArray() : null;
			return new Field(name, array, formatted, items.toArray(new ITmfEventField[0]));
		}
		if (c == '"') {
			StringBuilder sb = new StringBuilder();
			for (i++; s.charAt(i) != '"'; i++) {
				char ch = s.charAt(i);
				if (ch == '\\') {
					ch = s.charAt(++i);
					ch = ch == 'n' ? '\n' : ch == 't' ? '\t' : ch;
				}
				sb.append(ch);
			}
			i++;
			return new Field(name, sb.toString(), sb.toString());
		}
		if (c == '(') {
			int sep = s.indexOf(" : container = ", i); //$NON-NLS-1$
			int end = s.indexOf(')', sep);
			String label = s.substring(i + 1, sep).replaceAll("^[{ \"]+|[} \"]+$", ""); //$NON-NLS-1$ //$NON-NLS-2$
			ITmfEventField container = new BabeltraceReader(s.substring(sep + 15, end).trim(), 0).value(name);
			i = end + 1;
			return label.equals("<unknown>") ? container : new Field(name, label, label); //$NON-NLS-1$
		}
		int start = i;
		while (i < s.length() && ",}] ".indexOf(s.charAt(i)) < 0) { //$NON-NLS-1$
			i++;
		}
		String token = s.substring(start, i);
		String digits = token.replaceFirst("^-", ""); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			if (digits.startsWith("0x")) { //$NON-NLS-1$
				long v = Long.parseUnsignedLong(digits.substring(2), 16) * (token.startsWith("-") ? -1 : 1); //$NON-NLS-1$
				return new Field(name, v, "0x" + Long.toHexString(v)); //$NON-NLS-1$
			}
			if (digits.matches("\\d+")) { //$NON-NLS-1$
				return new Field(name, token.equals(digits) ? Long.parseUnsignedLong(digits) : Long.parseLong(token), token);
			}
			return new Field(name, Double.valueOf(token), token);
		} catch (NumberFormatException e) {
			return new Field(name, token, token);
		}
	}
}
