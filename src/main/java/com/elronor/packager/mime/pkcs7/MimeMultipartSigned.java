package com.elronor.packager.mime.pkcs7;

import com.dalrolia.util.StringUtil;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.CertificateValidationException;
import com.elronor.crossworks.ValidatedCertificate;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.PSEId;
import com.elronor.crossworks.certmgmt.PersonalX509Certificate;
import com.elronor.crossworks.message.CrossworksMessageException;
import com.elronor.crossworks.x509.X509CRL;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.packager.mime.BodyPartWriter;
import com.elronor.packager.mime.MimeContent;
import com.elronor.packager.mime.MimeMultipartContent;
import com.elronor.packager.mime.MimeSinglePartContent;
import com.elronor.packager.mime.StreamingMimeBodyPart;
import com.elronor.packager.util.PackagerUtility;
import com.sun.mail.util.LineInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;

import org.apache.log4j.Logger;

/**
 * This class models a <code>multipart/signed</code> MIME data content
 * as defined in RFC 1847.  From RFC 1847:
 * <br><br>
 * -- RFC 822 text -- <- Optional preamble<br>
 * --boundary<br>
 * RFC 1521 body part<br>
 * --boundary<br>
 * RFC 1847 signature body part<br>
 * --boundary-- <- Terminating boundary<br>
 * <br>
 * -- RFC 822 text -- <- Optional epilogue<br><br>
 *
 * The RFC 1847 signature body part must be of the content type
 * "application/pkcs7-signature" or "application/x-pkcs7-signature".
 */

