package com.elronor.webservices.soap;

import com.elronor.util.IntegerConstant;

import java.util.Hashtable;

/**
 * These are typed integer constants. Each instance registers itself by its int value so
 * getSOAPMessageType can find it.
 */
public class SOAPMessageType extends IntegerConstant {
  /**
   * This table must stay declared above the constants. Static initializers run in textual order,
   * so if it came later, the constructors would see a null table.
   */
  private static Hashtable constants = new Hashtable();

  public final static SOAPMessageType SOAP1_1_MULTIPART_RELATED = new SOAPMessageType(1);
  public final static SOAPMessageType SOAP1_2_MULTIPART_RELATED = new SOAPMessageType(2);
  public final static SOAPMessageType SOAP1_1_TEXT = new SOAPMessageType(3);
  public final static SOAPMessageType SOAP1_2_TEXT = new SOAPMessageType(4);
  
  /**
   * private constructor
   */
  private SOAPMessageType(int type) {
    super(type);
    constants.put(type, this);
  }

  /**
   * This method is used to get a <code>SOAPMessageType</code>
   * @param type of the integer <code>SOAPMessageType</code> to get
   * @return <code>SOAPMessageType</code> representing the given type or <code>null</code>
   * if it does not exist
   */
  public static SOAPMessageType getSOAPMessageType(int type) {
    // An unregistered value returns null.
    return (SOAPMessageType)constants.get(type);
  }
  
  public static boolean isSOAP1_1MessageType(SOAPMessageType messageType) {
      // A null argument throws NullPointerException here and in isSOAP1_2MessageType.
      return messageType.equals(SOAPMessageType.SOAP1_1_MULTIPART_RELATED) ||
              messageType.equals(SOAPMessageType.SOAP1_1_TEXT);
  }
  
  public static boolean isSOAP1_2MessageType(SOAPMessageType messageType) {
      return messageType.equals(SOAPMessageType.SOAP1_2_MULTIPART_RELATED) ||
              messageType.equals(SOAPMessageType.SOAP1_2_TEXT);
  }
}
