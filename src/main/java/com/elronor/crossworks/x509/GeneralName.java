package com.elronor.crossworks.x509;

import com.elronor.crossworks.asn1.ASN;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ContextSpecific;
import com.elronor.crossworks.asn1.IA5String;
import com.elronor.crossworks.asn1.OCTET_STRING;
import com.elronor.crossworks.asn1.ObjectID;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * <pre>
 * GeneralName ::= CHOICE {
 *   otherName                 [0] OtherName,
 *   rfc822Name                [1] IA5String,
 *   dNSName                   [2] IA5String,
 *   x400Address               [3] ORAddress,
 *   directoryName             [4] Name,
 *   ediPartyName              [5] EDIPartyName,
 *   uniformResourceIdentifier [6] IA5String,
 *   iPAddress                 [7] OCTET STRING,
 *   registeredID              [8] OBJECT IDENTIFIER }
 * </pre>
 * The name is a String for rfc822Name, dNSName and URI, an X500Name for directoryName, a byte[]
 * for iPAddress, an ObjectID for registeredID and the undecoded ASN1Object otherwise.
 */
public class GeneralName implements ASN1Type {

  public static final int OTHERNAME = 0;
  public static final int RFC822NAME = 1;
  public static final int DNSNAME = 2;
  public static final int X400ADDRESS = 3;
  public static final int DIRECTORYNAME = 4;
  public static final int EDIPARTYNAME = 5;
  public static final int URI = 6;
  public static final int IPADDRESS = 7;
  public static final int REGISTEREDID = 8;

  private int _type;
  private Object _name;

  public GeneralName() {
  }

  /**
   * @param type one of the constants of this class
   * @param name the name, of the class that the type takes; an iPAddress may also be given as
   * an InetAddress or a literal address String
   */
  public GeneralName(int type, Object name) {
    _type = type;
    _name = name;
    if (type == IPADDRESS && name instanceof InetAddress) {
      _name = ((InetAddress) name).getAddress();
    } else if (type == IPADDRESS && name instanceof String) {
      try {
        _name = InetAddress.getByName((String) name).getAddress();
      } catch (UnknownHostException e) {
        throw new IllegalArgumentException("Not an IP address: " + name, e);
      }
    }
  }

  public GeneralName(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.ContextSpecific)) {
      throw new CodingException("Invalid ASN.1 encoding for GeneralName: " + obj.getTypeName());
    }
    ContextSpecific tagged = (ContextSpecific) obj;
    _type = tagged.getTag();
    switch (_type) {
      case RFC822NAME:
      case DNSNAME:
      case URI:
        _name = tagged.getValueAs(ASN.IA5String).getValue();
        break;
      case DIRECTORYNAME:
        _name = new X500Name((ASN1Object) tagged.getValue());
        break;
      case IPADDRESS:
        _name = tagged.getValueAs(ASN.OCTET_STRING).getValue();
        break;
      case REGISTEREDID:
        _name = tagged.getValueAs(ASN.ObjectID);
        break;
      default:
        _name = tagged.getValue();
    }
  }

  public ASN1Object toASN1Object() throws CodingException {
    switch (_type) {
      case RFC822NAME:
      case DNSNAME:
      case URI:
        return new ContextSpecific(_type, new IA5String((String) _name), true);
      case DIRECTORYNAME:
        return new ContextSpecific(_type, ((X500Name) _name).toASN1Object());
      case IPADDRESS:
        return new ContextSpecific(_type, new OCTET_STRING((byte[]) _name), true);
      case REGISTEREDID:
        return new ContextSpecific(_type, (ObjectID) _name, true);
      default:
        return new ContextSpecific(_type, (ASN1Object) _name, true);
    }
  }

  public int getType() {
    return _type;
  }

  public Object getName() {
    return _name;
  }

  public String toString() {
    if (_type == IPADDRESS && _name instanceof byte[]) {
      try {
        return InetAddress.getByAddress((byte[]) _name).getHostAddress();
      } catch (UnknownHostException e) {
        return String.valueOf(_name);
      }
    }
    return String.valueOf(_name);
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof GeneralName)) return false;
    GeneralName other = (GeneralName) obj;
    if (_type != other._type) return false;
    if (_name instanceof byte[] && other._name instanceof byte[]) {
      return java.util.Arrays.equals((byte[]) _name, (byte[]) other._name);
    }
    return _name == null ? other._name == null : _name.equals(other._name);
  }

  public int hashCode() {
    return _type;
  }
}
