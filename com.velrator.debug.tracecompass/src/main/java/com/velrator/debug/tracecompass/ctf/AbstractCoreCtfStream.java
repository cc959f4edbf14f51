package com.velrator.debug.tracecompass.ctf;

import com.velrator.debug.tracecompass.BundleUtils;
import com.velrator.debug.tracecompass.project.CtfProjectNatureHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.tracecompass.ctf.core.CTFException;

/*
 * This class implements common data handling for streams used for offline processing
 */
public abstract class AbstractCoreCtfStream {

    /**
     * The buffer capacity is the largest packet size: 8 KiB normally, 80 KiB for large data sets.
     */
    private static final int STANDARD_PACKET_SIZE = 8 * 1024;
    private static final int LARGE_PACKET_SIZE = 80 * 1024;

    private static final int CTF_MAGIC = 0xC1FC1FC1;
    private static final String CTF_UUID = "e3efb2120ba611e69a2a080027b7e62b"; //$NON-NLS-1$

    protected ByteBuffer targetBuffer;
    protected int packetSizePos;
    protected int contentSizePos;
    protected int packetTimeStampEndPos;
    protected long currentTimeStamp;
    protected int contentPosValue;
    protected int lastItmDataTimeStampPos;
    protected int eventCountInBuffer;
    private final File targetTraceFile;
    protected final int index;

    /**
     * Specify the identifier for the CoreSight source of the trace data;
     * a trace file is created in the specified folder for the CoreStream data.
     *
     * @param cpuId the numeric identifier for the source stream
     * @param ctfStreamFolder the folder holding the stream files
     * @param largeDataSet if <code>true</code>, it indicates large data volumes are expected and
     * sets ups a larger buffer size
     */
    public AbstractCoreCtfStream(int cpuId, IFolder ctfStreamFolder, boolean largeDataSet) {
        index = cpuId;
        targetTraceFile = CtfProjectNatureHelper.getStreamFile(ctfStreamFolder, cpuId);
        int bufferSize = largeDataSet ? LARGE_PACKET_SIZE : STANDARD_PACKET_SIZE;
        // All header fields and data in a packet are written little-endian.
        targetBuffer = ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.LITTLE_ENDIAN);
        addTraceCtfPacketHeader();
    }

    /**
     * Insert the header fields into the ByteBuffer
     *
     * <pre>
     * Packet header {
     *      uint32 magic;
     *      uint8_t uuid[16];
     *      uint8_t streamId;
     *      uint64 timeStampBegin;
     * };
     * Packet context {
     *      uint64 timeStampEnd;
     *      uint32 size;
     *      uint32 contentSize;
     * };
     * </pre>
     */
    public void addTraceCtfPacketHeader() {
        targetBuffer.clear();
        // Define the header of the ctf file
        targetBuffer.putInt(CTF_MAGIC);

        // Must be 32 hex digits, which give the 16 UUID bytes of the header.
        targetBuffer.put(hexStringToByteArray(CTF_UUID));
        // The stream id is the low 8 bits of cpuId.
        targetBuffer.put((byte)index);
        // currentTimeStamp is not reset between packets, so each packet begins at the previous
        // packet's end time.
        targetBuffer.putLong(currentTimeStamp); // timeStampBegin
        // Header layout: magic at 0, UUID 1-16... written as bytes 0-3 magic, 4-19 UUID, 20 stream
        // id, 21-28 begin time. End time sits at 29, size at 37 and content size at 41, so data
        // starts at 45.
        packetTimeStampEndPos = targetBuffer.position();
        // Will be set during save.
        // write dummy 64 bits for timeStampEnd.
        // The real value  will be recorded when the data has been processed
        targetBuffer.putLong(0L);
        packetSizePos = targetBuffer.position();
        // Will be set during save. Write a dummy 32 bits for size
        targetBuffer.putInt(targetBuffer.capacity()); // The real value  will be recorded when the data has been processed
        contentSizePos = targetBuffer.position();

        targetBuffer.putInt(0); // contentSize (dummy value will be fixed when the data has been processed)
    }

    /**
     * Update packet header before writing
     */
    protected void updatePacketBeforeClosing() {
        final int packetSize = targetBuffer.position();

        targetBuffer.position(packetTimeStampEndPos);
        targetBuffer.putLong(currentTimeStamp); // Set timeStampEnd

        targetBuffer.position(contentSizePos);
        // contentPosValue is a byte count and the header stores bits, so 1000 bytes becomes 8000.
        targetBuffer.putInt(contentPosValue * 8); // Set contentSize in bits

        targetBuffer.position(packetSizePos);
        targetBuffer.putInt(packetSize * 8); // Set packetSize in bits
        // The position is restored to the packet end so that flip() in writeAndResetBuffer writes
        // exactly the packet.
        targetBuffer.position(packetSize);
    }

    /**
     * Save data on buffer to the trace file and reset the buffer to start a new session
     * Insert another header so the file will be in the expected CTF format
     *
     * @param monitor progress monitor (not used)
     */
    public void writeAndResetBuffer(IProgressMonitor monitor) {
        if (eventCountInBuffer < 1) {
            // No events saved, nothing to do
            return;
        }
        //
        // There are pending events, update packet before saving
        //
        updatePacketBeforeClosing();
        // An existing file is appended to, so each packet follows the previous ones in the same
        // stream file.
        try (FileOutputStream targetStream = new FileOutputStream(targetTraceFile, targetTraceFile.exists()))
        {
            FileChannel wChannel = targetStream.getChannel();
            targetBuffer.flip();
            wChannel.write(targetBuffer);
        } catch (final IOException e) {
            BundleUtils.logException("Unable to write trace data", e); //$NON-NLS-1$
        }
        // The buffer is reset even when the write failed, so those events are dropped.
        eventCountInBuffer = 0;
        addTraceCtfPacketHeader();
    }

    /**
     * Check buffer and write to trace file if needed
     *
     * @param minSize minimum buffer size needed to hold a trace event at this point
     * @param monitor progress monitor passed on to the write
     * @throws CTFException declared for subclasses
     */
    protected void checkBufferAndWrite(final int minSize, IProgressMonitor monitor) throws CTFException {
        // The packet is flushed when the next event of minSize bytes would not fit.
        if (targetBuffer.remaining() < minSize) {
            writeAndResetBuffer(monitor);
        }
    }

    /**
     * Convert the specified string to a byte array
     * @param s hexadecimal string, two digits per byte
     * @return the decoded bytes
     */
    static byte[] hexStringToByteArray(String s) {
        // The length must be even; an odd length reads past the end of the string.
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

}
