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
 * Handler that toggles disabling of the trace refresh when the target is
 * suspended.
 */
public class TraceDisableRefreshOnSuspendHandler extends AbstractHandler {
	protected static final String COMMAND_ID = "com.velrator.core.debug.trace.commanddisablerefresh"; //$NON-NLS-1$

	public TraceDisableRefreshOnSuspendHandler() throws ExecutionException {
		ICommandService commandService = PlatformUI.getWorkbench().getService(ICommandService.class);
		Command command = commandService.getCommand(COMMAND_ID);
		State state = command.getState(RegistryToggleState.STATE_ID);
		// Toggle checked means refresh is disabled, the inverse of isRefreshOnSuspendSupported;
		// equal values mean the toggle is out of sync, so it is flipped. The state value must be a
		// Boolean.
		if (CoreSightTraceSetting.getInstance().isRefreshOnSuspendSupported() == (Boolean) state.getValue()) {
			HandlerUtil.toggleCommandState(command);
		}
		CoreSightTraceSetting.getInstance().addPropertyChangeListener(
				CoreSightTraceSetting.TRACE_DISABLE_REFRESH_PROP_NAME, event -> {
					// Keeps the toggle in line when the flag changes elsewhere; the exception is
					// logged because the listener cannot throw it.
					if (CoreSightTraceSetting.getInstance().isRefreshOnSuspendSupported() == (Boolean) state
							.getValue()) {
						try {
							HandlerUtil.toggleCommandState(command);
						} catch (ExecutionException e) {
							BundleUtils.logException("Unable to change state", e); //$NON-NLS-1$
						}
					}
				});

	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Command command = event.getCommand();
		// Returns the state before toggling, so !oldValue is the new checked state and becomes the
		// disable flag.
		boolean oldValue = HandlerUtil.toggleCommandState(command);
		CoreSightTraceSetting.getInstance().disableTraceRefreshOnSuspend(!oldValue);
		return null;
	}
}
