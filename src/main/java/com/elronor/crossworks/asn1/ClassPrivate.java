package com.elronor.crossworks.asn1;

/**
 * A value tagged with a private-class tag; encoded and decoded like {@link ContextSpecific}.
 */
public class ClassPrivate extends ContextSpecific {

  public ClassPrivate() {
    super();
  }

  public ClassPrivate(int tag, ASN1Object value) {
    super(tag, value);
  }

  public ClassPrivate(int tag, ASN1Object value, boolean implicit) {
    super(tag, value, implicit);
  }

  int getTagClass() {
    return ASN.CLASS_PRIVATE;
  }

  public String getTypeName() {
    return "ClassPrivate [" + _tagNumber + "]";
  }
}
