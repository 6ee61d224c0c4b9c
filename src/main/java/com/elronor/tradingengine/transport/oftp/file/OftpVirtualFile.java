package com.elronor.tradingengine.transport.oftp.file;

import com.dalrolia.transport.restarts.RestartHandler;
import com.elronor.tradingengine.transport.TransportClientUtil;
import com.elronor.tradingengine.transport.oftp.OftpMessage;
import com.elronor.tradingengine.transport.oftp.exchangebuffers.ExchangeBufferException;
import com.elronor.tradingengine.transport.oftp.protocol.OftpProtocolSettings;
import com.elronor.tradingengine.transport.virtualrecordfile.RecordFileAccess;
import com.elronor.tradingengine.transport.virtualrecordfile.RecordFileException;
import com.elronor.util.VirtualData;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.log4j.Logger;

/**
 * OftpVirtualFile takes all of the information for a file in the containing
 * OFTP message and open a virtual file.  The virtual file is used for 
 * transmission.  The virtual file name is obtained from the OftpMessage
 * object.
 */
public abstract class OftpVirtualFile
{
	/** This logger */
	private final static Logger logger =
		Logger.getLogger("com.elronor.tradingengine.transport."
			+ "oftp.file.OftpVirtualFile");

	/** Data command byte ('D') */
	protected final static byte DATACMD = 0x44;

	/** Maximum subrecord size */
	protected final static int MAX_SUBRECORD_SIZE = 0x3f;

	/** Protocol control parameter object */
	protected final OftpMessage oftpMsg;

	/** The OFTP protocol settings for this file */
	protected final OftpProtocolSettings settings;

	/** Is this object used for sending? */
	protected final boolean isSender;

	/** Whether to process un/compressed exchange buffers. */
	protected final boolean isCompressed;
	
	/** Maximum data exchange buffer size. */
	protected final int exchangeBufferSize;

	/** V-file record format. */
	protected char vRecfmt;

	/** V-file record length. */
	protected int vReclen;

	/** V-file padding character. */
	protected int vPaddingChar;

	/** V-file char set. */
	protected String vCharSet;

	/** L-file record format. */
	protected char lRecfmt;

	/** L-file record length. */
	protected int lReclen;

	/** L-file padding character. */
	protected int lPaddingChar;

	/** L-file char set. */
	protected String lCharSet;

	/** Whether or not we are at the end of the file. */
	protected boolean endOfFile = false;

	/** Offset from which to start reading the file when retrying. */
	protected long restartPos;

	/** Total V records processed. */
	protected long totalVRecords;

	/** Total V bytes processed. */
	protected long totalVBytes;

	/** A virtual file object.  Used for sending this file. */
	protected VirtualData vfile;

	/** The data file for the current session. */
	protected RandomAccessFile dataFile;
	
	/** The class that handles reading and writing restart info files and data files. */
	protected RestartHandler restartHandler;

	/** V record attributes: recfmt, reclen, padding char, charset. */
	protected RecordFileAccess.RecordAttributes vAttr;

	/** L record attributes: recfmt, reclen, padding char, charset. */
	protected RecordFileAccess.RecordAttributes lAttr;

	/** The restart record file for reading this file. */
	protected OftpRestartInfo restartInfo;

	/** The OFTP record file for reading/writing records. */
	protected OftpRecordFile recordFile;

