/* Stand-in for CDT DSF-MI's MIInfo: the result of a command, wrapping its output. */
package org.eclipse.cdt.dsf.mi.service.command.output;

/**
 * The result of a debugger command.
 */
public class MIInfo {

	private final MIOutput output;

	/** @param output the debugger's output */
	public MIInfo(MIOutput output) {
		this.output = output;
	}

	/** @return the debugger's output */
	public MIOutput getMIOutput() {
		return output;
	}
}
