/*
 * Extends the JDK certificate selector: the X500Name setters store the name here and give the JDK
 * class its X500Principal form, so the superclass does the subject and issuer checks, while the
 * common-name, e-mail and key identifier criteria live only in this class. match runs the
 * superclass test first and converts the certificate to this library's X509Certificate only when
 * an extra criterion is set. It then checks the wildcard patterns before the key identifier bytes,
 * and that last check can be switched off while the value stays available to other users of the
 * selector.
 */
package com.elronor.crossworks.certmgmt;

import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.dnparser.ParseException;
import com.elronor.crossworks.x509.X500Name;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.crossworks.x509.extensions.SubjectKeyIdentifier;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * The JDK's X509CertSelector with names given as X500Names and a few more criteria: subject and
 * issuer common names and subject e-mail address (with * and ? wildcards), and a subject key
 * identifier (the raw key identifier) that a certificate store may use for its look-up and that
 * match() checks only when it must be matched.
 */
public class X509CertSelector extends java.security.cert.X509CertSelector {

  /**
   * Kept beside the superclass's principal so the getters return the X500Name form; the String
   * setter fills it too.
   */
  private X500Name subject;
  private X500Name issuer;
  private String subjectCommonName;
  private String subjectEmailAddress;
  private String issuerCommonName;
  private byte[] subjectKeyIdentifier;
  /**
   * True by default, so a key identifier that has been set is checked unless a caller turns this
   * off.
   */
  private boolean mustMatchSubjectKeyIdentifier = true;

  public X509CertSelector() {
    super();
  }

  public void setSubject(X500Name subject) {
    this.subject = subject;
    // Null clears the subject criterion in both places.
    super.setSubject(toPrincipal(subject));
  }

  /**
   * The JDK's form: the subject as a DN string, read as X500Name.getInstance reads it.
   */
  public void setSubject(String subjectDN) throws IOException {
    try {
      setSubject(subjectDN == null ? null : X500Name.getInstance(subjectDN));
    } catch (ParseException e) {
      // Wrapped so the method keeps the IOException the JDK setter declares.
      throw new IOException(e.getMessage(), e);
    }
  }

  public void setIssuer(X500Name issuer) {
    this.issuer = issuer;
    super.setIssuer(toPrincipal(issuer));
  }

  private static javax.security.auth.x500.X500Principal toPrincipal(X500Name name) {
    try {
      return name == null ? null : name.asX500Principal();
    } catch (CodingException e) {
      // Made unchecked because the setters declare no checked exception.
      throw new IllegalArgumentException("Unable to encode name " + name, e);
    }
  }

  public X500Name getSubjectAsX500Name() {
    return subject;
  }

  public X500Name getIssuerAsX500Name() {
    return issuer;
  }

  public void setSerialNumber(BigInteger serialNumber) {
    super.setSerialNumber(serialNumber);
  }

  public String getSubjectCommonName() {
    return subjectCommonName;
  }

  public void setSubjectCommonName(String subjectCommonName) {
    this.subjectCommonName = subjectCommonName;
  }

  public String getSubjectEmailAddress() {
    return subjectEmailAddress;
  }

  public void setSubjectEmailAddress(String subjectEmailAddress) {
    this.subjectEmailAddress = subjectEmailAddress;
  }

  public String getIssuerCommonName() {
    return issuerCommonName;
  }

  public void setIssuerCommonName(String issuerCommonName) {
    this.issuerCommonName = issuerCommonName;
  }

  /**
   * @param subjectKeyIdentifier the key identifier, without tag and length
   */
  public void setSubjectKeyIdentifier(byte[] subjectKeyIdentifier) {
    // Copied in, and copied again by the getter, so later changes to a caller's array do not alter
    // the stored bytes.
    this.subjectKeyIdentifier = subjectKeyIdentifier == null ? null : subjectKeyIdentifier.clone();
  }

  public byte[] getSubjectKeyIdentifier() {
    return subjectKeyIdentifier == null ? null : subjectKeyIdentifier.clone();
  }

