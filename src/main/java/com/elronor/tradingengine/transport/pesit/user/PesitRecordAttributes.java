package com.elronor.tradingengine.transport.pesit.user;

import com.dalrolia.util.StringUtil;
import com.elronor.tradingengine.transport.virtualrecordfile.RecordFileAccess.RecordAttributes;
import com.elronor.tradingengine.transport.virtualrecordfile.RecordFileAccess.RecordFormat;
import com.elronor.util.codec.HexadecimalCodec;

import org.apache.log4j.Logger;

/**
 * Static helpers that convert between virtual record file attributes and PeSIT transfer
 * parameters. A null attr or an absent member falls back to a default: binary encoding, variable
 * format or length 0.
 */
public class PesitRecordAttributes
{
	private static final Logger logger = Logger.getLogger(PesitRecordAttributes.class.getName());
	
	
	/**
	 * From a nullable passed attr attempting to represent a virtualRecordFile record format,
	 * the method returns the data_encoding protocol parameter to use in a pesit transfer.
	 * 
	 * @param attr
	 */
	static int getProtocolDataEncoding(RecordAttributes attr)
	{
		// default return value (binary) for null attr passed in
		int dataEncoding = 2;
		
		if (attr != null)
		{
			// A non-null attr must carry a record format, because switching on a null enum throws
			// NullPointerException.
			switch (attr.getRecFmt())
			{
				case FIXED_TEXT:
				case VARIABLE_TEXT:
					// if the record format is text-based, then the data_encoding is ALWAYS text
					dataEncoding = 0;
					break;
				
				default:
					// for any other non-text based record format, only an EBCDIC charset changes the encoding
					if (attr.getCharSet() != null)
					{
						// The match is case-sensitive, so "ebcdic" leaves the encoding binary.
						if (attr.getCharSet().equals("EBCDIC"))
							dataEncoding = 1;
					}
					break;
			}
		}
		
		return dataEncoding;
	}
	
	
	/**
	 * From a nullable passed attr attempting to represent a virtualRecordFile record format,
	 * the method returns the record_format protocol parameter to use in a pesit transfer.
	 * 
	 * @param attr
	 */
	static int getProtocolRecordFormat(RecordAttributes attr)
	{
		// default return value (variable) for null attr passed in
		int recordFormat = 128;
		
		if (attr != null)
		{
			// A non-null attr must carry a record format here too. Every format except the two
			// fixed ones maps to 128.
			switch (attr.getRecFmt())
			{
				case FIXED_TEXT:
				case FIXED_BINARY:
					// fixed length records, whether text or binary
					recordFormat = 0;
					break;
			}
		}
		
		return recordFormat;
	}
	
	
	/**
	 * From a nullable passed attr attempting to represent a virtualRecordFile record format,
	 * the method returns the record_length protocol parameter to use in a pesit transfer.
	 * 
	 * @param attr
	 */
	static int getProtocolRecordLength(RecordAttributes attr)
	{
		// default return value for null attr passed in
		int recordLength = 0;
		
		if (attr != null)
		{
			// get the record length from the attributes
			recordLength = attr.getRecLen();
		}
		
		return recordLength;
	}
	
	
	/**
	 * Returns the RecordAttributes containing the value derived from a file encoding string
	 * @param fileEncoding
	 * @param fileRecordLength
	 */
	static RecordAttributes buildFromFileEncodingString(String fileEncoding, int fileRecordLength)
	{
		RecordFormat recFmt = null;
		int recLen = fileRecordLength;
		int paddingCode = 0;
		String charSet = null;
		
		// Null, blank or any value other than "text" in any case gives OCTET_STREAM. Padding is
		// always 0 and the charset null.
		if (null != fileEncoding && fileEncoding.equalsIgnoreCase("text"))
			recFmt = RecordFormat.VARIABLE_TEXT;
		else
			// default to binary regardless, the user may have left it blank, or the passed in value
			// might be something other than text
			recFmt = RecordFormat.OCTET_STREAM;
		
		return new RecordAttributes(recFmt, recLen, paddingCode, charSet);
	}
	
	
	/**
	 * Builds composite record attribute details from input parameters and any optionally provided attributes
	 * @param vAttr
	 * @param pRecordFormatOverride
	 * @param pRecLenOverride
	 * @param pDataEncodingOverride
	 */
	static RecordAttributes buildFromProtocolParameters(
		RecordAttributes vAttr, int pRecordFormatOverride, int pRecLenOverride, int pDataEncodingOverride
	)
	{
		// Format 0 with encoding 0 gives FIXED_TEXT, and with any other encoding FIXED_BINARY. Any
		// other format gives VARIABLE_TEXT for encoding 0, OCTET_STREAM for 2, and VARIABLE_BINARY
		// otherwise, e.g. 1.
		RecordFormat recFmt = null;
		// record format 0 is fixed, data encoding 0 is text, 2 is binary
		if (pRecordFormatOverride == 0)
		{
			if (pDataEncodingOverride == 0)
				recFmt = RecordFormat.FIXED_TEXT;
			else
				// FIXED_BINARY is our synonym here for mixed binary/text fixed length files
				recFmt = RecordFormat.FIXED_BINARY;
		}
		else
		{
			if (pDataEncodingOverride == 0)
				recFmt = RecordFormat.VARIABLE_TEXT;
			else if (pDataEncodingOverride == 2)
				recFmt = RecordFormat.OCTET_STREAM;
			else
				recFmt = RecordFormat.VARIABLE_BINARY;
		}
		
		// ebcdic is worked out entirely from the data encoding override
		String charSet = null;
		if (pDataEncodingOverride == 1)
			charSet = "EBCDIC";
		
		// everything else comes from the protocol parameters unless there is a vAttr member to override, or it is 0 (=> default)
		int recLen = pRecLenOverride;
		int paddingCode = 0;
		if (null != vAttr)
		{
			if (vAttr.getPaddingCode() != 0)
				paddingCode = vAttr.getPaddingCode();
			
			// a charset set in vAttr overrides the one derived from the pesit parameters
			if (vAttr.getCharSet() != null)
				charSet = vAttr.getCharSet();
			
			// the data encoding logic above may give different results to the pesit fixed/variable recordFormat, so we revert it
			if (vAttr.getRecFmt() != null && vAttr.getRecFmt() != recFmt)
			{
				// For example, parameters 0/0 give FIXED_TEXT, but a vAttr of FIXED_BINARY keeps
				// FIXED_BINARY. Variable results are never replaced.
				switch (recFmt)
				{
					case FIXED_TEXT:
						if (vAttr.getRecFmt() == RecordFormat.FIXED_BINARY)
							recFmt = vAttr.getRecFmt();
						break;
					
					case FIXED_BINARY:
						if (vAttr.getRecFmt() == RecordFormat.FIXED_TEXT)
							recFmt = vAttr.getRecFmt();
						break;
					
					default:
						// only fixed length formats are swapped between text and binary
						break;
				}
			}
		}
		
		return new RecordAttributes(recFmt, recLen, paddingCode, charSet);
	}
	

