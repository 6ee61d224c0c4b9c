package com.elronor.crossworks.pkcs.pkcs12;

import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.asn1.Attribute;
import com.elronor.crossworks.asn1.BMPString;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ContextSpecific;
import com.elronor.crossworks.asn1.OCTET_STRING;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.asn1.SEQUENCE;
import com.elronor.crossworks.asn1.SET;
import com.elronor.crossworks.pkcs.pkcs8.EncryptedPrivateKeyInfo;
import com.elronor.crossworks.x509.X509Certificate;

import java.security.PrivateKey;

/**
 *  The SafeBag class provides the necessary functions for dealing with the
 *  generic PKCS#12 SafeBag structure.  A SafeBag consists of a type, a
 *  SafeBagContent object and an optional SET of Attributeobjects.
 *
 *  @see com.elronor.crossworks.pkcs.pkcs12.AuthenticatedSafe
 *  @see com.elronor.crossworks.pkcs.pkcs12.PKCS12
 *  @see com.elronor.crossworks.pkcs.pkcs12.MacData
 *  @see com.elronor.crossworks.pkcs.pkcs12.SafeContents
 *  @see com.elronor.crossworks.pkcs.pkcs12.SafeBagContent
 *  @see com.elronor.crossworks.pkcs.pkcs12.CertBag
 *  @see com.elronor.crossworks.pkcs.pkcs12.KeyBag
 *  @see com.elronor.crossworks.pkcs.pkcs8.EncryptedPrivateKeyInfo
 *
 */
public class SafeBag implements ASN1Type {

  private ObjectID              _bagType;
  private SafeBagContent        _content;
  private ASN1Object            _bagValue;
  private Attribute[]           attributes;
  private String                friendlyName;
  private byte[]                localKeyID;


  /**
   *  Utility method that will create a new SafeBagContent subclass
   *  corresponding to the passed ObjectID and the ASN1Object argued
   *  as content.  The content can be one of, CertBag, KeyBag, or
   *  EncryptedPrivateKeyInfo.
   *
   * @param bagType ObjectID of the typo of content
   * @param bagContents ASN1Object representing the encoded bag content
   * @return The SafeBagContent subclass corresponding to the encoded object,
   *   or null for an unhandled bag type.
   * @throws CodingException Uneable to decode the content.
   */
  public static SafeBagContent createSafeBagContent(ObjectID bagType, ASN1Object bagContents)
          throws CodingException {
    SafeBagContent bag = null;

    if (bagType.equals(ObjectID.pkcs12_certBag)) {
      bag = new CertBag();
    }
    else if (bagType.equals(ObjectID.pkcs12_keyBag)) {
      bag = new KeyBag();
    }
    else if (bagType.equals(ObjectID.pkcs12_pkcs8ShroudedKeyBag)) {
      bag = new EncryptedPrivateKeyInfo();
    }
    else {
      // Unhandled bag type
      bag = null;
    }

    if (bag != null) {
      bag.decode(bagContents);
    }

    return bag;
  }


  /**
   *  Default constructor.
   */
  public SafeBag() {
  }


  /**
   *  Constructor to allow a SafeBag subclass to explicitly set the
   *  value of the ObjectID using the passed ObjectID
   *
   * @param bagType ObjectID that corresponds to the kind of SafeBagContent
   *   stored within ths SafeBag.
   */
  public SafeBag(ObjectID bagType) {
    _bagType = bagType;
  }


  /**
   *  Constructor that will create a SafeBag populated with the
   *  passed X509Certificate.
   *
   * @param x509Certificate The X509Certificate that will be stored within
   *   this SafeBag as a CertBag.
   */
  public SafeBag(X509Certificate x509Certificate) {
    _bagType = ObjectID.pkcs12_certBag;

    _content = new CertBag(x509Certificate);
  }


  /**
   *  Constructor that will create a SafeBag populated with the
   *  passed PrivateKey.
   *
   * @param privateKey PrivateKey that will be stored within this SafeBag
   *   as a KeyBag.
   */

  public SafeBag(PrivateKey privateKey) {
    _bagType = ObjectID.pkcs12_keyBag;

    _content = new KeyBag(privateKey);
  }


