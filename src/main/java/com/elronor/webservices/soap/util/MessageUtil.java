package com.elronor.webservices.soap.util;

import com.dalrolia.util.StringUtil;
import com.elronor.packager.mime.MimeContent;
import com.elronor.packager.mime.StreamingMimeMessage;
import com.elronor.packager.mime.content.DocumentContent;
import com.elronor.util.GINetUtil;
import com.elronor.util.VirtualData;
import com.elronor.webservices.soap.SOAPMessageType;
import com.elronor.xml.util.XMLDomDocumentFactory;
import com.elronor.xml.util.sax.Log4jErrorHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.TimeZone;

import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;

import org.apache.log4j.Logger;
import org.apache.xml.serialize.DOMSerializer;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.Serializer;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;

/**
 * A few simple utility methods that are common across the project
 */
public class MessageUtil
{
    static Logger cat = Logger.getLogger(MessageUtil.class);

    /**
     * Newline character
     */
    public static final char NL = '\n';

    /**
     * Carriage return character
     */
    public static final char CR = '\r';

    /**
     * 'Z' is quoted text, not a zone pattern. These formats give a correct result only when the
     * formatter's zone is GMT.
     */
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'.'SSS'Z'";
    public static final String DATE_TIME_FORMAT_SHORT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    public static final String DATE_TIME_FORMAT_NO_Z = "yyyy-MM-dd'T'HH:mm:ss";

    static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
    static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";

    public static String extractContentId(String cid) {
        if (cid == null) throw new IllegalArgumentException("cid is null");
        
        String contentId = cid;
        if (cid.startsWith("cid:"))
        {
            contentId = cid.substring(4);
            if (contentId.startsWith("//"))
                contentId = contentId.substring(2);
        }
        
        return contentId;
    }
    
    public static boolean parseBoolean(String value)
    {
    	return StringUtil.isTrue(value);
    }

    public static String removeBracketsFromContentId(String cid) {
        if (cid == null) throw new IllegalArgumentException("cid is null");
        
        String contentId = cid;
        // Both brackets are required: "<abc>" gives "abc", "<>" gives an empty string, and "<abc"
        // is returned unchanged.
        if (cid.startsWith("<") && cid.endsWith(">"))
            contentId = cid.substring(1, cid.length() - 1);
        
        return contentId;
    }
    
    public static String addBracketsToContentId(String cid) {
        if (cid == null) throw new IllegalArgumentException("cid is null");
        
        // Ids that are already bracketed pass through, so repeated calls never nest brackets. A
        // half-bracketed "<abc" becomes "<<abc>".
        if (cid.startsWith("<") && cid.endsWith(">"))
            return cid;
        
        StringBuffer contentId = new StringBuffer();
        contentId.append("<");
        contentId.append(cid);
        contentId.append(">");

        return contentId.toString();
    }

    /**
     * Get the current date and time in ISO 8601 format, yyyy-MM-dd'T'HH:mm:ss'.'SSS'Z'
     *
     * @return the current date and time in ISO 8601 format
     */
    public static String getCurrentDateTime()
    {
        // A new SimpleDateFormat is built on each call because instances are not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(new Date());
    }

    /**
     * Accepts the timestamp in milliseconds and converts it
     * to a string format
     * @param timeStamp in milliseconds
     * @return String the timeStamp in ISO 8601 format
     */
    public static String getFormattedTimestamp(long timeStamp)
    {
        return getFormattedTimestamp(new Date(timeStamp));
    }

    /**
     * Accepts the timestamp date and converts it
     * to a string format
     * @param timeStamp of the date
     * @return String the timeStamp in ISO 8601 format
     */
    public static String getFormattedTimestamp(Date timeStamp)
    {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(timeStamp);
    }

    /**
     * Accepts the timestamp in a string format and converts it to a date type
     * It checks for different formattings to remain backward compatible
     * with the way the dates have been formatted in the past.
     * @param timeStamp
     * @return Date the date object representing the timestamp
     */
    public static Date getFormattedTimestamp(String timeStamp) throws ParseException
    {
        // Formats are tried from most to least specific. SimpleDateFormat.parse(String) ignores
        // trailing text, so trying DATE_TIME_FORMAT_NO_Z first would accept every value and drop
        // the milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMAT);
        // Every format is read in GMT, so a value without a 'Z' is still taken as GMT.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date date = null;

        try
        {
            date = sdf.parse(timeStamp);
        }
        catch (ParseException e)
        {
            try
            {
                sdf = new SimpleDateFormat(DATE_TIME_FORMAT_SHORT);
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                date = sdf.parse(timeStamp);
            }
            catch (ParseException pe)
            {
                // Only this last attempt's ParseException reaches the caller. The earlier ones are
                // discarded.
                sdf = new SimpleDateFormat(DATE_TIME_FORMAT_NO_Z);
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                date = sdf.parse(timeStamp);
            }
        }

        return date;
    }

