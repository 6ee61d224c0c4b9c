package com.elronor.crossworks.asn1;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents the base ASN.1 type. See ASN1Object for additional information.
 */
public class ASN implements Cloneable {
  // Constants

  /** Bitmask for getting tag class from identifier octet. */
  public static final int MASK_CLASS = 0xC0;
  /** Bitmask for getting type tag from identifier octet. */
  public static final int MASK_TAG = 0x1F;
  /** Bitmask for getting data encoding form: primitive/constructed. */
  public static final int MASK_ENCODING = 0x20;

  /** Indicates high tag form when in lower 5 bits. */
  public static final int HIGH_TAG_FORM = 0x1F; // use next octet for tag
  /** Encoding note: constructed. */
  public static final int ENCODING_CONSTRUCTED = 0x20;

  /** Type tag class - universal. */
  public static final int CLASS_UNIVERSAL = 0x00;
  /** Type tag class - application specific. */
  public static final int CLASS_APPLICATION = 0x40;
  /** Type tag class - context specific. */
  public static final int CLASS_CONTEXT_SPECIFIC = 0x80;
  /** Type tag class - private. */
  public static final int CLASS_PRIVATE = 0xC0;

  /** Long/short form. */
  public static final int LENGTH_SHORT_MAX = 127;
  /** Length form indefinite tag. */
  public static final int LENGTH_INDEFINITE = 0x80;

  /** Length indicating multi-octet form. */
  public static final int LENGTH_LONG_BIT = 0x80;
  /** Mask to isolate length of octets in multi-octet form. */
  public static final int LENGTH_LONG_MASK = 0x7F;

  /** Indicates the length field is not used. */
  public static final int INDEFINITE_LENGTH = -1;

  /** Value returned by getEncodedLength calls when the length is unknown. */
  public static final int UNKNOWN_LENGTH = -1;

  /** ASN.1: BOOLEAN. */
  public static final int TAG_BOOLEAN = 1;
  /** ASN.1: INTEGER. */
  public static final int TAG_INTEGER = 2;
  /** ASN.1: BIT STRING. */
  public static final int TAG_BIT_STRING = 3;
  /** ASN.1: OCTET STRING. */
  public static final int TAG_OCTET_STRING = 4;
  /** ASN.1: NULL. */
  public static final int TAG_NULL = 5;
  /** ASN.1: OBJECT ID. */
  public static final int TAG_OBJECTID = 6;
  /** ASN.1: OBJECT DESCRIPTOR. */
  public static final int TAG_OBJECT_DESCRIPTOR = 7;
  /** ASN.1: EXTERNAL. */
  public static final int TAG_EXTERNAL = 8;
  /** ASN.1: REAL. */
  public static final int TAG_REAL = 9;
  /** ASN.1: ENUMERATED. */
  public static final int TAG_ENUMERATED = 10;
  // 11 reserved
  /** ASN.1: UTF8STRING. */
  public static final int TAG_UTF8STRING = 12;
  // 13-15 reserved
  /** ASN.1: SEQUENCE. */
  public static final int TAG_SEQUENCE = 16;
  /** ASN.1: SET. */
  public static final int TAG_SET = 17;
  /** ASN.1: PrintableString. */
  public static final int TAG_PRINTABLESTRING = 19;
  /** ASN.1: T61String. */
  public static final int TAG_T61STRING = 20;
  /** ASN.1: IA5String. */
  public static final int TAG_IA5STRING = 22;
  /** ASN.1: UTCTime. */
  public static final int TAG_UTCTIME = 23;
  /** ASN.1: GeneralizedTime. */
  public static final int TAG_GENERALIZEDTIME = 24;
  /** ASN.1: ISO646String. */
  public static final int TAG_ISO646STRING = 26;
  /** ASN.1: GeneralString. */
  public static final int TAG_GENERALSTRING = 27;
  /** ASN.1: UNIVERSALSTRING. */
  public static final int TAG_UNIVERSALSTRING = 28;
  /** ASN.1: BMPSTRING. */
  public static final int TAG_BMPSTRING = 30;

