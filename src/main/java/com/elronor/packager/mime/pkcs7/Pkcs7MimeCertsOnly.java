/*
 * Builds S/MIME certs-only content around a CertificatesOnly message that carries only
 * certificates and CRLs. That message is either filled from arrays or decoded from a data source's
 * input stream. getContent wraps this object in a CertificateContent named smime.p7c that carries
 * this object's MIME headers.
 */
package com.elronor.packager.mime.pkcs7;

import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.message.CertificatesOnly;
import com.elronor.crossworks.message.CrossworksMessageException;
import com.elronor.crossworks.x509.X509CRL;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.packager.mime.content.CertificateContent;

import java.io.IOException;
import java.util.Enumeration;

import javax.activation.DataSource;
import javax.mail.Header;
import javax.mail.internet.InternetHeaders;

public class Pkcs7MimeCertsOnly
        extends Pkcs7MimeCertificates
{
    public Pkcs7MimeCertsOnly()
    {
        super(new CertificatesOnly());
    }

    public Pkcs7MimeCertsOnly(X509Certificate[] certificates)
    {
        this(certificates, null);
    }

    public Pkcs7MimeCertsOnly(X509Certificate[] certificates, X509CRL[] crls)
    {
        // this() runs first so the CertificatesOnly message exists before setCertificates and
        // setCrls forward to it; a null array is skipped and leaves that list unset.
        this();

        if (certificates != null)
            setCertificates(certificates);   
        	
        if (crls != null)
            setCrls(crls);
    }

    public Pkcs7MimeCertsOnly(X509CRL[] crls)
    {
        this(null, crls);
    }

    public Pkcs7MimeCertsOnly(DataSource ds)
            throws IOException, CodingException, CrossworksMessageException
    {
        super(new CertificatesOnly(ds.getInputStream()));
    }


    @Override
    public String getFileName()
    {
        return "smime"
                + '.'
                + "p7c";
    }


    @Override
    protected String getSmimeType()
    {
        return "certs-only";
    }


    public CertificateContent getContent()
    {
        CertificateContent content = new CertificateContent(this);
        content.setFileName(getFileName());

        InternetHeaders headers = content.getMimeHeaders();
        // The content's own Content-Transfer-Encoding is removed so the copy loop supplies it from
        // this object's headers; addHeader appends rather than replaces, so without the removal
        // the header could appear twice.
        headers.removeHeader("Content-Transfer-Encoding");

        for (Enumeration e = getMimeHeaders().getAllHeaders(); e.hasMoreElements(); )
        {
            Header h = (Header)e.nextElement();
            headers.addHeader(h.getName(), h.getValue());
        }

        return content;
    }
}
