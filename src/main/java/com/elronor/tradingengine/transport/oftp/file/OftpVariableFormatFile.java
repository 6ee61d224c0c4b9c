package com.elronor.tradingengine.transport.oftp.file;

import com.elronor.tradingengine.transport.oftp.OftpMessage;
import com.elronor.tradingengine.transport.oftp.OftpUtil;
import com.elronor.tradingengine.transport.oftp.exchangebuffers.ExchangeBufferException;
import com.elronor.tradingengine.transport.oftp.protocol.OftpProtocolSettings;
import com.elronor.tradingengine.transport.virtualrecordfile.RecordFileException;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

/**
 * The file processing model is implemented using exchange buffers of fixed size
 * specified in the SSID exchange. Each DATA exchange buffer contains a portion of the virtual
 * file (record or portion of a record) plus sub-records and all the
 * headers required by the OFTP protocol.<br>
 * For sender, each DATA exchange buffer contains a virtual record or part of a 
 * virtual record (if the virtual record is too long) plus headers required by OFTP spec.<br>
 * For receiver, the DATA exchange is written virtual record by virtual record, taking into
 * account subrecord subheader information.
 */
public class OftpVariableFormatFile extends OftpVirtualFile {	
	private static final Logger logger = Logger.getLogger(OftpVariableFormatFile.class.getName());
	
	
	/**
	 * Stores the logical (virtual) record
	 */
	private ByteBuffer record;
	
	/**
	 * Keeps a single subrecord of maximum size up to 63 bytes
	 */
	private ByteBuffer aSubRecord;
	
	/**
	 * Stores the subrecords < the total  length of the logical (virtual) record
	 */
	private ByteBuffer subRecords;
	
	/**
	 * Stores the binary representation of DATA command
	 */
	private ByteBuffer exchangeBuffer;	
	
	public OftpVariableFormatFile(OftpProtocolSettings settings, OftpMessage oftpMsg, boolean isSender) 
									throws IOException, RecordFileException {
		super(settings, oftpMsg, isSender);
		openRecordFile(isSender);		
		aSubRecord = ByteBuffer.allocate(63);
		// The buffer holds at most vReclen data bytes plus one header per 63 bytes. Flipping
		// leaves it empty, so the first makeExchangeBuffer call reads a record.
		subRecords = initSubRecords();
		subRecords.flip();
		record = ByteBuffer.allocate(2 + vReclen);
		this.exchangeBuffer = ByteBuffer.allocate(exchangeBufferSize);
	}

	
	/**
	 * Returns the current file position expressed in the logical file unit
	 * used to restart file transfer.<br> 
	 * <p>
	 * The logical file unit is the physical record number. If the last record is
	 * truncated or incomplete, the last received returned result will include it.
	 */
	public long getRestartPosition() throws RecordFileException, IOException {
		if (!settings.isRestartCapable()) return 0;
		// The unit here is records, not KBytes.
		return recordFile.lookupByRecordCount();
	}

	/**
	 * Returns the current restart position checking restart info file
	 * assuming the transfer will be resent from position <b>desiredPos</b><br>
	 * @param desiredPos
	 * @return the last position confirmed
	 * @throws RecordFileException<br>
	 * @throws IOException<br>
	 */
	public long getRestartPosition(long desiredPos) throws RecordFileException, IOException {
		long restartPos = recordFile.lookupByRecordCount(desiredPos);
		// The result is never later than desiredPos.
		return (restartPos < desiredPos) ? restartPos : desiredPos;
	}
	
	/**
	 * Flushes the record file and registers the current restart point.
	 */
	public void setRestartPosition() throws IOException {		
		recordFile.flush();
		recordFile.registerRestartPoint();
	}

	/**
	 * Restarts file transfer from the specified position expressed in the logical file unit
	 * used to restart file transfer. The logical file unit for this file is the logical
	 * record number
	 * @see getRestartPosition()
	 */
	public int open(long recordCount) throws IOException, RecordFileException {
		// Positioning is by whole records, so there is no partial record to skip or trim, unlike
		// the text file.
		recordFile.seekByRecordCount(recordCount);
		if (logger.isDebugEnabled()) logger.debug("Restart at " + recordFile.getRecordCount());
		totalVBytes = recordFile.getVirtualByteCount();
		totalVRecords = recordFile.getRecordCount();
		return 0;
	}

