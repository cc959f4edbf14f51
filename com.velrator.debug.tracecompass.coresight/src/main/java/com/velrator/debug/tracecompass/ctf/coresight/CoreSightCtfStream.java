/*
 * Writes three kinds of CTF event records into the inherited stream buffer: software
 * instrumentation payloads, PC samples and overflow markers. Each record is the running timestamp,
 * then a two-byte event id, then any payload. The timestamp is cumulative, and
 * updateTimeAndOutstandingRecords adds a time delta and rewrites the stamp of the record written
 * just before it.
 */
package com.velrator.debug.tracecompass.ctf.coresight;

import com.velrator.debug.tracecompass.ctf.AbstractCoreCtfStream;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.tracecompass.ctf.core.CTFException;

class CoreSightCtfStream extends AbstractCoreCtfStream {

    private static final int SW_PACKET_CONTENT_SIZE = 15;
    /**
     * Matches the PC sample layout: 8-byte timestamp, 2-byte id and 4-byte address.
     */
    private static final int PC_SAMPLE_PACKET_CONTENT_SIZE = 14;
    private static final int OVERFLOW_PACKET_CONTENT_SIZE = 11;

    private static final short CTF_PRINT_F_EVENT_ID = 0;
    private static final short CTF_PC_SAMPLE_EVENT_ID = 1;
    private static final short CTF_OVERFLOW_EVENT_ID = 2;

    public CoreSightCtfStream(int index, IFolder ctfStreamFolder) {
        super(index, ctfStreamFolder, false);
    }

    public void addSwInstrumentEvent(IProgressMonitor monitor, byte[] bodyData) throws CTFException {
        checkBufferAndWrite(SW_PACKET_CONTENT_SIZE, monitor);
        // Remembers where this record's timestamp sits so a later time update can overwrite it.
        lastItmDataTimeStampPos = targetBuffer.position();
        targetBuffer.putLong(currentTimeStamp);
        targetBuffer.putShort(CTF_PRINT_F_EVENT_ID);
        targetBuffer.put(bodyData);
        contentPosValue = targetBuffer.position();
        eventCountInBuffer++;
    }

    public void addPcSampleEvent(IProgressMonitor monitor, int address) throws CTFException {
        checkBufferAndWrite(PC_SAMPLE_PACKET_CONTENT_SIZE, monitor);
        lastItmDataTimeStampPos = targetBuffer.position();
        targetBuffer.putLong(currentTimeStamp);
        targetBuffer.putShort(CTF_PC_SAMPLE_EVENT_ID);
        targetBuffer.putInt(address);
        contentPosValue = targetBuffer.position();
        eventCountInBuffer++;
    }

    public void addOverFlowEvent(IProgressMonitor monitor) throws CTFException {
        checkBufferAndWrite(OVERFLOW_PACKET_CONTENT_SIZE, monitor);
        lastItmDataTimeStampPos = targetBuffer.position();
        targetBuffer.putLong(currentTimeStamp);
        targetBuffer.putShort(CTF_OVERFLOW_EVENT_ID);
        contentPosValue = targetBuffer.position();
        eventCountInBuffer++;
    }

    public void updateTimeAndOutstandingRecords(long time) {
        currentTimeStamp += time;
        // Patch the timestamp of the last written event with the updated time
        if (lastItmDataTimeStampPos != 0) {
            int current = targetBuffer.position();
            targetBuffer.position(lastItmDataTimeStampPos);
            targetBuffer.putLong(currentTimeStamp);
            // The buffer position is restored so later records are appended after the existing
            // ones.
            targetBuffer.position(current);
            // Clearing the mark means the next time update does not shift this record's timestamp
            // again.
            lastItmDataTimeStampPos = 0;
        }

    }
}