  /** ASN.1 type: BOOLEAN. */
  public static final ASN BOOLEAN = new ASN(TAG_BOOLEAN, "BOOLEAN");
  /** ASN.1 type: INTEGER. */
  public static final ASN INTEGER = new ASN(TAG_INTEGER, "INTEGER");
  /** ASN.1 type: BIT STRING. */
  public static final ASN BIT_STRING = new ASN(TAG_BIT_STRING, "BIT STRING");
  /** ASN.1 type: OCTET STRING. */
  public static final ASN OCTET_STRING = new ASN(TAG_OCTET_STRING, "OCTET STRING");
  /** ASN.1 type: NULL. */
  public static final ASN NULL = new ASN(TAG_NULL, "NULL");
  /** ASN.1 type: OBJECT ID. */
  public static final ASN ObjectID = new ASN(TAG_OBJECTID, "OBJECT ID");
  /** ASN.1 type: OBJECT DESCRIPTOR. */
  public static final ASN ObjectDescriptor = new ASN(TAG_OBJECT_DESCRIPTOR, "ObjectDescriptor");
  /** ASN.1 type: EXTERNAL. */
  public static final ASN EXTERNAL = new ASN(TAG_EXTERNAL, "EXTERNAL");
  /** ASN.1 type: REAL. */
  public static final ASN REAL = new ASN(TAG_REAL, "REAL");
  /** ASN.1 type: ENUMERATED. */
  public static final ASN ENUMERATED = new ASN(TAG_ENUMERATED, "ENUMERATED");
  // 11 reserved.
  /** ASN.1 type: UTF8STRING. */
  public static final ASN UTF8String = new ASN(TAG_UTF8STRING, "UTF8String");
  // 13-15 reserved.
  /** ASN.1 type: SEQUENCE. */
  public static final ASN SEQUENCE = new ASN(TAG_SEQUENCE, "SEQUENCE");
  /** ASN.1 type: SET. */
  public static final ASN SET = new ASN(TAG_SET, "SET");
  /** ASN.1 type: PrintableString. */
  public static final ASN PrintableString = new ASN(TAG_PRINTABLESTRING, "PrintableString");
  /** ASN.1 type: T61String. */
  public static final ASN T61String = new ASN(TAG_T61STRING, "T61String");
  /** ASN.1 type: IA5String. */
  public static final ASN IA5String = new ASN(TAG_IA5STRING, "IA5String");
  /** ASN.1 type: UTCTime. */
  public static final ASN UTCTime = new ASN(TAG_UTCTIME, "UTCTime");
  /** ASN.1 type: GeneralizedTime. */
  public static final ASN GeneralizedTime = new ASN(TAG_GENERALIZEDTIME, "GeneralizedTime");
  /** ASN.1 type: ISO646String. */
  public static final ASN ISO646String = new ASN(TAG_ISO646STRING, "ISO646String");
  /** ASN.1 type: GeneralString. */
  public static final ASN GeneralString = new ASN(TAG_GENERALSTRING, "GeneralString");
  /** ASN.1 type: UniversalString. */
  public static final ASN UniversalString = new ASN(TAG_UNIVERSALSTRING, "UniversalString");
  /** ASN.1 type: BMPString. */
  public static final ASN BMPString = new ASN(TAG_BMPSTRING, "BMPString");
  // 31 reserved.

  // Context specific.
  /** ASN.1 type: Context-Specific. */
  public static final ASN ContextSpecific = new ASN(CLASS_CONTEXT_SPECIFIC, "ContextSpecific");
  // Private.
  /** ASN.1 type: Private class. */
  public static final ASN ClassPrivate = new ASN(CLASS_PRIVATE, "ClassPrivate");
  // Application.
  /** ASN.1 type: Application-specific. */
  public static final ASN ClassApplication = new ASN(CLASS_APPLICATION, "ClassApplication");
  // TODO: add ASN.1 types 32-127 as needed

  // Static members

  private static final Map<ASN, Class> registry = new HashMap();

  static {
    // In BOOLEAN.class the name resolves to the package class BOOLEAN, not the constant of the
    // same name. ObjectDescriptor, EXTERNAL and REAL are never registered, so create() throws
    // CodingException for them.
    register(BOOLEAN, BOOLEAN.class);
    register(INTEGER, INTEGER.class);
    register(BIT_STRING, BIT_STRING.class);
    register(OCTET_STRING, OCTET_STRING.class);
    register(NULL, NULL.class);
    register(ObjectID, ObjectID.class);
    register(ENUMERATED, ENUMERATED.class);
    register(UTF8String, UTF8String.class);
    register(SEQUENCE, SEQUENCE.class);
    register(SET, SET.class);
    register(PrintableString, PrintableString.class);
    register(T61String, T61String.class);
    register(IA5String, IA5String.class);
    register(UTCTime, UTCTime.class);
    register(GeneralizedTime, GeneralizedTime.class);
    register(ISO646String, ISO646String.class);
    register(GeneralString, GeneralString.class);
    register(UniversalString, UniversalString.class);
    register(BMPString, BMPString.class);

    // Handle the ASN.1 context specific class with this tag.
    register(ContextSpecific, ContextSpecific.class);
    // Handle the ASN.1 private class with this tag.
    register(ClassPrivate, ClassPrivate.class);
    // Handle the ASN.1 application class with this tag.
    register(ClassApplication, ClassApplication.class);
  }

