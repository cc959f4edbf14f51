/*
 * A CTF trace type that accepts a trace only when the "domain" in its metadata environment matches
 * the subclass domain or a shared domain constant, reporting a fixed confidence. After the base
 * initialisation, it reads the symbol data file in the trace folder into a map keyed by address
 * string. getSymbol and getSourceFile then answer from that map.
 */
package com.velrator.debug.tracecompass.ctf;

import com.velrator.debug.tracecompass.BundleUtils;
import com.velrator.debug.tracecompass.debug.SymbolAddressHandler;
import com.velrator.debug.tracecompass.project.CtfProjectNatureHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.tracecompass.tmf.core.event.ITmfEvent;
import org.eclipse.tracecompass.tmf.core.exceptions.TmfTraceException;
import org.eclipse.tracecompass.tmf.core.trace.TraceValidationStatus;
import org.eclipse.tracecompass.tmf.ctf.core.trace.CtfTmfTrace;
import org.eclipse.tracecompass.tmf.ctf.core.trace.CtfTraceValidationStatus;

public abstract class AbstractCtfTmfTrace extends CtfTmfTrace {

	private static final String E2STUDIO_DOMAIN_KEY = "domain"; //$NON-NLS-1$
	/**
	 * Includes the surrounding double quotes, matching how the domain value is compared in
	 * validate.
	 */
	private static final String E2STUDIO_DOMAIN = "\"e2studio\""; //$NON-NLS-1$

    /**
     * Confidence reported for a matching trace.
     */
    private static final int CONFIDENCE = 500;
    
    /**
     * Address string to symbol and source file; it is filled once by initTrace and is empty when
     * no symbol data file exists.
     */
    private Map<String, SymbolAddressPair> addressSymbolMap = new HashMap<>();

    /**
     * Accepts CTF traces whose environment domain matches this trace type or the common e2studio domain.
     */
    @Override
    public IStatus validate(IProject project, String path) {
        // Only a CtfTraceValidationStatus carries the environment; any other status from the base
        // check is returned unchanged. For example, if getDomain() returns "abc", an environment
        // domain of "\"abc\"" is accepted.
        IStatus status = super.validate(project, path);
        if (status instanceof CtfTraceValidationStatus) {
            Map<String, String> environment = ((CtfTraceValidationStatus)status).getEnvironment();
            String domain = environment.get(E2STUDIO_DOMAIN_KEY);
            String domainValue = "\"" + getDomain() + "\""; //$NON-NLS-1$ $NON-NLS-2$
            if(domain != null && (domain.equals(domainValue) || E2STUDIO_DOMAIN.equals(domain))) {
                return new TraceValidationStatus(CONFIDENCE, BundleUtils.PLUGIN_ID);
            }
            return new Status(IStatus.ERROR, BundleUtils.PLUGIN_ID, "Error, unable to valid CTF trace"); //$NON-NLS-1$
        }
        return status;
    }
    
    /**
     * Returned without quotes; validate adds the quotes before comparing.
     */
    protected abstract String getDomain();
    
    
    @Override
    public void initTrace(IResource resource, String path, Class<? extends ITmfEvent> type) throws TmfTraceException {
    	// The base initialisation runs first so getResource is set before the symbol file is
    	// looked up.
    	super.initTrace(resource, path, type);
    	loadAddressSymbolMap();
    }
    
    private void loadAddressSymbolMap() {
    	
		// The trace resource is cast to IFolder.
		IFile file = CtfProjectNatureHelper.getSymbolDataFile((IFolder) getResource());
		if( file.exists()) {
			try ( BufferedReader in = new BufferedReader( new InputStreamReader( file.getContents(), Charset.forName("UTF-8")))){ //$NON-NLS-1$
				String symbolDataLine = in.readLine();
				while( symbolDataLine != null ) {
					// Each line is decoded into an address key plus its symbol and source; a
					// repeated address keeps the last line's values.
					addressSymbolMap.put(SymbolAddressHandler.decodeAddress( symbolDataLine),
							new SymbolAddressPair( SymbolAddressHandler.decodeSymbol( symbolDataLine ), SymbolAddressHandler.decodeSource( symbolDataLine ) ));
					symbolDataLine = in.readLine();
				}
			} catch (IOException | CoreException e) {
				// Lines read before the failure stay in the map.
				BundleUtils.logException("Unable to load symbol file", e); //$NON-NLS-1$
			}
		}
    }
    
    
    /**
     * Returns null when the address has no entry.
     */
    public String getSourceFile( String address ) {
    	if( addressSymbolMap.containsKey( address )) {
    		return addressSymbolMap.get( address ).sourceFile;
    	}
    	return null;
    }
    
    public String getSymbol( String address ) {
    	if( addressSymbolMap.containsKey( address )) {
    		return addressSymbolMap.get( address ).symbol;
    	}
    	return null;
	}
    
    /**
     * Immutable symbol name and source file for one address.
     */
    private static class SymbolAddressPair {
    	public final String symbol;
    	public final String sourceFile;
    	public SymbolAddressPair( String symbol, String sourceFile ) {
    		this.symbol = symbol;
    		this.sourceFile = sourceFile;
    	}
    }
}
