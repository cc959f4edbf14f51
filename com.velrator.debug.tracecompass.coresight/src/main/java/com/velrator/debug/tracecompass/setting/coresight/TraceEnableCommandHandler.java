/*
 * Binds a workbench toggle command to the debug-trace enable flag of the shared CoreSight setting.
 * The constructor reads the command's toggle state and flips it if it differs from the flag. It
 * then listens for flag changes and flips the toggle whenever the two disagree, so the toggle
 * follows changes made elsewhere. Executing the command flips the toggle, writes the new value
 * into the flag and sets the settings button to the opposite value.
 */
package com.velrator.debug.tracecompass.setting.coresight;

import com.velrator.debug.tracecompass.BundleUtils;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.State;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.handlers.RegistryToggleState;

/**
 * Handler activating or deactivating trace related to CoreSight target.
 */
public class TraceEnableCommandHandler extends AbstractHandler {

	private static final String COMMAND_ID = "com.velrator.core.debug.trace.commandenable"; //$NON-NLS-1$

	public TraceEnableCommandHandler() throws ExecutionException {
		ICommandService commandService = PlatformUI.getWorkbench().getService(ICommandService.class);
		Command command = commandService.getCommand(COMMAND_ID);
		State state = command.getState(RegistryToggleState.STATE_ID);
		// The state value is cast to Boolean, so the toggle state must hold a Boolean. Flipping
		// only on mismatch leaves a toggle that already matches the flag untouched.
		if (CoreSightTraceSetting.getInstance().isEnableDebugTrace() != (Boolean) state.getValue()) {
			HandlerUtil.toggleCommandState(command);
		}

		CoreSightTraceSetting.getInstance().addPropertyChangeListener(CoreSightTraceSetting.ENABLE_DEBUG_TRACE_PROP_NAME, event -> {
			// This also runs when execute sets the flag, but the toggle already matches by then,
			// so it is not flipped twice.
			if (CoreSightTraceSetting.getInstance().isEnableDebugTrace() != (Boolean) state.getValue()) {
				try {
					HandlerUtil.toggleCommandState(command);
				} catch (ExecutionException e) {
					BundleUtils.logException("Unable to change enable state", e); //$NON-NLS-1$
				}
			}
		});

	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Command command = event.getCommand();
		// toggleCommandState returns the value from before the flip. For example, if it was false,
		// the toggle is now true, trace is enabled and the settings button is disabled.
		boolean oldValue = HandlerUtil.toggleCommandState(command);
		CoreSightTraceSetting.getInstance().setEnableDebugTrace(!oldValue);
		CoreSightTraceSetting.getInstance().setEnableSettingsButton(oldValue);
		return null;
	}
}
