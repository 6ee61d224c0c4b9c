package com.elronor.collaboration.parsers.edi;

import com.dalrolia.util.StringUtil;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.collaboration.parsers.InvalidFormatException;
import com.elronor.collaboration.parsers.PropertyDescriptor;
import com.elronor.collaboration.parsers.UnableToParseException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Reads the sender and receiver ids from the STX segment and the document type from the second MHD
 * segment. The code and name fields are set during parse, so one instance must not parse two
 * streams at the same time.
 */
public class TradacomsParser extends EdiParser
{
    private static final Logger logger = Logger.getLogger(TradacomsParser.class);

    private static final String[] SUPPORTED_METADATA = {
                "SenderRoutingId",
				"EnhancedSenderRoutingId",
                "ReceiverRoutingId",
				"EnhancedReceiverRoutingId",
                "ediint.DocumentType"
    };

    // there are 8 segments we need to skip before getting to the second MHD 
    // which contains the real document type
    public static final int NUMBER_OF_SEGMENTS_TO_SKIP = 8;

	// Tradacoms Codes
	
    private String tradacomFromCode = null;
    private String tradacomFromName = null;
    private String tradacomUntoCode = null;
    private String tradacomUntoName = null;
    
    public TradacomsParser()
	{
		// set the release character to '?' for this parser
		setReleaseCharacter('?');
    }
	
	/**
	 * There are no properties for this parser as of now.  So this method
	 * should never be called.  It is implemented to fullfill the Parser
	 * interface.
	 *
	 */
    public String setProperty(String property, String value)
        throws InvalidFormatException
    {
        throw new UnsupportedOperationException("No configurable properties supported for Tradacoms");      
    }

	/**
	 * There are no properties.  So we will always return null.
	 *
	 * @param property name of property to fetch
	 * @return	null it will always return null
	 */
    public String getProperty(String property)
    {	
        return null;
    }

	/**
	 * There are no mutable properties.  This method returns an empty array.
	 *
	 */
    public PropertyDescriptor[] getConfigurableProperties()
    {
        return new PropertyDescriptor[0];
    }

	/**
	 * Return a list of metadata values that are parsed by this file parser.
	 *
	 * @return keys
	 */
    public String[] getMetaDataIdentifiers()
    {
        // Returns a copy, so callers cannot change the shared array.
        return SUPPORTED_METADATA.clone();
    }

	/**
     * Given an <code>InputStream</code> return a <code>Map</code> of metadata
     * parsed from the stream.
     */
    public Map parse(InputStream content) throws UnableToParseException
    {
        try {
        	if (content == null) throw new IllegalArgumentException("content cannot be null");

        	Map<String, String> metaData = new HashMap<String, String>();
        
            // find the STX segment
            findSTXSegment(content);
            
            // read the syntax identifier and its version
            readSyntaxIdentifier(content);
            
            // "SenderRoutingId" is the sender ID code, or the name if no code is given
            String fromId = readSenderIds(content);
            metaData.put("SenderRoutingId", fromId);

			// Without the B2Bi license the enhanced keys are left out of the map, though
			// getMetaDataIdentifiers still lists them.
			if (LicenseManager.getInstance().isB2BiLicensed()) {
				String enhancedFromId = buildEnhancedRoutingId(tradacomFromCode,
							tradacomFromName);
	            metaData.put("EnhancedSenderRoutingId", enhancedFromId);
			}

            // "ReceiverRoutingId" is the receiver ID code, or the name if no code is given
            String toId = readReceiverIds(content);
            metaData.put("ReceiverRoutingId", toId);

			if (LicenseManager.getInstance().isB2BiLicensed()) {
				String enhancedToId = buildEnhancedRoutingId(tradacomUntoCode, tradacomUntoName);
	            metaData.put("EnhancedReceiverRoutingId", enhancedToId);
			}

	        // Be aware of the DNA segment dilemma.  The DNA segment is optional
	        // and is not required.  In our code we will check to see if it is there
            // and if there we do not count it as one of the segments to skip.
            for (int i=1; i<NUMBER_OF_SEGMENTS_TO_SKIP; i++) {
            	if (isOptionalDNASegment(content)) {
                    i--;   
                }
                // skip past the segment
                skipPast(content, getSegmentTerminator());
            }
            
            String documentType = null;
            if (findSecondMHDSegment(content)) {
	            documentType = readSecondMHDCode(content);
            }
            // The key is present with a null value when no second MHD segment follows the skipped
            // segments.
            metaData.put("ediint.DocumentType", documentType);
			return metaData;
        	} catch (IOException e) {
            String error = "Unable to parse input stream due to I/O error";
            logger.error(error, e);
            throw new UnableToParseException(error, e);        	
        	}
    }

	private void findSTXSegment(InputStream content) 
		throws UnableToParseException, IOException {
		// The stream must begin with exactly STX=, where 0x3D is '='. A leading line break or byte
		// order mark fails here.
		if (content.read() != 'S' ||
			content.read() != 'T' ||
			content.read() != 'X' ||
			content.read() != 0x3D) {
			String error = "Unable to find STX segment";
			logger.error(error);
			throw new UnableToParseException(error);
		}
		// otherwise we found it
	}

	/** 
     * Checks whether the next segment is a "DNA=" segment.  The characters
     * read are consumed from the stream.
     */
    private boolean isOptionalDNASegment(InputStream content) throws IOException{
    	// A preceding CR, LF or CR LF is skipped. Evaluation stops at the first mismatch, so
    	// between one and four characters after it are consumed.
    	int nextChar = content.read();
    	if (nextChar == 0x0D) {
    		nextChar = content.read();
    	}
    	if (nextChar == 0x0A) {
    		nextChar = content.read();
    	}
    	return nextChar == 'D' &&
    		content.read() == 'N' &&
    		content.read() == 'A' &&
    		content.read() == 0x3D;
    }

