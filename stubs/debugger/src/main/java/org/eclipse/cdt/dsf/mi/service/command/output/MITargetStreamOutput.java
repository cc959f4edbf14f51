/* Stand-in for CDT DSF-MI's MITargetStreamOutput: text the target (or monitor) printed. */
package org.eclipse.cdt.dsf.mi.service.command.output;

/**
 * Target stream output: text printed by the target or the GDB server.
 */
public class MITargetStreamOutput implements MIOOBRecord {

	private final String cstring;

	/** @param cstring the text */
	public MITargetStreamOutput(String cstring) {
		this.cstring = cstring;
	}

	/** @return the text */
	public String getCString() {
		return cstring;
	}
}
