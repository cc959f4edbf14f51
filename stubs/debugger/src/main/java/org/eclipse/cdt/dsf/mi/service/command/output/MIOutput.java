/* Stand-in for CDT DSF-MI's MIOutput: the debugger's output for one command. */
package org.eclipse.cdt.dsf.mi.service.command.output;

/**
 * The output of one command: its out-of-band records in order.
 */
public class MIOutput {

	private final MIOOBRecord[] oobRecords;

	/** @param oobRecords the out-of-band records */
	public MIOutput(MIOOBRecord[] oobRecords) {
		this.oobRecords = oobRecords.clone();
	}

	/** @return the out-of-band records */
	public MIOOBRecord[] getMIOOBRecords() {
		return oobRecords.clone();
	}
}
