package com.elronor.collaboration.rules.actions;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.UnpackagedMessageState;

/** 
 * Contains the common behaviors and attributes shared amongst all security check actions
 */
public abstract class MessageSecurityCheckAction extends MessageCheckAction
{
	
    /**
     * Determines if security checks apply to the Message, according to its
     * messaging protocol and sender party.
     * 
     * @param message The Message or MessagePart object.
     * @param messagePackage The current unpackaged message state.
     * @return True if the checks should be performed, false otherwise.
     */
    protected boolean shouldPerformSecurityCheck(Message message, UnpackagedMessageState messagePackage) 
    {
        // With either argument null the checks are skipped rather than failing.
        if (messagePackage == null || message == null)
        {
            return false;
        }
        // A listed protocol exempts the message, and so does any oftp.scx.MessageType metadata
        // even under another protocol. A null protocol does not exempt it.
        String msgType = messagePackage.getMessagingProtocol();
        
        //check messaging protocol
        if (
            "RAW".equals(msgType)      || 
            "ebXML".equals(msgType)    ||
            "Oftp_1_3".equals(msgType) ||
            message.getMetadata("oftp.scx.MessageType") != null ||
            "X420".equals(msgType) ||
            "X435".equals(msgType) ||
            "PeSIT".equals(msgType)
            )
        {
            return false;
        }
        
        //if sponsored or local party, then do not check sign
        Party sender = null;
        // A message without a sender party is still checked. Only a sponsored or local sender
        // exempts it.
        if (message.getSenderParty() != null){
        	sender = message.getSenderParty();
        	if (sender.isSponsored() || sender.isLocal()){
        		return false;
        	}
        }
        
        return true;
    }
}
