package com.elronor.crossworks.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.EventListener;
import java.util.Iterator;
import java.util.Vector;

/**
 * <p>ASN1Object is the abstract base class for all ASN.1 encoded types.</p>
 * 
 * <p>ASN1Object - and all the classes extending it - are able to decode 
 * itself from a TLV by using {@link #decode(int, int, DerDecodeInputStream)}
 * and encode itself via {@link #encode(OutputStream)}.</p>
 * 
 * <p>Types that are constructed from other asn1 types and contain 
 * inner data values are collections extending from
 * {@link ASN1Collection}. The most common collection types are
 * "SEQUENCE" and "SET"</p>
 */
public abstract class ASN1Object {

  public interface Listener extends EventListener {
    void encodeStart(ASN1Object asnObj) throws IOException;
  }

  /**
   * Created on the first addListener, so null means there are no listeners.
   */
  Vector<Listener> _listeners;
  boolean _constructed = false;
  boolean _indefiniteLength = false;
  boolean _implicitlyTagged = false;


  /**
   * Add a listener to this ASN1Object. ASN1Object.Listener is a simple
   * listener that is notified when encoding begins for this
   * object. It serves as a callback for pre-encoding processing.
   *
   * @param listener the listener to add.
   */
  public void addListener(Listener listener) {
    if (_listeners == null) _listeners = new Vector<Listener>();
    // Duplicates are not filtered, so a listener added twice is called twice.
    _listeners.addElement(listener);
  }

  /**
   * <p>Returns the ASN.1 type for this object.</p>
   * @return ASN.<code>types</code> that corresponds to the object.
   */
  public abstract ASN getAsnType();

  /**
   * <p>Returns the DerCoder tag for this object.</p>
   * @return DerCoder tag for this object as an <code>int</code>.
   */
  public int getTag() {
    return getAsnType().getTag();
  }

  /**
   * Sets whether we construct the tag and length with the distinguished
   * two-byte pattern that denotes indefinite length.
   *
   * @param value whether you will construct the encoding with 
   * indefinite length.
   */
  public void setIndefiniteLength(boolean value) {
    _indefiniteLength = value;
  }

  /**
   * <p>Specifies implicit tagging of this <code>ASN1Object</code></p>
   * 
   * @param isImplicitlyTagged 
   *  <code>true</code> to enable implicit tagging, otherwise explicitly 
   *  tagged.
   */
  public void setImplicitlyTagged(boolean isImplicitlyTagged) {
    _implicitlyTagged = isImplicitlyTagged;
  }

  /**
   * <p>Returns true if this ASN1Object resolves to the specified ASN object.</p>
   * <p>The ASN wrappers {@link ContextSpecific}, {@link ClassApplication} and
   * {@link ClassPrivate} are checked via an <code>instanceof</code> check.
   * @param type
   * @return true if this subclass is strictly of the specified ASN.<code>types</code>
   * instance.
   */
  public boolean isA(ASN type) {
    // The three wrapper classes match by instanceof, so any ContextSpecific instance matches
    // ASN.ContextSpecific whatever getAsnType returns.
    if (type.equals(ASN.ContextSpecific)) {
      return (this instanceof ContextSpecific);
    } else if (type.equals(ASN.ClassApplication)) {
      return (this instanceof ClassApplication);
    } else if (type.equals(ASN.ClassPrivate)) {
      return (this instanceof ClassPrivate);
    }
    return getAsnType().equals(type);
  }

  /**
   * Convenience method for accessing objects of ASN Collections like
   * SEQUENCE, SET and SEQUENCE OF.
   * @return the nth component object, indexed from 0.
   * @throws CodingException
   */
  public ASN1Object getComponentAt(int index) throws CodingException {
    // Default for types that are not collections; a collection type has to override this and
    // countComponents.
    throw new CodingException(getTypeName() + " does not support getComponentAt(int)!");
  }

  /**
   * Convenience method for accessing objects of ASN Collections like
   * SEQUENCE, SET and SEQUENCE OF.
   * @return the number of component objects
   * @throws CodingException
   */
  public int countComponents() throws CodingException {
    throw new CodingException(getAsnType().getName() + " does not support countComponents()!");
  }


