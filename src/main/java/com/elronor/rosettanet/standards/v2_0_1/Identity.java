/*
 * Header element type shared by action and signal identities, which can also write their details
 * onto a Message.
 */
package com.elronor.rosettanet.standards.v2_0_1;

import com.elronor.collaboration.Message;
import com.elronor.rosettanet.standards.HeaderElement;

public interface Identity extends HeaderElement
{
  void processMessage(Message message);
}