    /**
     * Poor man's URI test.  If there are no ':' characters treat it as not a real URI.
     *
     * @param name to check for ':' character
     * @return true if presence of ':' is found, otherwise false
     */
    public static boolean isURI(String name)
    {
        boolean isUri = false;

        if (name != null)
        {
            // Any colon counts, so "urn:x" and "a:b" both pass. null is never a URI.
            if (name.indexOf(":") != -1)
            {
                isUri = true;
            }
        }

        return isUri;
    }

    /**
     * Converts a Locale to a String value for use in constructing
     * XML or SOAP schema documents, for example 'en_US' will be
     * replaced with 'en-US'.
     *
     * @param locale which is converted
     * @return String representation of locale suitable for XML or SOAP schemas
     */
    public static String localeToXmlLang(Locale locale)
    {
        // en_US gives "en-US". A variant is dropped, and a blank country leaves only the language.
        String xmlLang = locale.getLanguage();

        String country = locale.getCountry();
        if (!StringUtil.isNullEmptyOrBlank(country))
        {
            xmlLang += "-" + country;
        }

        return xmlLang;
    }

    /**
     * Converts a String value for the XML xml:lang attribute to a JDK Locale object.
     * Works for String values with a '-' or '_' separator.
     *
     * @param xmlLang representation of a locale value.
     * @return Locale derived from the xmlLang value.
     */
    public static Locale xmlLangToLocale(String xmlLang)
    {
        Locale locale;

        // null maps to null rather than to a default locale.
        if (xmlLang == null)
        {
            locale = null;
        }
        else
        {
            // '-' takes precedence over '_', and only the first separator splits, so "en-US-x"
            // gives the country part "US-x".
            int index = xmlLang.indexOf("-");
            if (index == -1)
            {
                index = xmlLang.indexOf("_");
            }

            if (index == -1)
            {
                locale = new Locale(xmlLang, "");
            }
            else
            {
                String language = xmlLang.substring(0, index);
                String country = xmlLang.substring(index + 1);
                locale = new Locale(language, country);
            }
        }

        return locale;
    }

    /**
     * The standard {@link Iterator#hasNext()} calls make the code around the
     * iterator cumbersome with explicit matching calls to {@link Iterator#next()}.
     * <pre>
     * <code>
     *
     * Iterator i = ...;
     * if (i.hasNext()) {
     *   Object obj = i.next(); // handled by this method instead.
     * }
     * </code>
     * </pre>
     *
     *
     */

    /**
     * Encapsulates the {@link Iterator#hasNext()} behavior, maintaining the same functionality while
     * relieving the calling code of the task.
     *
     * @param iterator - The iterator whose next() should be called if it has a next.
     * @return The next element in this iterator
     *         or <code>null</code> if the iterator was empty.
     * @see Iterator#next()
     * @see Iterator#hasNext()
     */
    public static Object getNext(Iterator iterator)
    {
        // A null result is ambiguous: it also comes back when the next element is itself null.
        return iterator.hasNext() ? iterator.next() : null;
    }

    /**
     * The factory takes namespaceAware first, the reverse of this method's parameter order.
     */
    public static Document createDocument(boolean validating, boolean namespaceAware) throws Exception {
        return XMLDomDocumentFactory.getInstance().createXmlDocument(namespaceAware, validating);
    }
    
    public static Document createDocument() throws Exception {
        return XMLDomDocumentFactory.getInstance().createXmlDocument(false, false);
    }

	public static void writeDocumentTo(Document document, OutputStream out) throws IOException {
	    
	    // A null out falls back to System.out.
	    if (out == null) out = System.out;
	    
		Writer wr = new OutputStreamWriter(out, "UTF-8");
	
		// The writer and the OutputFormat must both name UTF-8. The declaration written into the
		// XML reports the format's encoding, so changing only one of them mislabels the bytes.
		OutputFormat format    = new OutputFormat( document, "UTF-8", true );
		Serializer   ser       = new XMLSerializer( format );
		ser.setOutputCharStream(wr);
		DOMSerializer domser = ser.asDOMSerializer();
	
		domser.serialize(document);
	
		// Closing the writer also closes out, so the caller cannot write to the stream afterwards.
		// System.out, given or substituted for a null stream, is only flushed and stays open.
		if (out == System.out) {
			wr.flush();
		} else {
			wr.close();
		}
	}
    