public class MimeMultipartSigned
        extends MimeMultipartContent
        implements MimeSecurityContainer, Pkcs7SignatureProvider
{

    // Single part content.
    protected MimeSinglePartContent singlePartContent;

    // DataHandler for our multipart/signed content part.
    protected DataHandler contentPartDh;

    // Codec handling signature part
    protected Pkcs7Signature p7Signature;

    protected MimeBodyPart signaturePart;
    protected BodyPart contentPart;
    protected Certificate verificationCertificate;
    protected String contentFileName;
    /**
     * Starts true for outgoing messages. The parsing constructor sets it to false, so
     * setDigestAlgorithm then does nothing and the micalg from the received header stays in force.
     */
    protected boolean canSetDigestAlgorithm = true;

    /**
     * Headers of the entity before signing. The setContent overloads and setContentPart fill them
     * through Pkcs7MimeContent, and initSign copies them onto the outgoing content part.
     */
    protected InternetHeaders contentMimeHeaders = new InternetHeaders();
    /**
     * Set only by setContent(MimeMultipartContent). It makes checkContentHeaders drop
     * Content-Transfer-Encoding before signing.
     */
    protected boolean isMultipartContent = false;
	
	private static Logger logger = Logger.getLogger(MimeMultipartSigned.class);


    /**
     * Default constructor
     */
    public MimeMultipartSigned()
    {
        super("signed");
        p7Signature = new Pkcs7Signature();
    }


    /**
     * Parse the specified data source into message parts
     */
    public MimeMultipartSigned(DataSource ds) 
    throws MessagingException, CrossworksMessageException
    {
        // This constructor never assigns p7Signature before the micalg check. On the best-effort
        // path below, p7Signature stays null, so verify throws and the setPSE and
        // setPersonalCertificate calls do nothing.
        super(ds);
        LineInputStream lin = null;
        try
        {
            // Verify the protocol is known/understood
            setCanSetDigestAlgorithm(false);
            // Digest algorithm changes are locked from here on, because a parsed message's digest
            // must follow its own micalg. The protocol parameter is mandatory.
            ContentType contentType = new ContentType(ds.getContentType());
            String protocol = contentType.getParameter("protocol");
            if (protocol == null)
                throw new MessagingException("No protocol specified for mulitpart/signed");

            // Both protocol spellings are accepted, case-insensitively. Any other value is
            // rejected.
            if (!protocol.equalsIgnoreCase("application/pkcs7-signature"))
            {
                if (!protocol.equalsIgnoreCase("application/x-pkcs7-signature"))
                    throw new MessagingException("Unsupported protocol for multipart/signed: "+ protocol);
            }

            // Parse the signature part of this multipart/signed object
            String boundary = contentType.getParameter("boundary");
            AlgorithmIdentifier micAlgId = null;
            try
            {
                // If micalg is missing or not recognised, the digest cannot be checked. The
                // message is then kept as content only: the first body part becomes the content
                // part, no signature part is parsed, and parsed stays false.
                micAlgId = getDigestAlgorithm(contentType);
            }
            catch (MessagingException e)
            {
				logger.error("Unable to determine MIC (digest) algorithm for multipart/signed", e);
				// do a best effort to process this message
				setContentPart(getBodyPart(0));
                return;
            }

            // Boundary lines in the body carry a leading "--". For example, boundary "abc" gives
            // "--abc".
            String prefixedBoundary = "--"+ boundary;
            InputStream in = ds.getInputStream();
            lin = new LineInputStream(in);
            String line;
            // Skips the preamble. Lines are compared after trimming, so trailing whitespace or a
            // stray CR on the start boundary still matches. Parsing then continues from in, after
            // the start boundary line.
            while ((line = lin.readLine()) != null)
            {
                if (!line.trim().equals(prefixedBoundary))
                    continue;
                break;
            }

            // A null line means end of stream was reached without ever seeing the start boundary.
            if (line == null)
                throw new MessagingException("Missing start boundary");

            // Parse to retrieve content and signatures
            p7Signature = new Pkcs7Signature(in, micAlgId);
            // The content part is read through the signature's data stream so that its bytes reach
            // the digest. The signature part is read from in, without digesting.
            InputStream digestCalcStream = p7Signature.getDataStream();
			
            // The order matters: both parts come off the same stream one after the other. The
            // content part must be consumed up to its closing boundary before the signature part
            // can be read.
            setContentPart(parseBodyPart(digestCalcStream, prefixedBoundary));
			
			// parse the signature part
			signaturePart = parseBodyPart(in, prefixedBoundary);
			// The signature body part is decoded as PKCS#7 data. Its headers are then attached as
			// part info.
			p7Signature.readFrom(signaturePart.getInputStream());
			p7Signature.setPartInfo(signaturePart);
         
            // Set only when the content part and the signature part have both been read.
            parsed = true;
        }
        catch (IOException e)
        {
            throw new MessagingException("Unable to parse multipart/signed due to I/O error", e);
        }
        catch (CodingException e)
        {
            throw new MessagingException("Unable to parse multipart/signed due to ASN.1 decoding problem", e);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new MessagingException("Unable to parse multipart/signed due to unknown security algorithm", e);
        }
        finally
        {
            // Closing lin also closes the data source's stream. Close failures are ignored so that
            // they don't replace an exception already being thrown.
            if (lin != null)
            {
                try
                {
                    lin.close();
                }
                catch (Exception e)
                {
                }
            }
        }

    }


    /**
     * Adds a full certificate to this secure MIME body part.
     *
     * @param cert   certificate to be added
     */
    public void addCertificate(X509Certificate cert)
    {
        p7Signature.addCertificate(cert);
    }


    /**
     * Adds a full CRL to this secure MIME body part.
     *
     * @param crl   CRL to be added
     */
    public void addCrl(X509CRL crl)
    {
        p7Signature.addCrl(crl);
    }


    /**
     * Indicates whether or not the digest algorithm is allowed to be set.
     *
     * @return                                  true, if a digest algorithm can be set;
     *                                          false otherwise
     */
    public boolean canSetDigestAlgorithm()
    {
        return canSetDigestAlgorithm;
    }


    /**
     * Obtains the set of certificates installed in this content object.
     *
     * @return              certificates installed in this content object
     */
    public X509Certificate[] getCertificates()
    {
        return p7Signature.getCertificates();
    }


    /**
     * Obtains the content of the signed part from its data handler.
     *
     * @return            data content associated with the signed part
     * @exception         IOException is thrown if content could not be
     *                    retrieved
     * @exception         MessagingException is thrown if content could
     *                    not be retrieved
     */
    @Override
    public Object getContent()
            throws IOException, MessagingException
    {
        // MIME content objects get the part information of the signed part
        Object content = contentPartDh.getContent();
        // A MIME content object gets the signed part's headers and info attached before it is
        // returned.
        if (content instanceof MimeContent)
            ((MimeContent)content).setPartInfo(contentPart);

        return content;
    }


    /**
     * Obtains MIME headers of the pre-secured entity.
     *
     * @return                                  MIME headers
     */
    @Override
    public InternetHeaders getContentMimeHeaders()
    {
        return contentMimeHeaders;
    }


    /**
     * Obtains the set of CRLs installed in this content object.
     *
     * @return              CRLs installed in this content object
     */
    public X509CRL[] getCrls()
    {
        return p7Signature.getCrls();
    }


    /**
     * Obtains the MIC, or "message digest" calculated against the secured
     * MIME content.
     *
     * @return              MIC associated with the verification operation
     */
    @Override
    public byte[] getDigest()
    {
        return p7Signature.getDigest();
    }


    /**
     * Obtains the MIC, or "message digest" algorithm of the signature.
     *
     * @return              digest algorithm object
     */
    @Override
    public AlgorithmIdentifier getDigestAlgorithm()
    {
        return p7Signature.getDigestAlgorithm();
    }


    /**
     * Reads one body part (headers and content) from the stream, up to
     * the given boundary line.
     */
    public MimeBodyPart parseBodyPart(InputStream in, String boundary) 
    throws MessagingException, IOException
    {
        // For example, boundary "--abc" gives bl = 5, and the mark below then reserves 5 + 4 +
        // 1000 = 1009 bytes.
        int bl = boundary.length();
        byte[] bndbytes = boundary.getBytes( StringUtil.getEncodingName() );
        // The headers and the blank line after them are read before digesting is switched off, so
        // they count toward the digest when the stream digests.
        InternetHeaders headers = new InternetHeaders(in);
        // Boundary detection reads ahead and then rewinds, so the stream must support mark and
        // reset.
        if (!in.markSupported())
           throw new MessagingException("Stream doesn't support mark");

        MessageDigest md = null;
        // From here on, bytes are digested by the writer and not by the stream. Bytes that are
        // read, rewound and read again are then counted only once, and a line break that is held
        // back is digested only if it is written.
        if (in instanceof DigestInputStream)
        {
           // Turn off digesting on the stream and hand its digest to the writer
           ((DigestInputStream)in).on(false);
           md = ((DigestInputStream)in).getMessageDigest();
        }

        BodyPartWriter bpWriter = new BodyPartWriter(md);
         
        // Starts at beginning-of-line, so a boundary right after the headers gives an empty body.
        boolean bol = true;
        // The last line break read (CR, LF or CRLF) is held back here. It is written only once the
        // next line turns out not to be a boundary. The break just before a boundary therefore
        // belongs to the boundary and is neither in the part nor in its digest.
        int eol1 = -1, eol2 = -1;
        while (true)
        {
           int    b;
           if (bol)
           {
              // The mark must cover the boundary bytes plus the "--", the whitespace and the line
              // break that are read before a possible reset.
              in.mark(bl+4+1000);

              int i;
              for (i = 0; i < bl; i++)
                 if (in.read() != bndbytes[i])
                    break;
              if (i == bl)
              {
                 // matched all bytes
                 int b2 = in.read();
                 // A closing boundary ends with "--". Either form ends this part.
                 if (b2 == '-' && in.read() == '-')  // This is end boundary
                    b2 = in.read();
                 // skip whitespace
                 while (b2 == ' ' || b2 == '\t')
                    b2 = in.read();
                 // A boundary counts only when it is followed, after optional spaces or tabs, by
                 // LF, CRLF or a bare CR. A line that merely starts with the boundary is treated
                 // as content.
                 if (b2 == '\n')
                 {
                    break;
                 }
                 else if (b2 == '\r')
                 {
                    // After a bare CR, the next byte is pushed back, so the stream is left just
                    // after the boundary line.
                    in.mark(1);
                    if (in.read() != '\n')
                       in.reset();  // Doesn't count
                    break;
                 }
              }
              // Failure, process these bytes
              in.reset();

              // The line is not a boundary, so the held-back line break is real content and is
              // written out now.
              if (eol1 != -1)
                 bpWriter.write(eol1);
              if (eol2 != -1)
                 bpWriter.write(eol2);

              eol1 = eol2 = -1;
           }

           // If the stream ends without a boundary, the part read so far is returned and no error
           // is raised.
           if ((b = in.read()) < 0)
           {
              break;
           }
           else if (b == '\r' || b == '\n')
           {
              bol = true;
              eol1 = b;
              // CRLF is kept as one held-back line break. A lone CR leaves the next byte in place.
              if (b == '\r')
              {
                 in.mark(1);
                 if ((b = in.read()) == '\n')
                    eol2 = b;
                 else
                    in.reset();
              }
              continue;
           }
           bpWriter.write(b);
           bol = false;
        }

        return createMimeBodyPart(headers, bpWriter.getBodyPart());
    }


    /**
     * Sets whether or not the digest algorithm is allowed to be set.
     *
     * @param canSetDigestAlgorithm         true to allow setting digest algorithm;
     *                                      false to disallow setting the algorithm
     */
    public void setCanSetDigestAlgorithm(boolean canSetDigestAlgorithm)
    {
        this.canSetDigestAlgorithm = canSetDigestAlgorithm;
    }


    /**
     * This method allows the user to specify the PKCS#7-compatible
     * certificates that are to be included in the signature.
     *
     * @param certs         a set of X509 certificates
     */
    public void setCertificates(X509Certificate[] certs)
    {
        p7Signature.setCertificates(certs);
    }


    /**
     * Writes the provided object into the data section of this
     * object.  Note: This method doesn't have a signature for
     * a filename.  Use
     * <code> setContent(java.lang.Object, java.lang.String, java.lang.String) </code>
     * for that.
     *
     * @param o             content to be set into this object
     * @param type          MIME type of the provided content
     * @exception           MessagingException required to comply to
     *                      <code>MimeMessage</code> abstract signatures
     */
    public void setContent(Object o, String type)
            throws MessagingException
    {
        setContent(o, type, null);
    }


    /**
     * Writes the provided object into the data section of this
     * object.  This method tolerates a <code> null </code> value
     * in the filename parameter.
     *
     * @param o                 content to be set into this object
     * @param type              MIME type of the provided content
     * @param contentFileName   name of the file desired for placement of this data
     * @exception               MessagingException required to comply to
     *                          <code>MimeMessage</code> abstract signatures
     */
    public void setContent(Object o, String type, String contentFileName)
            throws MessagingException
    {
        // Multipart content goes to its own overload. Type and file name are ignored on that path.
        if (o instanceof MimeMultipartContent)
            setContent((MimeMultipartContent)o);
        else
        {
            setDataHandler(new DataHandler(o, type));
            this.contentFileName = contentFileName;
        }
    }


    /**
     * Use a single part of content to be signed.
     *
     * @param content       content to be set into this object
     * @exception           MessagingException required to comply to
     *                      <code>MimeMessage</code> abstract signatures
     */
    public void setContent(MimeSinglePartContent content)
            throws MessagingException
    {
        // The single part is kept so that later Content-Transfer-Encoding changes reach it as
        // well. Its headers are copied before the data handler is set.
        singlePartContent = content;
        Pkcs7MimeContent.setContentMimeHeaders(this, content);

        setContent(content, content.getContentType(), content.getFileName());
    }


    /**
     * Use an existing multipart content object as contents to be
     * signed
     *
     * @param mp MimeMultipartContent object that will be
     *                      incorporated as the part to be signed
     * @exception           MessagingException required to comply to
     *                      <code>MimeMessage</code> abstract signatures
     */
    public void setContent(MimeMultipartContent mp)
            throws MessagingException
    {
        Pkcs7MimeContent.setContentMimeHeaders(this, mp);

        setDataHandler(new DataHandler(mp, mp.getContentType()));

        isMultipartContent = true;
    }



    /**
     * Writes the provided data handler into the
     * data section of this object.
     *
     * @param dh    data handler
     * @exception   MessagingException required to comply to
     *              <code>MimeMessage</code> abstract signatures
     */
    public void setContent(DataHandler dh)
            throws MessagingException
    {
        // The data handler's name is used as the content file name. A null name gives no
        // attachment disposition.
        setContent(dh, dh.getName());
    }


    /**
     * Writes the provided data handler into the
     * data section of this object.  This method tolerates a
     * <code> null </code> value in the filename parameter.
     *
     * @param dh            data handler
     * @param fileName      name of the file you want this
     *                      content to reside
     * @exception           MessagingException required to comply to
     *                      <code>MimeMessage</code> abstract signatures
     */
    public void setContent(DataHandler dh, String fileName)
            throws MessagingException
    {
        contentFileName = fileName;
        setDataHandler(dh);
    }


    /**
     * This method allows the user to specify the PKCS#7-compatible
     * CRLs that are to be included in the signature.
     *
     * @param crls          a set of X509 CRLs
     */
    public void setCrls(X509CRL[] crls)
    {
        p7Signature.setCrls(crls);
    }


    /**
     * Sets the <code>DataHandler</code> of the content part to be signed.
     *
     * @param dh                DataHandler of the content part
     * @exception MessagingException required by overriding signatures
     */
    protected void setDataHandler(DataHandler dh)
            throws MessagingException
    {
        // Only the handler is stored here. initSign wraps it in a DigestBodyPart when the message
        // is written.
        contentPartDh = dh;
    }


    /**
     * This method allows the user to specify the digest algorithm that is
     * to be used when creating the digital signature.
     *
     * @param digestAlgorithm       digest algorithm to be used
     *                              when signing the data
     */
    @Override
    public void setDigestAlgorithm(AlgorithmIdentifier digestAlgorithm)
            throws NoSuchAlgorithmException
    {
        // Does nothing without an error when changes are locked (parsed messages) or there is no
        // signature.
        if ((!canSetDigestAlgorithm()) || p7Signature == null)
            return;
        p7Signature.setDigestAlgorithm(digestAlgorithm);
    }


    /**
     * Verifies the signature of this multipart/signed message.
     *
     * @return                                  <code>ValidatedCertificate</code>
     *                                          containing the signer certificate
     *
     * @exception SignatureException            if there is no signature in this instance
     * @exception GeneralSecurityException      if verification fails
     */
    @Override
    public ValidatedCertificate verify()
            throws GeneralSecurityException
    {
        // p7Signature is null when the parsing constructor fell back on an unreadable micalg.
        if (p7Signature == null)
            throw new SignatureException("No signature to verify.");

        ValidatedCertificate validatedCertificate = p7Signature.verify();
        verificationCertificate = validatedCertificate.getValidatedCertificate();

        return validatedCertificate;
    }


    /**
     * Gets the verification certificate's identifier.
     *
     * @return certificate identifier for the certificate
     *         that was used to perform verification
     */
    @Override
    public CertificateId getVerificationCertificateId()
            throws CertStoreException
    {
        // verificationCertificate is set only by a successful verify. Before that, it is null.
        return PackagerUtility.getCertificateId(verificationCertificate);
    }


    /**
     * Gets the Pkcs7Signature object internal to this container
     *
     */
    public Pkcs7Signature getSignature()
    {
        return p7Signature;
    }


    /**
     * Sets the protocol and micalg parameters for this object.
     */
    @Override
    protected void setContentTypeParameters()
            throws MessagingException
    {
        // The non-x protocol name is always written, whichever spelling was read. micalg is
        // derived from the signature's digest algorithm and throws if that cannot be mapped.
        setContentTypeParameter("protocol",
                "application/pkcs7-signature");
        setContentTypeParameter("micalg",
                getDigestAlgorithmString());
    }


    /**
     * Sets the content part of this secured MIME entity, takes over its
     * data handler and copies its headers into the content MIME headers.
     *
     * @param bodyPart                          content body part
     * @exception MessagingException
     */
    protected void setContentPart(BodyPart bodyPart)
            throws MessagingException
    {
        // The data handler is taken from the part, and the part's headers become the content MIME
        // headers.
        contentPart = bodyPart;
        contentPartDh = contentPart.getDataHandler();
        Pkcs7MimeContent.setContentMimeHeaders(this, contentPart);

    }

    /* 	Gets the message digest algorithm identifier from the content type
    and converts from a string description to an AlgorithmIdentifier
    object.
    */
    protected AlgorithmIdentifier getDigestAlgorithm(ContentType contentType)
            throws MessagingException
    {
        // micalg is mandatory and must map to a known algorithm. Both failures throw, and the
        // parsing constructor treats that as "no signature".
        String micAlg = contentType.getParameter("micalg");
        if (micAlg == null)
            throw new MessagingException("No MIC algorithm specified.");

        AlgorithmIdentifier localMicAlgId = 
             PackagerUtility.digestAlgorithmMimeToIdentifier(micAlg);
        if (localMicAlgId == null)
            throw new MessagingException("Unknown MIC algorithm: " + micAlg);
        return localMicAlgId;
    }


    protected String getDigestAlgorithmString()
            throws MessagingException
    {
        AlgorithmIdentifier micAlgId = getDigestAlgorithm();

        if (micAlgId == null)
            throw new MessagingException("No MIC algorithm specified.");

        String micAlg = PackagerUtility.digestAlgorithmIdentifierToMime(micAlgId);
        if (micAlg == null)
            throw new MessagingException("Unknown MIC algorithm: " + micAlgId);

        return micAlg;
    }


    /**
     * Initialize the sign operation by setting up the signature body part
     * and establishing a digest body part that wraps the
     * data handler.
     */
    protected void initSign()
            throws MessagingException
    {
        // A new content part is built on every call, wrapping the current data handler. The
        // DigestBodyPart reports the digest of what it writes to p7Signature.
        contentPart = new DigestBodyPart(contentPartDh);

        // A content file name turns the part into an attachment with that name.
        if (contentFileName != null)
        {
            contentPart.setDisposition("attachment");
            contentPart.setFileName(contentFileName);
        }

        // Update headers to get the ones from mimeHeaders
        ((DigestBodyPart)contentPart).addHeaders(getContentMimeHeaders());
        ((DigestBodyPart)contentPart).updateHeaders();
        ((DigestBodyPart)contentPart).setDigestListener(p7Signature);

        signaturePart = new StreamingMimeBodyPart();

        // Metadata is handed to the signature before the signature is installed as the signature
        // part's content.
        p7Signature.setMetadataEventContent(getMetadataEventContent());
        p7Signature.setAsContent(signaturePart);

        // The content part goes first and the signature part second, as multipart/signed requires.
        addBodyPart(contentPart, 0);
        addBodyPart(signaturePart, 1);
    }


    /**
     * Checks the content headers and sets up the content and signature
     * parts before the headers are updated.
     */
    @Override
    protected void updateHeaders()
            throws MessagingException
    {
        // The order matters. Content-Transfer-Encoding is removed before initSign copies the
        // content headers onto the new content part, and both parts exist before the superclass
        // updates headers.
        checkContentHeaders();
        initSign();
        super.updateHeaders();
    }


    /**
     * Removes the Content-Transfer-Encoding header from the content MIME
     * headers when the content is multipart.
     */
    protected void checkContentHeaders()
    {
        // Only multipart content loses the header. A Content-Transfer-Encoding set through
        // setContentTransferEncoding is therefore removed again for multipart content when the
        // headers are updated.
        if (isMultipartContent)
        {
            // Ensure that we've removed the Content-Transfer-Encoding
            // header
            getContentMimeHeaders().removeHeader(
                    "Content-Transfer-Encoding"
            );
        }
    }


    /*
        This method sets the transfer encoding on the entity to be signed and
        then propagates the value to the signature body part.
    */
    @Override
    public void setContentTransferEncoding(String contentTransferEncoding)
    {
        // The value goes into the content headers first. It is then pushed to the signature and to
        // any single-part content.
        getContentMimeHeaders().setHeader(
                "Content-Transfer-Encoding",
                contentTransferEncoding
        );

        // Impose the CTE on the signature
        if (p7Signature != null)
            p7Signature.setContentTransferEncoding(contentTransferEncoding);

        // Impose the CTE on the content
        if (singlePartContent != null)
            singlePartContent.setContentTransferEncoding(contentTransferEncoding);
    }


    /**
     * Sets the PSE, specified by an identifier, to be used for signing.
     *
     * @param pseId                             PSE Identifier of previously installed PSE
     * @exception CertificateManagementException if the PSE could not be set
     */
    @Override
    public void setPSE(PSEId pseId)
            throws CertificateManagementException
    {
        if (p7Signature != null)
            p7Signature.setPSE(pseId);
    }


    /**
     * Sets the PSE to be used for signing.
     *
     * @param pse                               PSE to use
     * @exception CertificateManagementException if the PSE could not be set
     */
    public void setPSE(PSE pse)
            throws CertificateManagementException
    {
        if (p7Signature != null)
            p7Signature.setPSE(pse);
    }


    /**
     * Sets the personal certificate to be used for signing the data.
     *
     * @param pCert           personal certificate
     */
    public void setPersonalCertificate(PersonalX509Certificate pCert)
    {
        if (p7Signature != null)
            p7Signature.setPersonalCertificate(pCert);
    }


    /**
     * Sets the signer's digest algorithm and PSE information to be
     * used during a signature operation.
     *
     * @param digestAlgorithm                           Digest algorithm ID to use when signing
     * @param pse                                       PSE to load the personal certificate from
     * @exception NoSuchAlgorithmException              if the digest algorithm could not be found
     * @exception CertificateManagementException        if the certificate stores in the <code>pse</code>
     *                                                  could not be searched.
     * @exception CrossworksMessageException            if an exception occurs while loading the signer
     *                                                  certificate
     * @exception CertificateValidationException        if an exception occurred while loading a signer
     *                                                  certificate
     */
    public void setSigner(AlgorithmIdentifier digestAlgorithm, PSE pse)
            throws NoSuchAlgorithmException,
            CertificateManagementException,
            CrossworksMessageException,
            CertificateValidationException
    {
        p7Signature.setSigner(digestAlgorithm, pse);
    }


    /**
     * Sets the specified <i>certificate</i> to be used for signing
     * the cryptographic context.
     *
     * @param digestAlgorithm                           Digest ID to use when signing
     * @param pCert                                     Personal Certificate to use during the signature
     *                                                  operation.
     * @exception NoSuchAlgorithmException              if the digest algorithm could not be found
     * @exception CertificateManagementException        if certificate management fails
     * @exception CrossworksMessageException            if an exception occurs while loading the signer
     *                                                  certificate
     * @exception CertificateValidationException        if an exception occurred while loading a signer
     *                                                  certificate
     */
    public void setSigner(AlgorithmIdentifier digestAlgorithm, PersonalX509Certificate pCert)
            throws NoSuchAlgorithmException,
            CertificateManagementException,
            CrossworksMessageException,
            CertificateValidationException
    {
        p7Signature.setSigner(digestAlgorithm, pCert);
    }
}
