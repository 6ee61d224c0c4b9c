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
 * Text-format OFTP virtual file. Records in the record file are stored without a separator. CRLF
 * is appended to each record when sending and dropped when receiving, and a received record ends
 * at each LF byte.
 */
public class OftpTextFile extends OftpVirtualFile {	
	private static final Logger logger = Logger.getLogger(OftpTextFile.class.getName());
	
	/**
	 * Keeps a single subrecord of maximum size up to 63 bytes
	 */
	private ByteBuffer aSubRecord;
	
	/**
	 * Stores the subrecords < the total  length of the logical (virtual) record
	 */
	private ByteBuffer subRecords;
	
	/**
	 * Stores the logical (virtual) record, which is the total record size
	 * plus the second byte of the sequence \r\n which is the record separator.
	 * For text file recordsize = reclen + 2.
	 * The \r\n sequence is added to create compatibility beteewn OFTP virtual
	 * file and VirtualRecordFile<br>
	 */
	private ByteBuffer record;
	
	/**
	 * Stores the binary representation of DATA command
	 */
	private ByteBuffer exchangeBuffer;	
	
	/**
	 * 65535 >> 1 = 32767. This is the largest record length accepted in either direction, and it
	 * also sizes the record and subrecord buffers.
	 */
	private static final int maxReclen = 65535 >> 1;
	private static final byte CR = 0x0D;
	private static final byte LF = 0x0A;
	private static final byte[] CRLF = new byte[] {CR, LF};
	
	private boolean skipPartialRecord;
	
	public OftpTextFile(OftpProtocolSettings settings, OftpMessage oftpMsg, boolean isSender) 
									throws IOException, RecordFileException {
		super(settings, oftpMsg, isSender);
		openRecordFile(isSender);		
		aSubRecord = ByteBuffer.allocate(63);
		subRecords = initSubRecords(maxReclen);
		// Flipping leaves subRecords empty (limit 0), so the first makeExchangeBuffer call reads a
		// record before copying anything.
		subRecords.flip();
		record = ByteBuffer.allocate(maxReclen);
		this.exchangeBuffer = ByteBuffer.allocate(exchangeBufferSize);
		// Two matches CRLF.length, the bytes added to each record on send and removed on receive.
		recordFile.setVirtualRecordSeparatorLength(2);
	}

	/**
	 * Returns the current file position expressed in the logical file unit
	 * used to restart file transfer.<br> 
	 * <p>
	 * For OFTP Text files, the logical file unit is 1kb. In order to calculate the
	 * file position expressed in logical file units, the following additional
	 * information is required :<br>
	 *   - the file record size (sender) or client vreclen (receiver)<br>
	 *   - the total number of records transferred <br>
	 *   - the total number of bytes transferred (virtual bytes - does not include record separators)<br>
	 *   -  if the last record is complete<br>
	 * The logical file unit in this case is the KByte. Retrieving a byte position
	 * from a record stream is not possible, since not all records have the same length.
	 */
	public long getRestartPosition() throws RecordFileException, IOException {
		if (!settings.isRestartCapable()) return 0;
		return recordFile.lookupByKByteCount();
	}

	/**
	 * Returns the current restart position checking restart info file
	 * assuming the transfer will be resent from position <b>desiredPos</b>
	 * @param desiredPos
	 * @return the last position confirmed
	 * @throws RecordFileException <br>
	 * @throws IOException<br>
	 */
	public long getRestartPosition(long desiredPos) throws RecordFileException, IOException {
		long restartPos = recordFile.lookupByKByteCount(desiredPos);
		// The result is never later than desiredPos.
		return (restartPos < desiredPos) ? restartPos : desiredPos;		
	}
	
	/**
	 * Sets the restart position.
	 */
	public void setRestartPosition() throws IOException {		
		recordFile.flush();
		recordFile.registerRestartPoint();
	}