    public static org.w3c.dom.Document getDOMDocument(java.io.InputStream document) throws SOAPException, ParserConfigurationException {
        return getDOMDocument(document, null, false);
    }

    /**
     * errorHandler is a class name, instantiated through its no-argument constructor.
     */
    public static org.w3c.dom.Document getDOMDocument(java.io.InputStream document, String errorHandler, boolean validate) throws SOAPException, ParserConfigurationException {
        ErrorHandler eh;
        if (errorHandler != null)
        {
            try {
                eh = (ErrorHandler)Class.forName(errorHandler).newInstance();
            }
            catch (Exception e)
            {
                // If loading, construction or the cast fails, a Log4jErrorHandler is used and
                // nothing is reported.
                eh = new Log4jErrorHandler();
            }
        }
        else {
            eh = new Log4jErrorHandler();
        }
        org.w3c.dom.Document doc;
        try {
            doc = XMLDomDocumentFactory.getInstance().getXmlDocument(document, true, validate, eh);
        } catch (ParserConfigurationException pce) {
            // Rethrown unwrapped, so callers can tell configuration problems apart from parse
            // errors, which become SOAPException.
            throw pce;
        }
        catch (Exception ex) {
            throw new SOAPException("Error parsing SOAP message", ex);
        } finally {
            try {
                // The stream is closed whether parsing succeeded or not, so callers must not read
                // it again. A failing close is ignored.
                document.close();
            } catch (IOException iox) {
            }
        }

        return doc;
    }
    
    public static org.xml.sax.InputSource getXmlInputSource(InputStream is) {
        if (is == null) throw new IllegalArgumentException("XML resource InputStream cannot be null");

        return new InputSource(is);
    }

    /**
     * The FindBugs warnings are raised here because we are not using the hash code value to validate the value of the
     * object's hash.  We are simply creating semi-unique strings that will not be used outside of this process.
     *
     * @return a semi-unique ID string built from a hash, the current time and the network name
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "RV_ABSOLUTE_VALUE_OF_HASHCODE", justification = "we are simply creating a semi-unique string, the generated value will not be used to validate the object's hash.")
	public static String generateIDValue()
    {
        String host = GINetUtil.getInstance().getNetworkName();
        StringBuffer s = new StringBuffer();
        // s is still empty here, so s.hashCode() is the identity hash of this new StringBuffer,
        // which does not override hashCode. Math.abs(Integer.MIN_VALUE) stays negative, so in that
        // one case the ID contains a '-'.
        s.append("ID").append(Math.abs(s.hashCode())).append(System.currentTimeMillis()).append(host);
        return s.toString();
    }

    /**
     * Falls back to "\n" when the line.separator property is not set.
     */
    public static final String LS = System.getProperty("line.separator",
        Character.valueOf(NL).toString());

    /**
     * Returns the string representation of the stack trace.
     * @param e the Exception having the stack-trace
     * @return the string representation; never null.
     */
    public static String stackToString(Throwable e)
    {
        StringWriter sw = new StringWriter(1024);
        PrintWriter pw = new PrintWriter(sw);

        e.printStackTrace(pw);
        pw.close();

        return sw.toString();
    }

    /**
     * Utility method to get the first content type given.
     * @param headers
     * @return the first content type given or null if the content type header is not found
     */
    public static String getContentType(MimeHeaders headers)
    {
        // Only the first value is used when the header repeats. null means there is no
        // Content-Type header at all.
        String[] values = headers.getHeader("Content-Type");
        if (values != null)
        {
            return values[0];
        }

        return null;
    }