	/**
	 * For the element 1234:SHOP the code is 1234 and the name is SHOP. Without a component
	 * separator the name stays null, so a blank code with no name returns null. Both parts are
	 * stored for buildEnhancedRoutingId.
	 */
	private String readSenderIds(InputStream content) 
		throws UnableToParseException,IOException {
		int nextCharRead = readPastNextSeparator(content);
		String idCode = getLastReadString();
		String idName = null;
		if (nextCharRead == getComponentDataElementSeparator()) {
			// now read to the end of the element
			nextCharRead = readPastNextSeparator(content);
			idName = getLastReadString();
		}
		if (nextCharRead != getDataElementSeparator()) {
			String error = "Invalid STX segment: expected data element separator after " +
				"sender id, got " + nextCharRead +" character";
			logger.error(error);
			throw new UnableToParseException(error);
		}

		// set the parsers data attributes
		tradacomFromCode = idCode;
		tradacomFromName = idName; 
		// return preferred id
		return (StringUtil.isNullEmptyOrBlank(idCode)) ? idName : idCode;
	}

	private String readReceiverIds(InputStream content) 
		throws UnableToParseException, IOException {

		int nextCharRead = readPastNextSeparator(content);
		String idCode = getLastReadString();
		String idName = null;
		if (nextCharRead == getComponentDataElementSeparator()) {
			nextCharRead = readPastNextSeparator(content);
			idName = getLastReadString();
		}
		if (nextCharRead != getDataElementSeparator()) {
			String error = "Invalid STX segment: expected data element separator after " +
				"receiver id, got " + nextCharRead +" character";
			logger.error(error);
			throw new UnableToParseException(error);
		}

		// set the parsers data attributes
		tradacomUntoCode = idCode;
		tradacomUntoName = idName; 
		// return preferred id
		return (StringUtil.isNullEmptyOrBlank(idCode)) ? idName : idCode;
	}

	private String readSecondMHDCode(InputStream content) throws UnableToParseException, IOException
	{
		// now we have what should be the message recognition code
		int nextCharRead = readPastNextSeparator(content);
		String messageRecognitionCode = null;
		if (nextCharRead == getDataElementSeparator()) {
			nextCharRead = readPastNextSeparator(content);
			messageRecognitionCode = getLastReadString();
			if (nextCharRead == getComponentDataElementSeparator()) {
				// skip the following component
				nextCharRead = readPastNextSeparator(content);
				getLastReadString();
			}
			if (nextCharRead != getSegmentTerminator()) {
				String error = "Invalid MHD segment: expected segment terminator after " +
					"message header, got " + nextCharRead +" character";
				logger.error(error);				
				throw new UnableToParseException(error);
			}
		} else {
			String error = "Invalid MHD segment: expected data element separator after " +
				"MSRF data element, got " + nextCharRead +" character";
			logger.error(error);
			throw new UnableToParseException(error);
		}
		return messageRecognitionCode;
	}
    

	// Checks for an "MHD=" segment start, allowing a preceding line break
	private boolean findSecondMHDSegment(InputStream content) throws IOException
	{
		// now check for the \r character
        int nextChar = content.read();
		// Accepts CR, LF or CR LF before MHD=, and any other character there makes the check fail.
		if (nextChar == 0x0D) 
		{
			// read the character following the \r
			nextChar = content.read();
		}

		// skip a \n character
		if (nextChar == 0x0A) 
		{
			nextChar = content.read();
        }

        return nextChar == 'M' &&
        	content.read() == 'H' &&
        	content.read() == 'D' &&
        	content.read() == 0x3d;
		
	}
	
	/**
	 * Reads past the syntax identifier and syntax version of the STX segment.
	 */
	private void readSyntaxIdentifier(InputStream content)
		throws UnableToParseException, IOException
	{

		// The syntax identifier and version, for example ANA:1, are discarded, and only the
		// separators after them are checked.
		int nextCharRead = readPastNextSeparator(content);
		getLastReadString();
		if (nextCharRead != getComponentDataElementSeparator()) {
			String error = "Invalid STX segment: expected component data element separator after " +
				"syntax id, got " + nextCharRead + " character";
			logger.error(error);
			throw new UnableToParseException(error);
		}
		nextCharRead = readPastNextSeparator(content);
		getLastReadString();
		if (nextCharRead != getDataElementSeparator()) {
			String error = "Invalid STX segment: expected data element separator after " +
				"syntax version, got " + nextCharRead + " character";
			logger.error(error);
			throw new UnableToParseException(error);
		}
	}
	
	/**
	 * This method builds an enhanced routing id by concatenating together
	 * the data captured for the routing id code and the routing id name.
	 * The format of the resulting string will be "<code>:<name>".
	 */
	private String buildEnhancedRoutingId(String routingCode, String routingName)
	{
		// Both null means neither id was stored yet. The colon is always added, so a code alone
		// gives 1234: and a name alone gives :SHOP.
		if (routingCode == null && routingName == null) {
			throw new IllegalStateException("buildEnhancedRoutingId must be called after " +
				"readSend/RecvIds method stores values");
		}
		StringBuilder routingId = new StringBuilder();
		if (!StringUtil.isNullEmptyOrBlank(routingCode)) routingId.append(routingCode);
		routingId.append(":");
		if (!StringUtil.isNullEmptyOrBlank(routingName)) routingId.append(routingName);
		return routingId.toString();
	}
}