  /**
   *  Constructor that will create a SafeBag populated with the
   *  passed EncryptedPrivateKeyInfo data.
   *
   * @param encryptedPrivateKeyInfo EncryptedPrivateKeyInfo instance that
   *   will be stored as the content within this SafeBag.
   */
  public SafeBag(EncryptedPrivateKeyInfo encryptedPrivateKeyInfo) {
    _bagType = ObjectID.pkcs12_pkcs8ShroudedKeyBag;
    _content = encryptedPrivateKeyInfo;
  }


  /**
   *  Contructor that will parse a ASN1Obect containing a PKCS#12
   *  SafeBag.
   *
   * @param obj The ASN1Object that contains a populated PKCS#12 SafeBag
   *   SEQUENCE.
   * @throws CodingException If something is hinky with the passed ASN1Object
   *   that results in an inability to extract the required data.
   */
  public SafeBag(ASN1Object obj) throws CodingException {
    decode(obj);
  }


  /**
   *  PKCS#12 SafeBag Grammar:
   *
   * SafeBag ::= SEQUENCE {
   *           bagId          OBJECT IDENTIFIER,
   *           bagValue       [0] EXPLICIT ANY DEFINED BY bagId,
   *           bagAttributes  SET OF Attribute OPTIONAL
   * }
   *
   * @param obj the encoded SafeBag SEQUENCE
   * @throws CodingException If the bag value is not tagged [0].
   */
  @Override
  public void decode(ASN1Object obj) throws CodingException {
    // must have an id
    _bagType = (ObjectID) obj.getComponentAt(0);

    // no attributes or contents
    if (obj.countComponents() == 1) {
      return;
    }

    // variables
    ASN1Object conSpec;

    // otherwise, a content is necessary
    conSpec = obj.getComponentAt(1);
    if (conSpec.getAsnType().getTag() != 0) {
      throw(new CodingException("No PKCS#12 SafeBag!"));
    }

    _bagValue = (ASN1Object) conSpec.getValue();
    _content = createSafeBagContent(_bagType, _bagValue);

    // attributes, if necessary
    if (obj.countComponents() == 3) {
      ASN1Object bagAttributes = obj.getComponentAt(2);
      attributes = (Attribute[]) bagAttributes.parseSequenceOf(Attribute.class);
    }
  }


  public void init() {
  }


  /**
   *  Utility method that sets the value of this SafeBag._bagType as well
   *  as the _content.
   *
   * @param bagType ObjectId that corresponds to the SafeBagContent.
   * @param content SafeBagContent derived subclass that holds protected data.
   */
  void setContent(ObjectID bagType, SafeBagContent content) {
    _bagType = bagType;
    _content = content;
  }


  /**
   *  Get the ObjectID that corresponds to the type of data contained
   *  within this SafeBag.
   *
   * @return The ObjectID that corresponds to the subclass stored within
   *   the _content data member.
   */
  public ObjectID getBagType() {
    return _bagType;
  }


  /**
   *  Method to return the SafeBagContent object contained within this
   *  SafeBag.
   *
   * @return The SafeBagContent subclass instance that corresponds to the
   *   contents of this SafeBag.  ie: CertBag, KeyBag, or
   *   EncryptedPrivateKeyInfo.
   */
  public SafeBagContent getContent() {
    return _content;
  }


  /**
   *  Set the array of Attributes that will be encoded in the
   *  SET OF Attributes.
   *
   * @param anAttribute An Attribute OBJECT holding the attributes
   *   to be stored within this SafeBag.
   */
  public void setAttributes(Attribute[] anAttribute) {
    attributes = anAttribute;
  }


  /**
   *  Returns the array of Attributes.
   *
   * @return The current array of Attributes
   */
  public Attribute[] getAttributes() {
    return attributes;
  }


