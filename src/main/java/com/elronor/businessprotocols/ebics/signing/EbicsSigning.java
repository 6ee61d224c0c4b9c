/*
 * Contract for signing content for an EBICS subscription and order type, failing with
 * EbicsSigningException.
 */
package com.elronor.businessprotocols.ebics.signing;

import com.elronor.collaboration.transport.ebics.users.EbicsSubscription;
import com.elronor.util.VirtualData;

public interface EbicsSigning {
    byte[] getSignature(VirtualData data, EbicsSubscription ebicsSubscription, String orderType) throws EbicsSigningException;
}
