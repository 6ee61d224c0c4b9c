package com.elronor.crossworks.cms;

import com.elronor.crossworks.asn1.ASN;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.GeneralizedTime;
import com.elronor.crossworks.asn1.SEQUENCE;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.crossworks.x509.extensions.SubjectKeyIdentifier;

/**
 * Identifier type for selecting the certificate holding the intended recipient's
 * public key.  In the case of <code>RecipientKeyIdentifier</code>, a holder is identified by
 * a subject key identifier and an optional date/time and key attribute.
 */
public class RecipientKeyIdentifier implements ASN1Type {
    
    /**
     * Optional; null when absent, and then left out of the encoding.
     */
    protected GeneralizedTime date;
    /**
     * Optional; null when absent, and then left out of the encoding.
     */
    protected OtherKeyAttribute other;
    /**
     * Required for encoding. It stays null only after the no-argument constructor, until it is set
     * or decoded.
     */
    protected SubjectKeyIdentifier subjectKeyIdentifier;

    /**
     * Creates an empty instance.
     */
    public RecipientKeyIdentifier() { }

    /**
     * Creates a representation of <code>anASN1Object</code>.
     * @param anASN1Object The ASN1 representation.
     * @throws CodingException If <code>anASN1Object</code> is invalid.
     */
    public RecipientKeyIdentifier(ASN1Object anASN1Object) throws CodingException {
        this();
        decode(anASN1Object);
    }

    /**
     * Creates an instance with <code>aSubjectKeyIdentifier</code>.
     * @param aSubjectKeyIdentifier The subject key identifier.
     */
    public RecipientKeyIdentifier(SubjectKeyIdentifier aSubjectKeyIdentifier) {
        this();
        setSubjectKeyIdentifier(aSubjectKeyIdentifier);
    }

    /**
     * Creates an instance from <code>aCertificate</code>.
     * @param aCertificate The certificate to create the identifier from.
     */
    public RecipientKeyIdentifier(X509Certificate aCertificate) {
        this();
        setSubjectKeyIdentifier(aCertificate);
    }

    /**
     * Decodes this instance from an ASN1 object.
     * @param anASN1Object The ASN 1 object.
     * @throws CodingException If <code>anASN1Object</code> is invalid.
     */
    public void decode(ASN1Object anASN1Object) throws CodingException {
        // Component 0 is always the subject key identifier. Only a 2- or 3-component object sets
        // date or other; fields that are absent are left unchanged, not cleared.
        subjectKeyIdentifier = new SubjectKeyIdentifier(anASN1Object.getComponentAt(0));
        if (anASN1Object.countComponents() == 3) {
            // With 3 components the order is fixed: the date comes first, then the other
            // attribute.
            date = new GeneralizedTime(anASN1Object.getComponentAt(1));
            other = new OtherKeyAttribute(anASN1Object.getComponentAt(2));
        }
        else if (anASN1Object.countComponents() == 2) {
            ASN1Object dateOrOther = anASN1Object.getComponentAt(1);
            // With 2 components the tag decides. Anything that is not a GeneralizedTime is read as
            // an OtherKeyAttribute.
            if (dateOrOther.isA(ASN.GeneralizedTime)) {
                date = new GeneralizedTime(dateOrOther);
            }
            else {
                other = new OtherKeyAttribute(dateOrOther);
            }
        }
    }

    /**
     * Gets the date the key was created.
     * @return The creation date.
     */
    public GeneralizedTime getDate() { return date; }
    
    /**
     * Gets if available the other key attribute.
     * @return The other key attribute.
     */
    public OtherKeyAttribute getOther() { return other; }

    /**
     * Gets the subject key identifier.
     * @return The subject key identifier.
     */
    public SubjectKeyIdentifier getSubjectKeyIdentifier() { return subjectKeyIdentifier; }

    /**
     * Gets whether or not the <code>recipientCert</code> matches. Pending support for matching by
     * {@link com.elronor.crossworks.x509.extensions.SubjectKeyIdentifier
     * SubjectKeyIdentifier}, this method always throws an <code>UnsupportedOperationException</code>.
     * @param recipientCert The recipient certificate.
     * @return Whether or not the <code>recipientCert</code> matches.
     */
    public boolean isMatch(X509Certificate recipientCert) {
        throw new UnsupportedOperationException("isMatch for SubjectKeyIdentifier is not implemented yet");
    }

    /**
     * Sets the date the key was created.
     * @param aGeneralizedTime The date the key was created.
     */
    public void setDate(GeneralizedTime aGeneralizedTime) {
        date = aGeneralizedTime;
    }

    /**
     * Sets the other key attribute.
     * @param anOtherKeyAttribute The other key attribute.
     */
    public void setOther(OtherKeyAttribute anOtherKeyAttribute) {
        other = anOtherKeyAttribute;
    }

    /**
     * Sets the subject key identifier.
     * @param aSubjectKeyIdentifier The subject key identifier.
     */
    public void setSubjectKeyIdentifier(SubjectKeyIdentifier aSubjectKeyIdentifier) {
        // Rejecting null here means every setter path leaves a value that toASN1Object can encode.
        if (aSubjectKeyIdentifier == null) {
            throw new IllegalArgumentException("Subject key identifier cannot be null");
        }
        subjectKeyIdentifier = aSubjectKeyIdentifier;
    }

    /**
     * Sets the subject key identifier from the <code>SubjectKeyIdentifier</code>
     * of <code>aCertificate</code>.
     * @param aCertificate The certificate to populate the subject key identifier.
     */
    public void setSubjectKeyIdentifier(X509Certificate aCertificate) {
        // When the certificate yields a null identifier, the overload above rejects it with
        // IllegalArgumentException.
        setSubjectKeyIdentifier(aCertificate.getSubjectKeyIdentifier());
    }

    /**
     * Converts this object to an ASN.1 representation.
     * @return The ASN.1 representation.
     * @throws CodingException
     */
    public ASN1Object toASN1Object() throws CodingException {
        // The component order (identifier, date, other) matches what decode expects. For example,
        // with no date the encoding has 2 components, and decode identifies the second one by its
        // tag.
        return new SEQUENCE()
            .addComponent(subjectKeyIdentifier)
            .addComponentIfNotNull(date)
            .addComponentIfNotNull(other);
    }

}
