/*
 * Holds the to-be-signed body of a revocation list, either parsed from an ASN.1 object by init or
 * built up through the setters and addCertificate. Revoked entries are kept in a hashtable keyed
 * by serial number, and the lookup, isRevoked and removal methods all go through that table.
 * toASN1Object checks the required fields, encodes them in order and stores the result in
 * _tbsCertList, which toByteArray and getFingerprint read. Once _tbsCertList is set, by parsing or
 * by a first encoding, toASN1Object returns that stored form and later setter changes are not
 * re-encoded.
 */
package com.elronor.crossworks.x509;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.asn1.ASN;
import com.elronor.crossworks.asn1.ASN1;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ChoiceOfTime;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ContextSpecific;
import com.elronor.crossworks.asn1.INTEGER;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.asn1.SEQUENCE;
import com.elronor.crossworks.x509.extensions.X509Extensions;

import java.math.BigInteger;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * The to-be-signed part of a certificate revocation list: version, signature algorithm, issuer, update times, revoked
 * certificates and extensions (context specific tag 0).
 */
public class TBSCertList {
    /**
     * Stored ASN.1 form of the whole body; null for an instance built with the no-argument
     * constructor until toASN1Object runs.
     */
    private ASN1 _tbsCertList;

    /**
     * Human version number, one more than the encoded INTEGER: an encoded 1 means version 2, and
     * version 1 is written with no INTEGER at all.
     */
    private int _version;
    private AlgorithmIdentifier _signatureAlg;
    private X500Name _issuer;
    private ChoiceOfTime _thisUpdate;
    private ChoiceOfTime _nextUpdate;
    /**
     * Keyed by serial number, so at most one entry is kept per serial.
     */
    private Hashtable<BigInteger, RevokedCertificate> _revokedCerts;
    private X509Extensions _extensions;

    public TBSCertList() {
        _nextUpdate = null;
        _revokedCerts = new Hashtable<BigInteger, RevokedCertificate>();
        // Version 1 is the default because the version field is optional and its absence means
        // version 1.
        _version = 1;
    }

    public TBSCertList(ASN1Object obj) throws CodingException {
        // Sets the defaults first so that init only overwrites the fields actually present in the
        // encoding.
        this();
        _tbsCertList = new ASN1(obj);
        if (_tbsCertList != null)
            init();
    }

    public void addCertificate(RevokedCertificate cert) {
        // An entry with a serial already in the table replaces the earlier one.
        _revokedCerts.put(cert.getSerialNumber(), cert);
    }

    public void addCertificate(X509Certificate cert, Date date) {
        _revokedCerts.put(cert.getSerialNumber(), new RevokedCertificate(cert, date));
    }

    public RevokedCertificate containsCertificate(X509Certificate cert) {
        return containsCertificate(cert.getSerialNumber());
    }

    public RevokedCertificate containsCertificate(BigInteger serial) {
        return _revokedCerts.get(serial);
    }

    public int countExtensions() {
        return _extensions == null ? 0 : _extensions.countExtensions();
    }

    private ASN1Object encodeCertList() throws CodingException {
        SEQUENCE sequence = new SEQUENCE();
        // Hashtable enumeration order is unspecified, so the encoded entries need not follow
        // insertion order.
        Enumeration enumeration = _revokedCerts.elements();
        while (enumeration.hasMoreElements()) {
            sequence.addComponent(((RevokedCertificate) enumeration.nextElement()).toASN1Object());
        }

        return sequence;
    }

    public int getCertCount() {
        return _revokedCerts.size();
    }

    public Set<String> getCriticalExtensionOIDs() {

        return null;
    }

    public byte[] getEncoded() throws CodingException {
        return toByteArray();
    }

    public X509Extensions getExtensions() {
        return _extensions;
    }

    public byte[] getExtensionValue(String oid) {

        return null;
    }

    public byte[] getFingerprint() {
        return _tbsCertList.fingerprint();
    }

