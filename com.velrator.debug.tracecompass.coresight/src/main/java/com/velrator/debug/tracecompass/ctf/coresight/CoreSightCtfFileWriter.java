/*
 * Decodes a raw trace byte stream read from a socket into CTF events and a live console feed.
 * processRead peeks at the header byte at the buffer's position, classifies it with the
 * isCurrentByte tests, and the matching branch either skips the packet or hands its time, PC
 * address or software payload to coreCtfStream. Software instrument payloads are also queued in
 * swInstrumentData, which a separate presentation job drains and passes to registered console
 * listeners. The setting fields are filled only by updateSettingsForCollection, so it has to run
 * before decoding starts. The end of the collection job cancels the presentation job, and a
 * presentation job ending with an OK result cancels collection.
 */
package com.velrator.debug.tracecompass.ctf.coresight;

import com.velrator.debug.tracecompass.BundleUtils;
import com.velrator.debug.tracecompass.ctf.AbstractCtfFileFileWriter;
import com.velrator.debug.tracecompass.ctf.ICtfTraceDecoder;
import com.velrator.debug.tracecompass.debug.SymbolAddressHandler;
import com.velrator.debug.tracecompass.setting.coresight.CoreSightTraceSetting;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.tracecompass.ctf.core.CTFException;

public class CoreSightCtfFileWriter extends AbstractCtfFileFileWriter {

	/**
	 * Header values of the multi-byte timestamp packets; each has a zero low nibble, matching
	 * isCurrentByteTimestampMulti, and SYN is the value addMultiByteTimeStampFromDataEvent
	 * compares against.
	 */
	private enum ItmTimestampByteType {
		SYN (0xC0),
		TIMESTAMP_DELAYED(0xD0),
		DATA_DELAYED(0xE0),
		TIMESTAMP_AND_DATA_DELAYED(0xF0);

		private int byteValue;

		ItmTimestampByteType(int byteValue) {
			this.byteValue = byteValue;
		}

		public int getByteValue() {
			return byteValue;
		}
	}

	private final static String METADATA_FILENAME = "coresight"; //$NON-NLS-1$
	private final static int PC_SAMPLE_PACKET_ID = 0x17;
	private static final int SYNC_PACKET_PACKET_ID = 0x0;
	private static final int SYNC_END_PACKET_PACKET_ID = 0x80;
	private static final int TIME_FMT1_PACKET_ID = 0xC0;
	private static final int TIME_FMT2_PACKET_ID = 0x70;
	private static final int PC_SAMPLE_PACKET_ID_SLEEP = 0x15;
	/**
	 * Equal to TIME_FMT2_PACKET_ID, so a 0x70 header is always decoded as overflow and never as a
	 * timestamp.
	 */
	private static final int OVERFLOW_PACKET = 0x70;
	/**
	 * Bit 2 of a header: set selects the hardware branch of processRead, while clear with nonzero
	 * low two bits marks a software instrument header.
	 */
	private static final int INSTRUMENT_SRC_DWT = 0x04;
	private static final int INSTRUMENT_PACKET_ID = 0x03;

	/**
	 * Mask keeping the top five bits, compared against DWT_PACKET_TYPE_EVENT and
	 * DWT_PACKET_TYPE_EXCP to pick out headers 0x04 to 0x07 and 0x0C to 0x0F once bit 2 is known
	 * to be set.
	 */
	private static final int DWT_GENERAL_PACKET_TYPE = 0xF8;
	private static final int DWT_PACKET_TYPE_EVENT = 0x00;
	private static final int DWT_PACKET_TYPE_EXCP = 0x08;
	private static final int DWT_PACKET_TYPE_DATA = 0x80;
	private static final int DWT_PACKET_TYPE_DATA_AND_PC = 0x40;
	/**
	 * 72 is 0x48 and is used as a two-bit mask, so any header with bits 6 and 3 both set matches,
	 * e.g. 0x4D.
	 */
	private static final int DWT_PACKET_TYPE_DATA_OFFSET = 72;


	/**
	 * Carries each software instrument payload from the thread running processRead to the
	 * presentation job's thread; without a capacity the queue is effectively unbounded, so put
	 * does not wait in practice.
	 */
	private final BlockingQueue<byte[]> swInstrumentData = new LinkedBlockingQueue<>();