    /**
     * Determines the SOAP message type from a content type.
     *
     * @param type the content type to examine
     * @return the SOAP message type matching the content type
     * @throws SOAPException if the content type is not a valid SOAP content type
     */
    public static SOAPMessageType getSOAPMessageType(ContentType type)
            throws SOAPException
    {

        String primary = type.getPrimaryType();
        String sub = type.getSubType();

        // Multipart content is accepted only as multipart/related. The SOAP version then comes
        // from its type parameter, not from the outer type.
        if (primary.equalsIgnoreCase("multipart"))
        {
            if (sub.equalsIgnoreCase("related"))
            {
                // The type parameter is matched by prefix, so "text/xml; charset=utf-8" counts as
                // SOAP 1.1.
                String typeParam = type.getParameter("type");
                if (typeParam != null && isSOAP1_1Type(typeParam))
                {
                    return SOAPMessageType.SOAP1_1_MULTIPART_RELATED;
                }
                else if (typeParam != null && isSOAP1_2Type(typeParam))
                {
                    return SOAPMessageType.SOAP1_2_MULTIPART_RELATED;
                }
                else
                {
                    throw new SOAPException("MIME Content-Type needs to be Multipart/Related " +
                            "and with \"type=text/xml\" or \"type=application/soap+xml\"");
                }
            }
            else
            {
                throw new SOAPException("Invalid Content-Type: " + primary + "/" + sub);
            }
        }
        else if (isSOAP1_1Type(primary, sub))
        {
            return SOAPMessageType.SOAP1_1_TEXT;
        }
        else if (isSOAP1_2Type(primary, sub))
        {
            return SOAPMessageType.SOAP1_2_TEXT;
        }
        else
        {
            throw new SOAPException("Invalid Content-Type:" + primary + "/" + sub);
        }
    }

    public static boolean isSOAP1_1ContentType(ContentType type) throws SOAPException
    {
        return SOAPMessageType.isSOAP1_1MessageType(getSOAPMessageType(type));
    }

    public static boolean isSOAP1_2ContentType(ContentType type) throws SOAPException
    {
        return SOAPMessageType.isSOAP1_2MessageType(getSOAPMessageType(type));
    }

    public static boolean isSOAP1_1Type(String PrimaryType, String subtype)
    {
        return (PrimaryType.equalsIgnoreCase("text") && subtype.equalsIgnoreCase("xml"));
    }

    public static boolean isSOAP1_2Type(String primary, String sub)
    {
        return (primary.equalsIgnoreCase("application") && sub.equalsIgnoreCase("soap+xml"));
    }

    /**
     * Case-insensitive prefix test on a full type string, so parameters after the type do not
     * affect the result.
     */
    public static boolean isSOAP1_1Type(String type)
    {
        return (type.toLowerCase().startsWith("text/xml"));
    }

    public static boolean isSOAP1_2Type(String type)
    {
        return (type.toLowerCase().startsWith("application/soap+xml"));
    }
    
    /**
     * Lenient: anything not explicitly false counts as true, so "maybe" is true. null is false,
     * because isFalseExplicitly treats null as false.
     */
    public static boolean isTrue(String value) {
    	return !isFalseExplicitly(value);
    }
    
    public static boolean isTrueExplicitly(String value) {
    	// Only "true" and "yes" in any case, or exactly "1", count as true. null and everything
    	// else are false.
    	return ((value != null) && (value.equalsIgnoreCase("true") || value.equals("1") || value.equalsIgnoreCase("yes")));
    }
    
    /**
     * An Integer is true when it is nonzero. Any non-null type not listed here, a Long for
     * instance, counts as true.
     */
    public static boolean isTrueExplicitly(Object value, boolean defaultVal) {
    	if (value == null) return defaultVal;
    	
    	if (value instanceof Boolean)
    		return ((Boolean)value).booleanValue();
    	else if (value instanceof Integer)
    		return ((Integer)value).intValue()==0?false:true;
    	else if (value instanceof String)
    		return isTrueExplicitly((String)value);
    	else
    		return true;
    }
    
    public static boolean isTrueExplicitly(Object value) {
    	return isTrueExplicitly(value, false);
    }
    
    
    public static boolean isTrue(Object value, boolean defaultVal) {
    	// Passing !defaultVal makes a null value come back as defaultVal. Non-null values follow
    	// isFalseExplicitly, so an unknown type counts as true.
    	return !isFalseExplicitly(value, !defaultVal);
    }
    
    public static boolean isTrue(Object value) {
    	return isTrue(value, false);
    }
    
    public static boolean isFalse(String value) {
        return isFalseExplicitly(value);
    }
    
    public static boolean isFalseExplicitly(String value) {
        // null counts as false, as do "false" and "no" in any case and exactly "0".
        return ((value==null) || (value.equalsIgnoreCase("false") || value.equals("0") || value.equalsIgnoreCase("no")));
    }
    
