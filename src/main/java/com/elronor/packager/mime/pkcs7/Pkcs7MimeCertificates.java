/*
 * Holds the certificate and CRL handling shared by PKCS#7 MIME content types. Each accessor
 * forwards to the AbstractCertificateMessage given to the constructor, which it reaches by casting
 * getMessage().
 */
package com.elronor.packager.mime.pkcs7;

import com.elronor.crossworks.message.AbstractCertificateMessage;
import com.elronor.crossworks.x509.X509CRL;
import com.elronor.crossworks.x509.X509Certificate;

public abstract class Pkcs7MimeCertificates
        extends Pkcs7MimeContent
{
    public Pkcs7MimeCertificates(AbstractCertificateMessage message)
    {
        super(message);
    }


    public void addCertificate(X509Certificate certificate)
    {
        getCertificateMessage().addCertificate(certificate);
    }


    public void addCrl(X509CRL crl)
    {
        getCertificateMessage().addCrl(crl);
    }


    public X509Certificate[] getCertificates()
    {
        return getCertificateMessage().getCertificates();
    }


    public X509CRL[] getCrls()
    {
        return getCertificateMessage().getCrls();
    }


    public void setCertificates(X509Certificate[] certificates)
    {
        getCertificateMessage().setCertificates(certificates);
    }


    public void setCrls(X509CRL[] crls)
    {
        getCertificateMessage().setCrls(crls);
    }


    protected AbstractCertificateMessage getCertificateMessage()
    {
        // A ClassCastException results if getMessage() returns a message that is not an
        // AbstractCertificateMessage.
        return (AbstractCertificateMessage)getMessage();
    }
}
