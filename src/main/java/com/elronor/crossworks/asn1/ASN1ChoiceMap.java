package com.elronor.crossworks.asn1;

import java.util.ArrayList;

/**
 * Maps ASN.1 Choice classes to CrossWorks' ASN1Object classes.  For example:
 * ASN.1:
 * <pre>
 *     NonStandardParameter ::= CHOICE {
 *         universal                   INTEGER,
 *         non-universal               [0] VisibleString,
 *         private                     [1] IMPLICIT VisibleString
 *     }
 * </pre>
 * is transformed to java as:
 * <pre>
 *     public class NonStandardParameter extends ASN1Choice {
 *         NonStandardParameter() {
 *             super(new ASN1ChoiceMap(INTEGER.class, new Class[0])
 *                           .addContextSpecific(VisibleString.class)
 *                           .addContextSpecific(VisibleString.class, true));
 *         }
 *     }
 * </pre>
 * 
 * If a CHOICE has only one element, the superclass does not have to be
 * extended, and the ASN1ChoiceValue can be instantiated directly.
 * 
 * 
 * TODO: Fix deprecated calls below.
 * 
 */
public
class ASN1ChoiceMap {

  /**
   * The list index is the context-specific tag number: entry n holds the MapElement for tag [n].
   */
  protected ArrayList contextSpecificMap;

  /**
   * Class for the untagged alternative. If it is null, any untagged input fails in decodeDefault.
   */
  protected Class defaultClass;



  /**
   * Creates an ASNChoiceMap.
   *
   */
  public
  ASN1ChoiceMap() {
    contextSpecificMap = new ArrayList();
  }



  /**
   * Creates an ASNChoiceMap with an entry for default and for
   * a list of entries for context-specifics.  All IMPLICIT
   * attributes are set to false.
   * 
   */
  public
  ASN1ChoiceMap(Class theDefaultClass, Class[] theContextSpecificMap) {
    this(theDefaultClass, theContextSpecificMap, false);
  }



  /**
   * Creates an ASNChoiceMap with an entry for default and for
   * a list of entries for context-specifics.
   * 
   */
  public
  ASN1ChoiceMap(Class theDefaultClass,
                Class[] theContextSpecificMap,
                boolean isImplicit) {
     this();

    setDefaultClass(theDefaultClass);

    // Add the context-specifics
    for (Class aTheContextSpecificMap : theContextSpecificMap) {
        // Entries are added in array order, so an element's array position becomes its tag; the
        // second element gets [1].
        addContextSpecific(aTheContextSpecificMap, isImplicit);
    }
  }



  /**
   * The given ASN1Object is decoded to an ASN1ChoiceValue based on
   * the ASN.1 type mapping defined in this ASN1ChoiceMap.
   * 
   */
  public
  ASN1ChoiceValue decode(ASN1Object anASN1Object)
    throws CodingException {
    ASN1ChoiceValue decoded;

    // Context-specific objects are resolved by their tag; every other object is taken as the
    // untagged default alternative.
    if (anASN1Object.isA(ASN.ContextSpecific)) {
      decoded = decodeContextSpecific(anASN1Object);
    } else {
      decoded = decodeDefault(anASN1Object);
    }

    return decoded;
  }



  /**
   * Decode a tagged choice.
   * 
   */
  protected
  ASN1ChoiceValue decodeContextSpecific(ASN1Object anASN1Object)
    throws CodingException {
    ASN1ChoiceValue decoded = null;
    Class typeClass = null;

    try {
      int tag = anASN1Object.getTag();

      typeClass = getChoiceClass(tag);

      // The mapped class needs an accessible no-argument constructor; a reflection failure is
      // turned into a CodingException.
      decoded = new ASN1ChoiceValue(tag, typeClass.newInstance());
      // The map's IMPLICIT flag for this tag tells the value how to unwrap the tagged content.
      decoded.decode(anASN1Object, isImplicit(tag));

    } catch(IllegalAccessException e) {
        throwInstantiationCodingException(typeClass);
    } catch(InstantiationException e) {
      throwInstantiationCodingException(typeClass);
    }

    return(decoded);
  }



  /**
   * Decode an untagged choice.
   * 
   */
  protected
  ASN1ChoiceValue decodeDefault(ASN1Object anASN1Object)
    throws CodingException {
    ASN1ChoiceValue decoded = null;
    try {
        if (defaultClass == null) {
          // This is thrown inside the try, but the catch clauses only take reflection exceptions,
          // so it reaches the caller unchanged.
          throw new CodingException("No default class for this ASN.1 Choice.");
        }

        decoded = new ASN1ChoiceValue(defaultClass.newInstance());
        decoded.decode(anASN1Object);
    } catch (InstantiationException e) {
        throwInstantiationCodingException(defaultClass);

    } catch (IllegalAccessException e) {
        throwInstantiationCodingException(defaultClass);
    }

    return decoded;
  }



