package com.elronor.tradingengine.transport.http;

import com.dalrolia.util.StringUtil;

import javax.mail.internet.InternetHeaders;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
	 * The <b>ContentRange</b> class encapsulates all operations regarding an
	 * HTTP Content-Range Header.
	 * 
	 * 
	 */
public class ContentRange
{
	
    private static final Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.http.ContentRange");
    
    
    /** Name of the HTTP Content Range header */
    public static final String CONTENT_RANGE_HEADER = "Content-Range";
    
    
    /**
     * Value of a Content-Range header as it appears in an HTTP header.
     */
    private String headerValue;
    
    
    /** First byte position as defined in the Content-Range header */
    private long firstBytePos = -1L;
    
    
    /** Last byte position as defined in the Content-Range header */
    private long lastBytePos = -1L;
    
    
    /**
     * Full body length as defined in the Content-Range header
     */
    private long originalBodyLength = -1L;
    
    
    /**
     * Length of the body received, which may be less than the
     * full file length if the file is being resumed or paused.
     */
    private long bodyLength = -1L;
    

    
	/**
	 * Extracts the Content-Range header value from the supplied
	 * HttpServletRequest. 
	 * 
	 * @param req HttpServletRequest from which to extract the header
	 * @throws IllegalArgumentException if the supplied HttpServletRequest is null
	 *   or the header value is invalid
	 */
	public ContentRange (HttpServletRequest req) throws IllegalArgumentException
	{
        if (req == null)
        {
            throw new IllegalArgumentException("HttpServletRequest supplied " +
                "for creating Content-Range object cannot be null");
        }
		// This is null when the header is absent; all numeric fields then stay at -1.
		this.headerValue = req.getHeader (CONTENT_RANGE_HEADER);
        // A blank value is not parsed, so the fields stay at -1, yet isPresent() still returns
        // true.
        if (StringUtil.isNullEmptyOrBlank(this.headerValue))
        {
            if (logger.isDebugEnabled())
            {
                logger.debug(CONTENT_RANGE_HEADER + " header is empty or not present");
            }
        }
        else
        {
    		parse();
            if (logger.isDebugEnabled())
            {
                logger.debug("Values from " + CONTENT_RANGE_HEADER + " header: " +
                    "firstBytePos=" + firstBytePos +
                    " lastBytePos=" + lastBytePos +
                    " originalBodyLength=" + originalBodyLength);
            }
        }
	}
    
    
    /**
     * Returns true if this request has the Content-Range header
     * present.
     * 
     * @return true if Content-Range is set
     */
    public boolean isPresent()
    {
        // Also true for an empty or blank value, which was never parsed.
        return (this.headerValue != null);
    }
    
    
    /**
     * Returns the value of the Content-Range header from the supplied
     * HttpServletRequest, unparsed, or null
     * 
     * @return Content-Range header value, or null if request
     *   did not contain a Content-Range header
     */
    public String getHeaderValue()
    {
        return this.headerValue;
    }
    
    
    /**
     * Returns the value of the Content-Range header from the supplied
     * HttpServletRequest, unparsed, or null
     */
    @Override
    public String toString()
    {
        // May return null when the header was absent.
        return getHeaderValue();
    }
    
    
    
