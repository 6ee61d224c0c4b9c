package com.elronor.tradingengine.transport.oftp.file;

import com.elronor.tradingengine.transport.oftp.OftpMessage;
import com.elronor.tradingengine.transport.oftp.OftpUtil;
import com.elronor.tradingengine.transport.oftp.exchangebuffers.ExchangeBufferException;
import com.elronor.tradingengine.transport.oftp.protocol.OftpProtocolSettings;
import com.elronor.tradingengine.transport.virtualrecordfile.RecordFileException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

/**
 * Unstructured file: raw bytes with no records. Restart positions are whole KBytes of file length.
 */
public class OftpUnstructuredFile extends OftpVirtualFile {
	
	private static final Logger logger = Logger.getLogger(OftpUnstructuredFile.class.getName());
	
	public OftpUnstructuredFile(OftpProtocolSettings settings, OftpMessage oftpMsg, boolean isSender) 
										throws IOException, RecordFileException {
		super(settings, oftpMsg, isSender);
	}

	/**
	 * This initializer runs after the superclass constructor returns, so it sees
	 * exchangeBufferSize as that constructor left it.
	 */
	private int dataBufferSize = getDataBufferSize();
	private static final byte DATACMD = 0x44;	
	
	/**
	 * Returns the current restart position of file transfer.
	 * The unit of measure of restart position in this case is 1 kbyte. The
	 * underlying system is responsible to correctly position the file to the
	 * restart position when resending (no additional information is required
	 * for this step). When receiving a file, the OftpLayer will report the
	 * restart position to the underlying system using the received restart position.
	 */
	public long getRestartPosition() {
		if (!settings.isRestartCapable()) return 0;
		long restartPos;
		// Flooring drops a trailing partial KByte, so those bytes are sent again on restart.
		if (isSender) restartPos = (long) Math.floor(vfile.length()/1024.0);
		else restartPos = (long) Math.floor(restartHandler.getFileLength()/1024.0);
		return restartPos;
	}

	/**
	 * Returns the current restart position
	 * assuming the transfer will be resent from position <b>desiredPos</b>
	 * @param desiredPos
	 * @return the last position confirmed
	 */
	public long getRestartPosition(long desiredPos) {
		long restartPos = getRestartPosition();
		return (restartPos < desiredPos) ? restartPos : desiredPos;
	}

	/**
	 * Unstructured files record no restart position.
	 */
	public void setRestartPosition() {		
		// NoOp for unstructured files
	}
	
	/**
	 * Restarts file transfer from the specified position expressed in the logical file unit
	 * used to restart file transfer. The logical file unit of this file is 1 KByte.
	 * @see getRestartPosition()
	 */
	public int open(long restartPos) throws IOException {
		// For example, restartPos 5 gives offset 5120.
		long restartOffset = restartPos*1024;
		if (isSender) vfile.setReadPosMarker(restartOffset);
		else dataFile  = restartHandler.openFile(restartOffset);
		if (logger.isDebugEnabled()) logger.debug("Restart position set to " + restartPos + "kb");
		// Bytes before the restart offset count as already transferred.
		totalVBytes = restartOffset;
		return 0;
	}

	public void close(boolean finished) throws IOException {
		if (dataFile != null) dataFile.close();
	} 

	public byte[] getNextExchangeBuffer() throws IOException {
		byte[] rawData = readNextDataBuffer();
		totalVBytes += rawData.length;
		return makeExchangeBuffer(rawData);
	}

	public void putNextExchangeBuffer(byte[] data) throws IOException, ExchangeBufferException {
		byte[] rawData = parseExchangeBuffer(data);
		totalVBytes += rawData.length;
		writeNextDataBuffer(rawData);
	}
	
	public long getTotalVBytes() {
		return totalVBytes;
	}

	public long getTotalVRecs() {
		return totalVRecords;
	}
	
