/* Stand-in for the maker's ISymbolLookUp: the function at an address. */
package com.velrator.cdt.dsf.gdb.service;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;

/**
 * Looks up the symbol holding an address.
 */
public interface ISymbolLookUp {

	/**
	 * @param hexAddress the address, e.g. {@code 0x1f40}
	 * @param rm         gets the function name, null when none
	 */
	void getAddressSymbol(String hexAddress, DataRequestMonitor<String> rm);

	/**
	 * @param context    the execution context to look in
	 * @param hexAddress the address
	 * @param rm         gets the function name, null when none
	 */
	void getAddressSymbol(IDMContext context, String hexAddress, DataRequestMonitor<String> rm);
}
