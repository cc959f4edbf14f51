/*
 * Enables a UI element only while the shared CoreSight trace setting reports its settings as
 * updatable, and asks the workbench to re-check that enablement each time the flag changes.
 */
package com.velrator.debug.tracecompass.setting.coresight;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.services.IEvaluationService;

public class CoreSightTraceSettingsUpdatablePropertyTester extends PropertyTester {

	/**
	 * Every instance adds one more listener to the singleton setting, and none is removed here.
	 */
	public CoreSightTraceSettingsUpdatablePropertyTester() {
		// On each "traceSettingsUpdatable" change, re-evaluation of the "settings.enabled"
		// property is requested so the enablement expression calls test again.
		CoreSightTraceSetting.getInstance().addPropertyChangeListener(
				CoreSightTraceSetting.TRACE_SETTINGS_UPDATEABLE_PROP_NAME,
				event -> {
					IEvaluationService service = PlatformUI.getWorkbench()
							.getService(IEvaluationService.class);
					// Without an evaluation service, no re-evaluation is requested for that
					// change.
					if (service != null) {
						service.requestEvaluation("com.velrator.debug.tracecompass.itm.settings.enabled"); //$NON-NLS-1$
					}
				}
			);
	}
	
	@Override
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		// Only the singleton's flag decides; receiver, arguments and expected value play no part.
		return CoreSightTraceSetting.getInstance().isTraceSettingsUpdatable();
	}

}