    /**
     * Return the "first-byte-pos" portion of the range.
     * 
     * @return "first-byte-pos" or -1 if there was no Content-Range.
     */
    public long getFirstBytePos()
    {
        return firstBytePos;
    }
    
    
    /**
     * Return the "last-byte-pos" portion of the range.
     * 
     * @return "last-byte-pos" or -1 if there was no Content-Range.
     */
    public long getLastBytePos()
    {
        return lastBytePos;
    }
    
    
    /**
     * Returns the full body length as given in the Content-Range header.
     * 
     * @return full body length, or -1 if there was no Content-Range.
     */
    public long getOriginalBodyLength()
    {
        return originalBodyLength;
    }
    
    
    /**
     * Returns the length of the body received, which may be less than the
     * full file length if the file is being resumed or paused. If all bytes
     * are received, then <code>getBodyLength() == getOriginalBodyLength()</code>.
     * 
     * @return length of the body received, or -1 if there
     *   was no Content-Range.
     */
    public long getBodyLength()
    {
        return bodyLength;
    }
	
	
	/**
	 * Parses the Content-Range header.
	 * 
	 * @throws IllegalArgumentException if the header value is invalid
	 */
	private void parse () throws IllegalArgumentException
	{
		// Trimmed before the separator searches; getHeaderValue() returns the trimmed form
		// afterwards.
		headerValue = headerValue.trim();
        if (logger.isDebugEnabled())
        {
            logger.debug("Parsing " + CONTENT_RANGE_HEADER + " header: " + headerValue);
        }
        String msg = "Invalid value for " + CONTENT_RANGE_HEADER + " header: " +
        	"\"" + headerValue + "\"; Expected " +
        	"\"bytes firstBytePos-lastBytePos/originalBodyLength\"";
		// Each search finds the first occurrence. The required order is unit, space, first
		// position, dash, last position, slash, length, as in "bytes 0-499/1000".
		int spacePos = headerValue.indexOf (' ');
		int dashPos = headerValue.indexOf ('-');
		int slashPos = headerValue.indexOf ('/');
		if (spacePos == -1 || dashPos == -1 || slashPos == -1 ||
			slashPos < dashPos || dashPos < spacePos || slashPos < spacePos)
		{
			throw new IllegalArgumentException (msg);
		}
		String bytesUnit;
        
        try
        {
    		// The unit is compared case-insensitively, so "Bytes" is accepted.
    		bytesUnit = headerValue.substring (0, spacePos);
    		if (!"bytes".equalsIgnoreCase (bytesUnit))
    		{
    			throw new IllegalArgumentException (msg +
    				" (expected bytes unit \"bytes\" but found \"" +
    				bytesUnit + "\"");
    		}
    		
    		// parseLong accepts no surrounding spaces, so "bytes 0 -499/1000" is rejected.
    		String firstBytePosString = headerValue.substring (spacePos + 1, dashPos);
            firstBytePos = Long.parseLong(firstBytePosString);
            if (firstBytePos < 0)
            {
                throw new IllegalArgumentException (msg +
                    " (firstBytePos cannot be negative: " + firstBytePos + ")");
            }

    		String lastBytePosString = headerValue.substring (dashPos + 1, slashPos);
            lastBytePos = Long.parseLong(lastBytePosString);
            if (lastBytePos < 0)
            {
                throw new IllegalArgumentException (msg +
                    " (lastBytePos cannot be negative: " + lastBytePos + ")");
            }
            
            if (lastBytePos < firstBytePos)
            {
                throw new IllegalArgumentException (msg +
                    " (lastBytePos cannot be smaller than firstBytePos)");
            }
            // The range is inclusive: 0-499 gives 500 bytes.
            bodyLength = lastBytePos - firstBytePos + 1;
    		
    		String originalBodyLengthStr = headerValue.substring (slashPos + 1);
            // A known total length is required, so "*" is refused.
            if (originalBodyLengthStr.equals ("*"))
            {
                throw new IllegalArgumentException (msg +
                    " (using a \"*\" to indicate unknown originalBodyLength " +
                    "is not supported for restartable files)");
            }
            originalBodyLength = Long.parseLong(originalBodyLengthStr);
            if (originalBodyLength < 0)
            {
                throw new IllegalArgumentException (msg +
                    " (originalBodyLength cannot be negative: " + originalBodyLength + ")");
            }
            
            // The last position must lie inside the body. "bytes 0-999/1000" passes and "bytes
            // 0-1000/1000" fails. A zero total can never pass.
            if (originalBodyLength <= lastBytePos)
            {
                throw new IllegalArgumentException (msg +
                        " (originalBodyLength " + originalBodyLength +
                        " must be greater than lastBytePos " + lastBytePos + ")");
            }
        }
        catch (NumberFormatException e)
        {
            // Malformed numbers, like every other format error, reach callers as
            // IllegalArgumentException.
            throw new IllegalArgumentException (msg + "( " + e.toString() + ")");
        }
        catch (IndexOutOfBoundsException e)
        {
            throw new IllegalArgumentException (msg + "( " + e.toString() + ")");
        }
		return;

	}
    
    
    /**
     * Adds a Content-Range header to an InternetHeaders object.
     * @param headers   A set of InternetHeaders
     * @param firstBytePos   First byte being written (>=0)
     * @param lastBytePos   Last byte being written (>= firstBytePos)
     * @param originalBodyLength   Total body length; if 0, both byte positions are written as 0
     */
    public static void addHeader(InternetHeaders headers,
        long firstBytePos, long lastBytePos, long originalBodyLength)
    {
        // special case
        if (originalBodyLength == 0)
        {
            // A zero-length body is always written as "bytes 0-0/0", whatever positions were
            // passed.
            firstBytePos = 0;
            lastBytePos = 0;
        }
        // Only the order is checked here; negative values and positions beyond the body length are
        // not.
        if (lastBytePos < firstBytePos)
        {
            throw new IllegalArgumentException("Unexpected " + CONTENT_RANGE_HEADER +
                " header values: lastBytePos " + lastBytePos +
                " is less than firstBytePos: " + firstBytePos);
        }        

        // For example, (0, 499, 1000) gives "bytes 0-499/1000".
        final String headerValue = ("bytes " +
            Long.toString(firstBytePos) + "-" +
            lastBytePos + "/" +
            Long.toString(originalBodyLength));
        // addHeader appends, so an existing Content-Range header is kept alongside the new one.
        headers.addHeader(CONTENT_RANGE_HEADER, headerValue);
        
        
    }
    
}