  /**
   * <p>Gets the value encapsulated by this instance, as defined by
   * the particular data type.</p>
   * <p>Objects of some encapsulated data types require casts of the
   * value for further analysis.</p>
   * @return the decoded data.
   * @see #setValue(Object)
   */
  public abstract Object getValue();
  
  /**
   * <p>Sets the value encapsulated by this instance, which is of
   * the type defined by the particular data type.</p>
   * @param object the object to wrap.
   * @see #getValue()
   */
  public abstract void setValue(Object object);

  /**
   * <p> Encodes this object to an <code>OutputStream</code></p>
   * @param os the output stream.
   * @throws IOException if something bad happens
   */
  abstract void encode(OutputStream os) throws IOException;

  /**
   * <p>decodes the bytes from the <code>decodeStream</code> which is just past
   * an encoded tag and length.</p>
   * @param tag the tag for this object.
   * @param valueLength the length of this encoded object.
   * @param decodeStream the input stream.
   * @see #getAsnType
   * @see #getValue
   * @throws CodingException
   * @throws IOException
   */
  abstract void decode(int tag, int valueLength, DerDecodeInputStream decodeStream) 
  throws CodingException, IOException;

  /**
   * <p>Returns a <code>String</code> representation of this object that is
   * concise enough to display in a simple graphical viewer</p>.
   * <p>The <code>toString</code> for this class is the {@link #getTypeName()}
   * followed by <code>" = "</code>, e.g. <code>SEQUENCE = </code>.
   * This method must be overridden to provide any useful information
   * beyond the coding type.</p>
   * 
   * @return A <code>String</code> representation of the data and name
   *         of the parsed ASN1Object
   */
  public String toString() {
    return new StringBuffer(String.valueOf(getTypeName())).append(" = ").toString();
  }

  /**
   * <p>Returns the name of the type used to encode this
   * {@link com.elronor.crossworks.asn1.ASN1Object}</p>
   * @return The name of the type used to encode this
   *         <code>ASN1Object</code>.
   * @see #getAsnType
   */
  public String getTypeName() {
    return getAsnType().getName();
  }

  protected void setConstructed(boolean value) {
    _constructed = value;
  }

  protected void notifyListeners() throws IOException {
    if (_listeners == null) return;

    Iterator ilisteners = _listeners.iterator();
    while (ilisteners.hasNext()) {
      Listener listener = (Listener) ilisteners.next();
      listener.encodeStart(this);
    }
  }

  protected void encodeAndNotifyListeners(OutputStream os)  throws IOException {
    // Listeners run before any byte is written, so changes they make to this object show up in the
    // encoding; an exception from one of them stops the encoding.
    notifyListeners();
    encode(os);
  }

  public boolean isConstructed() {
    return _constructed;
  }

  /**
   * Whether this object has implicitly tagged
   * @return whether this object has implicitly tagged
   * @see #setImplicitlyTagged(boolean)
   * @see ContextSpecific
   */
  public boolean isImplicitlyTagged() {
    return _implicitlyTagged;
  }

  /**
   * Whether this object will be encoded with indefinite length
   * when its containing collection is constructed.
   * @return whether this object has been set to construct with indefinite length
   * @see #setIndefiniteLength(boolean)
   */
  public boolean isIndefiniteLength() {
    return _indefiniteLength;
  }

  /**
   * <p>Tests if each of the components of this ASN1Object are themselves
   * ASN1Collections, which is the assumption of
   * {@link #parseMicrosoftSequenceOf(Class)}.</p>
   * 
   * @return <code>true</code> if all components are collections,
   * <code>false</code> otherwise.
   * @throws CodingException
   */
  public boolean isCollectionOfCollections() throws CodingException  {
    // A non-collection throws from countComponents, and an empty collection yields true.
    for (int i = 0; i < countComponents(); i++) {
      if (!(getComponentAt(i) instanceof ASN1Collection)) return false;
    }
    return true;
  }

