/*
 * Runs when the command executes and opens the trace settings dialog for the shared CoreSight
 * setting, parented to the default display's active shell.
 */
package com.velrator.debug.tracecompass.setting.coresight;

import com.velrator.debug.tracecompass.setting.ui.coresight.TraceSettingsDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Display;

/**
 * Handler displaying trace settings dialog.
 */
public class OpenSettingsHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		TraceSettingsDialog traceSettingsDialog = new TraceSettingsDialog(Display.getDefault().getActiveShell(),
				CoreSightTraceSetting.getInstance());
		traceSettingsDialog.open();
		// The dialog's return value is discarded, and the handler always returns null.
		return null;
	}
}
