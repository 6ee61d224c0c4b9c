package com.elronor.packager.mime.pkcs7;

import com.elronor.crossworks.message.CrossworksMessageException;

import java.io.IOException;
import java.io.OutputStream;

import javax.mail.MessagingException;

/**
 * This interface enforces the creation of PKCS#7 dependant MIME components
 */
public interface Pkcs7Content
{
    /**
     * Write PKCS#7 content
     *
     * @param os                    OutputStream to write the PKCS#7 data to
     * @exception IOException
     * @exception CrossworksMessageException
     * @exception MessagingException
     */
    public void writeTo(OutputStream os)
            throws IOException, CrossworksMessageException, MessagingException;
}