	private Job dataPresentationJob;

	private boolean receiveSwInstrumentData;

	/**
	 * Set by the first overflow packet and cleared by checkOverflowExist after a decoded
	 * timestamp, PC sample or instrument event, so a run of overflow bytes produces one overflow
	 * event.
	 */
	private boolean isOverflow = false;

	private long counterSync;
	private long counterSyncEnd;
	private long counterOverflow;
	private long counterPC;
	private long counterPCSleep;
	private long counterTimestampS;
	private long counterTimestampM;
	private long counterHW;
	private long counterITM;
	private long counterUnknown;
	/**
	 * Counts passes of the processRead loop, including passes that consumed nothing while waiting
	 * for the rest of a packet.
	 */
	private long counterTotal;

	/**
	 * Clock speed from the constructor, treated by calculateTimeStamp as ticks per second before
	 * the prescaler.
	 */
	private int timeStampClockSource;
	private int pcSampleResolution;
	private int timeStampPrescaler;

	/**
	 * Ports whose instrument packets are decoded; a header for any other port fails
	 * isCurrentByteInstrumentType and processRead consumes only that header byte, counting it as
	 * unknown.
	 */
	private List<Integer> enabledPrintfPorts;

	/**
	 * Initialised after the superclass constructor has returned, from the inherited
	 * ctfStreamFolder field rather than the constructor argument.
	 */
	private final CoreSightCtfStream coreCtfStream = new CoreSightCtfStream(0, ctfStreamFolder);

	public CoreSightCtfFileWriter(IProject project, String serverIp, int serverPort, IFolder ctfStreamFolder, int clockSpeed, String sessionId,
			SymbolAddressHandler symbolAddressHandler) {
		super(sessionId, project, serverIp, serverPort, ctfStreamFolder, symbolAddressHandler, CoreSightTraceSetting.getInstance(), true);
		timeStampClockSource = clockSpeed;
		// Runs after timeStampClockSource is set; prepareForDataCollection reads
		// receiveSwInstrumentData, which only updateSettingsForCollection assigns.
		prepareForDataCollection(Messages.CoreSightCtfStreamReader_Job_Name);
	}


	/**
	 * Precondition: at least one byte remains, otherwise get throws BufferUnderflowException;
	 * restoring the position lets every test look at the same header.
	 */
	private byte getHeaderByte(ByteBuffer sourceDataBuffer) {
		//peek the current byte without consuming it
		int currentPos = sourceDataBuffer.position();
		byte byteData = sourceDataBuffer.get();
		sourceDataBuffer.position(currentPos);
		return byteData;
	}

