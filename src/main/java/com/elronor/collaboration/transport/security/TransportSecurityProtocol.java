/*
 * Integer-coded transport security protocols that register themselves by value for reverse lookup.
 */
package com.elronor.collaboration.transport.security;

import com.elronor.util.IntegerConstant;

import java.util.Hashtable;

public class TransportSecurityProtocol extends IntegerConstant {

  /**
   * Must exist before the constants below, whose constructors insert into it; lookups of
   * unregistered values return null.
   */
  private static Hashtable<Integer, TransportSecurityProtocol> constants = new Hashtable<Integer, TransportSecurityProtocol>();

  public static final TransportSecurityProtocol TLS_V1 = new TransportSecurityProtocol(0);
  public static final TransportSecurityProtocol SSL_V3 = new TransportSecurityProtocol(1);

  protected TransportSecurityProtocol(int value) {
    super(value);
    constants.put(value, this);
  }

  public static TransportSecurityProtocol getTransportSecurityProtocol(int value) {
    return constants.get(value);
  }
}
