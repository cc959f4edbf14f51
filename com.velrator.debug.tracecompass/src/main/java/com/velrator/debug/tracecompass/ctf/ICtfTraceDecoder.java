package com.velrator.debug.tracecompass.ctf;

import java.util.List;

import org.eclipse.core.resources.IFolder;

/**
 * Contract between trace decoders and their callers. Collection is started, then stopped, and then
 * the connection is closed.
 */
public interface ICtfTraceDecoder {
	public void addConsoleDataListener(IConsoleDataListener listener);

	public void removeConsoleDataListener(IConsoleDataListener listener);

	public void updateSettingsForCollection();

    /**
	 * Starts data collection
	 */
	public void startTraceDataCollection(boolean keepAlive);

    /**
	 * Stops the data collection
	 * 
	 */
	@Deprecated
	public void stopTraceDataCollection();

    /**
	 * Stops the data collection
	 * @param isCancel Flag to indicate if processing needs to be allowed to complete or if it should be stopped immediately ( is cancelled )
	 */
	public void stopTraceDataCollection( boolean isCancel );

    /**
	 * Closing the trace connection
	 */
	public void closeTraceConnection();
	/**
	 * Gets the split trace folder used for this writer
	 * 
	 * @return The split trace files folder
	 */
	public IFolder getTraceFolder();

	/**
	 * In AbstractCtfFileFileWriter this is an empty string until setCoreName is called.
	 */
	public String getCoreName();

	/**
	 * Each update delivers a batch of new lines as raw bytes.
	 */
	public static interface IConsoleDataListener {
	    public void consoleDataUpdated(List<byte[]> newlines);
	}
}
