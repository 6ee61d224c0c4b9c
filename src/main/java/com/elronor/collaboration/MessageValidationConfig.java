/*
 * Reads and writes the per-party set of message validation check actions kept in the shared action
 * tree. create finds or adds the party's node under the "MessageValidation" node, then sorts each
 * action on it into a typed field by its class, converting the old duplicate-check class into the
 * new one. Each getter builds and stores a default action the first time its field is null, so the
 * do... queries always have an object to ask. addActions writes back one action of each of the
 * eight kinds in a fixed order, and save wraps that in the ActionManager's fetch-for-update,
 * update and release calls.
 */
package com.elronor.collaboration;

import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.collaboration.rules.ActionManager;
import com.elronor.collaboration.rules.ActionNode;
import com.elronor.collaboration.rules.CompareOperator;
import com.elronor.collaboration.rules.MetadataOperand;
import com.elronor.collaboration.rules.Operation;
import com.elronor.collaboration.rules.SelectionCriteria;
import com.elronor.collaboration.rules.ValueOperand;
import com.elronor.collaboration.rules.actions.Action;
import com.elronor.collaboration.rules.actions.DuplicateMessageCheckAction;
import com.elronor.collaboration.rules.actions.MessageAS4DuplicateCheckAction;
import com.elronor.collaboration.rules.actions.MessageCXMLSharedSecretCheckAction;
import com.elronor.collaboration.rules.actions.MessageDuplicateCheckAction;
import com.elronor.collaboration.rules.actions.MessageEncryptedCheckAction;
import com.elronor.collaboration.rules.actions.MessageSOAPFaultCheckAction;
import com.elronor.collaboration.rules.actions.MessageSignAuthenticationCheckAction;
import com.elronor.collaboration.rules.actions.MessageSignedCheckAction;
import com.elronor.collaboration.rules.actions.MessageUsernameTokenCheckAction;

public class MessageValidationConfig
{
    /**
     * Names the party's child node under "MessageValidation" and is the value its selection
     * criteria compare with ReceiverPartyId metadata; the constructor rejects null.
     */
    String partyId;
    /**
     * Each check field stays null after create when the node held no action of that class, until
     * its getter supplies a default.
     */
    MessageDuplicateCheckAction dupCheck;
    MessageAS4DuplicateCheckAction dupAS4Check;
    MessageSignedCheckAction signedCheck;
    MessageEncryptedCheckAction encryptCheck;
    MessageUsernameTokenCheckAction usernameTokenCheck;
    MessageSignAuthenticationCheckAction signAuthenticationTokenCheck;
    MessageCXMLSharedSecretCheckAction cXMLSharedSecretCheck;
    MessageSOAPFaultCheckAction soapFaultCheck;
    /**
     * Set by create when at least one of the eight kinds was missing from the node; addActions
     * clears it because it writes all eight.
     */
    boolean upgradeNeeded = false;

    /**
     * Private, so instances come only from create, which always ties them to a node for the party.
     */
    private MessageValidationConfig( String partyId )
    {
        if( partyId == null )
        {
            throw new IllegalArgumentException( "PartyId cannot be null." );
        }
        this.partyId = partyId;
    }

    public static MessageValidationConfig create( String partyId )
    {
        // Uses the ActionManager's current tree; looking up the node may add a new child for
        // partyId to that tree object in memory.
        return create( partyId, ActionManager.getInstance().getActionTree() );
    }

    public static MessageValidationConfig create( String partyId, ActionNode actionTree )
    {
        MessageValidationConfig messageValidationConfig = new MessageValidationConfig( partyId );
        // A party with no node gets a fresh one with no actions, so every field stays null and
        // upgradeNeeded comes out true.
        ActionNode messageValidation = getMessageValidationNode( actionTree, partyId );

        // If two actions on the node share a class, the later one wins, since each match
        // overwrites the field.
        for( int i = 0; i < messageValidation.getActionCount(); i++ )
        {
            Action action = messageValidation.getAction( i );
            // This test is separate from the else-if chain below, so the chain is still evaluated
            // for the same action and sets at most one of the other fields.
            if( action instanceof MessageDuplicateCheckAction )
            {
                messageValidationConfig.dupCheck = (MessageDuplicateCheckAction) action;
            }
            if( action instanceof MessageAS4DuplicateCheckAction )
            {
                messageValidationConfig.dupAS4Check = (MessageAS4DuplicateCheckAction) action;
            }
            else if( action instanceof MessageSignedCheckAction )
            {
                messageValidationConfig.signedCheck = (MessageSignedCheckAction) action;
            }
            else if( action instanceof MessageEncryptedCheckAction )
            {
                messageValidationConfig.encryptCheck = (MessageEncryptedCheckAction) action;
            }
            else if( action instanceof MessageUsernameTokenCheckAction )
            {
                messageValidationConfig.usernameTokenCheck = (MessageUsernameTokenCheckAction) action;
            }
            else if( action instanceof MessageSignAuthenticationCheckAction )
            {
                messageValidationConfig.signAuthenticationTokenCheck = (MessageSignAuthenticationCheckAction) action;
            }
            else if( action instanceof MessageSOAPFaultCheckAction )
            {
                messageValidationConfig.soapFaultCheck = (MessageSOAPFaultCheckAction) action;
            }
            else if( action instanceof MessageCXMLSharedSecretCheckAction )
            {
                messageValidationConfig.cXMLSharedSecretCheck = (MessageCXMLSharedSecretCheckAction) action;
            }
            else if( action instanceof DuplicateMessageCheckAction )
            {
                // An old-style DuplicateMessageCheckAction is upgraded to the new class.
                messageValidationConfig.dupCheck = upgradeOldDupCheck( (DuplicateMessageCheckAction) action );
            }

        }

        // Flag for upgrade if:
        //  - the new object is not present at all...
        messageValidationConfig.upgradeNeeded =  messageValidationConfig.dupCheck == null        ||
                                            messageValidationConfig.dupAS4Check == null        ||
                                            messageValidationConfig.signedCheck == null        ||
                                            messageValidationConfig.encryptCheck == null       ||
                                            messageValidationConfig.usernameTokenCheck == null ||
                                            messageValidationConfig.signAuthenticationTokenCheck == null ||
                                            messageValidationConfig.cXMLSharedSecretCheck == null ||
                                            messageValidationConfig.soapFaultCheck == null;

        // Fields left null here are not filled in until a getter, a do... method or addActions
        // runs.
        return messageValidationConfig;
    }


