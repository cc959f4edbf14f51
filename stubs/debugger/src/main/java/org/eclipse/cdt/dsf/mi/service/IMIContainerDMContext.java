/* Stand-in for CDT DSF-MI's IMIContainerDMContext: a debugged process. */
package org.eclipse.cdt.dsf.mi.service;

import org.eclipse.cdt.dsf.datamodel.IDMContext;

/**
 * The context of a process (thread group) being debugged.
 */
public interface IMIContainerDMContext extends IDMContext {
}