	/**
	 * From strings representing pesitVirtualRecordFile metadata, attempt to build record attributes.
	 * @param recFmtS
	 * @param recLenS
	 * @param paddingCodeS
	 * @param charSetS
	 * @return a valid RecordAttributes object, or null if values passed in were unsuitable to build one
	 */
	static RecordAttributes buildFromMetadata(String recFmtS, String recLenS, String paddingCodeS, String charSetS)
	{
		RecordAttributes attr = null;
		
		// Blank values count as absent. Null is returned only when all four are absent.
		if (StringUtil.isNullEmptyOrBlank(recFmtS))
			recFmtS = null;
		
		if (StringUtil.isNullEmptyOrBlank(recLenS))
			recLenS = null;
		
		if (StringUtil.isNullEmptyOrBlank(paddingCodeS))
			paddingCodeS = null;
		
		if (StringUtil.isNullEmptyOrBlank(charSetS))
			charSetS = null;
		
		if (recFmtS != null || recLenS != null || paddingCodeS != null || charSetS != null)
		{
			// An unparseable value falls back to a null format, length 0 or padding 0, so the
			// result can be non-null yet carry only defaults.
			RecordFormat recFmt = getRecFmt(recFmtS);
			int recLen = getRecLen(recLenS);
			int paddingCode = getPaddingCode(paddingCodeS);
			String charSet = charSetS;
			
			attr = new RecordAttributes(recFmt, recLen, paddingCode, charSet);
		}
		
		return attr;
	}
	
	
	private static RecordFormat getRecFmt(String recFmtS)
	{
		RecordFormat recFmt = null;
		try
		{
			if (recFmtS != null)
				recFmt = RecordFormat.valueOf(recFmtS.trim().toUpperCase());
		}
		catch (Exception x)
		{
			logger.error("got an exception while decoding record format " + recFmtS, x);
			recFmt = null;
		}
		return recFmt;
	}		
	
	
	private static int getRecLen(String recLenS)
	{
		int recLen = 0;
		try
		{
			if (recLenS != null)
				recLen = Integer.parseInt(recLenS.trim());
		}
		catch (Exception x)
		{
			logger.error("got an exception while decoding record length " + recLenS, x);
			recLen = 0;
		}
		return recLen;
	}
	
	
	private static int getPaddingCode(String paddingCodeS)
	{
		int paddingCode = 0;
		
		try
		{
			if (paddingCodeS != null)
			{
				// A "0x"/"0X" prefix selects hex parsing, otherwise decimal. For example, "0x1F"
				// and "31" both give 31.
				if (paddingCodeS.trim().toUpperCase().startsWith("0X"))
					paddingCode = (new HexadecimalCodec()).integerFromHexString(paddingCodeS.trim());
				else
					paddingCode = Integer.parseInt(paddingCodeS.trim());
				
				// A padding code must fit in one byte. For example, "256" or "0x100" is replaced
				// by 0.
				if (paddingCode < 0 || paddingCode > 0xff)
				{
					logger.error("The padding code value " + paddingCodeS 
						+ " is out of the valid decimal range 0-255. Value 0 will be used instead.");
					paddingCode = 0;
				}
			}
		}
		catch (Exception x)
		{
			logger.error("got an exception while decoding padding code " + paddingCodeS, x);
			paddingCode = 0;
		}
		
		return paddingCode;
	}
	
	
	/**
	 * Promotes members of the record attributes from 'from' into 'to', for all members not already set in 'to'.
	 * If 'to' is null, 'from' is returned.
	 * 
	 * @param from
	 * @param to
	 */
	static RecordAttributes promoteMissingMembers(RecordAttributes from, RecordAttributes to)
	{
		// When 'to' is non-null, 'from' must be non-null too. A null format or charset and a
		// length of 0 count as unset in 'to'.
		if (to == null)
			return from;
		
		RecordFormat recFmt;
		if ((recFmt = to.getRecFmt()) == null)
			recFmt = from.getRecFmt();
		
		int recLen;
		if ((recLen = to.getRecLen()) == 0)
			recLen = from.getRecLen();
		
		int paddingCode = to.getPaddingCode();

		String charSet;
		if ((charSet = to.getCharSet()) == null)
		{
			charSet = from.getCharSet();
			
			// the padding code is only taken from 'from' when the charset is taken from it too
			if (paddingCode <= 0)
				paddingCode = from.getPaddingCode();
		}

		return new RecordAttributes(recFmt, recLen, paddingCode, charSet);
	}
}
