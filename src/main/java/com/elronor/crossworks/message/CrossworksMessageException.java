package com.elronor.crossworks.message;

import java.security.GeneralSecurityException;

    /**
     * Valid SMIME messages must be correctly formatted and encoded using ASN.1 BER/DER. These
     * rules are particular to SMIME agents, and violations are exposed by this exception.
     **/
    public class CrossworksMessageException
       extends GeneralSecurityException
       {
       /**
        * Creates new <code>CrossworksMessageException</code> without detail message.
        **/
        public CrossworksMessageException()
        {
        }

        /**
         * Constructs an <code>CrossworksMessageException</code> with the specified detail message.
         * @param msg the detail message.
         **/
        public CrossworksMessageException(String msg)
        {
           super(msg);
        }

        public CrossworksMessageException(String message, Throwable cause)
        {
            super(message);
            this.initCause(cause);
        }

    }