	/**
	 * Copies the transfer parameters from the message and settings, then fills in defaults. V
	 * record lengths are defaulted before the L attributes inherit from them, so a receiver can
	 * pick up a defaulted length.
	 */
	protected OftpVirtualFile(OftpProtocolSettings settings, OftpMessage oftpMsg, boolean isSender)
	{
		this.isSender = isSender;
		this.settings = settings;
		this.oftpMsg = oftpMsg;

		exchangeBufferSize = settings.getDataExchangeBufferSize();
		isCompressed = settings.isBufferCompressionSupported();

		vRecfmt = oftpMsg.getVRecfmt();
		vReclen = oftpMsg.getVReclen();
		vPaddingChar = oftpMsg.getVPaddingChar();
		vCharSet = oftpMsg.getVCharSet();

		lRecfmt = oftpMsg.getLRecfmt();
		lReclen = oftpMsg.getLReclen();
		lPaddingChar = oftpMsg.getLPaddingChar();
		lCharSet = oftpMsg.getLCharSet();

		// Defaults for V file: 
		if(vRecfmt == 'T' && vReclen == 0)
		{
			// If reclen is not set for a text (T) file, then
			// just set it to 2048.
			vReclen = 2048;
		}
		// 'V' and 'U' files with no record length get the same default; a non-zero length from the
		// message is kept.
		if(vRecfmt == 'V' && vReclen == 0)
		{
			// Default record length when none is given.
			vReclen = 32767;
		}
		if(vRecfmt == 'U' && vReclen == 0)
		{
			// Default record length when none is given.
			vReclen = 32767;
		}

		// On the receiving side, each zero or null L attribute takes the matching V value. For
		// example, a 'T' file with reclen 0 gets vReclen 2048 above, so lReclen also becomes 2048.
		if(!isSender)
		{
			// If we are receiving, then the L file may not have 
			// been set up, if so set up the defaults.
			if(lRecfmt == 0)
				lRecfmt = vRecfmt;
			if(lReclen == 0)
				lReclen = vReclen;
			if(lPaddingChar == 0)
				lPaddingChar = vPaddingChar;
			if(lCharSet == null)
				lCharSet = vCharSet;

			// The message is updated so that later readers of oftpMsg see the same L attributes
			// this object uses.
			oftpMsg.setLRecfmt(lRecfmt);
			oftpMsg.setLReclen(lReclen);
			oftpMsg.setLPaddingChar(lPaddingChar);
			oftpMsg.setLCharSet(lCharSet);
		}

		if(logger.isDebugEnabled())
		{
			logger.debug("Virtual file attributes:  " + 
					"recfmt=" + vRecfmt + " " + 
					"reclen=" + vReclen + " " + 
					"paddingChar=" + vPaddingChar + " " + 
					"charset=" + vCharSet);
			logger.debug("Local file attributes:  " + 
					"recfmt=" + lRecfmt + " " + 
					"reclen=" + lReclen + " " + 
					"paddingChar=" + lPaddingChar + " " +
					"charset=" + lCharSet);				
		}
		
		// These attribute objects are built once, after all defaulting. Later changes to the v or
		// l fields do not reach them.
		vAttr = new RecordFileAccess.RecordAttributes(oftpMsg.convertToRecordFormat(vRecfmt), vReclen, vPaddingChar, vCharSet); 
		lAttr = new RecordFileAccess.RecordAttributes(oftpMsg.convertToRecordFormat(lRecfmt,
				oftpMsg.isFixedText()),	lReclen, lPaddingChar, lCharSet);

		// Only the sender takes vfile from the message, and only the receiver gets a
		// restartHandler. makeReady and openRecordFile(false) depend on that handler.
		if(isSender)
		{
			vfile = this.oftpMsg.getData();
		}
		else 
		{
			restartHandler = new RestartHandler(genMessageID());
		}
	}

	/**
	 * The isSender parameter picks the file source, but the restart info id uses the isSender
	 * field. On a RecordFileException the file is closed as unsuccessful and the same exception is
	 * rethrown. IOExceptions from opening propagate without that close.
	 */
	public void openRecordFile(boolean isSender) throws IOException, RecordFileException
	{
		restartInfo = new OftpRestartInfo(genRestartInfoID());
		try 
		{
			if (isSender) 
			{
				recordFile = new OftpRecordFile(true, vfile, restartInfo.open(), vAttr, lAttr);
			} 
			else 
			{
				dataFile = restartHandler.openFile();
				recordFile = new OftpRecordFile(false, dataFile, restartInfo.open(), vAttr, lAttr);
			}
		}
		catch(RecordFileException rf)
		{
			try 
			{
				// An IOException from close is dropped, so the caller sees the original
				// RecordFileException.
				this.close(false);
			} 
			catch(IOException e)
			{
				//exception is being thrown, don't need to add it to the logs
			}
			throw rf;
		}
	}

	/**
	 * Packaged messages and 'U' files are always unstructured, whatever the formats say. For a 'T'
	 * file, the receiver always uses OftpTextFile, and a sender does so only when the L format is
	 * also 'T'. Any other format falls back to unstructured.
	 */
	public static OftpVirtualFile newInstance(OftpProtocolSettings settings, OftpMessage oftpMsg, boolean isSender) 
  		throws IOException, RecordFileException
  	{
  		if (oftpMsg.getVRecfmt() == 'U' || oftpMsg.isPackaged())
  			return new OftpUnstructuredFile(settings, oftpMsg, isSender);
  		else if (oftpMsg.getVRecfmt() == 'T')
  			// Text file uses OftpTextFile in all cases on the receiving side. 
  			return (oftpMsg.getLRecfmt() == 'T' || !isSender) ?
                new OftpTextFile(settings, oftpMsg, isSender) :
                // unstructured handling for reading a text file and converting to unstructured
  				new OftpUnstructuredFile(settings, oftpMsg, isSender);
  		else if (oftpMsg.getVRecfmt() == 'F')
  			return new OftpFixedFormatFile(settings, oftpMsg, isSender);
        else if (oftpMsg.getVRecfmt() == 'V')
        	return new OftpVariableFormatFile(settings, oftpMsg, isSender);
  		else
  			return new OftpUnstructuredFile(settings, oftpMsg, isSender);
  	}

