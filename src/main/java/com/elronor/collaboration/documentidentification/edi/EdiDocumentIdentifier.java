/*
 * Decides whether an incoming message is a given kind of EDI document and, optionally, whether an
 * XPath selects something in an XML rendering of it. matches first compares the configured EDI
 * document type with the type detected for the message. That type is read from message metadata
 * or, failing that, from a parser chosen by the content MIME type, and the result is written back
 * to the metadata. If an XPath is set, the EDI content is converted to XML with the OBOE library
 * and run through a SAX parser. A successful conversion is stored in the MessageContext under
 * "xmlContent", so later matches or parseAttributes calls on the same context reuse it. The
 * remaining code is OpenJPA enhancement plumbing that routes field access through a state manager
 * and serializes fields in a fixed order.
 */
package com.elronor.collaboration.documentidentification.edi;

import com.americancoders.edi.EDIFact.EDIFactDocumentHandler;
import com.americancoders.edi.Envelope;
import com.americancoders.edi.OBOEException;
import com.americancoders.edi.TransactionSetFactory;
import com.americancoders.edi.x12.X12DocumentHandler;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.autorec.recognizers.EdifactRecognizer;
import com.elronor.collaboration.autorec.recognizers.TradacomsRecognizer;
import com.elronor.collaboration.autorec.recognizers.X12Recognizer;
import com.elronor.collaboration.documentidentification.DocumentIdentifier;
import com.elronor.collaboration.documentidentification.ParsingException;
import com.elronor.collaboration.parsers.Parser;
import com.elronor.collaboration.parsers.UnableToParseException;
import com.elronor.collaboration.parsers.edi.EdifactParser;
import com.elronor.collaboration.parsers.edi.TradacomsParser;
import com.elronor.collaboration.parsers.edi.X12Parser;
import com.elronor.collaboration.parsers.xml.SaxXmlParser;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.common.collaboration.DocumentType;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.util.file.FileRegistry;
import com.elronor.util.io.IoUtil;

import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.xml.sax.InputSource;

/**
 * Joined inheritance: this table holds only the EDI document type, joined to the parent table's
 * row by OID.
 */
@Entity
@Table(name="CmEdiDocIdentifiers")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance( strategy = InheritanceType.JOINED )