	public void close(boolean finished) throws IOException {
		try {
			if (recordFile != null) {
				recordFile.flush();
				recordFile.end(false);
			} 
		} finally {
			try {
				if (restartInfo != null) {
					restartInfo.close(finished);
				}
			} finally {
				if (dataFile != null) dataFile.close();
			}
		}
	}

	/**
	 * Builds a DataExchangeBuffer for this file
	 */
	public byte[] getNextExchangeBuffer() throws IOException, RecordFileException {
		return makeExchangeBuffer();
	}
	
	public void putNextExchangeBuffer(byte[] data) throws IOException, ExchangeBufferException, RecordFileException {
		parseExchangeBuffer(data);
	}

	public long getTotalVBytes() {
		if (logger.isDebugEnabled()) logger.debug("Total byte count=" + recordFile.getVirtualByteCount()+ "/" +totalVBytes);
		return recordFile.getVirtualByteCount();
	}

	public long getTotalVRecs() {
		if (logger.isDebugEnabled()) logger.debug("Total record count=" + recordFile.getRecordCount()+ "/" +totalVRecords);
		return recordFile.getRecordCount();
	}
	
	/*
	 * Utility Methods
	 */	

	/**
	 * Processes a single exchange buffer data command<br>
	 * @param data The data buffer corresponding to the DATA command<br>
	 */
	private void parseExchangeBuffer(byte[] data) throws ExchangeBufferException, IOException, RecordFileException {
		ByteBuffer buffer = ByteBuffer.wrap(data);
		byte command = buffer.get();
		// 68 ('D') is the DATA command
		if (command != 68) 
			throw new ExchangeBufferException("DataExchangeBuffer trying to parse a non DATA command");
		short subHeader; 
		// A record may span several exchange buffers, so bytes collected from earlier buffers stay
		// in record and count toward its length.
		int subRecordSize, reclen = record.position();

		/*
		 * loop through the subheader/subrecord sequence.  For each record
		 * there is always at least one subheader. Therefore this loop is
		 * executed until there are no more subheaders in the vrecord.  When
		 * there are no more, it is then time to write the next virtual record.
		 * To complete a virtual record we require the last subrecord have a
		 * final bit set (10000000).
		 */
		try {
			while(buffer.hasRemaining()) {
				subHeader = OftpUtil.getUnsignedByte(buffer.get());
				// Bit 0x80 closes the virtual record. The low six bits give the subrecord length
				// (0..63).
				boolean endOfRecord = (subHeader & 0x80) == 0x80;
				subRecordSize = (byte) ((subHeader) & 0x3f);
				reclen += subRecordSize;
				// The check runs before any byte is copied, so an oversize record is rejected
				// before it reaches the record buffer.
				if (reclen > vReclen) throw new ExchangeBufferException("Variable format record size too big. "
						+ "Expected:" + vReclen + ", received:" + reclen);				
				/*
				 * Add the sub record one byte at time to the whole record being constructed
				 */
				for(int i = 0; i < subRecordSize; i++) {
					record.put(buffer.get());					
				}
				
				// A zero-length subrecord with the flag set produces an empty record, matching
				// what makeSubRecords sends for empty input.
				if (endOfRecord) {
					// last subrecord of the virtual record
					// write the record
					record.flip();					
					writeNextRecord(OftpUtil.byteBufferToArray(record));
					record.clear();
					reclen = 0;
				}
			}
		} catch (BufferUnderflowException e) {
			throw new ExchangeBufferException("Invalid number of bytes in the DATA record." +
					"  Possible data corruption has occured.", e);
		}
	}
	
	/**
	 * Writes a complete record to the recordFile
	 * @param rawData
	 * @throws IOException
	 * @throws RecordFileException<br>
	 */
	private void writeNextRecord(byte[] rawData) throws IOException, RecordFileException {
		recordFile.write(rawData, 0, rawData.length);
	}

	/**
	 * Create buffer to hold the maximum number of subrecords
	 * @return
	 */
	private ByteBuffer initSubRecords() {
		// For vReclen 80: ceil(80/63) = 2 headers, giving an 82-byte buffer.
		int numSubRecords = (int) Math.ceil((double) vReclen/63);
		logger.debug("numSubRecords=" + numSubRecords + ", vreclen=" + vReclen);
		return ByteBuffer.allocate(vReclen + numSubRecords);
	}
	
