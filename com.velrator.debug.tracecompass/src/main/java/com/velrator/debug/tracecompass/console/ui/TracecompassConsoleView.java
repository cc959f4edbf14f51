package com.velrator.debug.tracecompass.console.ui;

import com.velrator.debug.tracecompass.TraceCompassInitializer;
import com.velrator.debug.tracecompass.console.LiveConsoleData;
import com.velrator.debug.tracecompass.console.LiveConsoleData.FORMAT;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * A view to show a live trace console, with one tab for each enabled port
 */
public class TracecompassConsoleView extends ViewPart implements PropertyChangeListener {

    /**
     * Key under which each tab item stores its port number, read back when the tab's text is
     * rebuilt or appended to.
     */
    private static final String INDEX_KEY = "INDEX"; //$NON-NLS-1$

    /**  The help context ID */
    private static final String HELP_CONTEXT = "com.velrator.debug.tracecompass.liveTraceConsoleContext";//$NON-NLS-1$

    private LiveConsoleData liveConsoleDataProvider = LiveConsoleData.getInstance();
    private CTabFolder tabFolder;
    private Map<CTabItem, ComboViewer> formatComboMap = new HashMap<>();
    private Map<CTabItem, Text> tabTextMap = new HashMap<>();

    /**
     * The constructor.
     */
    public TracecompassConsoleView() {
        TraceCompassInitializer.getInstance().initialize(null);
        // Paired with the removal in dispose(), so the provider stops calling a view that is gone.
        liveConsoleDataProvider.addPropertyChangeListener(this);
    }

    /**
     * Each entry is an int length followed by that many payload bytes. An entry may be empty.
     */
    private String getTextData(ByteBuffer dataBuffer, FORMAT format) {
        final StringBuilder builder = new StringBuilder();
        // Each entry is a length followed by that many data bytes
        while (dataBuffer.hasRemaining()) {
            final byte[] data = new byte[dataBuffer.getInt()];
            dataBuffer.get(data);
            builder.append(getFormattedValue(data, format));
        }
        return builder.toString();
    }

    /**
     * This is a callback that will allow us to create the viewer and initialise it.
     */
    @Override
    public void createPartControl(Composite parent) {
        tabFolder = new CTabFolder(parent, SWT.BORDER);
        tabFolder.setLayoutData(GridData.FILL_BOTH);
        // This replaces the folder created just above and sets up its context-sensitive help, so
        // the listener below is attached to the rebuilt folder.
        updateTabs(liveConsoleDataProvider.getLiveDataPorts()); // Update tab folder when opening view

        tabFolder.addSelectionListener(selectionAdapter);
    }

    private ISelectionChangedListener selectionChangedListener = event -> {
        if (tabFolder.getSelection() == null) {
            return;
        }
        // The combo control's data holds the port number set in updateTabs. The saved format
        // applies to that port and the selected tab is then redrawn in it.
        final int index = (int) ((ComboViewer)event.getSource()).getControl().getData();
        FORMAT selectedFormat = (FORMAT) ((StructuredSelection)event.getSelection()).getFirstElement();
        liveConsoleDataProvider.saveFormat(index, selectedFormat);
        setFullText(tabFolder.getSelection());
    };

