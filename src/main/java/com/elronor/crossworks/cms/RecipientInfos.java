package com.elronor.crossworks.cms;

import com.elronor.crossworks.asn1.ASN1InputStream;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.SET;
import com.elronor.crossworks.x509.X509Certificate;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.util.List;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * This is a wrapper class for an array of {@link RecipientInfo RecipientInfo}.  The 
 * <code>RecipientInfo</code> array is wrapped inside the <code>RecipientInfoChoice</code> objects 
 * which comprise a single <code>RecipientInfos</code>.
 */
public class RecipientInfos implements ASN1Type {

        
    /**
     * Parallel to recipientInfos: index i of each array refers to the same recipient, and both
     * always have the same length.
     */
    protected RecipientInfoChoice[] recipientChoices;
    /**
     * Each entry is the RecipientInfo unwrapped from the choice at the same index in
     * recipientChoices.
     */
    protected RecipientInfo [] recipientInfos;

    /**
     * Creates the <code>RecipientInfos</code> with the specified recipients.
     * @param theRecipientInfos A collection of recipient infos.
     * @throws IllegalArgumentException
     */
    public  RecipientInfos(RecipientInfo [] theRecipientInfos) {
        setRecipientInfos(theRecipientInfos);
    }

    /**
     * Creates a <code>RecipientInfos</code> from the source stream.
     * @param in The source stream.
     * @throws CodingException If the source stream is invalid.
     * @throws IOException If an I/O error occurs.
     */
    public RecipientInfos(ASN1InputStream in) throws CodingException, IOException {
        decode(in);
    }

    /**
     * Decodes this object from an input stream.
     * @param in The source stream.
     * @throws CodingException If the stream holds no recipient infos.
     * @throws IOException
     */
    public void decode(ASN1InputStream in) throws CodingException, IOException {
        recipientChoices = 
                (RecipientInfoChoice []) in.readSetOf(RecipientInfoChoice.class);

        // Must be more than zero.
        if ((recipientChoices == null) || (recipientChoices.length == 0)) {
            throw new CodingException("Recipients must not be empty");
        }

        // Add a "fully" decoded array of RecipientInfos
        recipientInfos = new RecipientInfo [recipientChoices.length];
        for (int i = 0; i < recipientChoices.length; i++) {
            // Assumes every choice wraps a RecipientInfo; any other content fails the cast with a
            // ClassCastException.
            recipientInfos[i] = (RecipientInfo)recipientChoices[i].getChoice();
        }
    }

    /**
     * Not supported; all decoding should be done through
     * {@link #decode(ASN1InputStream)}.
     * @param anASN1Object The source <code>ASN1Object</code>.
     * @throws CodingException If this method was called.
     */
    public void decode(ASN1Object anASN1Object) throws CodingException {
        // Always throws, whatever the argument.
        throw new CodingException(
            "decode(anASN1Object) not implemented for RecipientInfos. Use deocde(ASN1InputStream) instead"); 
    }
    
    /**
     * Gets the <code>RecipientInfo</code>s encapsulated by this object.
     * @return An array of <code>RecipientInfo</code>s.
     */
    public RecipientInfo[] getRecipientInfos() {
        return recipientInfos;
    }
    
    /**
     * Whether or not each <code>RecipientInfo</code> in this collection has a version of zero.
     * @return true if every object has a version of zero.  false otherwise.
     */
    public boolean isVersionZero() {
        // Both constructors reject an empty recipient list, so this never returns true over zero
        // recipients.
        for (int i=0; i<recipientChoices.length; i++) {
            if (!recipientChoices[i].isVersionZero()) {
                return false;
            }
        }
        return true;
    }
    
     /**
     * Sets the recipient infos for this <code>RecipientInfos</code>.
     * @param theRecipientInfos The recipient infos.
     * @throws IllegalArgumentException If <code>theRecipientInfos</code> is null or empty.
     */
    public void setRecipientInfos(RecipientInfo[] theRecipientInfos) {
        // Must be more than zero.
        if ((theRecipientInfos == null) || (theRecipientInfos.length == 0)) {
             // Thrown before any field changes, so a rejected argument leaves the previous
             // recipients in place.
             throw new IllegalArgumentException("Recipients must not be empty");
        }
        
        recipientChoices = new RecipientInfoChoice[theRecipientInfos.length];
        // Keeps the caller's array itself rather than a copy; getRecipientInfos returns this same
        // array.
        recipientInfos = theRecipientInfos;
        for (int i=0; i<recipientInfos.length; i++) {
            recipientChoices[i] = new RecipientInfoChoice(recipientInfos[i]);
        }
    }