    public static boolean isFalseExplicitly(Object value, boolean defaultVal) {
    	// A null value returns defaultVal as it is, so isFalse(null) and isFalseExplicitly(null)
    	// are both true.
    	if (value == null) return defaultVal;
    	
    	if (value instanceof Boolean)
    		return !((Boolean)value).booleanValue();
    	else if (value instanceof Integer)
    		return ((Integer)value).intValue()==0?true:false;
    	else if (value instanceof String)
    		return isFalseExplicitly((String)value);
    	else
    		return false;
    }
    
    public static boolean isFalseExplicitly(Object value) {
    	return isFalseExplicitly(value, true);
    }

    public static boolean isFalse(Object value, boolean defaultVal) {
    	return isFalseExplicitly(value, defaultVal);
    }
    
    public static boolean isFalse(Object value) {
    	return isFalse(value, true);
    }
    
    /**
     * Copy the MIME headers from one MimeHeaders object to a new MimeHeaders
     * object.
     *
     * @param headers The MIME headers to copy from.
     * @return The new copy of the MIME headers object.
     */
    public static MimeHeaders copyHeaders(MimeHeaders headers)
    {
        MimeHeaders newHeaders = new MimeHeaders();
        Iterator eachHeader = headers.getAllHeaders();

        while (eachHeader.hasNext())
        {
            MimeHeader currentHeader = (MimeHeader) eachHeader.next();
            // addHeader appends, so repeated names keep every value, in their original order.
            newHeaders.addHeader(currentHeader.getName(), currentHeader.getValue());
        }

        return newHeaders;
    }

    /**
     * This method copies all MIME headers into the provided body part.
     *
     * @param headers MIME headers To use as a source to copy headers from
     * @param mbp MimeBodyPart to use as a destination
     * @throws SOAPException Thrown if headers fail to copy
     */
    public static void copyMimeHeaders(MimeHeaders headers, MimeBodyPart mbp)
            throws SOAPException
    {
        // Copy all the headers to the mime body part
        Iterator i = headers.getAllHeaders();
        while (i.hasNext())
        {
            try
            {
                MimeHeader mh = (MimeHeader) i.next();

                mbp.addHeader(mh.getName(), mh.getValue());
            }
            catch (Exception ex)
            {
                throw new SOAPException("Unable to copy MIME header", ex);
            }
        }
    }

    /**
     * This method copies all MIME headers into the provided body part.
     *
     * @param headers Iterator a source of MIME headers.
     * @param mbp MimeBodyPart to use as a destination.
     * @throws SOAPException Thrown if headers fail to copy
     */
    public static void copyMimeHeaders(Iterator headers, MimeBodyPart mbp)
            throws SOAPException
    {
        // Copy all the headers to the mime body part
        while (headers.hasNext())
        {
            try
            {
                MimeHeader mh = (MimeHeader) headers.next();

                mbp.addHeader(mh.getName(), mh.getValue());
            }
            catch (Exception ex)
            {
                throw new SOAPException("Unable to copy MIME header", ex);
            }
        }
    }

    /**
     * This method copies MIME headers from SOAP MimeHeaders to an InternetHeaders object.
     *
     * @param headers a MimeHeaders object that may store headers
     * @return InternetHeaders that may contain copied headers
     */
    public static InternetHeaders copyMimeHeaders(MimeHeaders headers)
    {
        Iterator i = headers.getAllHeaders();
        InternetHeaders hdrs = new InternetHeaders();

        while (i.hasNext())
        {
            MimeHeader mh = (MimeHeader) i.next();
            hdrs.addHeader(mh.getName(), mh.getValue());
        }

        return hdrs;
    }

    /**
     * This method copies MIME headers from SOAP MimeHeaders to a StreamingMimeMessage object.
     *
     * @param headers a MimeHeaders object that may store headers
     * @param message a StreamMessage that may store headers
     */
    public static void copyMimeHeaders(MimeHeaders headers, StreamingMimeMessage message)
    {
        // A failure is logged and ends the copy, so the message keeps only the headers added
        // before it. Nothing is thrown.
        try
        {
            Iterator i = headers.getAllHeaders();
            while (i.hasNext())
            {
                MimeHeader mh = (MimeHeader) i.next();
                message.addHeader(mh.getName(), mh.getValue());
            }
        }
        catch (Exception e)
        {
            cat.error("copyMimeHeaders caught Exception", e);
        }
    }