	@Override
	protected boolean processRead(SelectionKey key, IFolder ctfStreamFolder, IProgressMonitor monitor) throws IOException, CTFException {

		SocketChannel sChannel = (SocketChannel) key.channel();
		boolean waitForMoreData = true;
		// Allocated per call, so bytes still unconsumed when this method returns are not carried
		// into the next call; little-endian order makes getInt read PC addresses low byte first.
		ByteBuffer sourceDataBuffer = ByteBuffer.allocateDirect(SERVER_DATA_BUFFER_LIMIT).order(ByteOrder.LITTLE_ENDIAN);
		try {
			sChannel.read(sourceDataBuffer);
			sourceDataBuffer.flip();

			// Order matters: the overflow byte 0x70 also passes the single-byte timestamp test, so
			// it must be checked first. A branch that finds too few bytes for its packet consumes
			// nothing. The compact and read at the bottom keep that header at the front and append
			// more data before it is tried again, until the collection is cancelled.
			while (sourceDataBuffer.hasRemaining() && !monitor.isCanceled()) {
				// Compared after the refill below: if nothing was consumed and nothing could be
				// read, no further progress is possible.
				int remainingBeforePass = sourceDataBuffer.remaining();
				if (isCurrentByteSyncPacket(sourceDataBuffer)) {
					sourceDataBuffer.get();
					counterSync++;
				} else if (isCurrentByteSyncEndPacket(sourceDataBuffer)) {
					sourceDataBuffer.get();
					counterSyncEnd++;
				} else if (isCurrentByteOverflowPacket(sourceDataBuffer)) {
					sourceDataBuffer.get();
					if (!isOverflow) {
						coreCtfStream.addOverFlowEvent(monitor);
						isOverflow = true;
					}
					counterOverflow++;
				} else if (isCurrentByteTimestampSingle(sourceDataBuffer)) {
					// Headers 0x10 to 0x60 reach here, and the cycle count is the upper nibble,
					// e.g. 0x30 adds 3 cycles.
					addSingleByteTimeStampFromDataEvent(sourceDataBuffer);
					checkOverflowExist();
					counterTimestampS++;
				} else if (isCurrentByteTimestampMulti(sourceDataBuffer)) {
					int successfullyRead = addMultiByteTimeStampFromDataEvent(sourceDataBuffer);
					if (successfullyRead != -1) {
						checkOverflowExist();
						counterTimestampM++;
					} else if (sourceDataBuffer.remaining() >= 5) {
						// A fifth payload byte would be needed: the header is skipped. With fewer
						// bytes the packet is waiting for the rest of its data.
						sourceDataBuffer.get();
					}
				} else if (isCurrentByteHWSourcePacket(sourceDataBuffer)) {
					// 0x15 and 0x17 match none of the mask tests below and would be skipped as
					// single bytes, so they are tested first; exception and offset headers are
					// tested before the broader bit tests, e.g. 0x4D is read as 3 bytes and 0x45
					// as 5.
					if (isCurrentBytePcSampleSleepEventType(sourceDataBuffer)) {
						if(sourceDataBuffer.remaining() >= 2) {
							sourceDataBuffer.get();
							sourceDataBuffer.get();
							counterPCSleep++;
						}
					} else if (isCurrentBytePcSampleEventType(sourceDataBuffer)) {
						int successfullyRead = addPcSampleEvents(sourceDataBuffer, monitor);
						if (successfullyRead != -1) {
							checkOverflowExist();
							counterPC++;
						}
					} else if (isCurrentByteDWTEventType(sourceDataBuffer)) {
						if(sourceDataBuffer.remaining() >= 2) {
							sourceDataBuffer.get();
							sourceDataBuffer.get();
							counterHW++;
						}
					} else if (isCurrentByteDWTExceptionType(sourceDataBuffer) || isCurrentByteDWTDataTraceOffsetType(sourceDataBuffer)) {
						if(sourceDataBuffer.remaining() >= 3) {
							sourceDataBuffer.get();
							sourceDataBuffer.get();
							sourceDataBuffer.get();
							counterHW++;
						}
					}
					else if (isCurrentByteDWTWatchpointType(sourceDataBuffer) || isCurrentByteDWTDataTracePCType(sourceDataBuffer)) {
						if(sourceDataBuffer.remaining() >= 5) {
							sourceDataBuffer.get();
							sourceDataBuffer.get();
							sourceDataBuffer.get();
							sourceDataBuffer.get();
							sourceDataBuffer.get();
							counterHW++;
						}
					} else {
						// Any other header with bit 2 set is dropped alone and, unlike the final
						// else, is not counted as unknown.
						sourceDataBuffer.get();
					}
				} else if (isCurrentByteInstrumentType(sourceDataBuffer)) {
					int successfullyRead = addSwInstrumentEvent(sourceDataBuffer, monitor);
					if (successfullyRead != -1) {
						checkOverflowExist();
						counterITM++;
					}
				} else {
					sourceDataBuffer.get();
					counterUnknown++;
				}
				counterTotal++;
				sourceDataBuffer.compact();
				int bytesRead = sChannel.read(sourceDataBuffer);
				sourceDataBuffer.flip();
				// At the end of the stream a packet cut short is never completed, so reading stops.
				if (bytesRead < 0 && sourceDataBuffer.remaining() == remainingBeforePass) {
					waitForMoreData = false;
					break;
				}
			}
		}
		catch(IOException ex) {
			// Only IOException is handled here; a CTFException leaves the method before
			// coreCtfStream is flushed.
			BundleUtils.logException("Network error, completing the process", ex);
			waitForMoreData = false;
		}
		// Flushes the events collected during this call, both after the loop and after a network
		// error.
		coreCtfStream.writeAndResetBuffer(monitor);
		return waitForMoreData;
	}

