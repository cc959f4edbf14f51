/*
 * Command handler that clears the text of every data port in the shared console model, which
 * notifies its listeners, and returns null.
 */
package com.velrator.debug.tracecompass.console;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class ClearConsoleTextCommandHandler extends AbstractHandler{

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		LiveConsoleData.getInstance().clearConsoleText();

		return null;
	}
}
