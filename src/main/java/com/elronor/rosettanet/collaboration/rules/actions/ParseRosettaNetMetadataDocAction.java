package com.elronor.rosettanet.collaboration.rules.actions;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.parsers.Parser;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.collaboration.rules.actions.Action;
import com.elronor.collaboration.rules.actions.ActionException;
import com.elronor.rosettanet.collaboration.metadatadoc.RosettaNetMetadataDocParser;
import com.elronor.webservices.collaboration.rules.actions.ParseMetadataDocAction;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * This class defines how RosettaNet metadata documents are parsed and their
 * results put into a message context for further processing.  It relies on the
 * parent ParseMetadataDocAction for most of the metadata doc parsing logic, and
 * simply uses the RosettaNetMetadataDocParser class implementation to do the
 * actual parsing.
 */
@Entity
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
public class ParseRosettaNetMetadataDocAction
        extends ParseMetadataDocAction
        implements PersistenceCapable, Externalizable
{
    /**
     * Default constructor.
     */
    public ParseRosettaNetMetadataDocAction()
    {
        // A public no-argument constructor is needed because this class is Externalizable, and
        // because OpenJPA's pcNewInstance and static registration create instances this way.
        super();
    }

    /**
     * Delegates the work to the parent action.
     * 
     * @param mc The message context for the message being processed
     * @return MessageContext[] The processed message contexts
     * @throws ActionException If an error occurs during processing
     */
    protected MessageContext[] doAction(MessageContext mc)
            throws ActionException
    {
        // call the parent object's action
        return super.doAction(mc);

    }
    
    /** 
     * Returns an instance of the RosettaNetMetadataDocParser to use in creating
     * metadata contexts to process.
     * 
     * @return Parser The parser to use in processing the metadata document
     */ 
    protected Parser createParser()
    {
        // A new parser is created on every call, so no parser state is shared between calls.
        return new RosettaNetMetadataDocParser();
    }

    /**
     * Copies the parsed RosettaNet metadata values into the message of the
     * root context.
     */ 
    protected void populateRootContext(MessageContext mc, Map metaDataMap)
            throws ActionException
    {

        // parse the metadata information from the element
        Message mmd = mc.getMessage();

        // Get a reference to the Party Manager.
        PartyManager partyManager = PartyManagerFactory.getPartyManager();

        // Set party information.
        setToParty(partyManager, mmd, metaDataMap);
        // Runs after setToParty, so a receiver lookup failure stops processing before any sender
        // fields are set.
        setFromParty(partyManager, mmd, metaDataMap);

        // Set header information.
        setBusinessActivityIdentifier(mmd, metaDataMap);
        setGlobalBusinessActionCode(mmd, metaDataMap);
        setGlobalUsageCode(mmd, metaDataMap);
        setPipCode(mmd, metaDataMap);
        setPipVersion(mmd, metaDataMap);
        setPipInstanceId(mmd, metaDataMap);
        setInitiatingRoutingId(mmd, metaDataMap);

        // Payload related info.
        setDocumentType(mmd, metaDataMap);
        setGlobalDocumentFunctionCode(mmd, metaDataMap);
        setServiceContentMessageStandard(mmd, metaDataMap);
        setServiceContentStandardVersion(mmd, metaDataMap);

        // Misc.
        setProprietaryReferenceIdentifier(mmd, metaDataMap);
        setInReplyToTrackingId(mmd, metaDataMap);
    }


    /**
     * Sets all the "to" party information for the passed in <code>Message</code>
     * object with information from the passed in metadata map. Optional values
     * that are missing or blank are not set.
     * 
     * @param partyManager
     *            The party manager instance to use for finding the to party
     * @param mmd
     *            The <code>Message</code> object to set the to party information on
     * @param metaDataMap
     *            The metadata map that the tag values will be pulled from
     * @exception ActionException
     *                Thrown if the to party cannot be found
     */
    private void setToParty( final PartyManager partyManager,  final Message mmd, final Map metaDataMap)
        throws ActionException
    {
        // Get the name type and the name value that would lead to uniquely 
        // identify the receiver of the document.
        String routingId = (String) metaDataMap.get(
            "ReceiverRoutingId");

        // A missing or blank receiver routing id skips the lookup entirely. The receiver routing
        // id and party id then stay unset, and no error is raised.
        if (!StringUtil.isNullEmptyOrBlank(routingId))
        {

            RoutingId toRoutingId = new RoutingId((String) metaDataMap
                    .get("ReceiverRoutingIdType"),
                                       routingId);

            // The routing id is stored on the message before the lookup, so it is already set if
            // the lookup then fails.
            mmd.setReceiverRoutingId(toRoutingId);
            try
            {
                Party toParty = partyManager.getPartyByRoutingId(toRoutingId);

                // A routing id that matches no party is an error, unlike a routing id that is
                // absent.
                if (toParty == null) {
                    throw new ActionException("Could not find to party for routing id: " + toRoutingId);
                }

                mmd.setReceiverPartyId(toParty.getId());

            }
            catch (PartyManagerException pme)
            {
                // Lookup failures are rethrown as ActionException with the original cause kept.
                throw new ActionException("Error finding to party", pme);
            }

        }

        String toRole = (String) metaDataMap.get("ToRole");
        if (!StringUtil.isNullEmptyOrBlank(toRole)) {
            mmd.setMetadata("ToRole", toRole);
        }

        // ToService is copied even when absent or blank, unlike the optional values around it.
        mmd.setMetadata("ToService",
                (String) metaDataMap.get("ToService"));

        String toLocationId = (String) metaDataMap
                .get("ToLocationId");
        if (!StringUtil.isNullEmptyOrBlank(toLocationId)) {
            mmd.setMetadata("ToLocationId", toLocationId);
        }

        String toClassificationCode = (String) metaDataMap
                .get("ToGlobalPartnerClassificationCode");
        if (!StringUtil.isNullEmptyOrBlank(toClassificationCode)) {
            mmd.setMetadata("ToGlobalPartnerClassificationCode",
                         toClassificationCode);
        }

    }

    /**
     * Sets all the "from" party information for the passed in Message object
     * with information from the passed in metadata map. Optional values that
     * are missing or blank are not set.
     * 
     * @param partyManager
     *          The party manager instance to use for finding the from party
     * @param mmd
     *          The <code>Message</code> object to set the from party information on
     * @param metaDataMap
     *          The metadata map that the tag values will be pulled from
     * @exception ActionException
     *                Thrown if the from party cannot be found
     */
    private void setFromParty( final PartyManager partyManager,  final Message mmd, final Map metaDataMap)
        throws ActionException
    {

        // Get the name type and the name value that would lead to uniquely 
        // identify the sender of the document.
        String routingId = (String) metaDataMap.get(
            "SenderRoutingId");

        // Same rule as the receiver: with no sender routing id, no party lookup is done and no
        // error is raised.
        if (!StringUtil.isNullEmptyOrBlank(routingId))
        {

            RoutingId fromRoutingId = new RoutingId((String) metaDataMap.get(
                "SenderRoutingIdType"),
                routingId);


            mmd.setSenderRoutingId(fromRoutingId);

            try
            {
                Party fromParty = partyManager.getPartyByRoutingId(fromRoutingId);

                if (fromParty == null) {
                    // This message shows only the id value, while the receiver's message shows the
                    // whole RoutingId.
                    throw new ActionException("Could not find from party for routing id: " + routingId);
                }

                mmd.setSenderPartyId(fromParty.getId());

            }
            catch (PartyManagerException pme)
            {
                throw new ActionException("Error finding from party", pme);
            }


        }

        // Set the from role.
        String fromRole = (String) metaDataMap.get("FromRole");
        if (!StringUtil.isNullEmptyOrBlank(fromRole))
        {
            mmd.setMetadata("FromRole", fromRole);
        }

        // Set the from service.
        mmd.setMetadata("FromService",
                (String) metaDataMap.get("FromService"));

        // Set the from location Id (optional).
        String fromLocationId = (String) metaDataMap
                .get("FromLocationId");
        if (!StringUtil.isNullEmptyOrBlank(fromLocationId))
        {
            mmd.setMetadata("FromLocationId", fromLocationId);
        }

        // Set the from classification code (optional).
        String fromClassificationCode = (String) metaDataMap
                .get("FromGlobalPartnerClassificationCode");
        if (!StringUtil.isNullEmptyOrBlank(fromClassificationCode))
        {
            mmd.setMetadata("FromGlobalPartnerClassificationCode",
                    fromClassificationCode);
        }
    }

    /** 
     * Sets the business activity identifier into the message context based on
     * the value in the metadata document.
     * 
     * @param mmd The message metadata the identifier will be defined for
     * @param metaDataMap The document map to pull the elements identifier from
     */ 
    private void setBusinessActivityIdentifier( final Message mmd,  final Map metaDataMap)
    {
        // Copied as is, with no check for a missing or blank value.
        mmd.setMetadata("BusinessActivityIdentifier",
            (String) metaDataMap.get("BusinessActivityIdentifier"));
    }

    /** 
     * Sets the global business action code into the message context based on
     * the document value.
     * 
     * @param mmd The message metadata the code will be defined for
     * @param metaDataMap The document map to pull the elements code from
     */ 
    private void setGlobalBusinessActionCode( final Message mmd,  final Map metaDataMap)
    {
        // Copied as is, with no check for a missing or blank value.
        mmd.setMetadata("GlobalBusinessActionCode",
            (String) metaDataMap.get("GlobalBusinessActionCode"));
    }

    /** 
     * Sets the global usage code into the message context based on the
     * document value.
     * 
     * @param mmd The message metadata the code will be defined for
     * @param metaDataMap The document map to pull the elements code from
     */ 
    private void setGlobalUsageCode( final Message mmd, final Map metaDataMap)
    {
        // Copied as is, with no check for a missing or blank value.
        mmd.setMetadata("GlobalUsageCode",
            (String) metaDataMap.get("GlobalUsageCode"));
    }

    /** 
     * Sets the PIP code into the message context based on the document value.
     * 
     * @param mmd The message metadata the code will be defined for
     * @param metaDataMap The document map to pull the elements code from
     */ 
    private void setPipCode( final Message mmd,  final Map metaDataMap)
    {
        // Copied as is, with no check for a missing or blank value.
        mmd.setMetadata("PipCode", (String) metaDataMap
                .get("PipCode"));
    }

    /** 
     * Sets the PIP instance id into the message context based on the document
     * value. If the value isn't specified does nothing.
     * 
     * @param mmd The message metadata the instance id will be defined for
     * @param metaDataMap The document map to pull the elements instance id from
     */ 
    private void setPipInstanceId( final Message mmd, final Map metaDataMap)
    {
        String pipInstanceId = (String) metaDataMap
                .get("PipInstanceId");
        if (!StringUtil.isNullEmptyOrBlank(pipInstanceId))
        {
            mmd.setMetadata("PipInstanceId", pipInstanceId);
        }
    }

    /** 
     * Sets the version into the message context based on the document version.
     * 
     * @param mmd The message metadata the version will be defined for
     * @param metaDataMap The document map to pull the elements version from
     */ 
    private void setPipVersion( final Message mmd, final Map metaDataMap)
    {
        // Copied as is, with no check for a missing or blank value.
        mmd.setMetadata("PipVersion",
            (String) metaDataMap.get("PipVersion"));
    }

    /** 
     * Sets the initiating routing id into the message context based on the
     * document value. If no value is present in the document does nothing.
     * 
     * @param mmd The message metadata the id will be defined for
     * @param metaDataMap The document map to pull the elements id from
     */ 
    private void setInitiatingRoutingId( final Message mmd,  final Map metaDataMap)
    {
        String initiatingRoutingId = (String) metaDataMap
                .get("InitiatingRoutingId");
        if (!StringUtil.isNullEmptyOrBlank(initiatingRoutingId))
        {
            // InitiatingRoutingIdKnown is copied only when InitiatingRoutingId is present. Its own
            // value is not checked for blank.
            mmd.setMetadata("InitiatingRoutingIdKnown",
                    (String) metaDataMap.get("InitiatingRoutingIdKnown"));
            mmd.setMetadata("InitiatingRoutingId",
                    initiatingRoutingId);
        }
        // The location id is handled separately and is copied even when no initiating routing id
        // is present.
        String initiatingLocationId = (String) metaDataMap
                .get("InitiatingLocationId");
        if (!StringUtil.isNullEmptyOrBlank(initiatingLocationId))
        {
            mmd.setMetadata("InitiatingLocationId",
                    initiatingLocationId);
        }
    }

    /** 
     * Sets the type of document into the message context based on the document
     * value.
     * 
     * @param mmd The message metadata the type will be defined for
     * @param metaDataMap The document map to pull the elements type from
     */ 
    private void setDocumentType( final Message mmd, final Map metaDataMap)
    {
        // Copied as is, with no check for a missing or blank value.
        mmd.setMetadata("ServiceContentDocType",
            (String) metaDataMap.get("ServiceContentDocType"));
    }

    /** 
     * Sets the global document function code into the message context based on
     * the document value.
     * 
     * @param mmd The message metadata the code will be defined for
     * @param metaDataMap The document map to pull the elements code from
     */ 
    private void setGlobalDocumentFunctionCode( final Message mmd,  final Map metaDataMap)
    {
        String globalDocumentFunctionCode = (String) metaDataMap
                .get("GlobalDocumentFunctionCode");
        if (!StringUtil.isNullEmptyOrBlank(globalDocumentFunctionCode))
        {
            mmd.setMetadata("GlobalDocumentFunctionCode",
                    globalDocumentFunctionCode);
        }
    }

    /** 
     * Sets the content version into the message context based on the document
     * version.
     * 
     * @param mmd The message metadata the version will be defined for
     * @param metaDataMap The document map to pull the elements version from
     */ 
    private void setServiceContentStandardVersion( final Message mmd, final Map metaDataMap)
    {
        String standardVersion = (String) metaDataMap
                .get("ServiceContentStandardVersion");
        if (!StringUtil.isNullEmptyOrBlank(standardVersion))
        {
            mmd
                    .setMetadata("ServiceContentStandardVersion",
                            standardVersion);
        }
    }

    /** 
     * Sets the message standard used by the content into the message context
     * based on the document value.
     * 
     * @param mmd The message metadata the standard will be defined for
     * @param metaDataMap The document map to pull the elements standard from
     */ 
    private void setServiceContentMessageStandard( final Message mmd,  final Map metaDataMap)
    {
        String contentMessageStandard = (String) metaDataMap
                .get("ServiceContentMessageStandard");
        if (!StringUtil.isNullEmptyOrBlank(contentMessageStandard))
        {
            mmd.setMetadata("ServiceContentMessageStandard",
                    contentMessageStandard);
        }
    }

    /** 
     * Sets the proprietary reference identifier into the message context based
     * on the document value. If the document value isn't specified does
     * nothing.
     * 
     * @param mmd The message metadata the reference will be defined for
     * @param metaDataMap The document map to pull the reference from
     */ 
    private void setProprietaryReferenceIdentifier( final Message mmd,  final Map metaDataMap)
    {
        String proprietaryRefId = (String) metaDataMap
                .get("ProprietaryReferenceIdentifier");
        if (!StringUtil.isNullEmptyOrBlank(proprietaryRefId))
        {
            mmd.setMetadata("ProprietaryReferenceIdentifier",
                    proprietaryRefId);
        }
    }

    /** 
     * Sets the in-reply-to tracking id into the message context based on the
     * document value. If the value isn't specified does nothing.
     * 
     * @param mmd The message metadata the tracking id will be defined for
     * @param metaDataMap The document map to pull the elements tracking id from
     */ 
    private void setInReplyToTrackingId( final Message mmd, final Map metaDataMap)
    {
        String inReplyToTrackingId = (String) metaDataMap
                .get("InReplyToTrackingId");
        if (!StringUtil.isNullEmptyOrBlank(inReplyToTrackingId))
        {
            mmd.setMetadata("InReplyToTrackingId",
                    inReplyToTrackingId);
        }
    }

    /**
     * Overrides superclass to copy this class's state into another instance.
     * 
     * @param target The object to copy this instance's state into
     */
    public void copyInto(Object target) {
        // Nothing is added to the superclass copy, because this class declares no fields.
        super.copyInto(target);
    }

    /**
     * Overrides superclass to create and return a new instance of 
     * <code>ParseRosettaNetMetadataDocAction</code>
     * 
     * @return The new instance of this class
     */
    public Object copy() {
        ParseRosettaNetMetadataDocAction copy = new ParseRosettaNetMetadataDocAction();
        // This class holds no fields of its own, so the copy carries only state copied by the
        // superclass.
        copyInto(copy);
        return copy;
    }
    
    public int pcGetEnhancementContractVersion() {
        // Tells OpenJPA which enhancement contract these pc methods follow.
        return 2;
    }
    @SuppressWarnings("unchecked")

    private static Class[] pcFieldTypes ;
    @SuppressWarnings("unchecked")

    private static byte[] pcFieldFlags ;
    private static String[] pcFieldNames ;
    protected transient boolean pcVersionInit ;
    private static Class pcPCSuperclass ;
    private static int pcInheritedFieldCount ;

    static Class actionClass ;
    static Class parseRosettaNetMetadataDocActionClass ;

    static {
            // The inherited field count comes from Action, not from the direct parent. The empty
            // name, type and flag arrays mean this class adds no persistent fields of its own.
            pcInheritedFieldCount = Action.pcGetManagedFieldCount();
            pcFieldNames = new String[] { };
            pcFieldTypes = new Class[] { };
            pcFieldFlags = new byte[] { };
            // Registers this class with OpenJPA under the alias
            // "ParseRosettaNetMetadataDocAction". Action is given as the persistent superclass,
            // and a prototype instance is built during static init. Class objects are looked up
            // once and cached in the static fields.
            PCRegistry.register(parseRosettaNetMetadataDocActionClass != null ? parseRosettaNetMetadataDocActionClass : (parseRosettaNetMetadataDocActionClass = loadClass("com.elronor.rosettanet.collaboration.rules.actions.ParseRosettaNetMetadataDocAction")), 
                    pcFieldNames, 
                    pcFieldTypes, 
                    pcFieldFlags, 
                    pcPCSuperclass = (actionClass != null ? actionClass : (actionClass = loadClass("com.elronor.collaboration.rules.actions.Action"))), 
                    "ParseRosettaNetMetadataDocAction", 
                    new ParseRosettaNetMetadataDocAction());
    }

    static Class loadClass (String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException _e) {
                    // A missing class becomes an Error rather than a checked exception, so the
                    // static initializer fails and the class cannot be used.
                    throw new NoClassDefFoundError (_e.getMessage());
        }
    }

    protected void pcClearFields () {
            super.pcClearFields ();
    }

    public PersistenceCapable pcNewInstance (StateManager sm, Object obj, boolean clear) {
            ParseRosettaNetMetadataDocAction result = new ParseRosettaNetMetadataDocAction ();
            // Clearing resets the managed fields to their defaults before the state manager is
            // attached.
            if (clear){
                    result.pcClearFields();
            }
            result.pcStateManager = sm;
            // Unlike the two-argument form, this also fills the key fields from the given object
            // id.
            result.pcCopyKeyFieldsFromObjectId(obj);
            return result;
    }

    public PersistenceCapable pcNewInstance (StateManager sm, boolean clear) {
            ParseRosettaNetMetadataDocAction result = new ParseRosettaNetMetadataDocAction ();
            if (clear){
                    result.pcClearFields();
            }
            result.pcStateManager = sm;
            return result;
    }

    protected static int pcGetManagedFieldCount () {
            // Zero own managed fields, so the count is exactly Action's.
            return 0 + Action.pcGetManagedFieldCount();
    }

    public void pcReplaceField (int index) {
            // Only inherited indexes are valid here, and they go to the superclass. For example,
            // if Action manages 5 fields, index 4 goes to super and index 5 throws, because this
            // class owns none.
            int i = index - pcInheritedFieldCount;
            if (i < 0) {
                    super.pcReplaceField(index);
                    return;
            }
            throw new IllegalArgumentException ();
    }

    public void pcReplaceFields (int[] indices) {
            // Each index is checked one at a time, so an invalid index throws after the earlier
            // ones have been applied.
            for (int i = 0; i < indices.length; i++) {
                    pcReplaceField(indices[i]);
            }
    }

    public void pcProvideField (int index) {
            // Same rule as pcReplaceField: any index at or above the inherited count throws
            // IllegalArgumentException.
            int i = index - pcInheritedFieldCount;
            if (i < 0) {
                    super.pcProvideField(index);
                    return;
            }
            throw new IllegalArgumentException ();
    }

    public void pcProvideFields (int[] indices) {
            for (int i = 0; i < indices.length; i++) {
                    pcProvideField(indices[i]);
            }
    }

    protected void pcCopyField (ParseRosettaNetMetadataDocAction other, int index) {
            // Same rule for copying: inherited indexes go to super, and all others are rejected.
            int i = index - pcInheritedFieldCount;
            if (i < 0) {
                    super.pcCopyField(other, index);
                    return;
            }
            throw new IllegalArgumentException ();
    }

    public void pcCopyFields (Object other, int[] indices) {
            ParseRosettaNetMetadataDocAction o = (ParseRosettaNetMetadataDocAction) other;
            // Both instances must share one state manager, and it must not be null. A mismatch
            // throws IllegalArgumentException before the null check runs. A target that is not
            // this class fails the cast.
            if (o.pcStateManager != pcStateManager) {
                    throw new IllegalArgumentException ();
            }
            if (pcStateManager == null) {
                    throw new IllegalStateException ();
            }
            // Fields are copied in the order given. An invalid index stops the loop after the
            // earlier fields are copied.
            for (int i = 0; i < indices.length; i++) {
                    pcCopyField(o, indices[i]);
            }
    }

    /**
     * The read order must match writeExternal exactly: unmanaged state, detached state, state
     * manager, jpaId, jpaVersion, updateTimestamp.
     */
    public void readExternal (java.io.ObjectInput in)
            throws java.io.IOException, java.lang.ClassNotFoundException {
            pcReadUnmanaged(in);
            pcSetDetachedState(in.readObject());
            pcReplaceStateManager((StateManager) in.readObject());
            jpaId = in.readLong();
            jpaVersion = in.readInt();
            updateTimestamp = in.readLong();
    }

    protected void pcReadUnmanaged (java.io.ObjectInput in)
            throws java.io.IOException, java.lang.ClassNotFoundException {
            super.pcReadUnmanaged (in);
    }

    public void writeExternal (java.io.ObjectOutput out)
            throws java.io.IOException {
            pcWriteUnmanaged(out);
            // When the state manager writes the detached form itself, the method returns and the
            // id, version and timestamp are not written here.
            if (pcStateManager != null) {
                    if (pcStateManager.writeDetached(out)) {
                            return;
                    }
            }
            else {
                    // With no state manager, the detached state is written followed by a null
                    // placeholder. This matches the two readObject calls in readExternal.
                    out.writeObject(pcGetDetachedState());
                    out.writeObject(null);
            }
            out.writeLong(jpaId);
            out.writeInt(jpaVersion);
            out.writeLong(updateTimestamp);
    }

    protected void pcWriteUnmanaged (java.io.ObjectOutput out)
            throws java.io.IOException {
            super.pcWriteUnmanaged (out);
    }
}