    /**
     * This method copies MIME headers from SOAP MimeHeaders to a StreamingMimeMessage object.
     *
     * @param headers a MimeHeaders object that may store headers
     * @param message a StreamMessage that may store headers
     * @param ignoreList list of headers to ignore
     */
    public static void copyMimeHeaders(MimeHeaders headers, StreamingMimeMessage message,
            List ignoreList)
    {
        try
        {
            Iterator i = headers.getAllHeaders();
            while (i.hasNext())
            {
                MimeHeader mh = (MimeHeader) i.next();
                // Matching uses List.contains, so names must be exactly equal, including case.
                if (!ignoreList.contains(mh.getName()))
                {
                    message.addHeader(mh.getName(), mh.getValue());
                }
            }
        }
        catch (Exception e)
        {
            cat.error("copyMimeHeaders caught Exception", e);
        }
    }

    /**
     * This method copies MIME headers from SOAP MimeHeaders into the headers of a DocumentContent object.
     *
     * @param headers a MimeHeaders object that may store headers
     * @param content a DocumentContent that receives the headers
     * @return the headers of the content
     */
    public static InternetHeaders copyMimeHeaders(MimeHeaders headers, DocumentContent content)
    {
        Iterator i = headers.getAllHeaders();
        // Headers are added to the object content.getMimeHeaders() returns, and that same object
        // is returned.
        InternetHeaders hdrs = content.getMimeHeaders();

        while (i.hasNext())
        {
            MimeHeader mh = (MimeHeader) i.next();
            hdrs.addHeader(mh.getName(), mh.getValue());
        }

        return hdrs;
    }

    /**
     * This method copies MIME headers from SOAP MimeHeaders to a DocumentContent object using
     * an Iterator of MimeHeaders.
     *
     * @param headers an Iterator of MimeHeader objects
     * @param content a DocumentContent that may store headers
     * @return the headers of the content
     */
    public static InternetHeaders copyMimeHeaders(Iterator headers, DocumentContent content)
    {
        // Same rule as above: the content's own header object receives the headers and is
        // returned.
        InternetHeaders hdrs = content.getMimeHeaders();

        while (headers.hasNext())
        {
            MimeHeader mh = (MimeHeader) headers.next();
            hdrs.addHeader(mh.getName(), mh.getValue());
        }

        return hdrs;
    }

    /**
     * This method converts mime headers from one type to another.
     *
     * @param headers InternetHeaders that stores headers
     * @return MimeHeaders converted headers
     */
    public static MimeHeaders copyMimeHeaders(InternetHeaders headers)
    {
        Enumeration enumeration = headers.getAllHeaders();
        MimeHeaders hdrs = new MimeHeaders();

        while (enumeration.hasMoreElements())
        {
            Header mh = (Header) enumeration.nextElement();
            hdrs.addHeader(mh.getName(), mh.getValue());
        }

        return hdrs;
    }

    /**
     *
     * This method converts mime headers from one type to another.
     *
     * @param part BodyPart that stores headers
     * @return InternetHeaders converted headers
     * @throws MessagingException in case of parsing error
     */
    public static InternetHeaders copyMimeHeaders(BodyPart part) throws MessagingException
    {
        Enumeration enumeration = part.getAllHeaders();
        InternetHeaders hdrs = new InternetHeaders();

        while (enumeration.hasMoreElements())
        {
            Header mh = (Header) enumeration.nextElement();
            hdrs.addHeader(mh.getName(), mh.getValue());
        }

        return hdrs;
    }

    /**
     * This method copies all the headers from a MimeMessage to
     * a MimeHeaders object.
     *
     * @param message the MimeMessage to get headers from
     * @return the converted headers
     */
    public static MimeHeaders copyMimeHeaders(MimeMessage message)
    {
        MimeHeaders hdrs = new MimeHeaders();

        // Failures are logged, not thrown. The returned headers hold whatever was copied before
        // the error.
        try
        {
            Enumeration enumeration = message.getAllHeaders();
            while (enumeration.hasMoreElements())
            {
                Header mh = (Header) enumeration.nextElement();
                hdrs.addHeader(mh.getName(), mh.getValue());
            }
        }
        catch (Exception e)
        {
            cat.error("copyMimeHeaders caught Exception", e);
        }

        return hdrs;
    }

