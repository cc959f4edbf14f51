/*
 * Builds the form for CoreSight ITM trace settings. It has four SWT groups of check boxes and
 * read-only combos, and each control is bound through the shared DataBindingContext to a property
 * of one CoreSightTraceSetting bean. Every binding copies the model into its widget right away,
 * because it uses the default strategy. It writes widget values back only on request, so the model
 * changes only when the context's owner calls updateModels. The port and privilege check boxes are
 * kept in field arrays. Each binding's converter uses them to rebuild the whole int array from all
 * boxes, and its doSet uses them to find which array slot feeds its own box.
 */
package com.velrator.debug.tracecompass.setting.ui.coresight;

import com.velrator.debug.tracecompass.setting.coresight.CoreSightTraceSetting;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.UpdateValueStrategy;
import org.eclipse.core.databinding.beans.typed.BeanProperties;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.databinding.swt.ISWTObservableValue;
import org.eclipse.jface.databinding.swt.typed.WidgetProperties;
import org.eclipse.jface.databinding.viewers.typed.ViewerProperties;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class CoreSightTraceSettingsComposite extends Composite
{
	
    /**
     * The bean behind every widget here; each binding reads its starting value from this bean as
     * soon as the binding is created.
     */
    private final CoreSightTraceSetting coreSightTraceSetting;
    /**
     * Supplied by the owner, and every binding made here is registered in it, so its updateModels
     * call is the only thing that pushes edits into the setting.
     */
    private final DataBindingContext ctx;

	public CoreSightTraceSettingsComposite(Composite parent, int style, CoreSightTraceSetting coreSightTraceSetting, DataBindingContext ctx) {
		super(parent, style);
        this.ctx = ctx;
		this.coreSightTraceSetting = coreSightTraceSetting;
		
        // Makes the composite fill its parent's grid cell in both directions.
        setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// Widgets take their initial values from the setting during this call, when each binding
		// is created.
		fillControls();
	}
	
	private void fillControls() {
		// Two equal columns, and the call order below decides where each group lands: PC sampling
		// at top left, trace events on the right spanning two rows, timestamps at bottom left, and
		// ITM ports across both columns underneath. Reordering these calls changes that placement.
		setLayout(new GridLayout(2, true));
		fillPcSamplingControls();
		fillTraceEventsControls();
		fillTimestampControls();
		fillItmControls();		
	}
	
    /**
     * Indexed by port number, so portButtonsList[0] is port 0; it is filled in fillItmControls and
     * read by every port binding's converter and doSet.
     */
    private Button[] portButtonsList = new Button[32];
    /**
     * One box per block of eight ports: index 0 covers ports 7..0 and index 3 covers ports 31..24.
     */
    private Button[] priviledgeButtonsList = new Button[4];
    
	private void fillItmControls() {
		Group itmPorts = new Group(this, SWT.NONE);
		itmPorts.setText(Messages.CoreSightTraceSettingsComposite_ports);
		final GridData gridData = new GridData(SWT.FILL, SWT.NONE, true, false);
		gridData.horizontalSpan = 2;
		itmPorts.setLayoutData(gridData);
		itmPorts.setLayout(new GridLayout(2, false));
        
		Label enabledPorts = new Label(itmPorts, SWT.NONE);
		enabledPorts.setText(Messages.CoreSightTraceSettingsComposite_enable_ports);
		enabledPorts.setLayoutData(new GridData());
		
		Composite ports = new Composite(itmPorts, SWT.NONE);
		// Four equal columns, so the four groups of eight ports sit in one row.
		ports.setLayout(new GridLayout(4, true));
		ports.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
        // The counter i is shared with the inner loop. Each outer pass starts at the top port of a
        // group and the inner loop steps i down eight times. The i++ below and the outer i-- then
        // leave it on the top port of the next group, which gives the groups 31..24, 23..16, 15..8
        // and 7..0.
        for(int i = portButtonsList.length - 1 ; i >= 0; i--) {
        	
        	final Composite group = new Composite(ports, SWT.NONE);
        	// Ten columns: the high-port label, eight check boxes and the low-port label.
        	group.setLayout(new GridLayout(10, false));
        	group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        	
            Label pre = new Label(group, SWT.NONE);
            pre.setText(Integer.toString(i));
            pre.setLayoutData(new GridData(SWT.FILL, SWT.NONE, false, false));
            
            // Boxes are created from the highest port down, so the first group shows ports 31, 30,
            // ... 24 from left to right.
            for(int j = 0; j < 8; j++, i--) { 
            	
            	portButtonsList[i] = new Button(group, SWT.CHECK);
            	portButtonsList[i].setLayoutData(new GridData(SWT.BEGINNING, SWT.NONE, false, false));
                // All 32 bindings observe the same whole-array property. The converter ignores the
                // single box value and rebuilds the full array from every box, so every binding
                // writes the same array whichever one updates the model last.
                ctx.bindValue(
                		WidgetProperties.widgetSelection().observe(portButtonsList[i]), 
                		BeanProperties.value(CoreSightTraceSetting.DATA_OUTPUT_PORTS_PROP_NAME).observe(coreSightTraceSetting),
                		new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST) {
							// Example: if only ports 0 and 31 are checked, result[31] and
							// result[0] are 1 and every other slot is 0.
							public Object convert(Object value) {
								// the model array holds the highest port first
								int result[] = new int[portButtonsList.length];
								int reverseIndex = portButtonsList.length - 1;
								for (int i = 0; i < portButtonsList.length; i++)
								{
								    result[reverseIndex - i] = portButtonsList[i].getSelection() ? 1 : 0;
								}
								return result;
							}
                 },
                 new UpdateValueStrategy()
                 {
                     @Override
                     protected IStatus doSet(IObservableValue observableValue,
                     		Object value) {
                    	 
                          // The observable wraps one of the port boxes, and that widget decides
                          // which array slot is read.
                          Button button = (Button)((ISWTObservableValue) observableValue).getWidget();
                          // Expects the model to hold an int[] in the same highest-first order;
                          // only a 1 checks the box.
                          int[] values = (int[])value;
          				for (int i = 0; i < portButtonsList.length; i++)
        				{
          					if (portButtonsList[i] == button) {
          	                     // Button i reads slot length-1-i, so with a 32-entry array port 0
          	                     // reads values[31] and port 31 reads values[0].
          	                     return super.doSet(observableValue, values[values.length - 1 - i] == 1);
          					}
        				}
          				// Reached only when the widget is not one of the port boxes; the box is
          				// then cleared.
          				return super.doSet(observableValue, false);
                     }
                 });
            }
            // step back to the last port of this group
            i++;
            Label post = new Label(group, SWT.NONE);
            // After the step back, i is the lowest port of the group just built, for example 24
            // for the first group.
            post.setText(Integer.toString(i));
            post.setLayoutData(new GridData(SWT.BEGINNING, SWT.NONE, false, false));
        }
        
        Label priviledgePorts = new Label(itmPorts, SWT.NONE);
        priviledgePorts.setText(Messages.CoreSightTraceSettingsComposite_privilege);
        priviledgePorts.setLayoutData(new GridData());
		
		Composite priviledgeComposite = new Composite(itmPorts, SWT.NONE);
		// One equal cell per block of eight ports, with the highest block first.
		priviledgeComposite.setLayout(new GridLayout(4, true));
		priviledgeComposite.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
        
        for(int i = priviledgeButtonsList.length - 1 ; i >= 0; i--) {
        	
        	final Composite group = new Composite(priviledgeComposite, SWT.NONE);
        	group.setLayout(new GridLayout(2, false));
        	group.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
        	
        	priviledgeButtonsList[i] = new Button(group, SWT.CHECK);
        	priviledgeButtonsList[i].setLayoutData(new GridData(SWT.BEGINNING, SWT.NONE, false, false));
            // Same whole-array scheme as the port bindings, but with a four-entry array: result[0]
            // is the box for ports 31..24 and result[3] is the box for ports 7..0.
            ctx.bindValue(
            		WidgetProperties.widgetSelection().observe(priviledgeButtonsList[i]), 
            		BeanProperties.value(CoreSightTraceSetting.ITM_PRIVILEDGE_PORTS_PROP_NAME).observe(coreSightTraceSetting),
            		new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST) {
							public Object convert(Object value) {
								int result[] = new int[priviledgeButtonsList.length];
								int reverseIndex = priviledgeButtonsList.length - 1;
								for (int i = 0; i < priviledgeButtonsList.length; i++)
								{
								    result[reverseIndex - i] = priviledgeButtonsList[i].getSelection() ? 1 : 0;
								}
								return result;
							}
             },
             new UpdateValueStrategy()
             {
                 @Override
                 protected IStatus doSet(IObservableValue observableValue,
                 		Object value) {
                	 
                      Button button = (Button)((ISWTObservableValue) observableValue).getWidget();
                      int[] values = (int[])value;
      				for (int i = 0; i < priviledgeButtonsList.length; i++)
    				{
      					if (priviledgeButtonsList[i] == button) {
      	                     // Box i reads values[length-1-i]; with four entries, box 3 (ports
      	                     // 31..24) reads values[0].
      	                     return super.doSet(observableValue, values[values.length - 1 - i] == 1);
      					}
    				}
      				return super.doSet(observableValue, false);
                 }
             });
            
            Label post = new Label(group, SWT.NONE);
            // Port range covered by box i; for i = 2 this gives from = 23 and to = 16, matching
            // the second port group above.
            int from = (i + 1) * 8 - 1;
            int to = i * 8;
            post.setText(Messages.CoreSightTraceSettingsComposite_port_label + Integer.toString(from) + ".." + Integer.toString(to));
            post.setLayoutData(new GridData(SWT.BEGINNING, SWT.NONE, false, false));
        }
        
	}

	private void fillTimestampControls() {
		Group timestamps = new Group(this, SWT.NONE);
		timestamps.setText(Messages.CoreSightTraceSettingsComposite_timestamp);
		timestamps.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		timestamps.setLayout(new GridLayout(2, false));
        
        Button enableTimestamps = new Button(timestamps, SWT.CHECK);
        enableTimestamps.setText(Messages.CoreSightTraceSettingsComposite_enable_prescaler);
        // The enable flag is shown from the model at once but written back only on updateModels.
        ctx.bindValue(
        		WidgetProperties.widgetSelection().observe(enableTimestamps), 
        		BeanProperties.value(CoreSightTraceSetting.ENABLE_TIMESTAMP_PROP_NAME).observe(coreSightTraceSetting),
        		new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST), 
        		new UpdateValueStrategy());
        // Spans both columns so that the prescaler label and combo form their own row below it.
        final GridData gridData = new GridData(SWT.FILL, SWT.NONE, true, false);
        gridData.horizontalSpan = 2;
        enableTimestamps.setLayoutData(gridData);
        
        Label prescaler = new Label(timestamps, SWT.NONE);
        prescaler.setText(Messages.CoreSightTraceSettingsComposite_prescaler);
        prescaler.setLayoutData(new GridData());
        // Read-only, so only the listed items can be picked.
        ComboViewer prescalerCombo = new ComboViewer(timestamps, SWT.READ_ONLY);
        prescalerCombo.getControl().setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
                                                 
        prescalerCombo.setContentProvider(new ArrayContentProvider());
        prescalerCombo.setLabelProvider(new LabelProvider());
        // The plain LabelProvider shows each item through toString, and the selection value is the
        // item object itself.
        prescalerCombo.setInput(CoreSightTraceSetting.PRESCALER_ITEMS);
        // The model property must hold an element equal to one of PRESCALER_ITEMS for the combo to
        // show a selection; the chosen item is written back on updateModels.
        ctx.bindValue(
        		ViewerProperties.singleSelection().observe(prescalerCombo),
        		BeanProperties.value(CoreSightTraceSetting.TIMESTAMP_SCALER_PROP_NAME).observe(coreSightTraceSetting),
        		new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST), 
        		new UpdateValueStrategy());
	}

	private void fillTraceEventsControls() {
		Group traceEvents = new Group(this, SWT.NONE);
		traceEvents.setText(Messages.CoreSightTraceSettingsComposite_events);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Spans two rows so the event boxes sit beside both the sampling group and the timestamp
		// group.
		data.verticalSpan = 2;
		traceEvents.setLayoutData(data);
		traceEvents.setLayout(new GridLayout(2, true));
        
        Button enableTraceCpi = new Button(traceEvents, SWT.CHECK);
        enableTraceCpi.setText(Messages.CoreSightTraceSettingsComposite_cpi);
        // Each event box is disabled, so it only shows the model value. Because it stays bound,
        // updateModels still writes its selection back to the model.
        enableTraceCpi.setEnabled(false);
        ctx.bindValue(
        		WidgetProperties.widgetSelection().observe(enableTraceCpi), 
        		BeanProperties.value(CoreSightTraceSetting.ENABLE_TRACE_CPI_PROP_NAME).observe(coreSightTraceSetting),
        		new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST), 
        		new UpdateValueStrategy());
        enableTraceCpi.setLayoutData(new GridData());
        
        Button enableTraceExc = new Button(traceEvents, SWT.CHECK);
        enableTraceExc.setText(Messages.CoreSightTraceSettingsComposite_exc);
        enableTraceExc.setEnabled(false);
        ctx.bindValue(
        		WidgetProperties.widgetSelection().observe(enableTraceExc), 
        		BeanProperties.value(CoreSightTraceSetting.ENABLE_TRACE_EXC_PROP_NAME).observe(coreSightTraceSetting),
        		new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST), 
        		new UpdateValueStrategy());
        enableTraceExc.setLayoutData(new GridData());

        Button enableTraceSleep = new Button(traceEvents, SWT.CHECK);
        enableTraceSleep.setText(Messages.CoreSightTraceSettingsComposite_sleep);
        enableTraceSleep.setEnabled(false);
        ctx.bindValue(
        		WidgetProperties.widgetSelection().observe(enableTraceSleep), 
        		BeanProperties.value(CoreSightTraceSetting.ENABLE_TRACE_SLEEP_PROP_NAME).observe(coreSightTraceSetting),
        		new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST), 
        		new UpdateValueStrategy());
        enableTraceSleep.setLayoutData(new GridData());

        Button enableTraceLsu = new Button(traceEvents, SWT.CHECK);
        enableTraceLsu.setText(Messages.CoreSightTraceSettingsComposite_lsu);
        enableTraceLsu.setEnabled(false);
        ctx.bindValue(
        		WidgetProperties.widgetSelection().observe(enableTraceLsu), 
        		BeanProperties.value(CoreSightTraceSetting.ENABLE_TRACE_LSU_PROP_NAME).observe(coreSightTraceSetting),
        		new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST), 
        		new UpdateValueStrategy());
        enableTraceLsu.setLayoutData(new GridData());

        Button enableTraceFold = new Button(traceEvents, SWT.CHECK);
        enableTraceFold.setText(Messages.CoreSightTraceSettingsComposite_fold);
        enableTraceFold.setEnabled(false);
        ctx.bindValue(
        		WidgetProperties.widgetSelection().observe(enableTraceFold), 
        		BeanProperties.value(CoreSightTraceSetting.ENABLE_TRACE_FOLD_PROP_NAME).observe(coreSightTraceSetting),
        		new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST), 
        		new UpdateValueStrategy());
        enableTraceFold.setLayoutData(new GridData());

        Button enableTraceExetrc = new Button(traceEvents, SWT.CHECK);
        enableTraceExetrc.setText(Messages.CoreSightTraceSettingsComposite_exetrc);
        enableTraceExetrc.setEnabled(false);
        ctx.bindValue(
        		WidgetProperties.widgetSelection().observe(enableTraceExetrc), 
        		BeanProperties.value(CoreSightTraceSetting.ENABLE_TRACE_EXE_TRC_PROP_NAME).observe(coreSightTraceSetting),
        		new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST), 
        		new UpdateValueStrategy());
        enableTraceExetrc.setLayoutData(new GridData());
	}

	private void fillPcSamplingControls() {
		Group pcSampling = new Group(this, SWT.NONE);
		pcSampling.setText(Messages.CoreSightTraceSettingsComposite_sampling);
		pcSampling.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		pcSampling.setLayout(new GridLayout(2, false));
		
        Button enablePcSample = new Button(pcSampling, SWT.CHECK);
        enablePcSample.setText(Messages.CoreSightTraceSettingsComposite_enable_resolution);
        ctx.bindValue(
        		WidgetProperties.widgetSelection().observe(enablePcSample), 
        		BeanProperties.value(CoreSightTraceSetting.ENABLE_PC_SAMPLING_PROP_NAME).observe(coreSightTraceSetting),
        		new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST), 
        		new UpdateValueStrategy());
        // Spans both columns so the resolution label and combo form the next row.
        final GridData gridData = new GridData(SWT.FILL, SWT.NONE, true, false);
        gridData.horizontalSpan = 2;
        enablePcSample.setLayoutData(gridData);
        
        Label resolution = new Label(pcSampling, SWT.NONE);
        resolution.setText(Messages.CoreSightTraceSettingsComposite_resolution);
        resolution.setLayoutData(new GridData());
        ComboViewer resolutionCombo = new ComboViewer(pcSampling, SWT.READ_ONLY);
        resolutionCombo.getControl().setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));

        resolutionCombo.setContentProvider(new ArrayContentProvider());
        resolutionCombo.setLabelProvider(new LabelProvider());
        resolutionCombo.setInput(CoreSightTraceSetting.SAMPLE_RESOLUTION_ITEMS);
        // Same pattern as the prescaler combo: the model value must match one of
        // SAMPLE_RESOLUTION_ITEMS to appear selected.
        ctx.bindValue(
        		ViewerProperties.singleSelection().observe(resolutionCombo),
        		BeanProperties.value(CoreSightTraceSetting.SAMPLE_RESOLUTION_PROP_NAME).observe(coreSightTraceSetting),
        		new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST), 
        		new UpdateValueStrategy());
	}

}