	/*
	 * Utility Methods
	 */	
	/**
	 * Processes a single exchange buffer data command<br>
	 * @param data The data buffer corresponding to the DATA command<br>
	 */
	private byte[] parseExchangeBuffer(byte[] data) throws ExchangeBufferException {
		ByteBuffer buffer = ByteBuffer.wrap(data);
		byte command = buffer.get();
		if (command != DATACMD) 
			throw new ExchangeBufferException("DataExchangeBuffer trying to parse a non DATA command");
		short subHeader; 
		int subRecordSize;
		ByteArrayOutputStream dataStream = new ByteArrayOutputStream(buffer.remaining());

		/*
		 * loop through the subheader/subrecord sequence.  Each subrecord
		 * is preceded by its subheader. A subheader with the high bit set
		 * (10000000) marks the end of the file.
		 */
		try {
			while(buffer.hasRemaining()) {
				subHeader = OftpUtil.getUnsignedByte(buffer.get());
				// Each subheader overwrites the flag, so the last subheader in the buffer decides
				// endOfFile.
				endOfFile = (subHeader & 0x80) == 0x80;
				subRecordSize = (byte) ((subHeader) & 0x3f);			
				/*
				 * Add the sub record one byte at time to the whole record being constructed
				 */
				for(int i = 0; i < subRecordSize; i++) {
					dataStream.write(buffer.get());					
				}				
			}
		} catch (BufferUnderflowException e) {
			throw new ExchangeBufferException("Invalid number of bytes in the DATA record." +
					"  Possible data corruption has occured.", e);
		}
		return dataStream.toByteArray();
	}
	
	private void writeNextDataBuffer(byte[] rawData) throws IOException {
		dataFile.write(rawData);
	}
	
	/**
	 * Calculates maximum allowed data buffer allowed size
	 * @return
	 */
	private int getDataBufferSize() {
		// For exchangeBufferSize 4096: ceil(4095/63) = 65 gives 4030 data bytes. These need 64
		// headers, so 1+4030+64 = 4095 fits.
		int numSubRecords = (int) Math.ceil(((double) exchangeBufferSize-1)/63);
		return (exchangeBufferSize - 1 - numSubRecords);
	}

	/**
	 * Reads a block of up to getDataBufferSize() from the stream.
	 * This method will adjust the endOfFile flag in case the end of 
	 * file is reached.
	 * @return
	 */
	private byte[] readNextDataBuffer() {
		ByteArrayOutputStream outStream =  new ByteArrayOutputStream(dataBufferSize);		 
		// Once endOfFile is set, later calls return an empty array.
		for (int i=0; i < dataBufferSize && !endOfFile; i++) {			
			int nextByte = vfile.read();			
			if (nextByte == -1) {
				// end of file reached
				setEndOfFile(true);
				break;
			}
			outStream.write(nextByte);
		}
		return outStream.toByteArray();
	}
	
	/**
	 * Builds an exchange buffer from the input raw data. A new
	 * exchange buffer always starts with the correct data command
	 * followed by the correct subrecords and subheaders.
	 * @param rawData
	 * @return
	 */
	private byte[] makeExchangeBuffer(byte[] rawData) {
		boolean compressed = false;
		int numSubRecordHeaders = (int) Math.ceil((double) rawData.length/63);
		// The capacity is exact: one command byte, the data, and one header per started 63 bytes.
		// An empty rawData yields only the command byte.
		ByteBuffer buffer = ByteBuffer.allocate(1 + rawData.length + numSubRecordHeaders);
		buffer.put(DATACMD);
		ByteArrayOutputStream subRecord = new ByteArrayOutputStream(63);
		int size = rawData.length;
		for(byte aRawData : rawData) {			
			subRecord.write(aRawData);
			boolean endOfRecord = --size == 0;
						
			if (subRecord.size() == 63) {
				// A full subrecord carries the flag only if it holds the last bytes and end of
				// file was reached while reading them.
				buffer.put(createSubrecordHeader(subRecord.size(), endOfRecord && endOfFile, compressed));
				buffer.put(subRecord.toByteArray());
				subRecord.reset();
			}
		}
		
		if (subRecord.size() > 0) {
			// Create the last subrecord of the file data string
			buffer.put(createSubrecordHeader(subRecord.size(), endOfFile, compressed));
			buffer.put(subRecord.toByteArray());				
		}
		buffer.flip();
		// The backing array is returned whole. This is correct only because the capacity above
		// equals the content exactly.
		return buffer.array();
	}

}