    /**
     * This method copies all the MIME headers from MimePart to AttachmentPart
     *
     * @param mp MimePart
     * @param sap AttachmentPart
     * @throws SOAPException thrown when headers fail to copy
     */
    public static void copyMimeHeaders(MimePart mp, AttachmentPart sap) throws SOAPException
    {
        try
        {
            // Content-Type is never copied, so the target keeps its own Content-Type.
            Enumeration e = mp.getNonMatchingHeaders(new String[]{"Content-Type"});
            while (e.hasMoreElements())
            {
                Header hdr = (Header) e.nextElement();
                sap.addMimeHeader(hdr.getName(), hdr.getValue());
            }
        }
        catch (Exception ex)
        {
            throw new SOAPException("Unable to copy MIME headers into attachment", ex);
        }
    }

    /**
     * This method copies all the MIME headers from AttachmentPart to mime part
     *
     * @param sap AttachmentPart
     * @param mp MimePart
     * @throws SOAPException Thrown if there is a failure copying
     */
    public static void copyMimeHeaders(AttachmentPart sap, MimePart mp) throws SOAPException
    {
        try
        {
            Iterator e = sap.getNonMatchingMimeHeaders(new String[]{"Content-Type"});
            while (e.hasNext())
            {
                MimeHeader hdr = (MimeHeader) e.next();
                mp.addHeader(hdr.getName(), hdr.getValue());
            }
        }
        catch (Exception ex)
        {
            throw new SOAPException("Unable to copy MIME headers into attachment", ex);
        }
    }

    /**
     * This method copies all the MIME headers from AttachmentPart to mime part but does not copy content-transfer-encoding
     *
     * @param sap AttachmentPart
     * @param mp MimePart
     * @throws SOAPException Thrown if there is a failure copying
     */
    public static void copyMimeHeadersNoEncoding(AttachmentPart sap, MimePart mp) throws SOAPException
    {
        try
        {
            // Content-Transfer-Encoding is left out as well, so the target part's encoding is not
            // taken from the attachment.
            Iterator e = sap.getNonMatchingMimeHeaders(new String[]{"Content-Type", "Content-Transfer-Encoding"});
            while (e.hasNext())
            {
                MimeHeader hdr = (MimeHeader) e.next();
                mp.addHeader(hdr.getName(), hdr.getValue());
            }
        }
        catch (Exception ex)
        {
            throw new SOAPException("Unable to copy MIME headers into attachment", ex);
        }
    }

    /**
     * This method copies all the MIME headers from MimeContent to AttachmentPart
     *
     * @param mc MimeContent
     * @param sap AttachmentPart
     * @throws SOAPException thrown when headers fail to copy
     */
    public static void copyMimeHeaders(MimeContent mc, AttachmentPart sap) throws SOAPException
    {
        try
        {
            InternetHeaders headers = mc.getMimeHeaders();
            Enumeration e = headers.getNonMatchingHeaders(new String[]{"Content-Type"});
            while (e.hasMoreElements())
            {
                Header hdr = (Header) e.nextElement();
                sap.addMimeHeader(hdr.getName(), hdr.getValue());
            }
        }
        catch (Exception ex)
        {
            throw new SOAPException("Unable to copy MIME headers into attachment", ex);
        }
    }


    /**
     * This method copies all the MIME headers from BodyPart to AttachmentPart
     *
     * @param bp BodyPart
     * @param sap AttachmentPart
     * @throws SOAPException Thrown if there is a failure copying
     */
    public static void copyMimeHeaders(BodyPart bp, AttachmentPart sap) throws SOAPException
    {
        try
        {
            Enumeration e = bp.getNonMatchingHeaders(new String[]{"Content-Type"});
            while (e.hasMoreElements())
            {
                Header hdr = (Header) e.nextElement();
                sap.addMimeHeader(hdr.getName(), hdr.getValue());
            }
        }
        catch (Exception ex)
        {
            throw new SOAPException("Unable to copy MIME headers into attachment", ex);
        }
    }

    /**
     * Creates an iterator over nothing to return in places where an
     * {@link Iterator} is expected but not available on
     * operations.
     *
     * @return an iterator with no elements to return.
     */
    public static Iterator getEmptyIterator()
    {
        return new Iterator()
        {
            // @inherit
            public boolean hasNext()
            {
                return false;
            }

            // @inherit
            public Object next() throws NoSuchElementException
            {
                throw new NoSuchElementException("empty iterator, no elements");
            }

            // @inherit
            public void remove()
            {
                // IllegalStateException matches the Iterator contract for remove() when next() has
                // not returned an element, which is always the case here.
                throw new IllegalStateException();
            }
        };
    }