    /**
     * Populate the tabs with the specified ports;
     * the specified array holds 1 for each enabled port, with the last element standing for port 0
     * @param ports the enabled flags of the ports
     */
    private void updateTabs(int[] ports) {
        // Remove selection listeners from combos
        for (final CTabItem item : tabFolder.getItems()) {
            // The shared listener is detached before the old folder and its combos are disposed.
            final ComboViewer combo = formatComboMap.get(item);
            if (combo != null) {
                combo.removeSelectionChangedListener(selectionChangedListener);
            }
        }
        // Recreate the folder
        final Composite parent = tabFolder.getParent();
        tabFolder.removeSelectionListener(selectionAdapter);
        tabFolder.dispose();
        tabFolder = new CTabFolder(parent, SWT.BORDER);
        tabFolder.setLayoutData(GridData.FILL_BOTH);
        tabFolder.addSelectionListener(selectionAdapter);
        PlatformUI.getWorkbench().getHelpSystem().setHelp(tabFolder, HELP_CONTEXT);
        // Both maps are keyed by tab items of the old folder, which are now disposed.
        formatComboMap.clear();
        tabTextMap.clear();

        // The array is walked backwards so tabs are created in ascending port order. For example,
        // {0, 1, 0, 1} gives tabs for port 0 (i = 3) and port 2 (i = 1).
        for (int i = ports.length - 1; i >= 0; --i) {
            if (ports[i] == 1) {
                final CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
                final int index = ports.length - i - 1;
                tabItem.setText(Messages.CoreSightItmTraceConsoleView_Port_text + Integer.toString(index));
                tabItem.setData(INDEX_KEY, index);
                final Composite composite = new Composite(tabFolder, SWT.NONE);
                composite.setLayout(new GridLayout(1, false));
                final Composite formatComposite = new Composite(composite, SWT.NONE);
                formatComposite.setLayout(new GridLayout(1, false));
                formatComposite.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
                final ComboViewer formatSelection = new ComboViewer(formatComposite, SWT.READ_ONLY);
                formatSelection.getControl().setLayoutData(new GridData(GridData.END, SWT.NONE, true, false));
                // The port number is stored on the combo control so the shared selection listener
                // can tell which port's format changed.
                formatSelection.getControl().setData(index);
                formatSelection.setContentProvider(new ArrayContentProvider());
                formatSelection.setLabelProvider(new LabelProvider() {
                    @Override
                    public String getText(Object element) {
                        return ((FORMAT) element).getText();
                    }
                });
                formatSelection.setInput(FORMAT.values());
                // Shows the format last saved for this port, so a choice survives rebuilding the
                // tabs.
                formatSelection.setSelection(new StructuredSelection(liveConsoleDataProvider.getFormat(index)));
                formatSelection.addSelectionChangedListener(selectionChangedListener);

                formatComboMap.put(tabItem, formatSelection);
                final Text text = new Text(composite, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
                text.addKeyListener(new KeyAdapter() {
                    @Override
                    public void keyPressed(KeyEvent e) {
                        // disable typing in associated text control
                        e.doit = false;
                    }
                });
                text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
                tabTextMap.put(tabItem, text);
                tabItem.setControl(composite);
            }
        }
        // The folder selects no tab by itself, so the first port's tab is selected. No tab is
        // selected when no port is enabled.
        if (tabFolder.getItemCount() > 0) {
            tabFolder.setSelection(0);
        }
        if (tabFolder.getSelection() != null) {
            setFullText(tabFolder.getSelection());
        }
        parent.layout();
    }

    /**
     * Passing the focus request to the viewer's control.
     */
    @Override
    public void setFocus() {
        tabFolder.setFocus();
    }

    @Override
    public void dispose() {
        super.dispose();
        liveConsoleDataProvider.removePropertyChangeListener(this);
    }

    private SelectionAdapter selectionAdapter = new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
            if (tabFolder.getSelection() == null) {
                return;
            }
            setFullText(tabFolder.getSelection());
        }
    };

    /**
     * Update the text in the tab; called when the selected console tab or its format changes, or the tabs are rebuilt.
     *
     * @param selectedTabItem Selected Console Tab
     */
    private void setFullText(CTabItem selectedTabItem) {
        // A tab missing from the map has no console text, so nothing is drawn.
        final Text text = tabTextMap.get(selectedTabItem);
        if (text == null) {
            return;
        }

        final int selectedPort = (int)selectedTabItem.getData(INDEX_KEY);
        final FORMAT selectedFormat = liveConsoleDataProvider.getFormat(selectedPort);
        final ByteBuffer data = liveConsoleDataProvider.getFullData(selectedPort);
        text.setText(getTextData(data, selectedFormat));
        // Scrolls to the last line so the newest output is visible.
        text.setTopIndex(text.getLineCount() - 1);
    }

    /**
     * @param data binary data buffer, which is formatted into human output
     * @param format the format used to decode the data
     * @return formatted string after decoding binary data
     */
    private static String getFormattedValue(final byte[] data, FORMAT format) {
        final StringBuilder builder = new StringBuilder();
        // In ASCII mode a zero byte or an empty record prints nothing, and only the first byte is
        // shown. Masking with 0xFF maps a negative byte to 0-255, so -23 becomes char 233.
        if (format == FORMAT.ASCII && data.length > 0 && data[0] != 0) {
            final char charData = (char)(data[0] & 0xFF);
            builder.append(String.valueOf(charData));
        } else if (format == FORMAT.RAW) {
            if (data.length == 1) {
                // A single byte is printed signed, so 0xFF gives "-1".
                builder.append(Byte.toString(data[0]));
            } else {
                // Multi-byte values are little-endian, so {0x34, 0x12} prints 4660. Lengths other
                // than 1, 2 or 4 produce only the tab separator.
                final ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                if (data.length == 2) {
                    builder.append(Short.toString(buffer.getShort()));
                } else if (data.length == 4) {
                    builder.append(Integer.toString(buffer.getInt()));
                }
            }
            builder.append("\t"); // Separate consecutive raw values //$NON-NLS-1$
        }
        return builder.toString();
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Events can arrive before the view's controls exist or after they are disposed.
        if (tabFolder == null || tabFolder.isDisposed()) {
            return;
        }
        if (LiveConsoleData.LIVE_DATA_PORTS_PROP_NAME.equals(event.getPropertyName())) {
            updateTabs((int[])event.getNewValue());
        } else if (LiveConsoleData.PORT_PROP_NAME.equals(event.getPropertyName())) {
            // The update runs on the UI thread, and the caller waits until the text has been
            // updated.
            Display.getDefault().syncExec(() -> updateConsoleText(event));
        } else if (LiveConsoleData.CLEAR_TEXT.equals(event.getPropertyName())) {
            Display.getDefault().asyncExec(() -> {
                // Clear console text area if there is a new trace file name
                for (final CTabItem item : tabFolder.getItems()) {
                    tabTextMap.get(item).setText(""); //$NON-NLS-1$
                }
            });
        }
    }

    /**
     * Update the console text tab with new data, normally called when new data is read by liveConsoleDataProvider
     *
     * @param event Property change event containing liveDatum
     */
    private void updateConsoleText(PropertyChangeEvent event) {
        if (tabFolder.getSelection() == null) {
            return;
        }

        final CTabItem selectedTabItem = tabFolder.getSelection();
        final List<byte[]> newData = (List<byte[]>)event.getNewValue();
        final int selectedPort = (int)selectedTabItem.getData(INDEX_KEY);
        final FORMAT selectedFormat = liveConsoleDataProvider.getFormat(selectedPort);
        final StringBuilder builder = new StringBuilder();
        // append all the live data retrieved for the currently selected tab
        for (final byte[] newDataItem : newData) {
            // The first byte of each item is the port number and the rest is the payload. Only
            // items for the selected tab's port are shown here. Other tabs are redrawn from full
            // data when they are selected. Null items, which the provider skips, are skipped too.
            if (newDataItem != null && selectedPort == newDataItem[0]) {
                builder.append(getFormattedValue(Arrays.copyOfRange(newDataItem, 1, newDataItem.length), selectedFormat));
            }
        }

        final String textToAppend = builder.toString();
        if (!textToAppend.isEmpty()) {
            // Append data into text area of selected tab
            final Text text = tabTextMap.get(selectedTabItem);
            // If appending would go past the widget's text limit, the whole text is rebuilt from
            // the provider's full data instead.
            if (text.getText().length() + textToAppend.length() > text.getTextLimit()) {
                final ByteBuffer data = liveConsoleDataProvider.getFullData(selectedPort);
                text.setText(getTextData(data, selectedFormat));
            } else {
                text.append(textToAppend);
            }
        }
    }
}