  // ASN.1 types can not be created other than as constants of this class.
  protected ASN(int tag) {
    // The name is built from the tag, for example "ASN.1 Tag: 25" for tag 25.
    this(tag, "ASN.1 Tag: " + tag);
  }

  protected ASN(int tag, String name) {
    _tag = tag;
    _name = name;
  }

  /**
   * Dynamically creates a new empty ASN1Object.
   * 
   * @return The new uninitialized ASN1Object instance.
   */
  public ASN1Object create() throws CodingException {
    try {
      // Lookup needs the exact full tag this constant was registered under.
      Class clazz = registry.get(this);

      if (clazz == null) {
        throw new CodingException("Unable to create new ASN.1 " + getName()
            + ": unable to find registry entry. Current tag is " + _tag);
      }

      // Registered classes must be ASN1Object subclasses with an accessible no-argument
      // constructor. Reflection failures are rethrown as CodingException with the original cause
      // kept.
      return (ASN1Object) clazz.newInstance();
    } catch (InstantiationException ex) {
      throw (CodingException) new CodingException("Unable to create new ASN.1 " + getName()).initCause(ex);
    } catch (IllegalAccessException ex) {
      throw (CodingException) new CodingException("Unable to create new ASN.1 " + getName()).initCause(ex);
    }
  }

  public static ASN1Object create(ASN type) throws CodingException {
    if (type == null) {
      // A null type produces a NULL object rather than an exception.
      return NULL.create();
    } else {
      return type.create();
    }
  }

  /**
   * Allocates and sets the value of a new ASN1Object.
   * 
   * @param type The ASN1Object type to create.
   * @param value The value to set the new object to.
   * 
   * @return The new initialized ASN1Object.
   */
  public static ASN1Object create(ASN type, Object value) throws CodingException {
    ASN1Object object = create(type);
    // The created object's setValue decides which value types it accepts.
    object.setValue(value);
    return object;
  }

  protected static void register(ASN type, Class cl) {
    registry.put(type, cl);
  }

  public String getName() {
    return _name;
  }

  public int getTag() {
    return _tag;
  }

  public boolean equals(java.lang.Object o) {
    if (!(o instanceof ASN))
      return false;

    ASN type = (ASN) o;
    // Only the low five bits are compared. For example, 0x30 & 0x1F = 0x10, so a constructed
    // SEQUENCE tag equals SEQUENCE. Likewise 0x40, 0x80 and 0xC0 all reduce to 0 and equal one
    // another.
    return ((_tag & MASK_TAG) == (type._tag & MASK_TAG));
  }

  public int hashCode() {
    // The hash uses the full tag, while equals uses only the low five bits.
    return _tag;
  }

  public java.lang.Object clone() throws CloneNotSupportedException {
    // This is a shallow copy of the tag and the name reference.
    return super.clone();
  }

  /**
   * Creates an ASN.1 SequenceOf object. The SequenceOf will contain all the elements that were passed in the parameters.
   * 
   * @param elements the objects to put in the SequenceOf object
   * 
   * @return an ASN.1 object representing an array
   * 
   * @throws CodingException
   */
  public static ASN1Object createSequenceOf(ASN1Type[] elements) throws CodingException {
    return new SEQUENCE(elements);
  }

  public static ASN1Object createSetOf(ASN1Type[] elements) throws CodingException {
    return new SET(elements);
  }

  @Override
  public String toString() {
    // For SEQUENCE this prints "16,SEQUENCE]".
    return _tag + "," + _name + "]";
  }

  public void setTag(int aTag) {
    // These constants are shared and are registry keys. Changing a registered constant's tag
    // changes its hash code, so create() can no longer find its class.
    _tag = aTag;
  }


  // --------------------------------------------------------------------------------------
  // Instance Members
  // --------------------------------------------------------------------------------------

  protected int _tag;
  protected String _name;
}