    /**
     * Closes given inputstream
     * @param is an input stream to close
     */
    public static void closeInputStream(InputStream is)
    {
        if (is != null)
        {
            try
            {
                is.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    /**
     * Closes given outputstream
     *
     * @param os an output stream to close
     */
    public static void closeOutputStream(OutputStream os)
    {
        if (os != null)
        {
            try
            {
                // Flushing first writes out buffered bytes before the close. An IOException from
                // either call is ignored.
                os.flush();
                os.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    /**
     * Reads in input stream into byte array.
     * @param stream an input stream
     * @throws IOException thrown if error occurs
     * @return byte[] contents of input stream
     */
    public static byte[] readIntoByteArray(InputStream stream) throws IOException
    {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int num;
        // Reads to the end of the stream and leaves it open. The caller still owns closing it.
        while ((num = stream.read(buf)) != -1)
        {
            bout.write(buf, 0, num);
        }
        return bout.toByteArray();
    }

    /**
     * Reads in input stream into VirtualData object.
     * @param stream an input stream
     * @throws IOException thrown if error occurs
     * @return VirtualData contents of input stream
     */
    public static VirtualData readIntoVirtualData(InputStream stream) throws IOException
    {
        VirtualData data = new VirtualData();

        data.readFrom(stream);

        return data;
    }

    /**
     * This routine will provide the hex value that was decoded from the
     * string argument
     *
     * @param string The string to be decoded
     * @param position Where in the string to begin parsing for a value
     * @return A value decoded from the string
     */
    protected static char unescape(String string, int position)
    {
        // Reads the two characters after position as hex, with position expected on the '%'. "%41"
        // at position 0 gives 0x41. Fewer than two characters left throws
        // StringIndexOutOfBoundsException, and non-hex digits throw NumberFormatException.
        return (char) Integer.parseInt(string.substring(position + 1, position + 3), 16);
    }

    /**
     * This routine does the actual work of converting an encoded string back
     * to the original string
     *
     * @param string The encoded string
     * @return Returns the original string or exception if the string could not be
     * successfully set
     */
    public static String decode(String string)
    {
        // Decodes %XX escapes as UTF-8 into chars. Every other character, including '+', is copied
        // unchanged. Only one-, two- and three-byte sequences are accepted, so each result fits in
        // a single char.
        StringBuffer sb = new StringBuffer();
        int position = 0;

        while (position < string.length())
        {
            char c = string.charAt(position++);
            if (c == '%')
            {
                try
                {
                    // position already points past the '%', so the escape starts at position - 1.
                    // Adding 2 then skips its two hex digits.
                    c = unescape(string, position - 1);
                    position += 2;
                    if ((c & 0x80) != 0)
                    {
                        switch (c >> 4)
                        {
                            // Lead bytes 0xC0 to 0xDF start a two-byte sequence. For "%C3%A9":
                            // (0xC3 & 0x1F) << 6 = 0xC0 and 0xA9 & 0x3F = 0x29, which gives 0xE9.
                            case 12:
                            case 13:
                            {
                                // position sits on the '%' of the next escape, which unescape
                                // steps over. Adding 3 moves past the whole "%XX".
                                char c2 = unescape(string, position);
                                position += 3;
                                c = (char) (((c & 0x1F) << 6) | (c2 & 0x3F));
                            }
                            break;
                            // Lead bytes 0xE0 to 0xEF start a three-byte sequence. For
                            // "%E2%82%AC": 0x2 << 12 = 0x2000, 0x02 << 6 = 0x80, and the last byte
                            // gives 0x2C, for 0x20AC in total.
                            case 14:
                            {
                                char c2 = unescape(string, position);
                                position += 3;
                                char c3 = unescape(string, position);
                                position += 3;
                                c = (char) (((c & 0x0F) << 12) | ((c2 & 0x3F) << 6) | ((c3 & 0x3F) << 0));
                            }
                            break;
                            // A continuation byte 0x80 to 0xBF in first position is rejected here.
                            // So is a four-byte lead byte of 0xF0 or above.
                            default:
                                throw new IllegalArgumentException();
                        }
                    }
                }
                catch (NumberFormatException e)
                {
                    throw new IllegalArgumentException();
                }
            }
            sb.append(c);
        }

        return sb.toString();
    }
}
