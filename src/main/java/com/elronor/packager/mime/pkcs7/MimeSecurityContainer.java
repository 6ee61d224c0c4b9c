package com.elronor.packager.mime.pkcs7;

import javax.mail.internet.InternetHeaders;

/**
 * This interface provides certain capabilities of a Mime Body part
 * that contains MIME data which is subject to either non-repudiation
 * or data privacy.
 */

public interface MimeSecurityContainer
{
    /**
     * Returns the MIME headers of the pre-secured entity.
     *
     * @return the Mime headers for the pre-secured entity
     */
    public InternetHeaders getContentMimeHeaders();
}
