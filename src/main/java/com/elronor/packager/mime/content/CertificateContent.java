package com.elronor.packager.mime.content;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.message.CrossworksMessageException;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.packager.mime.pkcs7.Pkcs7Content;
import com.elronor.packager.mime.pkcs7.Pkcs7MimeCertsOnly;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStreamFreeing;
import com.elronor.util.VirtualDataOutputStream;
import com.elronor.util.io.IoUtil;
import com.elronor.webservices.soap.util.AttachmentDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Holds only certificates, carried in a Pkcs7MimeCertsOnly. Writing, streaming and the content
 * type all go through certsOnly when it is set.
 */
public class CertificateContent extends DocumentContent
	implements Pkcs7Content
{
	private static final Logger logger = Logger.getLogger("com.elronor.packager.mime.content.CertificateContent");

    /** The PKCS#7 object wrapping this content. */
    protected Pkcs7MimeCertsOnly certsOnly;

    
    /**
     * Default constructor which creates an empty certs-only PKCS#7 object. 
     */
    public CertificateContent()
    {
        certsOnly = new Pkcs7MimeCertsOnly();
    }

    
    /**
     * Constructs a CertificateContent object using the supplied array of
     * X.509 certificates.
     * 
     * @param certs - the X.509 certificates to be held within this object
     */
    public CertificateContent(X509Certificate[] certs)
    {
        certsOnly = new Pkcs7MimeCertsOnly(certs);
    }
    
    

    /**
     * Constructs a new CertificateContent instance from the data contained
     * within the given <tt>VirtualData</tt> object.
     * 
     * @param virtualData the object containing the data to be held
     */
    public CertificateContent(VirtualData virtualData)
    {
        // certsOnly stays null here, so the content type falls back to getMimeType.
        super(virtualData);
    }

    
	/**
	 * Create a new CertificateContent from the passed Pkcs7MimeCertsOnly
	 * 
	 * @param certs - the Pkcs7MimeCertsOnly to place in this CertificateContent
	 */
	public CertificateContent(Pkcs7MimeCertsOnly certs)
	{
		certsOnly = certs;
	}

    /**
     * return the X.509 certificate array wrapped by this object.
     * 
     * @return the enveloped X.509 certificate array
     */
    public X509Certificate[] getCertificates()
    {
        return certsOnly.getCertificates();
    }
    
    /* (non-Javadoc)
     * @see com.elronor.packager.mime.content.DocumentContent#getContentType()
     */
    public String getContentType()
    {
    	// certsOnly is null after the VirtualData constructor, or when a null Pkcs7MimeCertsOnly
    	// is passed. In that case the inherited MIME type is used.
    	return (certsOnly == null)
			? getMimeType()
			: certsOnly.getContentType();
    }

	/**
	 * @return O - the mime secondary type
	 */
	public String getSubType()
	{
		return "pkcs7-mime";
	}

    /**
     * Sets the wrapped X.509 certificate array to the new supplied array.
     * 
     * @param content - the new X.509 certificates to be placed in this object
     */
    public void setContent(X509Certificate[] content)
    {
        certsOnly.setCertificates(content);
    }
    
    
    /**
     * Sets the content of this CertificateContent to the contents
     * on the given <tt>VirtualData</tt>.
     * 
     * @param content the <tt>VirtualData</tt> object which will be used as the
     *  content for this object
     */
    public void setContent(VirtualData content)
    {
        try
        {
            // getContentType() is read before certsOnly is replaced, so the new data source
            // carries the current type. On failure the error is only logged, and certsOnly keeps
            // its previous value.
            certsOnly = new Pkcs7MimeCertsOnly(new AttachmentDataSource(content, getContentType()));
        }
        catch(Exception e)
        {
			logger.error("Unable to set VirtualData as content of CertificateContent", e);
        }
    }

    /**
     * Returns the suggested content transfer encoding.
     * For this implementation, it returns "base64".
     * 
     * @return 'base64'
     */
    protected String defaultContentTransferEncoding()
    {
    	return "base64";
    }



	public void writeTo(OutputStream os)
		throws IOException
	{
		try
		{
			// A CrossworksMessageException surfaces as an IOException that keeps the original as
			// cause.
			certsOnly.writeTo(os);
		}
		catch (CrossworksMessageException e)
		{
			throw (IOException)new IOException("Unable to write a " + getClass().getName() + " to an output stream").initCause(e);
		}
	}

	public VirtualData getVirtualData()
		throws IOException
	{
		// The whole content is serialized into a fresh VirtualData on each call. The stream is
		// closed in finally even when writing fails.
		VirtualData vd = new VirtualData();
		VirtualDataOutputStream vdos = null;
		
		try
		{
			vdos = new VirtualDataOutputStream(vd);
			writeTo(vdos);
		}
		finally
		{
			IoUtil.close(vdos);
		}

		return vd;
	}

	public InputStream getInputStream() throws IOException
	{
		// Each call serializes again, so every stream returned gets a complete copy from the
		// start.
		return new VirtualDataInputStreamFreeing(getVirtualData());
	}

	public byte[] getDigest()
	{
		// No digest is kept for certificate content. Both digest getters return null, and
		// setDigestAlgorithm has no effect.
		return null;
	}

	public AlgorithmIdentifier getDigestAlgorithm()
	{
		return null;
	}

	public void setDigestAlgorithm(AlgorithmIdentifier digestAlgorithm)
	{
	}
}