    /**
     * Handle the case where the old duplicate message check action exists.
     * Upgrade and preserve its state to the new class.
     *
     * @param a_pDuplicateMessageCheckAction old dupcheck object.
     * @return new dupcheck object.
     */
    private static MessageDuplicateCheckAction upgradeOldDupCheck( DuplicateMessageCheckAction a_pDuplicateMessageCheckAction )
    {
        // Only the default-check flag and the exception party id strings are handed to the new
        // action.
        MessageDuplicateCheckAction pReturnValue = new MessageDuplicateCheckAction( a_pDuplicateMessageCheckAction.isDefaultCheck() );
        pReturnValue.addAllExceptionPartyIds( a_pDuplicateMessageCheckAction.getExceptionPartyIdStrings() );

        return pReturnValue;
    }

    /**
     * The do... methods go through the getters, so asking about a missing kind creates and stores
     * its default action, which addActions will later write out.
     */
    public boolean doDuplicateCheck()
    {
        return getDupCheck().isEnableCheck();
    }

    public boolean doDuplicateAS4Check()
    {
        return getDupAS4Check().isEnableCheck();
    }

    public boolean doSigningCheck()
    {
        return getSigningCheck().isEnableCheck();
    }

    public boolean doEncryptionCheck()
    {
        return getEncryptionCheck().isEnableCheck();
    }

    public boolean doUsernameTokenCheck()
    {
        return getUsernameTokenCheck().isEnableCheck();
    }

    /**
     * Reports the username token check's digest setting, not whether that check is on.
     */
    public boolean doUsernameTokenCheckDigest()
    {
        return getUsernameTokenCheck().isUsernameTokenDigest();
    }

    public boolean doSignAuthenticationCheck()
    {
        return getSignAuthenticationCheck().isEnableCheck();
    }

    public boolean doSoapFaultCheck()
    {
        return getSoapFaultCheck().isEnableCheck();
    }

    public boolean doCXMLSharedSecretCheck()
    {
        return getCXMLSharedSecretCheck().isEnableCheck();
    }

    public MessageDuplicateCheckAction getDupCheck()
    {
        if( dupCheck == null )
        {
            // This constructor argument is the same flag that upgradeOldDupCheck fills from
            // isDefaultCheck; here it is true only when messaging profiles are disabled at the
            // moment of the first call.
            dupCheck = new MessageDuplicateCheckAction( !MessagingProfilesApi.areMessagingProfilesEnabled() );
        }
        return dupCheck;
    }

    public MessageAS4DuplicateCheckAction getDupAS4Check()
    {
        if( dupAS4Check == null )
        {
            // Defaults pass true for the AS4 duplicate, encryption and signing checks, and false
            // for the username token, sign authentication, cXML shared secret and SOAP fault
            // checks.
            dupAS4Check = new MessageAS4DuplicateCheckAction( true );
        }
        return dupAS4Check;
    }

    public MessageEncryptedCheckAction getEncryptionCheck()
    {
        if( encryptCheck == null )
        {
            encryptCheck = new MessageEncryptedCheckAction( true );
        }
        return encryptCheck;
    }

    public MessageSignedCheckAction getSigningCheck()
    {
        if( signedCheck == null )
        {
            signedCheck = new MessageSignedCheckAction( true );
        }
        return signedCheck;
    }

