package com.elronor.crossworks.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>A context-specific tagged value, <code>[n] EXPLICIT</code> or <code>[n] IMPLICIT</code>.</p>
 *
 * <p>An explicitly tagged value is encoded whole inside the tag; an implicitly tagged value
 * replaces its own identifier with the tag. A value that is itself marked implicitly tagged is
 * wrapped implicitly.</p>
 *
 * <p>A decoded value keeps its contents octets. {@link #getValue()} reads them as an explicitly
 * tagged object when they hold exactly one, as an implicitly tagged SEQUENCE when they hold
 * several, and as an OCTET STRING when the encoding is primitive; {@link #getValueAs(ASN)}
 * reads them as the given implicitly tagged type.</p>
 */
public class ContextSpecific extends ASN1Object {

  int _tagNumber;
  private ASN1Object _value;
  private boolean _implicit;
  private byte[] _contents;

  public ContextSpecific() {
    super();
  }

  public ContextSpecific(int tag, ASN1Object value) {
    this(tag, value, value != null && value.isImplicitlyTagged());
  }

  public ContextSpecific(int tag, ASN1Object value, boolean implicit) {
    this();
    _tagNumber = tag;
    _value = value;
    _implicit = implicit;
  }

  /**
   * @return the class bits of the identifier octet.
   */
  int getTagClass() {
    return ASN.CLASS_CONTEXT_SPECIFIC;
  }

  public ASN getAsnType() {
    return new ASN(_tagNumber, "[" + _tagNumber + "]");
  }

  public String getTypeName() {
    return "ContextSpecific [" + _tagNumber + "]";
  }

  public boolean isImplicit() {
    return _implicit;
  }

  public boolean isConstructed() {
    if (_contents != null || _value == null) {
      return super.isConstructed();
    }
    return !_implicit || _value.isConstructed();
  }

  public Object getValue() {
    if (_value == null && _contents != null) {
      try {
        _value = decodeContents();
      } catch (Exception e) {
        throw new IllegalStateException("Unable to decode " + getTypeName() + ": " + e.getMessage(), e);
      }
    }
    return _value;
  }

  public void setValue(Object object) {
    checkValue(object, ASN1Object.class);
    _value = (ASN1Object) object;
    _contents = null;
  }

  /**
   * Reads the contents of this tagged value as an implicitly tagged value of the given type.
   */
  public ASN1Object getValueAs(ASN type) throws CodingException {
    byte[] contents = getContents();
    ASN1Object obj = type.create();
    boolean constructed = isConstructed() || obj instanceof ASN1Collection;
    obj.setConstructed(constructed);
    try {
      obj.decode(type.getTag() | (constructed ? ASN.ENCODING_CONSTRUCTED : 0), contents.length,
        new DerDecodeInputStream(new ByteArrayInputStream(contents)));
    } catch (IOException e) {
      throw new CodingException("Unable to decode " + getTypeName() + " as " + type.getName(), e);
    }
    return obj;
  }

  /**
   * Reads the contents of this tagged value as an implicitly tagged SEQUENCE.
   */
  public SEQUENCE getValueAsSequence() throws CodingException {
    return (SEQUENCE) getValueAs(ASN.SEQUENCE);
  }

  private byte[] getContents() throws CodingException {
    if (_contents != null) {
      return _contents;
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      encode(out);
    } catch (IOException e) {
      throw new CodingException("Unable to encode " + getTypeName(), e);
    }
    return out.toByteArray();
  }

  private ASN1Object decodeContents() throws CodingException, IOException {
    if (!super.isConstructed()) {
      _implicit = true;
      return new OCTET_STRING(_contents);
    }
    DerDecodeInputStream in = new DerDecodeInputStream(new ByteArrayInputStream(_contents));
    SEQUENCE components = new SEQUENCE();
    int[] consumed = new int[1];
    for (int len = 0; len < _contents.length; len += consumed[0]) {
      components.addComponent(DerCoder.decodeInternal(in, consumed));
    }
    if (components.countComponents() == 1) {
      return components.getComponentAt(0);
    }
    _implicit = true;
    components.setImplicitlyTagged(true);
    return components;
  }

  protected void encode(OutputStream os) throws IOException {
    if (_contents != null && _value == null) {
      os.write(_contents);
    } else if (_value == null) {
      throw new IOException("No value to encode for " + getTypeName());
    } else if (_implicit) {
      _value.notifyListeners();
      _value.encode(os);
    } else {
      DerCoder.encode(_value, os);
    }
  }

  protected void decode(int tag, int length, DerDecodeInputStream is)
    throws CodingException, IOException {
    ByteArrayOutputStream contents = new ByteArrayOutputStream();
    if (length < 0) {
      // Indefinite length: copy the inner encodings up to the end-of-contents octets.
      int ch;
      int[] consumed = new int[1];
      while ((ch = is.read()) != 0) {
        if (ch < 0) {
          throw new CodingException("DER decode: EOF in indefinite length " + getTypeName());
        }
        is.unread(ch);
        DerCoder.encode(DerCoder.decodeInternal(is, consumed), contents);
      }
      if (is.read() != 0) {
        throw new CodingException("DER decode: infinite length second byte not 0!");
      }
    } else {
      byte[] buf = new byte[length];
      if (fillBuffer(buf, is) != length) {
        throw new IOException("Short read of " + getTypeName() + "; expected " + length + " bytes");
      }
      contents.write(buf);
    }
    _contents = contents.toByteArray();
    _value = null;
  }

  public String toString() {
    Object value = getValue();
    return getTypeName() + " = " + value;
  }

  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof ContextSpecific) || obj.getClass() != getClass()) return false;
    ContextSpecific other = (ContextSpecific) obj;
    return _tagNumber == other._tagNumber
      && java.util.Arrays.equals(DerCoder.encode(this), DerCoder.encode(other));
  }

  public int hashCode() {
    return _tagNumber;
  }
}
