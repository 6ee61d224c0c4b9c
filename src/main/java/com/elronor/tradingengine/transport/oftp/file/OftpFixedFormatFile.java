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
 * <p>
 * OftpFixedFormatFile handles the conversion of raw bytes into records for the RecordFile
 * representation.  This model implements OFTP's Fixed format, which is different than the
 * standard recorded file implementation definition but conforms to the OFTP specification.
 * A record file read gives the record back the calling thread based on the reclen.
 * </p>
 *
 */
public class OftpFixedFormatFile
    extends OftpVirtualFile
{
	private static final Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.oftp.file.OftpFixedFormatFile");
	/**
	 * This holds one virtual record of vReclen bytes. A record split across DATA commands stays
	 * here between calls.
	 */
	private ByteBuffer record;
	/**
	 * This holds one subrecord chunk of at most 63 data bytes.
	 */
	private ByteBuffer aSubRecord;
	/**
	 * This holds the current record as header/data pairs. It is reused for every record.
	 */
	private ByteBuffer subRecords;

	/**
	 * This is reused for every outgoing DATA command and sized by exchangeBufferSize.
	 */
	private ByteBuffer exchangeBuffer;

	/**
	 * <p>
	 * Constructs a OftpFixedFormatFile based on the OFTP protocol settings and OFTP message
	 * header information.  In addition, the OftpFixedFormatFile instance sizes its exchange
	 * buffers based on the specified virtual record length and makes a decision on whether or
	 * not it should open up a reference to the data file.
	 * </p>
	 *
	 * @param settings
	 * @param oftpMsg
	 * @param isSender
	 * @throws IOException
	 * @throws RecordFileException
	 */
	public OftpFixedFormatFile(OftpProtocolSettings settings, OftpMessage oftpMsg, boolean isSender)
	    throws IOException, RecordFileException
	{
		super(settings, oftpMsg, isSender);

		openRecordFile(isSender);

		record = ByteBuffer.allocate(vReclen);
		aSubRecord = ByteBuffer.allocate(63);
		subRecords = initSubRecords();
		// Flipping the empty buffer gives limit 0. The first makeExchangeBuffer call then sees no
		// remaining bytes and reads a record.
		subRecords.flip();
		exchangeBuffer = ByteBuffer.allocate(exchangeBufferSize);
	}

	/**{@inheritDoc}*/
	public long getRestartPosition()
	    throws RecordFileException, IOException
	{
		if (!settings.isRestartCapable())
		{
			// Without restart capability the transfer always starts from position 0.
			return 0;
		}
		return recordFile.lookupByRecordCount();
	}

	/**{@inheritDoc}*/
	public long getRestartPosition(long desiredPos)
	    throws RecordFileException, IOException
	{
		// recovery cannot return a point greater than the one requested
		long restartPos = recordFile.lookupByRecordCount(desiredPos);
		// The result is capped at the requested position.
		return restartPos < desiredPos ? restartPos : desiredPos;
	}

	/**{@inheritDoc}*/
	public void setRestartPosition()
	    throws IOException
	{
		// The flush comes first so buffered records reach the record file before the restart point
		// is registered.
		recordFile.flush();
		recordFile.registerRestartPoint();
	}

	/**{@inheritDoc}*/
	public int open(long restartPos)
	    throws IOException, RecordFileException
	{
		recordFile.seekByRecordCount(restartPos);
		if (logger.isDebugEnabled())
		{
			logger.debug("Restart at " + recordFile.getRecordCount());
		}

		// start the totals from the restart point
		totalVBytes = recordFile.getVirtualByteCount();
		totalVRecords = recordFile.getRecordCount();
		return 0;
	}

	/**{@inheritDoc}*/
	public void close(boolean commit)
	    throws IOException
	{
		try
		{
			if (recordFile != null)
			{
				recordFile.flush();
				recordFile.end(false);
			}
		}
		finally
		{
			if (restartInfo != null)
			{
				restartInfo.close(commit);
			}

			if (dataFile != null)
			{
				dataFile.close();
			}
		}
	}

	/**{@inheritDoc}*/
	public byte[] getNextExchangeBuffer()
	    throws IOException, RecordFileException
	{
		// pass thru to the abstract scope
		return makeExchangeBuffer();
	}

	/**{@inheritDoc}*/
	public void putNextExchangeBuffer(byte[] data)
	    throws IOException, ExchangeBufferException, RecordFileException
	{
		// pass thru to the abstract scope
		parseExchangeBuffer(data);
	}

	/**{@inheritDoc}*/
	public long getTotalVBytes()
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("Total byte count=" + recordFile.getVirtualByteCount() + "/" + totalVBytes);
		}
		// The record file's counter is returned. totalVBytes appears only in the log.
		return recordFile.getVirtualByteCount();
	}

	/**{@inheritDoc}*/
	public long getTotalVRecs()
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("Total trcord count=" + recordFile.getRecordCount() + "/" + totalVRecords);
		}
		return recordFile.getRecordCount();
	}

	/*-----------------------------------------------------------------------
	 *
	 * Abstract layer
	 *
	 * Parsing and generating DATA commands is a bit different for fixed format
	 * files.  As such, new abstractions are provided.
	 */

	/**
	 * <p>
	 * Parses the raw byte data coming in from the TPI and translates it into record oriented
	 * structures for the OftpFixedFormatFile by writing them directly to the record file future
	 * instance.
	 * </p>
	 *
	 * @param data
	 * @throws IOException
	 * @throws ExchangeBufferException
	 * @throws RecordFileException
	 */
	private void parseExchangeBuffer(byte[] data)
	    throws IOException, ExchangeBufferException, RecordFileException
	{
		ByteBuffer buffer = ByteBuffer.wrap(data);
		// Only the first byte is the command character; everything after it is a sequence of
		// subrecords.
		if (buffer.get() != 'D')
		{
			throw new ExchangeBufferException("DataExchangeBuffer trying to parse a non DATA command");
		}

		// Bytes already collected from earlier DATA commands count toward the current record.
		int reclen = record.position();
		try
		{
			while (buffer.hasRemaining())
			{
                                short subHeader = OftpUtil.getUnsignedByte(buffer.get());
				// Bit 0x80 marks the last subrecord of a record, and the low six bits give a
				// length from 0 to 63. Other bits are ignored here.
				boolean endOfRecord = (subHeader & 0x80) == 0x80;
				int subRecordSize = (byte) (subHeader & 63);

				reclen += subRecordSize;
				// This is checked before copying, so the record buffer never overflows.
				if (reclen > vReclen)
				{
					throw new ExchangeBufferException("Variable format record size too big. Expected:" + vReclen + ", received:" + reclen);
				}

				for (int i = 0; i < subRecordSize; i++)
				{
					// If a header claims more bytes than remain, this underflows and is reported
					// below.
					record.put(buffer.get());
				}

				if (endOfRecord)
				{
					record.flip();
					writeNextRecord(OftpUtil.byteBufferToArray(record));
					record.clear();
					// Example with vReclen 100: header 0x3F brings reclen to 63, then header 0xA5
					// (0x80|37) brings it to 100, and the record is written.
					reclen = 0;
				}
			}
		}
		catch (BufferUnderflowException e)
		{
			throw new ExchangeBufferException("Invalid number of bytes in the DATA record.  Possible data corruption has occured.", e);
		}
	}

	/**
	 * <p>
	 * Writes the fully assembled record to the datafile using the specified recordFile instance.
	 * </p>
	 *
	 * @param rawData
	 * @throws IOException
	 * @throws RecordFileException
	 */
        private void writeNextRecord(byte[] rawData) throws IOException, RecordFileException {
                recordFile.write(rawData, 0, rawData.length);
        }

	/**
	 * <p>
	 * Initializes the size of the sub record buffers based around the virtual record sizes
	 * that are defined within the OFTP message instance.  This algorithm provisions the
	 * subRecords buffers based on the 63 byte transmission chunks so the ceil(x) of the virtual
	 * record length divided by 63 is the number of subrecords that are possible and then that
	 * size in bytes for the sub records plus one byte per subrecord is used for the subrecords.
	 * This assists in making the appropriate exchange buffers and keeping it optimized.
	 * </p>
	 *
	 * @return ByteBuffer referencing the sub_rec_size in bytes
	 */
	private ByteBuffer initSubRecords()
	{
		// Example: vReclen 100 gives ceil(100/63) = 2 subrecords, so 100 + 2 = 102 bytes.
		int numSubRecords = (int) Math.ceil((double) vReclen / 63);
		logger.debug("numSubRecords=" + numSubRecords + ", vreclen=" + vReclen);
		return ByteBuffer.allocate(vReclen + numSubRecords);
	}

	/**
	 * <p>
	 * Builds the DATA command byte stream for sending off to the TPI.  Building this
	 * exchange buffer takes in the fixed record oriented structure and breaks it down into
	 * a byte stream of interleaving sub-length and data into 63 byte chunks.  The first byte
	 * of each subrecord is its header, holding the length and whether it is the last one for
	 * the record.
	 * </p>
	 *
	 * @return byte[] Sequence of bytes that the exchange buffer consists of
	 * @throws IOException
	 */
	private byte[] makeExchangeBuffer()
            throws IOException, RecordFileException {
		// The buffer is reused. 'D' always occupies the first byte.
		exchangeBuffer.clear();

		// Kick off the resulting exchange buffer with the DATA command 'flag'
		exchangeBuffer.put((byte) 'D');

		// More than 63 free bytes guarantees room for one full subrecord: a header plus 63 data
		// bytes.
		while (exchangeBuffer.remaining() > 63)
		{
			if (!subRecords.hasRemaining()) // read the next record and split it
			{
				byte[] record = readNextRecord();
				// At the end of file the loop stops. A partly filled buffer is still returned, and
				// it may hold only 'D'.
				if (record.length == 0 && endOfFile)
				{
					break;
				}

				// The same subRecords buffer is refilled, replacing the consumed record.
				subRecords = makeSubRecords(record);

				totalVRecords++;
				totalVBytes += record.length;
			}

			while (exchangeBuffer.remaining() > 63 && subRecords.hasRemaining())
			{
                                // The low six bits of the header give the number of data bytes
                                // that follow.
                                byte subHeader = (byte) OftpUtil.getUnsignedByte(subRecords.get());
				int subRecordSize = subHeader & 63;

				// put the subrecord header
				exchangeBuffer.put(subHeader);

				// copy the data over
				while (subRecordSize-- > 0)
				{
					exchangeBuffer.put(subRecords.get());
				}
			}
		}
		exchangeBuffer.flip();
		return OftpUtil.byteBufferToArray(exchangeBuffer);
	}

	/**
	 * Reads the next record from the record file and flags the end of file when none is left.
	 *
	 * @return the record read, or an empty array at the end of file
	 * @throws RecordFileException
	 * @throws IOException
	 */
	private byte[] readNextRecord()
	    throws RecordFileException, IOException
	{
		record.clear();
		// Reads at most vReclen bytes. A return of -1 marks the end of file.
		int rc = recordFile.read(record.array(), 0, record.limit());
		if (rc == -1)
		{
			setEndOfFile(true);
			return new byte[0];
		}
		record.position(rc);
		record.flip();
		if (logger.isDebugEnabled())
		{
			logger.debug("Read size=" + rc + ". Total VByteCount=" + recordFile.getVirtualByteCount() + ". Record:" + record);
		}
		// The rc bytes read, so that a short last record meets the record length check.
		return OftpUtil.byteBufferToArray(record);
	}

	/**
	 * <p>
	 * Divides the record into its necessary sub record images of up to 63 bytes each, every
	 * one preceded by its subrecord header.  No compression is applied; the compressed flag
	 * is always off.
	 * </p>
	 *
	 * @param byte[] Record to be divided up into the subrecord structure
	 * @return Buffer reference to the created subrecords
	 * @throws IOException
	 */
	private ByteBuffer makeSubRecords(byte[] record)
	    throws IOException
	{
		boolean compressed = false;
		boolean endOfRecord = false;
		int reclen = record.length;

		subRecords.clear();
		aSubRecord.clear();
		if (reclen == 0)
		{
			// A zero-length record becomes a single header with length 0 and the end-of-record
			// flag set.
			subRecords.put(createSubrecordHeader(0, !endOfRecord, compressed));
			subRecords.flip();
			return subRecords;
		}
		// Fixed format requires every record to be exactly vReclen bytes.
		if (record.length != vReclen)
		{
			throw new IOException("Invalid record length: " + record.length + ", expected: " + vReclen);
		}

		for (byte aRawData : record)
		{
			aSubRecord.put(aRawData);
			reclen--;
			endOfRecord = reclen == 0;
			// A chunk is emitted when 63 bytes are collected or at the last byte. Example with
			// vReclen 100: a 63-byte chunk then a 37-byte chunk with the end flag, 102 bytes in
			// total.
			if (!aSubRecord.hasRemaining() || endOfRecord)
			{
				aSubRecord.flip();

				subRecords.put(createSubrecordHeader(aSubRecord.limit(), endOfRecord, compressed));
				subRecords.put(OftpUtil.byteBufferToArray(aSubRecord));
				aSubRecord.clear();
			}
		}
		subRecords.flip();
		return subRecords;
	}
}