  /**
   * Encodes a choice value to an ASN1Object.
   * 
   */
  public
  ASN1Object encode(ASN1ChoiceValue aChoice)
    throws CodingException {
    ASN1Object encoding;
    int tag;
    Class expectedClass;
    Class givenClass = aChoice.getValue().getClass();

    // A tagged value is checked against the map. One tagged as TAG_DEFAULT is checked against
    // defaultClass, and any other tag against its map entry.
    if (aChoice.isTagged()) {
      if (aChoice.isDefault()) {
        expectedClass = defaultClass;
      } else {
        expectedClass = getChoiceClass(aChoice.getTag());
      }

      if (!expectedClass.isAssignableFrom(givenClass)) {
        throw new CodingException("Choice map mismatch, expected " + expectedClass.getName() + " not " + givenClass.getName());
      }

      tag = aChoice.getTag();

    } else if (defaultClass == givenClass) {
      tag = ASN1ChoiceValue.TAG_DEFAULT;
    } else {
      tag = getTag(aChoice.getValue());
    }

    if (tag == ASN1ChoiceValue.TAG_DEFAULT) {
      encoding = aChoice.toASN1Object();
    } else {
      // The content is wrapped as [tag], with the map's IMPLICIT flag for that tag.
      encoding = new ContextSpecific(tag, aChoice.toASN1Object(), isImplicit(tag));
    }

    return encoding;
  }



  protected
  Class getChoiceClass(int aTag)
    throws CodingException {
    Class retVal;

    try {
      // The tag is used directly as a list index, so an unknown or negative tag raises
      // IndexOutOfBoundsException and becomes a CodingException.
      MapElement element = (MapElement) contextSpecificMap.get(aTag);
      retVal = element.elementClass;
    } catch(IndexOutOfBoundsException e) {
	throw(new CodingException("Invalid tag: "+aTag));
    }

    return(retVal);
  }



  protected
  boolean isImplicit(int aTag)
    throws CodingException {
    boolean retVal;

    try {
      MapElement element = (MapElement) contextSpecificMap.get(aTag);
      retVal = element.implicit;
    } catch(IndexOutOfBoundsException e) {
	throw(new CodingException("Invalid tag: "+aTag));
    }

    return(retVal);
  }



  protected
  int getTag(Object anASN1Type)
    throws CodingException {
    int length = contextSpecificMap.size();

    // The first match wins. If VisibleString is mapped at both [0] and [1], an untagged
    // VisibleString value always gets tag 0.
    for(int m=0; m<length; m++) {
      MapElement element = (MapElement) contextSpecificMap.get(m);

      // The classes must be equal, so an instance of a subclass of a mapped class finds no tag
      // here.
      if (element.elementClass.equals(anASN1Type.getClass()))
        return m;
    }

    throw(new CodingException("Could not retrieve context specific "
                              +"tag for "+anASN1Type.getClass()));
  }



  protected
  void throwInstantiationCodingException(Class aClass)
    throws CodingException {
    // This always throws, so callers never return the null they started with.
    throw(new CodingException("Could not instantiate an instance of "+aClass));
  }



  /**
   * Adds a non-IMPLICIT context-specific (i.e. [x] or [x] EXPLICIT) to the map.  The
   * position in the CHOICE is implicitly defined as the (n+1)'th position
   * in the CHOICE, where n is the current size of the context-specific map.
   *
   * @param aClass an ASN1Object class
   * 
   */
  public
  ASN1ChoiceMap addContextSpecific(Class aClass) {
    // Appends, so the new entry's tag equals the map size before the call.
    contextSpecificMap.add(new MapElement(aClass));
    return(this);
  }



  /**
   * Adds an IMPLICIT or non-IMPLICIT context-specific (i.e. [x] IMPLICIT or
   * [x]) to the map.  The position in the CHOICE is implicitly defined as
   * the (n+1)'th position in the CHOICE, where n is the current size of
   * the context-specific map.
   *
   * @param aClass an ASN1Object class
   * 
   */
  public
  ASN1ChoiceMap addContextSpecific(Class aClass,
			           boolean isImplicit) {
    contextSpecificMap.add(new MapElement(aClass, isImplicit));
    return(this);
  }



  /**
   * Sets the default map element.  If previously set, it
   * is overwritten.
   * 
   */
  public
  void setDefaultClass(Class aClass) {
    defaultClass = aClass;
  }



  //**************************************************//
  //   Inner Classes                                  //
  //**************************************************//

  /**
   * Contains information about the particular context-specific map:
   * the ASN.1 type of the context-specific and whether it is
   * IMPLICITly tagged.
   *
   */
  protected
  static class MapElement {

    protected boolean implicit;
    protected Class elementClass;


    public
    MapElement(Class aClass, boolean isImplicit) {
      implicit = isImplicit;
      elementClass = aClass;
    }


    public
    MapElement(Class aClass) {
      this(aClass, false);
    }
  }
}
