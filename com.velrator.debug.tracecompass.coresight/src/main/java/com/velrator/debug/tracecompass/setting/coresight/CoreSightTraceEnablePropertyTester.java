/*
 * Answers enablement tests for the on-off button with the shared CoreSight setting's on-off-button
 * flag. The constructor registers a listener on that flag, and each reported change asks the
 * workbench evaluation service to re-evaluate the named property, so expressions that use it
 * refresh.
 */
package com.velrator.debug.tracecompass.setting.coresight;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.services.IEvaluationService;

/**
 * Property tester used to enable/disable on-off button
 */
public class CoreSightTraceEnablePropertyTester extends PropertyTester {

	public CoreSightTraceEnablePropertyTester() {
		CoreSightTraceSetting.getInstance().addPropertyChangeListener(
				CoreSightTraceSetting.ENABLE_ON_OFF_BUTTON_PROP_NAME, event -> {
					IEvaluationService service = PlatformUI.getWorkbench()
							.getService(IEvaluationService.class);
					if (service != null) {
						service.requestEvaluation("com.velrator.debug.tracecompass.itm.settings.enabledButton"); //$NON-NLS-1$
					}
				});
	}

	@Override
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		// Receiver, property, args and expectedValue are ignored, so each test returns only this
		// global flag.
		return CoreSightTraceSetting.getInstance().isEnableOnOffButton();
	}

}
