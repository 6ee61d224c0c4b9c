package com.elronor.crossworks.pkix;

import com.dalrolia.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;

/**
 * Authorization code used by Entrust. This format is: XXXX-XXXX-XXXX,
 * where the last character is a checksum.
 */
public class EntrustAuthorizationCode extends AuthorizationCode {

    public EntrustAuthorizationCode(String anAuthCode) {
        super(anAuthCode);
    }

    protected byte[] transform()
            throws InvalidKeyException {
        byte                authCodeLen    = 14;
        String              alphabet       = "ABCDEFGHIJKLMNOPQRSTUVWXYZ346789";
        StringBuffer        transformedAuthCode = new StringBuffer(12);

        // verify the length
        if (authCode.length() != authCodeLen)
            throw new InvalidKeyException("Incorrect authorization code length.");

        // check to see if there are dashes in the appropriate spots
        if ((authCode.charAt(4) != '-') ||
            (authCode.charAt(9) != '-'))
            throw new InvalidKeyException("Authorization code is in incorrect format.");

        int               index         = 0;
        char              c;
        int               outCount      = 0;
        int               checksum      = 0;

        for (index = 0; index < authCodeLen; index++) {
            c = authCode.charAt(index);
            if (c != '-') {
                // lets fix the letter types to avoid potential errors
                switch (c) {
                    case '0': { c = 'O'; break; }
                    case '1': { c = 'I'; break; }
                    case '2': { c = 'Z'; break; }
                    case '5': { c = 'S'; break; }
                }
                int  charAlpha;

                // check to see if the character exists in the alphabet
                if ((charAlpha = alphabet.indexOf(c)) == -1)
                    throw new InvalidKeyException("Authorization code contained invalid characters.");
                if (index + 1 < authCodeLen) {
                    transformedAuthCode.append(c);
                    checksum += (charAlpha + 1) * (outCount + 1);
                    outCount++;
                }
                else {
                    // lets compare the checksum
                    char checksumChar = alphabet.charAt(checksum % alphabet.length());
                    if (c != checksumChar)
                        throw new InvalidKeyException("Verification checksum failed.");
                }
            }
        }
        try {
            return transformedAuthCode.toString().getBytes(StringUtil.getEncodingName());
        } catch (UnsupportedEncodingException ex) {
            throw new InvalidKeyException(ex.toString());
        }
    }
}