    public MessageUsernameTokenCheckAction getUsernameTokenCheck()
    {
        if( usernameTokenCheck == null )
        {
            usernameTokenCheck = new MessageUsernameTokenCheckAction( false );
        }
        return usernameTokenCheck;
    }

    public MessageSignAuthenticationCheckAction getSignAuthenticationCheck()
    {
        if( signAuthenticationTokenCheck == null )
        {
            signAuthenticationTokenCheck = new MessageSignAuthenticationCheckAction( false );
        }
        return signAuthenticationTokenCheck;
    }

    public MessageCXMLSharedSecretCheckAction getCXMLSharedSecretCheck()
    {
        if( cXMLSharedSecretCheck == null )
        {
            cXMLSharedSecretCheck = new MessageCXMLSharedSecretCheckAction( false );
        }
        return cXMLSharedSecretCheck;
    }

    public MessageSOAPFaultCheckAction getSoapFaultCheck()
    {
        if( soapFaultCheck == null )
        {
            soapFaultCheck = new MessageSOAPFaultCheckAction( false );
        }
        return soapFaultCheck;
    }

    public String getPartyId()
    {
        return partyId;
    }

    public void save()
    {
        // The tree is fetched for update, so it is handed back either through updateActionTree or,
        // when anything throws, through releaseActionTree.
        ActionNode tree = ActionManager.getInstance().getActionTreeForUpdate();
        try
        {
            addActions( tree );
            ActionManager.getInstance().updateActionTree( tree );
        }
        catch( Exception ex )
        {
            // The exception ends here once the tree is released, so save returns normally either
            // way.
            ActionManager.getInstance().releaseActionTree( tree );
        }
    }

    public void addActions( ActionNode actionTree )
    {
        // Creates the party node in this tree if it is absent, so addActions also works for a
        // party that had no node.
        ActionNode messageValidation = getMessageValidationNode( actionTree, partyId );
        // Clearing first drops actions of any other class, leaving exactly eight actions in this
        // order; an upgraded old duplicate check is written back as the new class.
        messageValidation.removeAllActions();
        messageValidation.addAction( getDupCheck() );
        messageValidation.addAction( getDupAS4Check() );
        messageValidation.addAction( getSigningCheck() );
        messageValidation.addAction( getEncryptionCheck() );
        messageValidation.addAction( getUsernameTokenCheck() );
        messageValidation.addAction( getSignAuthenticationCheck() );
        messageValidation.addAction( getCXMLSharedSecretCheck() );
        messageValidation.addAction( getSoapFaultCheck() );
        // Cleared even though the tree passed in is not stored here; storing it is the caller's
        // job, as save does.
        upgradeNeeded = false;
    }

    public boolean isUpgradeNeeded()
    {
        return upgradeNeeded;
    }


    /**
     * Gets the action node for message validation.
     *
     * @param actionTree  this is the tree whose Message Validation nodes will be searched and the MessageValidationNode returned.
     * @param partyId this is used create the ActionNode if it does not exist yet.
     * @return the existing or newly created action node to store Message Validation action (arguments) information.
     */
    public static ActionNode getMessageValidationNode( ActionNode actionTree, String partyId )
    {
        ActionNode node;

        // The tree must already hold a "MessageValidation" node; if this lookup returns null, the
        // next call throws a NullPointerException.
        ActionNode  msgNodeRoot = (ActionNode) actionTree.findFirstNode( "MessageValidation" );
        node  = (ActionNode) msgNodeRoot.findFirstNode( partyId );

        if ( node == null )
        {
            // The child node is named by the party id, which is how later lookups and
            // removeMessageValidationNode find it again.
            node = new ActionNode(partyId);
            // The new node selects messages by receiver; for partyId "P1" the criteria read
            // ReceiverPartyId EQUALS "P1".
            SelectionCriteria criteria = new CompareOperator(Operation.EQUALS,
                                                new MetadataOperand("ReceiverPartyId"),
                                                new ValueOperand(partyId));

            node.setSelectionCriteria(criteria);
            // The node is added to the tree object only; it persists only when the tree is passed
            // to updateActionTree, as save does.
            msgNodeRoot.addChildNode(node);
        }

        return node;
    }


    /**
     * Removes any existing action node for message validation under the MessageValidation.
     * Will attempt to find a node with a name of partyId and if found deletes it.
     *
     * @param actionTree  this is the tree whose Message Validation nodes will be searched.
     * @param partyId this is used to find the Party Id under the parent MessageValidation node.
     * @return true if the Party Id was found and deleted, false if not found.
     */
    public static boolean removeMessageValidationNode( ActionNode actionTree, String partyId )
    {
        // Returns false, leaving the tree unchanged, when the party has no node.
        boolean removed = false;


        ActionNode  msgNodeRoot = (ActionNode) actionTree.findFirstNode( "MessageValidation" );
        ActionNode  node = (ActionNode) msgNodeRoot.findFirstNode( partyId );

        if ( node != null )
        {
            // Only the first node found with this name is removed.
            node.removeSelf();
            removed = true;
        }

        return removed;
    }
}