  /**
   *  Return the friendly name stored in this SafeBag; or null
   *  if there is not a FriendlyName attribute found.
   *
   * @return The friendly name of the data stored in this SafeBag.
   */
  public String getFriendlyName() {
    if (attributes == null) {
      return null;
    }

    String friendlyName = null;

    for (int i = 0; i < attributes.length; i++) {
      if (attributes[i].getType().equals(ObjectID.friendlyName)) {
        // Get the 1 object in the attribute
        ASN1Object asnName = attributes[i].getValue()[0];

        // Return the name itself
        friendlyName = (String) asnName.getValue();
        break;
      }
    }

    return friendlyName;
  }


  /**
   *  Append a friendly name attribute for the stored data.
   *
   * @param value The name to associate with the objects stored in this SafeBag.
   */
  public void setFriendlyName(String value) {
    ASN1Object[] asnObj = {
      new BMPString(value)
    };

    Attribute friendName = new Attribute(ObjectID.friendlyName, asnObj);

    if (attributes == null) {
      attributes = new Attribute[1];
      attributes[0] = friendName;
    }
    else {
      // Arrays can't grow, so make a bigger one and copy
      // in the attributes we already had before.
      Attribute[] resizedAttrs = new Attribute[attributes.length + 1];
      System.arraycopy(attributes, 0, resizedAttrs, 0, attributes.length);
      resizedAttrs[resizedAttrs.length - 1] = friendName;
      attributes = resizedAttrs;
    }
  }


  /**
   *  Associate the argued local key identifier with the protected
   *  objects contained within this SafeBag.
   *
   * @param value A byte array containing the local key id of the objects
   *   enclosed within this SafeBag.
   */
  public void setLocalKeyID(byte[] value) {
    ASN1Object[] asnObj = {
      new OCTET_STRING(value)
    };

    Attribute localKeyID = new Attribute(ObjectID.localKeyID, asnObj);

    if (attributes == null) {
      attributes = new Attribute[1];
      attributes[0] = localKeyID;
    }
    else {
      // Arrays can't grow, so make a bigger one and copy
      // in the attributes we already had before.
      Attribute[] resizedAttrs = new Attribute[attributes.length + 1];
      System.arraycopy(attributes, 0, resizedAttrs, 0, attributes.length);
      resizedAttrs[resizedAttrs.length - 1] = localKeyID;
      attributes = resizedAttrs;
    }
  }


  /**
   *  Return the local key identifier associated with the objects contained
   *  within this SafeBag, or null if no local key id has been set.
   *
   * @return The local key id associated with the objects within this SafeBag.
   */
  public byte[] getLocalKeyID() {
    if (attributes == null) {
      return null;
    }

    byte[] id = null;

    for (int i = 0; i < attributes.length; i++) {
      if (attributes[i].getType().equals(ObjectID.localKeyID)) {
        // Get the 1 object in the attribute
        ASN1Object asnName = attributes[i].getValue()[0];

        // Return the key id itself
        id = (byte[]) asnName.getValue();
        break;
      }
    }

    return id;
  }


  /**
   *  Create an ASN1Object SEQUENCE that corresponds to this SafeBag.
   *
   */
  @Override
  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE safeBag = new SEQUENCE();
    safeBag.addComponent(_bagType); // bagId
    if (_content != null) {
      safeBag.addComponent(new ContextSpecific(0,_content.toASN1Object())); // bagValue
    }
    else if (_bagValue != null) {
      safeBag.addComponent(new ContextSpecific(0,_bagValue)); // bagValue
    }

    // stream the attributes
    if (attributes != null) {
      SET set = new SET();
      for (int i = 0; i < attributes.length; i++) {
        set.addComponent(attributes[i].toASN1Object());
      }
      safeBag.addComponent(set);
    }
    return safeBag;
  }


  /**
   *  Render a nice user readable string representing the SafeBag
   *  data.
   */
  @Override
  public String toString() {
    StringBuffer buf = new StringBuffer("SafeBag: [\n");

    buf.append(" bagId: " + _bagType.getName() + "\n");

    buf.append(" bagValue: " + _content + "\n");

    // stream the attributes
    if (attributes != null) {
      buf.append(" bagAttributes: [\n");
      for (int i = 0; i < attributes.length; i++) {
        buf.append(" ").append(attributes[i]);
      }
      buf.append("]\n");
    }

    buf.append("]");
    return buf.toString();
  }
}