	/**
	 * Clearing the flag lets the next overflow packet be reported again.
	 */
	private void checkOverflowExist() {
		if (isOverflow) {
			isOverflow = false;
		}
	}

	private long calculateTimeStamp(long clockCycles) {
		// Nanoseconds per tick are 1e9 / (clock / prescaler) in float arithmetic, truncated toward
		// zero; e.g. clock 72000000 and prescaler 1 give about 13.89 ns per cycle, so 3 cycles
		// become 41.
		return (long) (clockCycles * (1E09F / ((float)timeStampClockSource / timeStampPrescaler)));
	}

	private int addSingleByteTimeStampFromDataEvent(ByteBuffer sourceDataBuffer) throws CTFException {

		byte bufferData = sourceDataBuffer.get();
		// Bit 7 is clear for every header that reaches here, so the shift yields 1 to 6; 0x70 is
		// taken by the overflow branch.
		long clockCycles = (bufferData >> 4);
		coreCtfStream.updateTimeAndOutstandingRecords(calculateTimeStamp(clockCycles));
		return 1;
	}

	/**
	 * Reads up to four 7-bit groups, low group first, where bit 7 set announces another byte; e.g.
	 * payload 0x85 0x02 gives 5 + (2 << 7) = 261 cycles and a return of 3. If the buffer runs out,
	 * or a fourth byte still has bit 7 set, the position is restored and -1 is returned.
	 */
	private int addMultiByteTimeStampFromDataEvent(ByteBuffer sourceDataBuffer) throws CTFException {
		int timeStampEventHeaderByte = 0;
		long clockCycles = 0;
		int originalPos = sourceDataBuffer.position();
		int payloadSize = 0;
		timeStampEventHeaderByte = unsignedToBytes(sourceDataBuffer.get());
		// Its four-byte capacity is the payload length limit checked at the top of each iteration.
		ByteBuffer tempTimeStampByteBuffer = ByteBuffer.allocateDirect(4).order(ByteOrder.LITTLE_ENDIAN);
		int data;
		boolean noMoreData = false;
		while (!noMoreData) {
			if (!sourceDataBuffer.hasRemaining() || !tempTimeStampByteBuffer.hasRemaining()) {
				sourceDataBuffer.position(originalPos);
				return -1;
			}
			byte bufferData = sourceDataBuffer.get();
			tempTimeStampByteBuffer.put(bufferData);
			data = unsignedToBytes(bufferData);
			noMoreData = (data & 0x80) == 0;
			if (!noMoreData) {
				data = data ^ 0x80;
			}
			// The largest shift is 21 on the fourth byte, so each term fits an int before being
			// added to the long.
			clockCycles += (data << (payloadSize * 7));
			payloadSize++;
		}
		//only SYN timestamps update the time
		if (timeStampEventHeaderByte == ItmTimestampByteType.SYN.getByteValue()) {
			coreCtfStream.updateTimeAndOutstandingRecords(calculateTimeStamp(clockCycles));
		}
		return payloadSize + 1;
	}

	private boolean isCurrentByteTimestampMulti(ByteBuffer sourceDataBuffer) {
		byte byteData = getHeaderByte(sourceDataBuffer);
		// Accepts exactly 0xC0, 0xD0, 0xE0 and 0xF0.
		if ((byteData & 0xC0) == TIME_FMT1_PACKET_ID && ((byteData & 0x0F) == 0)) {
			return true;
		}
		else
		{
			return false;
		}
	}

