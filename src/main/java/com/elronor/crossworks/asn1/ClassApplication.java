package com.elronor.crossworks.asn1;

/**
 * A value tagged with an application-class tag; encoded and decoded like {@link ContextSpecific}.
 */
public class ClassApplication extends ContextSpecific {

  public ClassApplication() {
    super();
  }

  public ClassApplication(int tag, ASN1Object value) {
    super(tag, value);
  }

  public ClassApplication(int tag, ASN1Object value, boolean implicit) {
    super(tag, value, implicit);
  }

  int getTagClass() {
    return ASN.CLASS_APPLICATION;
  }

  public String getTypeName() {
    return "ClassApplication [" + _tagNumber + "]";
  }
}