  public boolean mustMatchSubjectKeyIdentifier() {
    return mustMatchSubjectKeyIdentifier;
  }

  public void setMustMatchSubjectKeyIdentifier(boolean mustMatch) {
    this.mustMatchSubjectKeyIdentifier = mustMatch;
  }

  public boolean match(Certificate cert) {
    if (!super.match(cert)) {
      return false;
    }
    // With no extra criterion to test, the certificate is never converted.
    if (subjectCommonName == null && subjectEmailAddress == null && issuerCommonName == null
        && (subjectKeyIdentifier == null || !mustMatchSubjectKeyIdentifier)) {
      return true;
    }
    X509Certificate x509;
    try {
      // A certificate that can not be converted fails the match instead of throwing.
      x509 = X509Certificate.from(cert);
    } catch (IllegalArgumentException e) {
      return false;
    }
    if (x509 == null) {
      return false;
    }
    // Unset or blank patterns pass, and a set pattern fails when the certificate lacks that name
    // part.
    if (!matches(subjectCommonName, x509.getSubject().getCommonName())
        || !matches(subjectEmailAddress, x509.getSubject().getEmailAddress())
        || !matches(issuerCommonName, x509.getIssuer().getCommonName())) {
      return false;
    }
    if (subjectKeyIdentifier != null && mustMatchSubjectKeyIdentifier) {
      SubjectKeyIdentifier ski = x509.getSubjectKeyIdentifier();
      // The selector's bytes are compared with the extension's raw identifier; a certificate
      // without the extension fails.
      return ski != null && Arrays.equals(subjectKeyIdentifier, ski.get());
    }
    return true;
  }

  /**
   * A blank pattern matches anything; * and ? are wildcards; case is ignored.
   */
  private static boolean matches(String pattern, String value) {
    if (pattern == null || pattern.trim().length() == 0) {
      return true;
    }
    if (value == null) {
      return false;
    }
    // Each literal character is quoted, so regex metacharacters in the pattern match only
    // themselves: J?n* becomes J, any one character, n and then anything, so it matches Jones.
    StringBuilder regex = new StringBuilder();
    for (char c : pattern.toCharArray()) {
      if (c == '*') regex.append(".*");
      else if (c == '?') regex.append('.');
      else regex.append(Pattern.quote(String.valueOf(c)));
    }
    // matches() needs the whole value to fit, so a pattern without * never matches a longer value.
    return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE).matcher(value).matches();
  }

  /**
   * Null-safe equality, for subclasses' equals.
   */
  protected static boolean equalObjects(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }

  public Object clone() {
    X509CertSelector copy = (X509CertSelector) super.clone();
    // super.clone copies fields shallowly, so the key identifier gets its own array while the
    // X500Name fields stay shared.
    copy.subjectKeyIdentifier = getSubjectKeyIdentifier();
    return copy;
  }

  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof X509CertSelector)) return false;
    X509CertSelector other = (X509CertSelector) obj;
    // Of the superclass criteria only the serial number is compared, together with the X500Name
    // forms and this class's own fields.
    return equalObjects(getSubjectAsX500Name(), other.getSubjectAsX500Name())
      && equalObjects(issuer, other.issuer)
      && equalObjects(getSerialNumber(), other.getSerialNumber())
      && equalObjects(subjectCommonName, other.subjectCommonName)
      && equalObjects(subjectEmailAddress, other.subjectEmailAddress)
      && equalObjects(issuerCommonName, other.issuerCommonName)
      && Arrays.equals(subjectKeyIdentifier, other.subjectKeyIdentifier)
      && mustMatchSubjectKeyIdentifier == other.mustMatchSubjectKeyIdentifier;
  }

  public int hashCode() {
    // Uses only the serial number, which equal selectors share, so it stays consistent with
    // equals.
    return getSerialNumber() == null ? 0 : getSerialNumber().hashCode();
  }
}