    /**
     * Restarts file transfer from the specified position expressed in the logical file unit
     * used to restart file transfer. The logical file unit of this file is 1 KByte.
     * @see getRestartPosition()
     */
	public int open(long restartPos) throws IOException, RecordFileException {
		// The returned KByte count may fall inside a record. The sender then drops the
		// already-sent head of that record, and the receiver discards its partial record.
		long restartKB = recordFile.seekByKByteCount(restartPos);		
		if (logger.isDebugEnabled()) logger.debug("Restart at " + recordFile.getVirtualByteCount());
		if (recordFile.getVirtualByteCount() != 0) {
			if (isSender) repositionForReading(restartKB);
			else repositionForWriting(restartKB);					
		}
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
			if (restartInfo != null) restartInfo.close(finished); 
			if (dataFile != null) dataFile.close();
		}
	}

	/**
	 * Builds a DataExchangeBuffer for this file
	 */
	public byte[] getNextExchangeBuffer() throws IOException, RecordFileException {		
		return makeExchangeBuffer();
	}
	
	public void putNextExchangeBuffer(byte[] data) throws IOException, RecordFileException, ExchangeBufferException {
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
	 * Repositions the file for reading. This is done by repositioning the underlying
	 * RecordFile to the nearest previous virtual record, then discarding a certain number
	 * of bytes from the virtual record for building exchange buffer from the current byte
	 */
	private void repositionForReading(long restartKB) throws IOException, RecordFileException {
		long vBytes =  recordFile.getVirtualByteCount();
		// This is the number of bytes of the next record that lie before the restart point. For
		// example, restartKB 3 with 3000 virtual bytes read gives 3*1024-3000 = 72 bytes to drop.
		int toSkip = (int) (restartKB*1024 - vBytes);
		byte[] line = readNextRecord();
		// At end of file there is no record to split, so the pending subrecords are left
		// unchanged.
		if ((line.length == 0) && endOfFile) return; 
		int size = line.length - toSkip;
		byte[] subLine = new byte[size];
		System.arraycopy(line, toSkip, subLine, 0, subLine.length);		
		// subLine still ends with the CRLF added by readNextRecord. Its subrecords are drained
		// first by the next makeExchangeBuffer call.
		subRecords = makeSubRecords(subLine);
	}
	
	/**
	 * Repositions the file for writing. In this case, the physical RecordFile position
	 * will not change, just setting a flag indicating if the current partial record
	 * needs to be discarded
	 * @param restartKB <br>
	 * @throws IOException<br>
	 * @throws RecordFileException<br>
	 */
	private void repositionForWriting(long restartKB) throws IOException, RecordFileException {
		long vBytes =  recordFile.getVirtualByteCount();
		long toSkip = (restartKB*1024 - vBytes);
		// A non-zero gap means the local file ends inside a record. The first record completed
		// after restart is then passed to recordFile.skip() instead of being written.
		if (toSkip == 0) skipPartialRecord = false;
		else skipPartialRecord = true;				
	}	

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
		byte subHeader; 
		int subRecordSize;
		// A record may span several exchange buffers, so bytes collected from earlier buffers stay
		// in record and count toward its length.
		int reclen = record.position();

		/*
		 * loop through the subheader/subrecord sequence.  For each record
		 * there is always at least one subheader. A virtual record is
		 * complete, and written, when its terminating LF has been received.
		 */
		try {
			while(buffer.hasRemaining()) {
				subHeader = buffer.get();
				// The low six bits give the subrecord length (0..63). The upper bits are ignored
				// here, because an LF byte ends a text record.
				subRecordSize = (byte) ((subHeader) & 0x3f);
				reclen += subRecordSize;
				// Above 2048 the record only draws a warning. It is rejected only above maxReclen.
				if (reclen > 2048) {
					logger.warn("Text record length greater than 2048");
				}				
				if (reclen > maxReclen) 
					throw new ExchangeBufferException("Text record length greater than 32767");
				
				/*
				 * Add the sub record one byte at time to the whole record being constructed
				 */
				byte b;
				for(int i = 0; i < subRecordSize; i++) {
					b = buffer.get();
					record.put(b);
					// A record ends at every LF, even in the middle of a subrecord. The remaining
					// bytes of that subrecord start the next record.
					if (b == LF) {
						// end of line reached
						// write the record
						record.flip();					
						writeNextRecord(OftpUtil.byteBufferToArray(record));
						record.clear();
						reclen = 0;
					}
				}
			}
		} catch (BufferUnderflowException e) {
			throw new ExchangeBufferException("Invalid number of bytes in the DATA record." +
					"  Possible data corruption has occured.", e);
		}
	}
	
	/**
	 * Writes a virtual record without its terminating \r\n<br>
	 * @param rawData The virtual record data<br>
	 */
	private void writeNextRecord(byte[] rawData) throws IOException, RecordFileException {
		// Only the first record completed after a restart is dropped. Clearing the flag lets every
		// later record be written.
		if (skipPartialRecord) {
			recordFile.skip();
			skipPartialRecord = false;
			return;
		}
		totalVBytes += rawData.length;
		totalVRecords++;
		// The last CRLF.length bytes are treated as the separator and are not written. The
		// counters above still include them.
		recordFile.write(rawData, 0, rawData.length-CRLF.length);
	}
	
	/**
	 * Builds and returns a valid exchange buffer from the logical record. If the exchange
	 * buffer is not complete (max size not reached), then the method builds a new subrecord and
	 * adds it to the building exchange buffer. 
	 * @return
	 * @throws IOException
	 * @throws RecordFileException
	 */
	private byte[] makeExchangeBuffer() throws IOException, RecordFileException {
		this.exchangeBuffer.clear();
		// add the DATA command to indicate exchange buffer type
		exchangeBuffer.put((byte) 68);

		// At least 64 free bytes leave room for one header plus a full 63-byte subrecord, so the
		// puts below cannot overflow.
		while(exchangeBuffer.remaining() > 63) {			
			if (!subRecords.hasRemaining()) {		
				byte[] line = readNextRecord();
				// No more records. The buffer is returned as filled so far, which may be only the
				// command byte.
				if ((line.length == 0) && endOfFile) {
					// stream already closed
					break;
				}
				subRecords = makeSubRecords(line);				
				totalVRecords++;
				totalVBytes += line.length;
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
		if (logger.isDebugEnabled()) logger.debug("exchangeBuffer=" + exchangeBuffer);
		return OftpUtil.byteBufferToArray(exchangeBuffer);		
	}
	
	/**
	 * Reads the next record from the input virtual record file. For Text files, each
	 * record is terminated by \r\n<br>
	 * @return The rawData associated with this record, including the terminating \r\n<br>
	 */
	private byte[] readNextRecord() throws IOException, RecordFileException { 
		record.clear();
		// Reading at most limit-2 bytes (32765) keeps room for the CRLF appended below.
		int rc = recordFile.read(record.array(), 0, record.limit()-CRLF.length);
		if (rc == -1) {
			setEndOfFile(true);
			return new byte[0] ;
		}		
		record.position(rc);
		record.put(CRLF);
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
		
		if (reclen > maxReclen) 
			throw new IOException("Text record length greater than 32767");
		
		subRecords.clear();
		aSubRecord.clear();
		
		if (reclen == 0) {
			// Create a record with just a single subheader and record length 0
			subRecords.put(createSubrecordHeader(0, !endOfRecord, compressed));
			subRecords.flip();
			if (logger.isDebugEnabled()) logger.debug("reclen=" + record.length + ". subRecords=" + subRecords);
			return subRecords;
		}
				
		for(byte aRawData : record) {
			aSubRecord.put(aRawData);
			endOfRecord = --reclen == 0;
			if (!aSubRecord.hasRemaining() || endOfRecord) {
				aSubRecord.flip();				
				// The flag is set only on the last subrecord of a record split after endOfFile was
				// already set.
				subRecords.put(createSubrecordHeader(aSubRecord.limit(), endOfRecord && endOfFile, compressed));
				subRecords.put(OftpUtil.byteBufferToArray(aSubRecord));
				aSubRecord.clear();
			}
		}
		
		subRecords.flip();
		if (logger.isDebugEnabled()) logger.debug("reclen=" + record.length + ". subRecords=" + subRecords);
		return subRecords;
	}
	
	private ByteBuffer initSubRecords(int reclen) {
		// For reclen 32767: ceil(32767/63) = 521 headers, giving a buffer of 33288 bytes.
		int numSubRecords = (int) Math.ceil((double) reclen/63);
		logger.debug("numSubRecords=" + numSubRecords + ", reclen=" + reclen);
		return ByteBuffer.allocate(reclen + numSubRecords);
	}

}