    public X500Name getIssuer() {
        return _issuer;
    }

    public Date getNextUpdate() {
        // nextUpdate is optional, so null is returned when it was neither parsed nor set.
        return _nextUpdate == null ? null : _nextUpdate.getDate().getTime();
    }

    public Set<String> getNonCriticalExtensionOIDs() {

        return null;
    }

    public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
        return containsCertificate(serialNumber);
    }

    public Set<RevokedCertificate> getRevokedCertificates() {
        // The capacity keeps the set below its 0.8 load factor without rehashing: 100 entries give
        // capacity 135 and a resize threshold of 108.
        HashSet<RevokedCertificate> set = new HashSet<RevokedCertificate>((int) (_revokedCerts.size() * 1.25) + 10, (float) 0.80);

        Enumeration<RevokedCertificate> enumeration = listCertificates();
        while (enumeration.hasMoreElements()) {
            set.add(enumeration.nextElement());
        }

        return set;
    }

    public AlgorithmIdentifier getSignatureAlgorithm() {
        return _signatureAlg;
    }

    public Date getThisUpdate() {
        return _thisUpdate.getDate().getTime();
    }

    public int getVersion() {
        return _version;
    }

    public boolean hasExtensions() {
        return _extensions != null && _extensions.hasExtensions();
    }

    public boolean hasUnsupportedCriticalExtension() {
        return false;
    }

    private void init() throws CodingException {
        // i tracks the current component; because the version is optional, every later field is
        // read relative to it.
        int i = 0;
        ASN1Object obj = _tbsCertList.getComponentAt(i);

        if (obj.isA(ASN.INTEGER)) {
            // Adds one to the encoded value, so an encoded INTEGER 1 becomes version 2.
            _version = ((BigInteger) obj.getValue()).intValue() + 1;
            ++i;
        }

        // Signature algorithm, issuer and thisUpdate are required and must appear in this fixed
        // order right after the optional version.
        _signatureAlg = new AlgorithmIdentifier(_tbsCertList.getComponentAt(i++));
        _issuer = new X500Name(_tbsCertList.getComponentAt(i++));
        _thisUpdate = new ChoiceOfTime(_tbsCertList.getComponentAt(i++));

        // The remaining components are optional and are told apart by their ASN.1 type, not by
        // their position.
        for (; i < _tbsCertList.countComponents(); ++i) {
            obj = _tbsCertList.getComponentAt(i);

            if (obj.isA(ASN.SEQUENCE)) {
                initCertList(obj);
            }
            else if (obj.isA(ASN.ContextSpecific)) {
                // Only tag 0, which holds the extensions, is accepted; any other context specific
                // tag fails the parse.
                if (obj.getAsnType().getTag() != 0) {
                    throw new CodingException("Unknown CRL format: encountered a context specific tagged " + obj.getAsnType().getTag());
                }
                _extensions = new X509Extensions((ASN1Object) obj.getValue());
            }
            else if (!obj.isA(ASN.UTCTime) && !obj.isA(ASN.GeneralizedTime)) {
                throw new CodingException("Unknown CRL format: encountered a " + obj.getTypeName());
            }
            else {
                _nextUpdate = new ChoiceOfTime(_tbsCertList.getComponentAt(i));
            }
        }
    }

    /**
     * Inits the set of revoked certificates Using a seq of Revoked Certificates
     *
     * @param seq
     *          A sequence describing the revoked certificates
     */
    private void initCertList(ASN1Object seq) throws CodingException {
        try {
            // Replaces the empty table made by the constructor, sized for the entry count: 8
            // entries give capacity 20.
            _revokedCerts = new Hashtable<BigInteger, RevokedCertificate>((int) (seq.countComponents() * 1.25) + 10, (float) 0.80);
            for (int i = 0; i < seq.countComponents(); ++i) {
                RevokedCertificate cert = new RevokedCertificate(seq.getComponentAt(i));
                // If two entries share a serial number, the one that comes later in the sequence
                // wins.
                _revokedCerts.put(cert.getSerialNumber(), cert);
            }
        } catch (CRLException ex) {
            throw new CodingException("Unable to build hash table of revoked certificates", ex);
        }
    }

    public boolean isRevoked(BigInteger serial) {
        return containsCertificate(serial) != null;
    }

    public boolean isRevoked(Certificate certificate) {
        // The cast throws ClassCastException for any Certificate that is not this package's
        // X509Certificate.
        return containsCertificate((X509Certificate) certificate) != null;
    }

    public Enumeration<RevokedCertificate> listCertificates() {
        return _revokedCerts.elements();
    }

    public Enumeration listExtensions() {
        return _extensions == null ? null : _extensions.listExtensions();
    }

    public void removeAllCertificates() {
        _revokedCerts.clear();
    }

    public boolean removeCertificate(BigInteger snum) {
        return _revokedCerts.remove(snum) != null;
    }

    public void setIssuer(X500Name issuer) {
        _issuer = issuer;
    }

    public void setNextUpdate(Date date) {
        _nextUpdate = new ChoiceOfTime(date);
    }

    public void setSignatureAlgorithm(AlgorithmIdentifier algID) {
        _signatureAlg = algID;
    }

    public void setSignatureAlgorithm(ObjectID oid) {
        _signatureAlg = new AlgorithmIdentifier(oid);
    }

    public void setThisUpdate(Date date) {
        _thisUpdate = new ChoiceOfTime(date);
    }

    public ASN1Object toASN1Object() throws CodingException {
        // A stored encoding is returned unchanged, so the checks and field encoding below only run
        // for a body that was neither parsed nor encoded before.
        if (_tbsCertList != null)
            return _tbsCertList.toASN1Object();
        if (_signatureAlg == null)
            throw new CodingException("Signature algorithm not set!");
        if (_issuer == null)
            throw new CodingException("Issuer not set!");
        if (_thisUpdate == null)
            throw new CodingException("ThisUpdate not set!");

        // Extensions require version 2, so the version is raised here whatever was set before.
        if (_extensions != null)
            _version = 2;

        SEQUENCE sequence = new SEQUENCE();
        // Writes the version INTEGER only above version 1, storing version minus one: version 2 is
        // encoded as 1.
        if (_version > 1)
            sequence.addComponent(new INTEGER(_version - 1));

        sequence.addComponent(_signatureAlg.toASN1Object());
        sequence.addComponent(_issuer.toASN1Object());
        sequence.addComponent(_thisUpdate.toASN1Object());
        if (_nextUpdate != null)
            sequence.addComponent(_nextUpdate.toASN1Object());
        // The revoked list is left out entirely when it is empty rather than encoded as an empty
        // sequence.
        if (_revokedCerts.size() > 0)
            sequence.addComponent(encodeCertList());
        if (_extensions != null)
            sequence.addComponent(new ContextSpecific(0, _extensions.toASN1Object()));

        // Stores the new encoding, which toByteArray and getFingerprint then use, and which later
        // calls to this method return as it is.
        _tbsCertList = new ASN1(sequence);

        return sequence;
    }

    public byte[] toByteArray() throws CodingException {
        // Encodes lazily on first use; a body built by setters needs its required fields set by
        // then, or CodingException is thrown.
        if (_tbsCertList == null)
            toASN1Object();
        return _tbsCertList.getBytes();
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("Version ").append(_version).append("\n");
        buf.append("Signature Algorithm: ").append(_signatureAlg).append("\n");
        buf.append("Issuer: ").append(_issuer).append("\n");
        buf.append("This update: ").append(_thisUpdate).append("\n");
        buf.append("Next update: ").append(_nextUpdate).append("\n");
        buf.append("# of revoked certs: ").append(_revokedCerts.size()).append("\n");
        buf.append("Extensions: ").append(_extensions).append("\n");

        return buf.toString();
    }
}
