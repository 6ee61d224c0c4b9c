/*
 * Models the extended key usage extension as an ordered list of key purpose object identifiers.
 * Purposes come from the array constructor, addKeyPurpose or decode, and are encoded as a
 * non-empty SEQUENCE of ObjectIDs. addKeyPurpose rejects null and skips duplicates. decode only
 * appends what it reads, so its entries go through neither check. Equality depends on both the
 * contents and the order of the list.
 */
package com.elronor.crossworks.x509.extensions;

import com.elronor.crossworks.asn1.ASN;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.asn1.SEQUENCE;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class ExtendedKeyUsage extends V3Extension
{
  private static final Logger logger = Logger.getLogger("com.elronor.crossworks.x509.extensions.ExtendedKeyUsage");

  private List<ObjectID> keyPurposes;

  public ExtendedKeyUsage()
  {
    // The list is created here, and the other constructors call this() first so that adding and
    // decoding always have a list to fill.
    keyPurposes = new ArrayList<ObjectID>();
  }

  public ExtendedKeyUsage(ObjectID[] keyPurposes)
  {
    this();

    // A null array is rejected, while null entries inside it are caught by addKeyPurpose.
    if( keyPurposes == null )
    {
      throw new IllegalArgumentException("Cannot construct ExtendedKeyUsage with null array of key purposes");
    }

    for( ObjectID keyPurpose : keyPurposes )
    {
      addKeyPurpose(keyPurpose);
    }
  }

  public ExtendedKeyUsage(ASN1Object asn1Object) throws CodingException
  {
    this();
    decode(asn1Object);
  }

  public boolean addKeyPurpose(ObjectID keyPurpose)
  {
    if( keyPurpose == null )
    {
      throw new IllegalArgumentException("Cannot add null key purpose");
    }

    // A duplicate returns false and leaves the list unchanged, so adding the same purpose twice
    // keeps one entry.
    if( hasKeyPurpose(keyPurpose) )
    {
      return false;
    }
    else
    {
      return keyPurposes.add(keyPurpose);
    }
  }

  public List<ObjectID> getKeyPurposes()
  {
    // Returns a read-only view of the live list, so later additions and removals are visible
    // through it.
    return Collections.unmodifiableList(keyPurposes);
  }

  public boolean removeKeyPurpose(ObjectID keyPurpose)
  {
    return keyPurposes.remove(keyPurpose);
  }

  public boolean hasKeyPurpose(ObjectID keyPurpose)
  {
    return keyPurposes.contains(keyPurpose);
  }

  public ObjectID getObjectID()
  {
    return ObjectID.extKeyUsage;
  }

  public void decode(ASN1Object asn1Object) throws CodingException
  {
    if( asn1Object == null )
    {
      throw new IllegalArgumentException("Cannot decode null ASN1Object");
    }

    if( !asn1Object.isA(ASN.SEQUENCE) )
    {
      throw new CodingException("Invalid Extended Key Usage; it is not a SEQUENCE.");
    }

    // An empty SEQUENCE is rejected, so a decoded extension always holds at least one purpose.
    if( asn1Object.countComponents() == 0 )
    {
      throw new CodingException("Invalid Extended Key Usage: SEQUENCE is empty.");
    }

    for( int i = 0; i < asn1Object.countComponents(); ++i )
    {
      ASN1Object obj = asn1Object.getComponentAt(i);

      if( !obj.isA(ASN.ObjectID) )
      {
        throw new CodingException("Invalid Extended Key Usage: component at index " + i + " is a " + obj.getTypeName() +
            ", not an ObjectID");
      }

      // Entries are appended to whatever the list already holds, without the duplicate check in
      // addKeyPurpose.
      keyPurposes.add((ObjectID) obj);
    }
  }

  public ASN1Object toASN1Object() throws CodingException
  {
    // Encoding requires at least one purpose, so an instance built with the no-argument
    // constructor must have purposes added first.
    if( keyPurposes.isEmpty() )
    {
      throw new CodingException("Invalid Extended Key Usage: no key purposes specified");
    }

    return new SEQUENCE(keyPurposes);
  }

  public boolean equals(Object o)
  {
    if( this == o )
    {
      return true;
    }

    if( o == null || getClass() != o.getClass() )
    {
      return false;
    }

    ExtendedKeyUsage that = (ExtendedKeyUsage) o;

    // List equality depends on order, so [a, b] and [b, a] are not equal.
    if( !keyPurposes.equals(that.keyPurposes) )
    {
      return false;
    }

    return true;
  }

  public int hashCode()
  {
    int result = super.hashCode();
    // Combines the superclass hash with the list hash using the multiplier 29.
    result = 29 * result + keyPurposes.hashCode();
    return result;
  }

  public String toString()
  {
    StringBuilder builder = new StringBuilder();

    for( int i = 0; i < keyPurposes.size(); ++i )
    {
      if( i > 0 )
      {
        builder.append('|');
      }

      // Purpose names are joined with '|', so two purposes give "a|b" and an empty list gives "".
      builder.append(keyPurposes.get(i).getName());
    }

    return builder.toString();
  }
}
