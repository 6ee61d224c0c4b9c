/*
 * Keeps an ordered list of Attribute objects alongside a cached ASN.1 form taken from the last
 * decode. Every mutator clears that cache, so getEncoded and toASN1Object return the decoded form
 * only while the list is untouched, and otherwise rebuild a SET from the current list. Decoding
 * reads a SET and parses each member as getElementClass, which subclasses can change.
 */
package com.elronor.crossworks.asn1;

import com.elronor.crossworks.AlgorithmIdentifier;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class Attributes {
  protected ASN1 value;
  protected ArrayList attributes = new ArrayList();
  
  public Attributes() {
  }
  
  public Attributes(Attribute[] attrs) {
    this();
    setAttributes(attrs);
  }
  
  public Attributes(ASN1Object attrs) throws CodingException {
    this();
    decode(attrs);
  }
  
  public Attributes(ASN1InputStream value) throws CodingException, IOException {
    this();
    decode(value);
  }
  
  public boolean add(Attribute attribute) {
    this.value = null;
    return this.attributes.add(attribute);
  }
  
  public void decode(ASN1InputStream decodeIn)
    throws CodingException, IOException {
    decode(decodeIn.readASN1Object(ASN.SET));
  }
  
  public void decode(ASN1Object attrs) throws CodingException {
    // parseSequenceOf allocates its array with Array.newInstance of getElementClass(), so this
    // cast holds as long as that class is Attribute or a subclass.
    Attribute[] attrArray = 
      (Attribute[])attrs.parseSequenceOf(getElementClass());
    setAttributes(attrArray);
    // Assigned after setAttributes because setAttributes clears the cache; swapping the two lines
    // would lose the decoded form.
    this.value = new ASN1(attrs);
  }
  
  /**
   * @return the first <code>Attribute</code> for the specified OID
   */
  public Attribute get(ObjectID oid) {
    // Linear scan in insertion order; with duplicate OIDs only the earliest match is returned, and
    // null when nothing matches.
    Attribute attribute = null;
    Iterator i = this.attributes.iterator();
    while (i.hasNext()) {
      Attribute attr = (Attribute)i.next();
      if (attr.isType(oid)) {
        attribute = attr;
        break;
      }
    }
    return attribute;
  }

  /**
   * Removes the first element that matches the given OID 
   * @param oid OID of the <code>Attribute</code> to remove
   * @return the element removed, or <code>null</code> if nothing was removed
   */
  public Attribute remove(ObjectID oid) {
    Attribute attribute = get(oid);
    if (attribute != null) {
      // ArrayList.remove(Object) drops the first element that equals the found one, with
      // Attribute.equals comparing type and values.
      this.attributes.remove(attribute);
      this.value = null;
    }
    return attribute; 
  }

  public Attribute[] getAttributes() {
    Attribute[] arr = new Attribute[attributes.size()];
    return (Attribute[])this.attributes.toArray(arr);
  }

  public byte[] getFingerprint(AlgorithmIdentifier digestAlgorithm)
    throws NoSuchAlgorithmException, CodingException {
    
    byte[] fingerprint = null;

    byte[] bytes = getEncoded(); 
    // A null encoding leaves the fingerprint null without looking up a digest; otherwise the
    // algorithm name goes straight to MessageDigest.getInstance, which throws
    // NoSuchAlgorithmException for an unsupported name.
    if (bytes != null) {
      MessageDigest md =
        MessageDigest.getInstance(digestAlgorithm.getName());
      fingerprint = md.digest(bytes);
    }
    return fingerprint;
  }
  
  /**
   * Returns the DER-encoded representation of these
   * <code>Attributes</code>.
   * @throws CodingException if a CODING exception has occurred or DER coder 
   *          cannot encode the <code>Attributes</code>.
   */
  public byte[] getEncoded() throws CodingException {
    if (this.value != null) {
      return this.value.getBytes();
    } else {
      return DerCoder.encode(toASN1Object());
    }
  }
  
  public void setAttributes(Attribute[] attrs) {
    this.value = null;
    this.attributes.clear();
    this.attributes.addAll(Arrays.asList(attrs));
  }

  public int size() {
    return this.attributes.size();
  }
  
  public ASN1Object toASN1Object() throws CodingException {
    return (this.value != null)
      ? this.value.toASN1Object()
      : new SET(getAttributes());
  }

  public String toString() {
    return attributes.toString();
  }

  protected Class getElementClass() {
    return Attribute.class;
  }
}
