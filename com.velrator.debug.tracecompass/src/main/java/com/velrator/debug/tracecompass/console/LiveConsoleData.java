/*
 * Singleton model holding the text of up to 32 data ports, received as decoded console entries
 * through consoleDataUpdated and read back through getFullData. Each port has a fixed-size byte
 * buffer of length-prefixed records, and the oldest records are dropped when a new one does not
 * fit. A display format for each port is kept as ordinals in an instance-scope preference node.
 * The set of live ports is merged from per-source arrays, and changes are announced as property
 * changes.
 */
package com.velrator.debug.tracecompass.console;

import com.velrator.cdt.core.common.ObservableModel;
import com.velrator.debug.tracecompass.BundleUtils;
import com.velrator.debug.tracecompass.ctf.ICtfTraceDecoder;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Static data model of the text coming in the data ports. All Views that
 * need to read the console text read it from the model.
 */
public class LiveConsoleData extends ObservableModel implements ICtfTraceDecoder.IConsoleDataListener {

    /**
     * Preference key under which the port formats are stored as one ordinal byte per port.
     */
    private static final String INDEX_KEY = "INDEX";

    public enum FORMAT {
        ASCII("ASCII"),
        RAW("RAW");

        private final String text;

        FORMAT(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    private static final IEclipsePreferences preference =
            InstanceScope.INSTANCE.getNode("com.velrator.debug.tracecompass.dataports.format");

    /**
     * Created eagerly at class load, so the stored formats are read then.
     */
    private static LiveConsoleData instance = new LiveConsoleData();
    public static final int MAX_DATA_PORT = 32;
    public static final String CLEAR_TEXT = "traceFileName";
    public static final String PORT_PROP_NAME = "port";

    /**
     * A 32-slot array of port flags for each source id; getLiveDataPorts merges all of them.
     */
    private Map<String, int[]> liveDataPorts = new HashMap<>();

    /**
     * 102400 bytes per port buffer, counting each record's 4-byte length prefix.
     */
    private static final int MAX_BUFFER_SIZE = 100 * 1024;
    public static final String LIVE_DATA_PORTS_PROP_NAME = "liveDataPorts";

    /**
     * Buffer used to store each data port text
     */
    private ByteBuffer[] portValues = new ByteBuffer[MAX_DATA_PORT];

    private FORMAT[] formatForPorts = new FORMAT[MAX_DATA_PORT];

    private int port;

    /**
     * Static method to get a reference to the singleton instance.
     *
     * @return the instance
     */
    public static LiveConsoleData getInstance() {
        return instance;
    }

    /**
     * Int port last updated
     *
     * @return the port
     */
    public int getPort() {
        return port;
    }

    /**
     * Constructor is private for singleton
     */
    private LiveConsoleData() {
        loadFormatIndex();
    }

    private void loadFormatIndex() {
        // Without a stored value, the default of MAX_DATA_PORT zero bytes gives every port the
        // first constant, ASCII; each stored byte is used as an ordinal into FORMAT.values().
        byte[] index = preference.getByteArray(INDEX_KEY, new byte[MAX_DATA_PORT]);
        FORMAT[] values = FORMAT.values();
        for (int i=0; i<index.length; i++) {
            formatForPorts[i] = values[index[i]];
        }
    }

    public void saveFormat(int portIndex, FORMAT value) {
        // Rewrites the ordinals of all ports, not only the changed one, and flushes so the choice
        // is persisted; a failed flush is only logged.
        formatForPorts[portIndex] = value;
        byte[] index = new byte[formatForPorts.length];
        for (int i=0; i<index.length; i++) {
            index[i] = (byte) formatForPorts[i].ordinal();
        }
        preference.putByteArray(INDEX_KEY, index);
        try {
            preference.flush();
        } catch (BackingStoreException e) {
            BundleUtils.logException("Unable to save perference", e);
        }
    }


    @Override
    public void consoleDataUpdated(List<byte[]> newData) {
        for(byte[] newDataEntry: newData) {
            if (newDataEntry == null || newDataEntry.length < 1) {
                continue;
            }
            // The first byte of each entry is the port number; entries with no bytes or a port
            // outside 0 to 31 are skipped.
            int entryPort = newDataEntry[0];
            if (entryPort < 0 || entryPort >= MAX_DATA_PORT) {
                continue;
            }
            port = entryPort;
            // Buffers are allocated on first use and stay in write mode, with position marking the
            // end of the stored records.
            if ( portValues[port] == null) {
                portValues[port] = ByteBuffer.allocateDirect(MAX_BUFFER_SIZE);
            }

            byte[] data = newDataEntry;
            int maxPayloadLength = MAX_BUFFER_SIZE - Integer.BYTES;
            // The payload drops the port byte and is capped so that one record plus its prefix
            // fits in an empty buffer.
            byte[] payloadData = Arrays.copyOfRange(data, 1, Math.min(data.length, 1 + maxPayloadLength));
            synchronized (this) {
                int newDataSize = Integer.BYTES + payloadData.length;
                if (portValues[port].remaining() < newDataSize ) {
                    // Drop the oldest entries until the new data fits
                    int currentPosition = portValues[port].position();
                    portValues[port].rewind();
                    // Skips whole records from the front until at least newDataSize bytes are
                    // freed or every stored record is passed. Example: at position 102390, a
                    // 20-byte payload needs 24 bytes; a first record of 100 bytes ends at 104, so
                    // 104 bytes go and position becomes 102286.
                    while (portValues[port].position() < newDataSize
                            && portValues[port].position() < currentPosition) {
                        int length = portValues[port].getInt();
                        portValues[port].position(portValues[port].position() + length);
                    }
                    int deletedBytes = portValues[port].position();
                    // compact moves the bytes after the dropped records to the front, and position
                    // is then reset to the end of the surviving records.
                    portValues[port].compact();
                    portValues[port].position(currentPosition - deletedBytes);
                }
                // Each record is its length followed by its bytes, which is the layout readers of
                // getFullData must parse.
                portValues[port].putInt(payloadData.length);
                portValues[port].put(payloadData);
            }
        }
        // Fired once per call with the whole batch, even if every entry was skipped.
        firePropertyChange(PORT_PROP_NAME, null, newData);
    }

    public ByteBuffer getFullData(int index) {
        synchronized(this){
            if ( portValues[index] == null) {
                portValues[index] = ByteBuffer.allocateDirect(MAX_BUFFER_SIZE);
            }
            // Returns a read-only view over the shared content, flipped to span from the start to
            // the end of the stored records, leaving the model's own position untouched.
            return portValues[index].asReadOnlyBuffer().flip();
        }
    }

    /**
     * Display format of a data port
     *
     * @return the format of the given port
     */
    public FORMAT getFormat(int index) {
        return formatForPorts[index];
    }

    /**
     * This is called by the Clear text action to clear console text and notify
     * console view that text has been cleared
     */
    public void clearConsoleText() {
        synchronized(this){
            for(ByteBuffer portValue :portValues) {
                if (portValue != null) {
                    // clear only resets position and limit, so readers then see an empty buffer
                    // and later writes overwrite the old bytes.
                    portValue.clear();
                }
            }
        }
        firePropertyChange(CLEAR_TEXT, null, "");
    }

    public int[] getLiveDataPorts() {
        int[] result = new int[MAX_DATA_PORT];
        for (int[] value : liveDataPorts.values()) {
            for (int i=0; i<MAX_DATA_PORT; i++) {
                // A port counts as live if any source flags it; the values are OR-ed bit by bit.
                result[i] |= value[i];
            }
        }
        return result;
    }

    public void setActiveListPort(int[] port, String sourceId) {
        // Copying into a fresh 32-slot array leaves any ports beyond a shorter input at zero; a
        // later call with the same sourceId replaces its entry.
        int[] values = new int[MAX_DATA_PORT];
        for (int i=0; i<port.length; i++) {
            values[i] = port[i];
        }
        liveDataPorts.put(sourceId, values);
        firePropertyChange(LIVE_DATA_PORTS_PROP_NAME, null, getLiveDataPorts());
    }

}
