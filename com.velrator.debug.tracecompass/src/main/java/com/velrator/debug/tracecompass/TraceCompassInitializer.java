/*
 * Collects CTF trace providers contributed through the ctfTraceProvider extension point and
 * initializes each one with a DSF session. One shared instance holds a flag, so providers are
 * initialized only on the first initialize call; later calls do nothing, whatever session they
 * pass.
 */
package com.velrator.debug.tracecompass;

import com.velrator.debug.tracecompass.ctf.ICtfTraceProvider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

public class TraceCompassInitializer {
	private static final String CTF_TRACE_PROVIDER_EXTENSION_POINT_NAME = "com.velrator.debug.tracecompass.ctfTraceProvider"; //$NON-NLS-1$
	private static TraceCompassInitializer instance;

	private boolean initialized = false;

	private TraceCompassInitializer() {
	}

	public static synchronized TraceCompassInitializer getInstance() {
		if (instance == null) {
			instance = new TraceCompassInitializer();
		}
		return instance;
	}

	public synchronized void initialize(DsfSession session) {
		if (!initialized) {
			for (ICtfTraceProvider ctfTraceProvider : getRegisteredCtfTraceProviders()) {
				ctfTraceProvider.initialize(session);
			}
			initialized = true;
		}
	}

	/**
	 * Each call creates fresh provider objects from the extension registry's class attribute and
	 * skips any contribution whose object is not an ICtfTraceProvider. A CoreException ends the
	 * loop: providers created before the failing element are returned and later ones are not. With
	 * no contributions the result is an empty array.
	 */
	public ICtfTraceProvider[] getRegisteredCtfTraceProviders() {
		List<ICtfTraceProvider> registeredCtfTraceProviders = new ArrayList<ICtfTraceProvider>();

		IConfigurationElement[] configElements = Platform.getExtensionRegistry().getConfigurationElementsFor(CTF_TRACE_PROVIDER_EXTENSION_POINT_NAME);
		try {
			for (IConfigurationElement configurationElement : configElements) {
				final Object  object = configurationElement.createExecutableExtension("class"); //$NON-NLS-1$
				if (object instanceof ICtfTraceProvider) {
					registeredCtfTraceProviders.add((ICtfTraceProvider) object);
				}
			}
		} catch (CoreException ex) {
			BundleUtils.logException("Unable to load Ctf Trace Providers", ex); //$NON-NLS-1$
		}
		return registeredCtfTraceProviders.toArray(new ICtfTraceProvider[0]);
	}
}
