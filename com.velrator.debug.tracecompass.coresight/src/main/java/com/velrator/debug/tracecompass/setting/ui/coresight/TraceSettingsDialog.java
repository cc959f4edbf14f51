/*
 * Shows the CoreSight trace settings form in a JFace dialog and owns its DataBindingContext. The
 * form binds into that context when the dialog area is created. OK pushes every widget value into
 * the setting before closing, while Cancel leaves the setting untouched by the form.
 */
package com.velrator.debug.tracecompass.setting.ui.coresight;

import com.velrator.debug.tracecompass.setting.coresight.CoreSightTraceSetting;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class TraceSettingsDialog extends Dialog {

    private final DataBindingContext ctx;
    private CoreSightTraceSetting coreSightTraceSetting;

    @Override
    protected void okPressed() {
        // Must come before super.okPressed, which closes the dialog and disposes the widgets the
        // bindings read.
        ctx.updateModels();
        super.okPressed();
    }

	public TraceSettingsDialog(Shell parentShell, CoreSightTraceSetting coreSightTraceSetting) {
		super(parentShell);
		// A fresh context per dialog, so updateModels covers only this dialog's bindings.
		ctx = new DataBindingContext();
		this.coreSightTraceSetting = coreSightTraceSetting;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		final Composite container = (Composite) super.createDialogArea(parent);
		// Style 0 is SWT.NONE; the bindings are created here, so the widgets show the setting's
		// values when the dialog opens.
		new CoreSightTraceSettingsComposite(container, 0, coreSightTraceSetting, ctx);
		return container;
	}
	
    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("ARM CoreSight ITM Trace Settings");
    }

}