	private boolean isCurrentByteTimestampSingle(ByteBuffer sourceDataBuffer) {
		byte byteData = getHeaderByte(sourceDataBuffer);
		// Accepts 0x10 through 0x70 in steps of 0x10: the sign bit and the low nibble must be
		// clear.
		if (((byteData & 0x70) != 0) && ((byteData & 0x8f) == 0)) {
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Copies the packet out only once findBytesInEvent says all of it is present, so an incomplete
	 * packet returns -1 with nothing consumed. The CTF event always gets a five-byte array with
	 * unused payload bytes left zero, while the console queue gets exactly the port plus the
	 * payload.
	 */
	private int addSwInstrumentEvent(ByteBuffer sourceBuffer, IProgressMonitor monitor) throws CTFException {

		int bytesInEvent = findBytesInEvent(sourceBuffer);
		if(bytesInEvent > sourceBuffer.remaining()) {
			return -1;
		}
		ByteBuffer toProcess = ByteBuffer.allocateDirect(bytesInEvent).order(ByteOrder.LITTLE_ENDIAN);
		while(toProcess.hasRemaining()) {
			toProcess.put(sourceBuffer.get());
		}
		toProcess.flip();
		byte rawData = toProcess.get(); //get header byte
		int headerData = unsignedToBytes(rawData);
		int portIndex = headerData >> 3;

		int noOfPayloadBytes = 0;

		// Low two bits 01, 10 and 11 mean 1, 2 and 4 payload bytes; 11 first sums to 3 and is then
		// raised to 4.
		if ((headerData & 0x1) == 1)
			noOfPayloadBytes = 1;
		if (((headerData >> 1) & 0x1) == 1)
			noOfPayloadBytes += 2;
		if (noOfPayloadBytes == 3)
			noOfPayloadBytes = 4;

		byte [] dataForConsole =  new byte[noOfPayloadBytes + 1]; //first byte port number
		byte [] data =  new byte[5]; //first byte port number
		dataForConsole[0] = (byte)portIndex;
		data[0] = (byte)portIndex;
		for(int i = 0; i < 4; i++)
		{
		  if(i < noOfPayloadBytes)
		  {
		    byte payloaddata = toProcess.get();
		    data[i + 1] = payloaddata;
		    dataForConsole[i + 1] = payloaddata;
		  }
		}

		coreCtfStream.addSwInstrumentEvent(monitor, data);
		try {
			swInstrumentData.put(dataForConsole);
		} catch (InterruptedException e) {
			BundleUtils.logException("Unable to publish data to live console, thread interruped", e);
			Thread.currentThread().interrupt();
		}
		return noOfPayloadBytes + 1;
	}

	/**
	 * Same size rule as addSwInstrumentEvent, counted with the header: low bits 01 give 2, 10 give
	 * 3, 11 give 5 and 00 gives 1, though isCurrentByteInstrumentType never admits 00.
	 */
	private int findBytesInEvent(ByteBuffer source)
	{
		int position = source.position();
		byte rawData = source.get(); //get header byte
		source.position(position);
		int headerData = unsignedToBytes(rawData);
		int noOfPayloadBytes = 0;

		if ((headerData & 0x1) == 1)
			noOfPayloadBytes = 1;
		if (((headerData >> 1) & 0x1) == 1)
			noOfPayloadBytes += 2;
		if (noOfPayloadBytes == 3)
			return 5;
		else
			return noOfPayloadBytes + 1;
	}

	/**
	 * Consumes header 0x17 and a 4-byte little-endian address only when all five bytes are
	 * present. Otherwise it returns -1 and the packet is tried again after the next read.
	 */
	private int addPcSampleEvents(ByteBuffer sourceDataBuffer, IProgressMonitor monitor) throws CTFException {
		if(sourceDataBuffer.remaining() < 5) {//PC event needs header + 4 bytes address
			return -1;
		}
		sourceDataBuffer.get();//get header

		// header: 0x17  //no timestamp context
		// data:      4 bytes address
		int address = sourceDataBuffer.getInt();

		coreCtfStream.addPcSampleEvent(monitor, address);
		// Addresses are also queued for symbol lookup when the setting loaded in
		// updateSettingsForCollection allows it.
		if(processAddressesAfterCollection) {
			symbolAddressHandler.addPcAddress(address);
		}
		return 5;
	}

	private boolean isCurrentByteSyncPacket(ByteBuffer sourceDataBuffer) {
		byte byteData = getHeaderByte(sourceDataBuffer);
		if (byteData == SYNC_PACKET_PACKET_ID) {
			return true;
		}
		else
		{
			return false;
		}
	}

	private boolean isCurrentByteSyncEndPacket(ByteBuffer sourceDataBuffer) {
		byte byteData = getHeaderByte(sourceDataBuffer);
		// Masked so the comparison is unsigned, since the byte 0x80 is negative in Java.
		if ((byteData & 0xFF) == SYNC_END_PACKET_PACKET_ID) {
			return true;
		}
		else
		{
			return false;
		}
	}

	private boolean isCurrentByteOverflowPacket(ByteBuffer sourceDataBuffer) {
		byte byteData = getHeaderByte(sourceDataBuffer);
		if (byteData == OVERFLOW_PACKET) {
			return true;
		}
		else
		{
			return false;
		}
	}

	private boolean isCurrentByteHWSourcePacket(ByteBuffer sourceDataBuffer) {
		byte byteData = getHeaderByte(sourceDataBuffer);
		// Tests bit 2 alone, so a wide range of headers enters the hardware branch, where the
		// finer tests choose the packet length.
		if((byteData & INSTRUMENT_SRC_DWT ) != 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	private boolean isCurrentBytePcSampleEventType(ByteBuffer sourceDataBuffer) {
		byte byteData = getHeaderByte(sourceDataBuffer);
		if (byteData == PC_SAMPLE_PACKET_ID) {
			return true;
		}
		else
		{
			return false;
		}
	}

	private boolean isCurrentBytePcSampleSleepEventType(ByteBuffer sourceDataBuffer) {
		byte byteData = getHeaderByte(sourceDataBuffer);
		if (byteData == PC_SAMPLE_PACKET_ID_SLEEP) {
			return true;
		}
		else
		{
			return false;
		}
	}

	private boolean isCurrentByteDWTEventType(ByteBuffer sourceDataBuffer) {
		byte byteData = getHeaderByte(sourceDataBuffer);
		if(((byteData & DWT_GENERAL_PACKET_TYPE) == DWT_PACKET_TYPE_EVENT))
		{
			return true;
		}
		return false;
	}

	private boolean isCurrentByteDWTExceptionType(ByteBuffer sourceDataBuffer) {
		byte byteData = getHeaderByte(sourceDataBuffer);
		if(((byteData & DWT_GENERAL_PACKET_TYPE) == DWT_PACKET_TYPE_EXCP))
		{
			return true;
		}
		return false;
	}

	private boolean isCurrentByteDWTWatchpointType(ByteBuffer sourceDataBuffer) {
		byte byteData = getHeaderByte(sourceDataBuffer);
		// byteData is sign-extended, but bit 7 survives the mask, so every header from 0x80 up
		// matches; in the hardware branch those not caught earlier are read as five bytes, e.g.
		// 0xC4.
		if(((byteData & DWT_PACKET_TYPE_DATA) == DWT_PACKET_TYPE_DATA))
		{
			return true;
		}
		return false;
	}

	private boolean isCurrentByteDWTDataTracePCType(ByteBuffer sourceDataBuffer) {
		byte byteData = getHeaderByte(sourceDataBuffer);
		if(((byteData & DWT_PACKET_TYPE_DATA_AND_PC) == DWT_PACKET_TYPE_DATA_AND_PC))
		{
			return true;
		}
		return false;
	}

	private boolean isCurrentByteDWTDataTraceOffsetType(ByteBuffer sourceDataBuffer) {
		byte byteData = getHeaderByte(sourceDataBuffer);
		if(((byteData & DWT_PACKET_TYPE_DATA_OFFSET) == DWT_PACKET_TYPE_DATA_OFFSET))
		{
			return true;
		}
		return false;
	}

	private boolean isCurrentByteInstrumentType(ByteBuffer sourceDataBuffer) {

		byte byteData = getHeaderByte(sourceDataBuffer);
		int headerData = unsignedToBytes(byteData);
		if ((byteData & INSTRUMENT_SRC_DWT) == 0 && (byteData & INSTRUMENT_PACKET_ID) != 0)
		{
			int port = headerData >> 3;
			if(!enabledPrintfPorts.contains(port))
			{
				return false;
			}
			return true;
		}
		return false;
	}

	@Override
	public void startTraceDataCollection(boolean showProgressDialog) {
		// Nothing is scheduled without a collection job; the presentation job is scheduled only
		// when instrument ports were enabled in the settings.
		if (dataCollectionJob != null) {
			dataCollectionJob.setUser(showProgressDialog);
			dataCollectionJob.schedule();
			if (receiveSwInstrumentData) {
				dataPresentationJob.schedule();
			}
		}
	}

	@Override
	public void updateSettingsForCollection() {
		CoreSightTraceSetting setting = CoreSightTraceSetting.getInstance();
		receiveSwInstrumentData = setting.isItmPortsEnabled();
		// parseInt throws NumberFormatException if the setting string is not a number.
		pcSampleResolution = Integer.parseInt(setting.getSamplingResolution());
		timeStampPrescaler = Integer.parseInt(setting.getTimeStampPrescaler());
		enabledPrintfPorts = Collections.unmodifiableList(setting.getPortsNumbers());
		processAddressesAfterCollection = setting.isSymbolsLoadable();
	}

	@Override
	protected void prepareForDataCollection(String collectionJobName) {
		super.prepareForDataCollection(collectionJobName);
		// receiveSwInstrumentData must already be true here for a presentation job to exist, so
		// settings need to be loaded before this call.
		if (receiveSwInstrumentData) {
			dataPresentationJob = createDataPresentationJob();
			dataPresentationJob.addJobChangeListener(new JobChangeAdapter() {
				@Override
				public void done(IJobChangeEvent event) {
					if(dataCollectionJob != null) {
						// The presentation job's run returns OK whenever its loop ends, so ending
						// it normally also stops collection.
						if (event.getResult().isOK()) {
							dataCollectionJob.cancel();
						}
					}
				}
			});
		}
		// Requires the superclass call above to have set dataCollectionJob; when collection ends
		// for any reason the presentation job is cancelled.
		dataCollectionJob.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				if (dataPresentationJob != null) {
					dataPresentationJob.cancel();
				}
			}
		});
	}

	private Job createDataPresentationJob() {
		return new Job(Messages.CoreSightCtfStreamHandler_show_live_job_title) {
			@Override
			public IStatus run(IProgressMonitor monitor) {
				// Polls without waiting; drainTo moves every queued array at once, in arrival
				// order. Arrays still queued when the job is cancelled are not delivered.
				while (!monitor.isCanceled()) {
					if (!swInstrumentData.isEmpty()) {
						List<byte []> presentingData = new ArrayList<>();
						swInstrumentData.drainTo(presentingData);
						notifyDataListeners(presentingData);
					}
				}
				return Status.OK_STATUS;
			}
		};
	}

	private List<ICtfTraceDecoder.IConsoleDataListener> listeners = new ArrayList<>();

	private void notifyDataListeners(List<byte []> data) {
		// Listeners run on the presentation job's thread while the lock is held, so add and remove
		// calls from other threads wait until the batch has been delivered.
		synchronized (listeners) {
			for (ICtfTraceDecoder.IConsoleDataListener listener : listeners) {
				listener.consoleDataUpdated(data);
			}
		}
	}

	@Override
	public void addConsoleDataListener(ICtfTraceDecoder.IConsoleDataListener listener) {
		synchronized (listeners) {
			// A listener already registered is not added twice, so each gets one call per batch.
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	@Override
	public void removeConsoleDataListener(ICtfTraceDecoder.IConsoleDataListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	@Override
	protected String getMetaData() {
		// The resource is read as UTF-8 lines joined with the platform line separator; on an
		// IOException the metadata is an empty string.
		try (BufferedReader br = new BufferedReader(
				new InputStreamReader(this.getClass().getClassLoader().getResource("/resources/" + METADATA_FILENAME).openStream(), StandardCharsets.UTF_8))) { //$NON-NLS-1$
			return br.lines().collect(Collectors.joining(System.lineSeparator()));
		} catch (IOException ioe) {
			BundleUtils.logException("Unable to get DTA metadata", ioe); //$NON-NLS-1$
			return ""; //$NON-NLS-1$
		}
	}

	@Override
	protected String getMetaDatafileName() {
		return METADATA_FILENAME;
	}

	@Override
	protected String getTaskStatus() {
		// The status reports the count of decoded software instrument events and no other counter.
		return "SW Records: " + format(counterITM); //$NON-NLS-1$
	}

}
