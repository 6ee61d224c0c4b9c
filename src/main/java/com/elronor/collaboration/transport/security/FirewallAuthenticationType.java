/*
 * Byte-coded firewall authentication constants; each one registers itself in a lookup table when
 * constructed, so a stored byte can be mapped back to its constant.
 */
package com.elronor.collaboration.transport.security;

import com.elronor.util.IntegerConstant;

import java.util.Hashtable;

public class FirewallAuthenticationType extends IntegerConstant {
  /**
   * Declared before the constants so the table exists when their constructors run. Keys are boxed
   * Byte values, and unknown codes look up to null.
   */
  private static Hashtable values = new Hashtable(3);

  public static final FirewallAuthenticationType SKEY = new FirewallAuthenticationType((byte) 0);
  public static final FirewallAuthenticationType CLEAR_TEXT =
      new FirewallAuthenticationType((byte) 1);
  public static final FirewallAuthenticationType NONE = new FirewallAuthenticationType((byte) 2);

  private FirewallAuthenticationType(byte value) {
    super((int) value);
    values.put(value, this);
  }

  public static FirewallAuthenticationType getFirewallAuthenticationType(byte value) {
    return (FirewallAuthenticationType) values.get(value);
  }

  public byte getByteValue() {
    return (byte) getIntValue();
  }
}