	/**
	 * Builds and returns a valid exchange buffer from the logical record. If the exchange
	 * buffer is not complete (max size not reached), then the method builds a new subrecord and
	 * adds it to the building exchange buffer. 
	 * @return
	 * @throws IOException<br>
	 * @throws RecordFileException<br>
	 */
	private byte[] makeExchangeBuffer() throws IOException, RecordFileException {
		this.exchangeBuffer.clear();
		// add the DATA command to indicate exchange buffer type
		exchangeBuffer.put((byte) 68);

		// At least 64 free bytes leave room for one header plus a full 63-byte subrecord, so the
		// puts below cannot overflow.
		while(exchangeBuffer.remaining() > 63) {			
			if (!subRecords.hasRemaining()) {		
				byte[] record = readNextRecord();
				// No more records. The buffer is returned as filled so far, which may be only the
				// command byte.
				if ((record.length == 0) && endOfFile) {
					// stream already closed
					break;
				}
				subRecords = makeSubRecords(record);				
				// These counters are local. getTotalVBytes and getTotalVRecs report the record
				// file's counts instead.
				totalVRecords++;
				totalVBytes += record.length;
			}

			while(exchangeBuffer.remaining() > 63
				&& subRecords.hasRemaining()) {						
				byte subHeader = subRecords.get();
				int subRecordSize = subHeader & 0x3f;								
				// copy the subrecord header
				this.exchangeBuffer.put(subHeader);
				// copy the subrecord data
				while(subRecordSize-- > 0) {
					exchangeBuffer.put(subRecords.get());					
				}				
			}
		}
		exchangeBuffer.flip();
		if (logger.isDebugEnabled()) logger.debug("exchangeBuffer Size=" + exchangeBuffer.limit());
		return OftpUtil.byteBufferToArray(exchangeBuffer);		
	}
	
	/**
	 * Reads the next record from the input virtual record file.
	 * After reading a succesfull virtual record, this virtual record
	 * will be split into subrecords each with the maximum size allowed 
	 * by the OFTP specification
	 * @return
	 */
	private byte[] readNextRecord() throws RecordFileException, IOException { 
		record.clear();
		int rc = recordFile.read(record.array(), 0, record.limit());
		// -1 marks end of file. The flag set here makes makeExchangeBuffer stop.
		if (rc == -1) {
			setEndOfFile(true);
			return new byte[0] ;
		}		
		record.position(rc);
		record.flip();
		if (logger.isDebugEnabled()) logger.debug("Read size=" + rc + ". Total VByteCount=" + recordFile.getVirtualByteCount() + ". Record:" + record);
		return OftpUtil.byteBufferToArray(record);
	}

	/**
	 * Splits an input virtual record into subrecords of at most 63 bytes
	 */
	private ByteBuffer makeSubRecords(byte[] record) throws IOException {
		boolean compressed = false;
		boolean endOfRecord = false;
		int reclen = record.length;		
		subRecords.clear();
		aSubRecord.clear();
		
		if (reclen == 0) {
			// Create a record with just a single subheader and record length 0
			subRecords.put(createSubrecordHeader(0, true, compressed));
			subRecords.flip();
			if (logger.isDebugEnabled()) logger.debug("reclen=" + record.length + ". subRecords=" + subRecords);
			return subRecords;
		}
		// Rejecting here keeps the puts below within subRecords, whose capacity fits exactly
		// vReclen plus headers.
		if (reclen > vReclen) 
			throw new IOException("Invalid record length: " + record.length + ", expected <= "+vReclen);
				
		for(byte aRawData : record) {
			aSubRecord.put(aRawData);
			endOfRecord = --reclen == 0;
			if (!aSubRecord.hasRemaining() || endOfRecord) {
				aSubRecord.flip();				
				// Only the last subrecord of each record is flagged. For example, 100 bytes become
				// 63 unflagged bytes followed by 37 flagged bytes.
				subRecords.put(createSubrecordHeader(aSubRecord.limit(), endOfRecord, compressed));
				subRecords.put(OftpUtil.byteBufferToArray(aSubRecord));
				aSubRecord.clear();
			}
		}
		
		subRecords.flip();
		if (logger.isDebugEnabled()) logger.debug("reclen=" + record.length + ". subRecords=" + subRecords);
		return subRecords;
	}
}