  /**
   * Parse a "Microsoft style" ASN.1 sequence of.
   *
   * If this object is not a collection of collections, it is wrapped
   * in a SEQUENCE first.
   * @param objectClass the class to use in the sequence
   * @return an array of ASN1Type
   * @throws CodingException
   */
  public ASN1Type[] parseMicrosoftSequenceOf(Class objectClass) throws CodingException {
    ASN1Object seqOf = this;

    // wrap in an outer sequence if there is none
    if (!isCollectionOfCollections()) {
      // E.g. SEQUENCE { OID, SET } becomes SEQUENCE { SEQUENCE { OID, SET } } and is decoded as a
      // single element.
      seqOf = new SEQUENCE();
      ((SEQUENCE)seqOf).addComponent(this);
    }

    return seqOf.parseSequenceOf(objectClass);
  }

  /**
   * Treat this ASN1Object as a sequence of components and return a list of the 
   * individual ASN.1 components they decode to as the objectClass given.
   * @param objectClass the class to use in the sequence
   * @return an array of ASN1Type
   * @throws CodingException
   */
  public ASN1Type[] parseSequenceOf(Class objectClass) throws CodingException {
    Vector<ASN1Type> items = parseSequenceOfAsVector(objectClass);

    // The array's component type is objectClass, so callers can cast the result to that array
    // type, such as Attribute[]; objectClass must implement ASN1Type or the cast fails.
    ASN1Type[] rv = 
      (ASN1Type[])Array.newInstance(objectClass, items.size());
    return items.toArray(rv);
  }
    
  public Vector<ASN1Type> parseSequenceOfAsVector(Class objectClass) throws CodingException {
    try {
      Vector<ASN1Type> collection = new Vector<ASN1Type>();
      ASN1Type asnType = null;
      int len = countComponents();
      for (int i=0 ; i < len ; i++) {
        // objectClass needs a no-argument constructor that this package can reach; the protected
        // one in Attribute qualifies.
        asnType = (ASN1Type)objectClass.newInstance();
        // Components are decoded in index order, and a CodingException from any one of them ends
        // the whole parse.
        asnType.decode(getComponentAt(i));
        collection.add(asnType);
      }
      return collection;
    } catch (InstantiationException ex) {
      throw (CodingException)new CodingException(
        "Unable to decode sequence of "+objectClass.getName()).initCause(ex);
    } catch (IllegalAccessException ex) {
      throw (CodingException)new CodingException(
        "Unable to decode sequence of "+objectClass.getName()).initCause(ex);
    }
  }

  /**
   * Returns the length of this object's contents when encoded, if known,
   * or -1 if unknown.
   *
   * The default implementation returns -1, indicating unknown size.
   * 
   * @return the encoded length of the object, or -1 if unknown.
   */
  protected int encodedLength() {
    // -1 means the size is unknown, not empty.
    return -1;
  }

  /**
   * Test the given value for its fitness to this ASN1Object's setValue()
   * @param value the value to check
   * @param expected the class that this ASN1Type expects
   * @throws IllegalArgumentException
   */
  protected void checkValue(Object value, Class expected) {
    // isInstance is false for null, so a null value is always rejected.
    if (!expected.isInstance(value)) {
      throw new IllegalArgumentException(getTypeName()+" requires "+
        expected.getName()+" value, got "+
        (value == null ? "null" : value.getClass().getName()));
    }
  }

  /**
   * Reads from the InputStream until the buffer is full or the stream
   * returns no more bytes.
   *
   * @param buf the array to fill
   * @param in the InputStream to read
   * @return the number of bytes read
   * @throws IOException propagated from the InputStream
   */
  protected int fillBuffer(byte[] buf, InputStream in)
  throws IOException {
    int total=0, ret;
    // Stops at the first read that returns 0 or -1, so the count can be short of buf.length and
    // callers must check it.
    while (total < buf.length &&
      (ret = in.read(buf, total, buf.length-total)) > 0) {
      total+=ret;
    }
    return total;
  }
}
