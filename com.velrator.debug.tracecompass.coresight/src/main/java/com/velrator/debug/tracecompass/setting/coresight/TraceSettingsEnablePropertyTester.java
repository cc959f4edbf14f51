package com.velrator.debug.tracecompass.setting.coresight;

import org.eclipse.core.expressions.PropertyTester;

/**
 * Property tester used to enable/disable trace settings button.
 */
public class TraceSettingsEnablePropertyTester extends PropertyTester {

	@Override
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		// No listener is registered here, so a new flag value shows only when the expression is
		// re-evaluated.
		return CoreSightTraceSetting.getInstance().isEnableSettingsButton();
	}

}