    /**
     * Converts this object to an <code>ASN1Object</code>.
     * @return The <code>ASN1Object</code>.
     * @throws CodingException
     */
    public ASN1Object toASN1Object() throws CodingException {
        // Encodes the choices in their stored order.
        return new SET(recipientChoices);
    }

    /**
     * Encrypts the secret key for each recipient info in this collection.
     * @param aSecretKey The shared <code>SecretKey</code> to encrypt.
     * @throws GeneralSecurityException
     */
    public void encryptKey(SecretKey aSecretKey) throws GeneralSecurityException {
        for (int i=0; i<recipientChoices.length; i++) {
            // Every recipient encrypts the same shared key. If one recipient throws, the
            // recipients before it have already encrypted theirs.
            recipientChoices[i].encryptKey(aSecretKey);
        }
    }

    /**
     * The toString representation of an object.  If isDetailed is false the method
     * calls the plain toString().
     * @param isDetailed If true the returned string is more detailed, otherwise delegates to other toString()
     * @return The string representation of this object.
     */
    public String toString(boolean isDetailed) {
        if (!isDetailed) return toString();

        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < recipientChoices.length; i++) {
            // Numbering starts at 1, so two recipients print as "1\n<first>\n2\n<second>\n".
            buf.append((i + 1) + "\n");
            buf.append(recipientChoices[i].toString());
            buf.append("\n");
        }
        return buf.toString();
    }

    /**
     * Decrypts the secret key with the recipient at <code>recipientIndex</code>,
     * without a recipient certificate.
     * @param recipientIndex The index of the recipient info to use.
     * @param aPrivateKey The private key used to perform decryption.
     * @throws GeneralSecurityException
     * @return The decrypted key.
     */
    public SecretKey decryptKey(int recipientIndex, PrivateKey aPrivateKey)
        throws GeneralSecurityException
    {
        // The index is not range-checked here; an invalid index throws
        // ArrayIndexOutOfBoundsException. A null result from the choice is returned as is, with no
        // error.
        return recipientChoices[recipientIndex].decryptKey(null, aPrivateKey);
    }

    /**
     * Decrypts the secret key for the recipient bearing <code>aCertificate</code>.
     * @param aCertificate An <code>X509Certificate</code> of a recipient.
     * @param aPrivateKey The private key associated with <code>aCertificate</code> 
     *                    that will be used to perform decryption.
     * @return The shared secret key decrypted from one of the inner recipient infos.
     * @throws GeneralSecurityException If <code>aCertificate</code> was not among the list of recipients.
     * @see RecipientInfoChoice#decryptKey(X509Certificate , PrivateKey)
     * @see RecipientInfoChoice#getRecipientIdentifier
     */
    public SecretKey decryptKey(X509Certificate aCertificate, PrivateKey aPrivateKey)
        throws GeneralSecurityException
    {
        SecretKey decryptedKey = null;
        // Stops at the first choice that returns a key, so when several choices match, the
        // earliest one in the list wins. A null result means that choice did not match, and the
        // search moves on.
        for (int i=0; (i<recipientChoices.length) && (decryptedKey==null); i++) {
            decryptedKey = recipientChoices[i].decryptKey(aCertificate, aPrivateKey);
        }

        // If we get through the entire loop without successful decryption,
        // it is most likely because the certificate is not an intended recipient
        // for this encrypted data object...generate an error
        if (decryptedKey == null) {
            // Lists every recipient identifier so the mismatch can be traced.
            String message =
                "The following certificate:\n" +
                aCertificate +
                "\n" +
                "can not be used to decrypt the message.  It is not an intended recipient:\n" +
                getRecipientInfoIDs();

            throw new GeneralSecurityException(message);
        }
        return decryptedKey;
    }

    /**
     * This method returns a list of the recipient IDs contained
     * within the recipient list, in the order in which they appear
     * in the list.
     * @return A collection of recipient identifiers.
     * @see RecipientInfoChoice#getRecipientIdentifier()
     */
    public List getRecipientInfoIDs() {
        // Preserves the recipient order, so the ID at position i belongs to the choice at position
        // i.
        Vector ids = new Vector(recipientChoices.length);
        for (int i=0; i<recipientChoices.length; i++) {
            ids.add(recipientChoices[i].getRecipientIdentifier());
        }
        return ids;
    }
}