@edu.umd.cs.findbugs.annotations.SuppressWarnings(value={"DMI_NONSERIALIZABLE_OBJECT_WRITTEN"},
justification="these findbugs are in the OpenJPA code, not fixable from our code.")
public class EdiDocumentIdentifier
    extends DocumentIdentifier
    implements PersistenceCapable, Externalizable
{
    private static Logger logger = Logger.getLogger(EdiDocumentIdentifier.class);

    // Key under which the XML rendering of the message content is cached in a MessageContext;
    // shared by matches and parseAttributes.
    public static final String CONTEXT_EDI_AS_XML_CONTENT = "xmlContent";

    // Document types whose OBOE transaction set has already been built in this JVM; static and
    // guarded by synchronizing on the set itself.
    private static Set<String> transactionsUsed =
        new HashSet<String>();

    // Document type to require; blank or null means any type is accepted.
    @Column(name="EdiDocumentType")
    private String ediDocumentType;

    // Builds an instance with the same type, then copyInto copies the inherited fields and sets
    // the type once more.
    public Object copy()
    {
        EdiDocumentIdentifier theCopy = new EdiDocumentIdentifier( this.getEdiDocumentType() );
        copyInto(theCopy);
        return theCopy;
    }

    public void copyInto( Object destination )
    {
        if ( destination == null )
        {
            // A null destination is ignored rather than raising an error.
            return;
        }

        super.copyInto(destination);

        // Throws ClassCastException if the destination is not an EdiDocumentIdentifier or a
        // subclass.
        EdiDocumentIdentifier theCopy = (EdiDocumentIdentifier)destination;
        theCopy.setEdiDocumentType( this.getEdiDocumentType() );
    }

    /**
     * Default constructor, needed for OpenJPA
     */
    public EdiDocumentIdentifier()
    {
    }

    public EdiDocumentIdentifier(String ediDocumentType)
    {
        this.ediDocumentType = ediDocumentType;
    }

    public EdiDocumentIdentifier(String ediDocumentType, String xpath)
    {
        super( xpath );

        this.ediDocumentType = ediDocumentType;
    }

    // Both checks must pass: a non-blank configured type must equal the detected type, and a
    // non-blank XPath must select something. With both blank, any context with a non-null message
    // matches. Example: type "850", blank XPath and message metadata type "850" gives true.
    public boolean matches(MessageContext context)
        throws ParsingException
    {
        if ( context == null )
        {
            return false;
        }
        Message message = context.getMessage();
        if (message == null)
        {
            return false;
        }

        if ( !StringUtil.isNullEmptyOrBlank(this.getEdiDocumentType())  &&
               !ediDocumentTypeMatches(context) )
        {
            return false;
        }

        // The short-circuit means the costly EDI-to-XML conversion runs only when an XPath is
        // configured.
        return StringUtil.isNullEmptyOrBlank(this.getXpath()) ||
            matches( this.getXmlContent(context) );
    }

    // A null source, which occurs when the content cannot be converted, counts as no match, and so
    // does any UnableToParseException.
    private boolean matches( InputSource content )
    {
        if ( content == null )
        {
            return false;
        }

        try
        {
            SaxXmlParser parser = new SaxXmlParser();

            if ( !StringUtil.isNullEmptyOrBlank(this.getXpath()) )
            {
                parser.addXPath( "xpath", this.getXpath() );
            }

            Map results = parser.parse( content );
            if ( results == null )
            {
                return false;
            }
            // The parser reports results under the name given to addXPath, so a null entry for
            // "xpath" is read as no match.
            return results.get("xpath") != null;
        }
        catch ( UnableToParseException e )
        {
            return false;
        }
    }
    
    // Only reached after a non-blank check, so the left side is non-null; a null detected type
    // simply yields false.
    @SuppressWarnings("unchecked")
    private boolean ediDocumentTypeMatches( MessageContext context )
    {
        return getEdiDocumentType().equals(getEdiDocumentType(context.getMessage()));
    }

    // Goes through the OpenJPA accessor so a managed instance informs its state manager before the
    // field is read.
    public String getEdiDocumentType()
    {
        return integrity$getEdiDocumentType( this );
    }

    public void setEdiDocumentType(String ediDocumentType)
    {
        integrity$setEdiDocumentType( this,
                                      ediDocumentType );
    }

    // All identifiers in the current entity manager, in ascending sequence order.
    public static Collection<EdiDocumentIdentifier> getAllEdiDocumentIdentifiers()
    {
        LegacyQuery q = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(),EdiDocumentIdentifier.class);
        q.appendAscendingOrder("sequence");
        return q.execute();
    }

    // As above, restricted to identifiers whose tag equals the given value.
    public static Collection<EdiDocumentIdentifier> getAllEdiDocumentIdentifiers(String tag)
    {
        LegacyQuery q = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(),EdiDocumentIdentifier.class);
        q.appendAscendingOrder("sequence");
        q.appendEQ("tag",tag);
        return q.execute();
    }

    // Hands the parent's attribute parsing a callback that feeds the cached or newly converted XML
    // rendering into whichever SAX parser it is given.
    public void parseAttributes(final MessageContext context)
        throws ParsingException
    {
        parseAttributes( context,
                         new ParseAction()
            {
                public Map doIt( SaxXmlParser parser )
                    throws ParsingException,
                           UnableToParseException
                {
                    InputSource content = getXmlContent( context );
                    return parser.parse( content );
                }
            }
            );
    }

    @SuppressWarnings("unchecked")
    private InputSource getXmlContent( MessageContext context )
        throws ParsingException
    {
        // Cache lookup; a miss converts the message, and only a non-null result is stored, so a
        // failed conversion is retried on the next call.
        VirtualData content =
            (VirtualData)context.get( CONTEXT_EDI_AS_XML_CONTENT );
        if ( content == null )
        {
            content = convertEdiToXml( context.getMessage() );
            if ( content == null )
            {
                return null;
            }
            context.put( CONTEXT_EDI_AS_XML_CONTENT, content );
        }

        // A fresh stream over the same VirtualData is built on each call, so every parse reads the
        // document from its start.
        InputSource inputSource = new InputSource( new VirtualDataInputStream( content ) );
        // The system ID points into the directory registered as "oboe_rules", so relative
        // references in the XML resolve against that directory.
        inputSource.setSystemId( new File(FileRegistry.getInstance().getFile("oboe_rules"),
        "evelope.dtd").getPath() );
        return inputSource;
    }

    public static VirtualData convertEdiToXml( Message message )
        throws ParsingException
    {
        // Returns null when there is no content or no document type can be detected; detecting the
        // type also caches it in the message metadata.
        if ( message.getContent() == null
             ||
             !makeSureParsersAreReady( getEdiDocumentType( message ) ) )
        {
            return null;
        }

        VirtualDataInputStream dataInputStream =
            new VirtualDataInputStream( message.getContent() );

        Envelope env = null;
        try
        {
            env = getEnvelope( message.getContentMimeType(), dataInputStream );
        }
        catch (ParsingException e)
        {
            // The first attempt threw, so the stream is rewound and parsed again with CR and LF
            // bytes stripped; a failure on this retry propagates. The finally block closes the
            // stream after either attempt.
            dataInputStream.reset();
            env = getEnvelope( message.getContentMimeType()
                           , new BruteForceCrLfRemover(dataInputStream) );
        }
        finally
        {
            IoUtil.close( dataInputStream );
        }

        // A null envelope means the MIME type was neither X12 nor EDIFACT, and the method then
        // returns null.
        if ( env != null )
        {
            try
            {
                env.validate();
            }
            catch ( OBOEException e )
            {
                // Validation errors from OBOE surface as the same ParsingException type as parse
                // errors.
                throw new ParsingException("An error occurred while trying to convert a document from an EDI format to XML.",
                                    e);
            }

            String xml = env.getFormattedText(4);

            // getBytes uses the platform default charset.
            return new VirtualData( xml.getBytes() );
        }
        return null;
    }

    /**
     * We're going to use oboe to parse EDI documents; however, to use it, the
     * transaction need to be loaded.
     *
     * @param ediDocumentType the type of edi document being parsed. This is
     * really the name of the rule.
     * @return ready or not
     */
    private static boolean makeSureParsersAreReady( String ediDocumentType )
    {
        // A blank type makes convertEdiToXml return null instead of attempting a parse.
        if ( StringUtil.isNullEmptyOrBlank( ediDocumentType ) )
        {
            return false;
        }

        // The check, the build and the add share one lock, so concurrent callers wait rather than
        // building the same set twice. If buildTransactionSet throws, the type is not recorded and
        // the next call tries again.
        synchronized (transactionsUsed)
        {
            if ( !transactionsUsed.contains(ediDocumentType) )
            {
                TransactionSetFactory.buildTransactionSet( ediDocumentType );
                transactionsUsed.add( ediDocumentType );
            }
        }
        return true;
    }

    /**
     * Parse the content with the handler for the content mime type. If the
     * handler cannot parse the content, a ParsingException will be thrown.
     *
     * @param mimetype the type of edi document being parsed
     * @param content the document content
     * @return the Envelope, or null if none.
     * @throws ParsingException
     */
    private static Envelope getEnvelope( String mimetype, InputStream content )
        throws ParsingException
    {
        try
        {
            InputStreamReader reader = new InputStreamReader(content);
            // MIME comparisons here are exact and case-sensitive; any other type falls through to
            // a null result.
            if ("application/EDI-X12".equals(mimetype))
            {
                return new X12DocumentHandler(reader).getEnvelope();
            }
            else if ("application/EDIFACT".equals(mimetype))
            {
                return new EDIFactDocumentHandler(reader).getEnvelope();
            }

            if ("application/EDI-consent".equals(mimetype))
            {
                // Tradacoms content is only logged, and null is returned.
                logger.error("Document identification does not support Tradacoms.");
            }
        }
        catch ( OBOEException e )
        {
            throw new ParsingException("An error occurred while trying to convert a document from an EDI format to XML.",
                                e);
        }

        return null;
    }

    /**
     * Parse the document type without the uses of oboe
     *
     * @param message the message to get the document type of
     * @return the document type, or null if unable
     */
    public static String getEdiDocumentType(Message message)
    {
        if ( message == null )
        {
            return null;
        }

        String foundEdiDocumentType =
            message.getMetadata( "ediint.DocumentType" );
        // Metadata wins when present; otherwise the content is parsed, and the result, even null,
        // is written back to the metadata.
        if (foundEdiDocumentType == null)
        {
            Parser parser = getParser( getMimeType( message ) );
            if ( parser != null )
            {
                try
                {
                    Map metadata = parser.parse( new VirtualDataInputStream(message.getContent()) );
                    if ( metadata != null )
                    {
                        foundEdiDocumentType =
                            (String)metadata.get( "ediint.DocumentType" );
                    }
                }
                catch (Exception e)
                {
                    // Any parse failure is logged, leaving the type null rather than throwing.
                    logger.error("Unable to parse the document type from an EDI document.", e);
                }
            }
            message.setMetadata( "ediint.DocumentType", foundEdiDocumentType );
        }
        return foundEdiDocumentType;
    }

    /**
     * @param contentMimeType the mime type of the content we need a parser for
     * @return the parser to parse, or null
     */
    private static Parser getParser( String contentMimeType )
    {
        // Compares case-insensitively with each recognizer's MIME type, in the order X12,
        // Tradacoms, EDIFACT. Null or any other type yields no parser.
        if ( contentMimeType != null )
        {
            if ( contentMimeType.equalsIgnoreCase(new X12Recognizer().getMimeType()) )
            {
                return new X12Parser();
            }
            if ( contentMimeType.equalsIgnoreCase(new TradacomsRecognizer().getMimeType()) )
            {
                return new TradacomsParser();
            }
            if ( contentMimeType.equalsIgnoreCase(new EdifactRecognizer().getMimeType()) )
            {
                return new EdifactParser();
            }
        }
        return null;
    }

    /**
     * Input stream that drops carriage return and line feed bytes from
     * block reads of the source stream.
     */
    public static class BruteForceCrLfRemover
        extends InputStream
    {
        private InputStream source = null;

        public BruteForceCrLfRemover(InputStream source)
        {
            this.source = source;
        }

        /**
         * Close the underlying source stream.
         * @throws IOException the stream threw when closing.
         */
        public void close()
            throws IOException
        {
            if (this.source != null)
            {
                this.source.close();
            }
        }

        /**
         * Read from the source stream, without CR and LF bytes.
         * @param b the array to read into.
         * @return the amount of data read from the stream.
         * @throws IOException the stream threw while reading.
         */
        public int read(byte[] b)
            throws IOException
        {
            return this.read(b, 0, b.length);
        }

        /**
         * Read from the source stream, without CR and LF bytes.
         * @param b the array to read into.
         * @param off the offset into byte array <code>b</code> of where to
         * start reading stream into.
         * @param len the maximum number of bytes to read.
         * @return the amount of data read from the stream.
         * @throws IOException the stream threw while reading.
         */
        public int read(byte b[], int off, int len)
            throws IOException
        {
            // Reads a chunk into b at off, then compacts it in place. Example: a source chunk
            // "A\r\nB" of 4 bytes becomes "AB" and 2 is returned. A chunk made only of CR and LF
            // yields 0; -1 is passed through only when the source does.
            int length = this.source.read(b, off, len);
            if (length < 0)
            {
                return length;
            }

            // Scratch buffer is filled from index 0, and i counts the bytes kept.
            byte[] result = new byte[b.length];
            int i = 0;
            for (int j = 0; j < length; j++)
            {
                byte data = b[off + j];
                if (data != '\n' && data != '\r')
                {
                    result[i++] = data;
                }
            }

            //once we have the edited bytes, copy it into the
            //original array.
            System.arraycopy(result, 0, b, off, i);

            return i;
        }

        /**
         * Simple read of a single byte from the source stream.
         * @return read the character read, as an int, or -1 if none.
         * @throws IOException the stream threw while reading.
         */
        public int read()
            throws IOException
        {
            // Single-byte reads pass CR and LF through unchanged; only block reads strip them.
            return source.read();
        }
    }
    // JPA-added ------------------------------------------------------------------------
    @Override
	public int pcGetEnhancementContractVersion()
	{
		return 2;
	}
    // Number of managed fields declared by the superclass chain; this class's own field indices
    // start at this offset.
    private static int pcInheritedFieldCount = com.elronor.collaboration.documentidentification.DocumentIdentifier
			.pcGetManagedFieldCount();
	// Parallel metadata arrays for the single managed field declared here, ediDocumentType, at
	// local index 0.
	private static String[] pcFieldNames = { "ediDocumentType" };
	private static Class[] pcFieldTypes = { class$("java.lang.String") };
	private static byte[] pcFieldFlags = { 26 };
	private static Class pcPCSuperclass = com.elronor.collaboration.documentidentification.DocumentIdentifier.class;
	protected transient boolean pcVersionInit;
    // Registers the field metadata with OpenJPA along with a template instance that the
    // pcNewInstance methods are called on.
    static 
    {
        PCRegistry.register(
            com.elronor.collaboration.documentidentification.edi.EdiDocumentIdentifier.class, 
            pcFieldNames, 
            pcFieldTypes, 
            pcFieldFlags, 
            pcPCSuperclass, 
            "EdiDocumentIdentifier", 
            new com.elronor.collaboration.documentidentification.edi.EdiDocumentIdentifier());
    }
    // Clears the parent's fields first, then this class's own field.
    @Override
	protected void pcClearFields()
	{
    	super.pcClearFields();
		this.ediDocumentType = null;
	}
    // Creates an instance bound to the given state manager, with its key fields copied from the
    // object id.
    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear)
    {
        EdiDocumentIdentifier result = new EdiDocumentIdentifier();
        if (clear)
        {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }
    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
    {
        EdiDocumentIdentifier result = new EdiDocumentIdentifier();
        if (clear)
        {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }
    protected static int pcGetManagedFieldCount()
    {
        return 1 + DocumentIdentifier.pcGetManagedFieldCount();
    }
    // Subtracting the inherited count gives the local index. For example, with 7 inherited fields,
    // index 7 maps to case 0 and index 3 goes to the parent. Any other local index is rejected.
    @Override
	public void pcReplaceField(int fieldIndex)
	{
		int i = fieldIndex - pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcReplaceField(fieldIndex);
			return;
		}
		switch (i)
		{
		case 0:
			this.ediDocumentType = this.pcStateManager
					.replaceStringField(this, fieldIndex);
			return;
		}
		throw new IllegalArgumentException();
	}
    @Override
    public void pcReplaceFields(int[] indices)
    {
        int length = indices.length;
        for (int i = 0; i < length; i++) this.pcReplaceField(indices[i]);
    }
    // Same index mapping as pcReplaceField, but hands the current value to the state manager
    // instead of taking a new one.
    @Override
	public void pcProvideField(int fieldIndex)
	{
		int i = fieldIndex - pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcProvideField(fieldIndex);
			return;
		}
		switch (i)
		{
		case 0:
			this.pcStateManager.providedStringField(this, fieldIndex,
					this.ediDocumentType);
			return;
		}
		throw new IllegalArgumentException();
	}
    @Override
    public void pcProvideFields(int[] indices)
    {
        int length = indices.length;
        for (int i = 0; i < length; i++) this.pcProvideField(indices[i]);
    }
    // Copies a single field from another instance, using the same index mapping; no state manager
    // is consulted.
    protected void pcCopyField(EdiDocumentIdentifier source, int fieldIndex)
    {
        int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0) 
        {
        	super.pcCopyField(source, fieldIndex);
        }
        else 
        {
	        switch (i)
	        {
	            case 0:
	                this.ediDocumentType = source.ediDocumentType;
	                return;
	        }
	        throw new IllegalArgumentException();
        }
    }
    // Both instances must share the same state manager, and it must be non-null.
    @Override
    public void pcCopyFields(Object other, int[] indices)
    {
        EdiDocumentIdentifier o = (EdiDocumentIdentifier) other;

        if (o.pcStateManager != this.pcStateManager)
        {
            throw new IllegalArgumentException();
        }
        if (this.pcStateManager == null)
        {
            throw new IllegalStateException();
        }
        int length = indices.length;
        for (int i = 0; i < length; i++) this.pcCopyField(o, indices[i]);
    }
    // Unmanaged instances read the field directly; managed ones first notify the state manager,
    // which may load the value.
    private static final String integrity$getEdiDocumentType(final EdiDocumentIdentifier obj)
    {
        if (obj.pcStateManager == null) return obj.ediDocumentType;
        int field = pcInheritedFieldCount + 0;
        obj.pcStateManager.accessingField(field);
        return obj.ediDocumentType;
    }
    // For a managed instance, the state manager performs the assignment and can track the change.
    private static final void integrity$setEdiDocumentType(final EdiDocumentIdentifier obj, final String val)
    {
        if (obj.pcStateManager == null)
        {
            obj.ediDocumentType = val;
            return;
        }
        obj.pcStateManager.settingStringField(obj, pcInheritedFieldCount + 0,
            obj.ediDocumentType, val, 0);
    }
    
    // Reads in exactly the order writeExternal writes: unmanaged data, detached state, state
    // manager, parent fields, then ediDocumentType. Any change to one side must be mirrored on the
    // other.
    @Override
	public void readExternal(java.io.ObjectInput in)
			throws java.io.IOException, ClassNotFoundException
	{
		pcReadUnmanaged(in);
		pcSetDetachedState(in.readObject());
		pcReplaceStateManager((StateManager) in.readObject());
		this.attributeDefinitions = ((Set) in.readObject());
		if (this.pcStateManager != null)
		{
			// Called right after the state manager is restored and the inherited
			// attributeDefinitions set is read, before the remaining fields.
			this.pcStateManager.proxyDetachedDeserialized(0);
		}
		this.documentType = ((DocumentType) in.readObject());
		this.documentTypeName = ((String) in.readObject());
		this.jpaId = in.readLong();
		this.jpaVersion = in.readInt();
		this.sequence = in.readInt();
		this.tag = ((String) in.readObject());
		this.xpath = ((String) in.readObject());
		this.ediDocumentType = ((String) in.readObject());
	}

	@Override
	protected void pcReadUnmanaged(java.io.ObjectInput in)
			throws java.io.IOException, ClassNotFoundException
	{
		super.pcReadUnmanaged(in);
	}

	// If a state manager is present and writeDetached returns true, the field writes below are
	// skipped. Without one, the detached state and a null state manager are written so the
	// reader's two readObject calls stay aligned.
	@Override
	public void writeExternal(java.io.ObjectOutput out)
			throws java.io.IOException
	{
		pcWriteUnmanaged(out);
		if (this.pcStateManager != null)
		{
			if (this.pcStateManager.writeDetached(out))
			{
				return;
			}
		} else
		{
			out.writeObject(pcGetDetachedState());
			out.writeObject(null);
		}
		out.writeObject(this.attributeDefinitions);
		out.writeObject(this.documentType);
		out.writeObject(this.documentTypeName);
		out.writeLong(this.jpaId);
		out.writeInt(this.jpaVersion);
		out.writeInt(this.sequence);
		out.writeObject(this.tag);
		out.writeObject(this.xpath);
		out.writeObject(this.ediDocumentType);
	}

	@Override
	protected void pcWriteUnmanaged(java.io.ObjectOutput out)
			throws java.io.IOException
	{
		super.pcWriteUnmanaged(out);
	}

    // Resolves a class by name for pcFieldTypes, turning ClassNotFoundException into
    // NoClassDefFoundError.
    static Class class$(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
