/* Stand-in for CDT DSF-MI's MIOOBRecord: an out-of-band record of the debugger's output. */
package org.eclipse.cdt.dsf.mi.service.command.output;

/**
 * An out-of-band record of the debugger's output.
 */
public interface MIOOBRecord {
}