	/**
	 * Generates the ID to be used for restart info based on what type of
	 * connection we are (inbound vs outbound) and the ID (based on the 
	 * filename and transaction details (filename, senderid, receiver id, 
	 * date, time)
	 * @return the restart info id
	 */
	private String genRestartInfoID()
	{
		// The prefix keeps sending and receiving restart info apart for the same transfer: a
		// message id X gives "S.X" or "R.X".
		return (isSender ? "S" : "R") + "." + genMessageID();
	}

	/**
	 * @return the message id built from the file name, sender, receiver, date and time
	 */
	private String genMessageID()
	{
		// The id is a concatenation of the OFTP filename, sender ID,
		// and receiver ID, and the date & time of the message.  This
		// identifies the data that is being transferred and is used to
		// track the restart information.
		String filePrefix = TransportClientUtil.beautifyFilename(
				oftpMsg.getFileName() + "." + oftpMsg.getSenderId() + "." +	oftpMsg.getReceiverId());

		// Only the name, sender and receiver part goes through beautifyFilename; the date and time
		// fields are appended unchanged.
		return filePrefix + "." + oftpMsg.getDateField() + "." + oftpMsg.getTimeField();
	}

	/**
	 * Creates the subrecord header to send in the exchange buffer.
	 * @param length length, number of bytes, not including this header
	 * @param lastSubRecord whether this is the last subrecord of the exchange buffer
	 * @param compressed whether it is compressed
	 * @return the header as a single byte
	 */
	protected byte createSubrecordHeader(int length, boolean lastSubRecord, boolean compressed)
	{
		// Bit 7 marks the last subrecord, bit 6 marks compression, and the low six bits hold the
		// length. Lengths above MAX_SUBRECORD_SIZE lose their high bits, so 70 becomes 6. Example:
		// length 10, last, not compressed gives 0x8A. With compression it gives 0xCA, a negative
		// byte value.
		int header = 0;
		header += lastSubRecord ? 0x80 : 0x00;
		header += compressed ? 0x40 : 0x00;
		header += (length & 0x3f);
		return (byte) header;
	}

	/**
	 * Returns the next exchange buffer of data.
	 * @return the next exchange buffer of data
	 * @throws IOException 
	 * @throws RecordFileException 
	 */
	public abstract byte[] getNextExchangeBuffer() throws IOException, RecordFileException;

	/**
	 * Gets the restart position.
	 * @return the offset from which to restart the transmission
	 * @throws RecordFileException 
	 * @throws IOException 
	 */
	public abstract long getRestartPosition() throws RecordFileException, IOException;

	/**
	 * Gets the restart position
	 * @param newPosition the new position
	 * @return the position at which to restart
	 * @throws RecordFileException 
	 * @throws IOException 
	 */
	public abstract long getRestartPosition(long newPosition) throws RecordFileException, IOException;

	/**
	 * Closes the virtual file.
	 * @param successful if the transfer was successful
	 * @throws IOException
	 */
	public abstract void close(boolean successful) throws IOException;
	
	public abstract long getTotalVBytes();
	
	public abstract long getTotalVRecs();

	public boolean isEndOfFile() 
	{
		return endOfFile;
	}

	public VirtualData makeReady() throws IOException
	{
		return (restartHandler.makeReady());
	}

	public abstract int open(long offset) throws IOException, RecordFileException;

	protected void setEndOfFile(boolean endOfFile) 
	{
		this.endOfFile = endOfFile;
	}

	/**
	 * Puts the next exchange buffer of data into this file.
	 * @param data the data to write into this file
	 * @throws IOException 
	 * @throws RecordFileException 
	 * @throws ExchangeBufferException 
	 */
	public abstract void putNextExchangeBuffer(byte[] data) throws IOException, RecordFileException, ExchangeBufferException;

	/**
	 * Sets the restart position.
	 * @throws IOException
	 */
	public abstract void setRestartPosition() throws IOException;

}
