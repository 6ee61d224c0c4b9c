/*
 * Copies ebXML message metadata, parsed by the parser this action creates, onto the message held
 * in the rule context and onto each payload message. populateRootContext hands the parsed map to a
 * chain of setters, each reading a few keys and copying only the values that are present; most
 * string values must also be non-blank, and Boolean flags are stored as their text. createPayload
 * adds schema, description and part-property metadata to every payload message built by the
 * superclass. The remaining members implement OpenJPA's PersistenceCapable and Java's
 * Externalizable contracts, adding no persistent fields of their own and passing inherited field
 * indexes to the superclass.
 */
package com.elronor.webservices.collaboration.rules.actions;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageHelper;
import com.elronor.collaboration.genericdocument.Payload;
import com.elronor.collaboration.parsers.Parser;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.webservices.collaboration.metadatadoc.ebxml.Description;
import com.elronor.webservices.collaboration.metadatadoc.ebxml.EbxmlMsgMetadataDocParser;
import com.elronor.webservices.collaboration.metadatadoc.ebxml.EbxmlPayload;
import com.elronor.webservices.collaboration.metadatadoc.ebxml.Property;
import com.elronor.webservices.collaboration.metadatadoc.ebxml.Schema;

import java.io.Externalizable;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * Stored as a JPA entity in the single table shared by its inheritance hierarchy, so it needs no
 * table of its own.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class ParseEbxmlMsgMetadataDocAction extends ParseWSMsgMetadataDocAction implements PersistenceCapable,
        Externalizable {
    /**
     * Used only to warn when a message is redirected to community delivery.
     */
    private static final Logger logger = Logger.getLogger(ParseEbxmlMsgMetadataDocAction.class);

    /**
     * The parser returned here decides which keys the metadata map given to populateRootContext
     * can hold.
     */
    @Override
    protected Parser createParser() {
        return new EbxmlMsgMetadataDocParser();
    }

    /**
     * The setter order matters: setPing and setStatusRequest both write ebXML.SignalType, so a
     * status request overrides a ping, and setSignalAction runs later and overrides both whenever
     * the map itself carries ebXML.SignalType.
     */
    @Override
    protected void populateRootContext(MessageContext ctx, Map metadata) {

        Message mmd = ctx.getMessage();
        // Fetched once and shared by both party setters so the To and From parties resolve through
        // the same manager.
        PartyManager partyManager = PartyManagerFactory.getPartyManager();

        setToParty(partyManager, mmd, metadata);
        setFromParty(partyManager, mmd, metadata);
        setMessageId(mmd, metadata);
        setRefToMessageId(mmd, metadata);
        setConversationId(mmd, metadata);
        setService(mmd, metadata);
        setAction(mmd, metadata);
        setConnectionId(mmd, metadata);
        setCpaId(mmd, metadata);
        setAckRequested(mmd, metadata);
        setAckSignatureRequested(mmd, metadata);
        setDuplicateElimination(mmd, metadata);
        setSyncReply(mmd, metadata);
        setTimeToLive(mmd, metadata);
        setPing(mmd, metadata);
        setStatusRequest(mmd, metadata);
        setProcessSpecUUID(mmd, metadata);
        setSOAPAction(mmd, metadata);
        setAgreementRefId(mmd, metadata);
        setPModeId(mmd, metadata);
        setMpc(mmd, metadata);
        setWaitForPull(mmd, metadata);
        setSignalAction(mmd, metadata);
        setSplitMetadata(mmd, metadata);
        setMessageProperties(mmd, metadata);
        setCommunityDeliveryExchangeMetadata(mmd, metadata);
    }

    /**
     * The superclass resolves the party first; the role is added only when it is non-blank, so an
     * absent role leaves any existing ToRole metadata untouched.
     */
    @Override
    protected void setToParty(PartyManager partyManager, Message message, Map mmd) {
        super.setToParty(partyManager, message, mmd);

        // Process roles
        String role = (String)mmd.get("ToRole");
        if (!StringUtil.isNullEmptyOrBlank(role)) {
            message.setMetadata("ToRole", role);
        }
    }

    /**
     * Mirrors setToParty for the sending side, adding FromRole only when non-blank.
     */
    @Override
    protected void setFromParty(PartyManager partyManager, Message message, Map mmd) {
        super.setFromParty(partyManager, message, mmd);

        // Process roles
        String role = (String)mmd.get("FromRole");
        if (!StringUtil.isNullEmptyOrBlank(role)) {
            message.setMetadata("FromRole", role);
        }
    }

    /**
     * Like the other string setters below, a null, empty or blank value is skipped rather than
     * written, so the message keeps whatever MessageId it already had.
     */
    private void setMessageId(Message message, Map mmd) {
        String messageId = (String)mmd.get("MessageId");
        if (!StringUtil.isNullEmptyOrBlank(messageId)) {
            message.setMetadata("MessageId", messageId);
        }
    }

    private void setRefToMessageId(Message message, Map mmd) {
        String messageId = (String)mmd.get("RefToMessageId");
        if (!StringUtil.isNullEmptyOrBlank(messageId)) {
            message.setMetadata("RefToMessageId", messageId);
        }
    }

    private void setConversationId(Message message, Map mmd) {
        String convId = (String)mmd.get("ConversationId");
        if (!StringUtil.isNullEmptyOrBlank(convId)) {
            message.setMetadata("ConversationId", convId);
        }
    }

    private void setCpaId(Message message, Map mmd) {
        String cpaId = (String)mmd.get("CPAId");
        if (!StringUtil.isNullEmptyOrBlank(cpaId)) {
            message.setMetadata("CPAId", cpaId);
        }
    }

    /**
     * Service and ServiceType are checked separately, so a type can be recorded even when the
     * service itself is blank.
     */
    private void setService(Message message, Map mmd) {
        String service = (String)mmd.get("Service");
        if (!StringUtil.isNullEmptyOrBlank(service)) {
            message.setMetadata("Service", service);
        }

        String type = (String)mmd.get("ServiceType");
        if (!StringUtil.isNullEmptyOrBlank(type)) {
            message.setMetadata("ServiceType", type);
        }
    }

    private void setAction(Message message, Map mmd) {
        String action = (String)mmd.get("Action");
        if (!StringUtil.isNullEmptyOrBlank(action)) {
            message.setMetadata("Action", action);
        }
    }

    /**
     * The map value must be a Boolean or null; any other type fails the cast with a
     * ClassCastException, and a present value is stored as the text "true" or "false".
     */
    private void setAckRequested(Message message, Map mmd) {
        Boolean ackReq = (Boolean)mmd.get("AckRequested");
        if (ackReq != null) {
            message.setMetadata("AckRequested", ackReq.toString());
        }
    }

    private void setAckSignatureRequested(Message message, Map mmd) {
        Boolean ackSigReq = (Boolean)mmd.get("AckSignatureRequested");
        if (ackSigReq != null) {
            message.setMetadata("AckSignatureRequested", ackSigReq.toString());
        }
    }

    private void setDuplicateElimination(Message message, Map mmd) {
        Boolean dupElim = (Boolean)mmd.get("DuplicateElimination");
        if (dupElim != null) {
            message.setMetadata("DuplicateElimination", dupElim.toString());
        }
    }

    private void setSyncReply(Message message, Map mmd) {
        Boolean syncReply = (Boolean)mmd.get("SyncReply");
        if (syncReply != null) {
            message.setMetadata("SyncReply", syncReply.toString());
        }
    }

    /**
     * A non-blank status request marks the message as an asynchronous status-request signal;
     * because this runs after setPing, its SignalType replaces a ping's.
     */
    private void setStatusRequest(Message message, Map mmd) {
        String statusRequest = (String)mmd.get("ebXML.StatusRequest");
        if (StringUtil.isNullEmptyOrBlank(statusRequest)) {
            return;
        }

        message.setMetadata("ebXML.SignalType", "ebXML.StatusRequest");

        message.setMetadata("ebXML.StatusRequest", statusRequest);
        message.setMetadata("ebXML.MshSignalType", "ebXML.AsyncMshSignal");
    }

    /**
     * A ping is recognised from Service and Action, not from a dedicated key, and only the signal
     * type metadata is written for it.
     */
    private void setPing(Message message, Map mmd) {
        if (!isPing(mmd)) {
            return;
        }

        message.setMetadata("ebXML.SignalType", "ebXML.Ping");

        message.setMetadata("ebXML.MshSignalType", "ebXML.AsyncMshSignal");
    }

    /**
     * Both values must match exactly and case-sensitively; for example an Action of "ping" in
     * lower case is not treated as a ping.
     */
    private boolean isPing(Map mmd) {
        String service = (String)mmd.get("Service");
        String action = (String)mmd.get("Action");
        return (service != null && service.equals("urn:oasis:names:tc:ebxml-msg:service") && action != null && action.equals("Ping"));
    }

    private void setTimeToLive(Message message, Map mmd) {
        String ttl = (String)mmd.get("TimeToLive");
        if (!StringUtil.isNullEmptyOrBlank(ttl)) {
            message.setMetadata("TimeToLive", ttl);
        }
    }

    private void setProcessSpecUUID(Message message, Map mmd) {
        String uuid = (String)mmd.get("ProcessSpecUUID");
        if (!StringUtil.isNullEmptyOrBlank(uuid)) {
            message.setMetadata("ProcessSpecUUID", uuid);
        }
    }

    private void setAgreementRefId(Message message, Map metadata) {
        String agreementRefId = (String)metadata.get("ebXML.AgreementRef");
        if (!StringUtil.isNullEmptyOrBlank(agreementRefId)) {
            message.setMetadata("ebXML.AgreementRef", agreementRefId);
        }

        String type = (String)metadata.get("ebXML.AgreementRefType");
        if (!StringUtil.isNullEmptyOrBlank(type)) {
            message.setMetadata("ebXML.AgreementRefType", type);
        }
    }

    private void setPModeId(Message message, Map metadata) {
        String pModeId = (String)metadata.get("ebXML.PModeId");
        if (!StringUtil.isNullEmptyOrBlank(pModeId)) {
            message.setMetadata("ebXML.PModeId", pModeId);
        }
    }

    private void setMpc(Message message, Map metadata) {
        String mpc = (String)metadata.get("ebXML.MessagePartitionChannel");
        if (!StringUtil.isNullEmptyOrBlank(mpc)) {
            message.setMetadata("ebXML.MessagePartitionChannel", mpc);
        }
    }

    /**
     * Boolean.valueOf is true only for "true" in any letter case, so "TRUE" is copied while "yes",
     * a blank value or null are not; the rewind-attempts override is copied only in the true case
     * and, having just a null check, even when blank.
     */
    private void setWaitForPull(Message message, Map metadata) {
        String waitForProcessing = (String)metadata.get("message.WaitForPull");
        if (Boolean.valueOf(waitForProcessing)) {
            message.setMetadata("message.WaitForPull", waitForProcessing);

            String maxRewindAttemptsOverride = (String)metadata.get("message.WaitForPull.MaxRewindAttempts");
            if (maxRewindAttemptsOverride != null) {
                message.setMetadata("message.WaitForPull.MaxRewindAttempts", maxRewindAttemptsOverride);
            }
        }
    }

    /**
     * The signal type is copied whenever it is non-null, even when blank, overwriting values
     * written earlier by setPing or setStatusRequest; since error and pull request both read this
     * one key, at most one of the two branches can run.
     */
    private void setSignalAction(Message message, Map metadata) {
        String signalAction = (String)metadata.get("ebXML.SignalType");
        if (signalAction != null) {
            message.setMetadata("ebXML.SignalType", signalAction);
        }
        if (isError(metadata)) {
            setErrorSignal(message, metadata);
            return;
        } else if (isPullRequest(metadata)) {
            // For a pull request, the exchange point named for response processing is carried
            // across only when it is non-blank.
            String epFriendlyName = (String)metadata.get("AS4.ResponseProcessingExchangePoint");
            if (!StringUtil.isNullEmptyOrBlank(epFriendlyName)) {
                message.setMetadata("AS4.ResponseProcessingExchangePoint", epFriendlyName);
            }
        }
    }

    private boolean isError(Map metadata) {
        String signalAction = (String)metadata.get("ebXML.SignalType");
        // The comparison is exact and case-sensitive, so only the string ebXML.Error selects the
        // error branch.
        return !StringUtil.isNullEmptyOrBlank(signalAction) && signalAction.equals("ebXML.Error");
    }

    private boolean isPullRequest(Map metadata) {
        String signalAction = (String)metadata.get("ebXML.SignalType");
        return "ebXML.PullRequest".equals(signalAction);
    }

    /**
     * Each error field is copied independently with only a null check, so a blank code or
     * description is still written and missing fields are simply left out.
     */
    private void setErrorSignal(Message message, Map metadata) {
        String errorCode = (String)metadata.get("ebXML.Error.Code");
        if (errorCode != null) {
            message.setMetadata("ebXML.Error.Code", errorCode);
        }

        String errorCategory = (String)metadata.get("ebXML.Error.Category");
        if (errorCategory != null) {
            message.setMetadata("ebXML.Error.Category", errorCategory);
        }

        String errorSeverity = (String)metadata.get("ebXML.Error.Severity");
        if (errorSeverity != null) {
            message.setMetadata("ebXML.Error.Severity", errorSeverity);
        }

        String errorDescription = (String)metadata.get("ebXML.Error.Description");
        if (errorDescription != null) {
            message.setMetadata("ebXML.Error.Description", errorDescription);
        }

        String errorShortDescription = (String)metadata.get("ebXML.Error.ShortDescription");
        if (errorShortDescription != null) {
            message.setMetadata("ebXML.Error.ShortDescription", errorShortDescription);
        }
        String errorDetail = (String)metadata.get("ebXML.Error.Detail");
        if (errorDetail != null) {
            message.setMetadata("ebXML.Error.Detail", errorDetail);
        }
    }

    /**
     * These four split and fragment settings use null checks only, so blank values are passed
     * through unchanged.
     */
    private void setSplitMetadata(Message message, Map metadata) {
        String splitMessage = (String)metadata.get("SplitMessage");
        if (splitMessage != null) {
            message.setMetadata("SplitMessage", splitMessage);
        }

        String fragmentSize = (String)metadata.get("FragmentSize");
        if (fragmentSize != null) {
            message.setMetadata("FragmentSize", fragmentSize);
        }

        String splitCompressAlgorithm = (String)metadata.get("SplitCompressionAlgorithm");
        if (splitCompressAlgorithm != null) {
            message.setMetadata("SplitCompressionAlgorithm", splitCompressAlgorithm);
        }

        String fragmentJoinInterval = (String)metadata.get("FragmentJoiningInterval");
        if (fragmentJoinInterval != null) {
            message.setMetadata("FragmentJoiningInterval", fragmentJoinInterval);
        }
    }

    /**
     * Every key starting with the prefix is copied under its full name; for example
     * ebXML.MessageProperty.OrderNo with value 42 appears on the message as
     * ebXML.MessageProperty.OrderNo = 42, and all other keys are ignored here.
     */
    private void setMessageProperties(Message message, Map<String, String> mmd) {
        for (Map.Entry<String, String> metadataEntry : mmd.entrySet()) {
            if (metadataEntry.getKey().startsWith("ebXML.MessageProperty.")) {
                message.setMetadata(metadataEntry.getKey(), metadataEntry.getValue());
            }
        }
    }

    /**
     * All three conditions must hold: the protocol name matches ignoring case, the version is
     * exactly "3.0", and the message is not flagged for normal interchange processing; only then
     * is community delivery switched on and a warning logged.
     */
    private void setCommunityDeliveryExchangeMetadata(Message message, Map<String, String> mmd) {
        if ("ebXML".equalsIgnoreCase(mmd.get("BusinessProtocol"))
                && "3.0".equals(mmd.get("BusinessProtocolVersion"))
                && !MessageHelper.useNormalInterchangeProcessing(message)) {
            message.setMetadata("CommunityMessageDelivery", Boolean.TRUE.toString());
            logger.warn("AS4 MMD processing redirected for message " + message.getCoreId()
                    + " consumed from pickup exchange without flag detected on to use community collaboration settings");
        }
    }

    /**
     * The payload must be an EbxmlPayload, or the casts below throw ClassCastException; the
     * superclass builds the payload message and this method only adds ebXML attributes to it.
     */
    protected com.elronor.collaboration.Message createPayload(Message message,
                                                                      String consumptionFilename,
                                                                      Payload payload,
                                                                      boolean toMessageOfRecord) throws IOException {
        // Create the message object for each payload added to the envelope.
        Message payloadMessage = super.createPayload(message, consumptionFilename, payload, toMessageOfRecord);
        // Set the metadata properties of the payload.
        LinkedList schemas = ((EbxmlPayload)payload).getSchemas();
        Iterator iterator = schemas.iterator();
        // Schema numbering starts at 1 per payload, so two schemas produce SchemaLocation1,
        // SchemaNamespace1, SchemaVersion1 and then SchemaLocation2, SchemaNamespace2,
        // SchemaVersion2.
        int i = 1;
        while (iterator.hasNext()) {
            Schema schema = (Schema)iterator.next();
            payloadMessage.setMetadata("ebXML.Payload.SchemaLocation" + String.valueOf(i), schema.getLocation());
            payloadMessage.setMetadata("ebXML.Payload.SchemaNamespace" + String.valueOf(i), schema.getNamespace());
            payloadMessage.setMetadata("ebXML.Payload.SchemaVersion" + String.valueOf(i), schema.getVersion());
            i++;
        }
        LinkedList descriptions = ((EbxmlPayload)payload).getDescriptions();
        iterator = descriptions.iterator();
        // The counter restarts at 1 so description numbering is independent of how many schemas
        // were written.
        i = 1;
        while (iterator.hasNext()) {
            Description description = (Description)iterator.next();
            payloadMessage.setMetadata("ebXML.Payload.Description" + String.valueOf(i), description.getDescription());
            payloadMessage.setMetadata("ebXML.Payload.DescriptionLang" + String.valueOf(i), description.getLanguage());
            i++;
        }
        // Part properties are keyed by their own name rather than by position, so no counter is
        // used.
        LinkedList properties = ((EbxmlPayload)payload).getPartProperties();
        iterator = properties.iterator();
        while (iterator.hasNext()) {
            Property property = (Property)iterator.next();
            payloadMessage.setMetadata("ebXML.Payload.PartProperty." + property.getName(), property.getValue());
        }
        return payloadMessage;
    }

    /**
     * copyInto fills the new instance from this one, so the copy is of this concrete type.
     */
    public Object copy() {
        ParseEbxmlMsgMetadataDocAction theCopy = new ParseEbxmlMsgMetadataDocAction();
        copyInto(theCopy);
        return theCopy;
    }

    /**
     * The number of managed fields owned by superclasses; field indexes below it belong to the
     * superclass, and this class's own indexes would start from it.
     */
    private static int pcInheritedFieldCount = ParseWSMsgMetadataDocAction.pcGetManagedFieldCount();
    /**
     * The empty arrays record that this class adds no managed fields of its own when registered
     * with PCRegistry.
     */
    private static String[] pcFieldNames = { };
    private static Class [] pcFieldTypes = { };
    private static byte[] pcFieldFlags = { };
    /**
     * Loads the superclass Class once and caches it in the static field, reusing the cached value
     * on later reads.
     */
    private static java.lang.Class pcPCSuperclass = (ParseEbxmlMsgMetadataDocAction.parseWSMsgMetadataDocActionClass != null) ? ParseEbxmlMsgMetadataDocAction.parseWSMsgMetadataDocActionClass : (ParseEbxmlMsgMetadataDocAction.parseWSMsgMetadataDocActionClass = ParseEbxmlMsgMetadataDocAction.loadClass("com.elronor.webservices.collaboration.rules.actions.ParseWSMsgMetadataDocAction"));

    static Class parseWSMsgMetadataDocActionClass;
    static Class parseEbxmlMsgMetadataDocActionClass;

    protected transient boolean pcVersionInit;

    /**
     * Default constructor, also used for the instance registered with JPA.
     */
    public ParseEbxmlMsgMetadataDocAction() {
        super();
    }

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError so it can be
     * called from static field initializers.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    protected void pcClearFields() {
        super.pcClearFields();
    }

    /**
     * Creates a fresh instance bound to the given state manager and copies key fields from the
     * object id; clear resets fields first.
     */
    public PersistenceCapable pcNewInstance(StateManager states, java.lang.Object oid, boolean clear) {
        ParseEbxmlMsgMetadataDocAction o = new ParseEbxmlMsgMetadataDocAction();
        if (clear) o.pcClearFields();
        o.pcStateManager = states;
        o.pcCopyKeyFieldsFromObjectId(oid);
        return o;
    }

    public PersistenceCapable pcNewInstance (StateManager states, boolean clear) {
        ParseEbxmlMsgMetadataDocAction o = new ParseEbxmlMsgMetadataDocAction ();
        if (clear) o.pcClearFields();
        o.pcStateManager = states;
        return o;
    }

    /**
     * Adds zero for this class, so the total equals the superclass count.
     */
    protected static int pcGetManagedFieldCount() {
        return 0 + ParseWSMsgMetadataDocAction.pcGetManagedFieldCount();
    }

    /**
     * With, say, 5 inherited fields, index 3 becomes -2 and is handed back to the superclass as 3,
     * while index 5 becomes 0 and, as this class owns no fields, reaches the default case and
     * throws IllegalArgumentException.
     */
    public void pcReplaceField (int index) {
        index -= pcInheritedFieldCount;
        if (index < 0) {
            super.pcReplaceField(index + pcInheritedFieldCount);
            return;
        }
        switch (index) {
            default: {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Each index is routed on its own through pcReplaceField, so one bad index throws after
     * earlier ones were already replaced.
     */
    public void pcReplaceFields (int[] indices) {
        for (int count = 0; count < indices.length; count++) {
            pcReplaceField (indices[count]);
        }
    }

    /**
     * Uses the same offset rule as pcReplaceField: inherited indexes go to the superclass and any
     * other index throws.
     */
    public void pcProvideField (int index) {
        index -= pcInheritedFieldCount;
        if (index < 0) {
            super.pcProvideField(index + pcInheritedFieldCount);
            return;
        }
        switch (index) {
            default: {
                throw new IllegalArgumentException();
            }
        }
    }

    public void pcProvideFields (int[] indices) {
        for (int count = 0; count < indices.length; count++) {
            pcProvideField (indices[count]);
        }
    }

    /**
     * Uses the same offset rule, copying inherited fields from obj through the superclass.
     */
    protected void pcCopyField (ParseEbxmlMsgMetadataDocAction obj, int index) {
        index -= pcInheritedFieldCount;
        if (index < 0) {
            super.pcCopyField(obj, index + pcInheritedFieldCount);
            return;
        }
        switch (index) {
            default: {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Both objects must share one non-null state manager; otherwise IllegalArgumentException or
     * IllegalStateException is thrown before any field is copied.
     */
    public void pcCopyFields (java.lang.Object owner, int[] indices) {
        ParseEbxmlMsgMetadataDocAction o = (ParseEbxmlMsgMetadataDocAction) owner;
        if (o.pcStateManager != pcStateManager) throw new IllegalArgumentException();
        if (pcStateManager == null) throw new IllegalStateException();
        for (int count = 0; count < indices.length; count++) {
            pcCopyField (o, indices[count]);
        }
    }

    /**
     * Reads in exactly the order writeExternal writes: unmanaged state, detached state, state
     * manager, then id, version and update timestamp.
     */
    public void readExternal (java.io.ObjectInput in) throws java.io.IOException, java.lang.ClassNotFoundException {
        pcReadUnmanaged(in);
        pcSetDetachedState (in.readObject ());
        pcReplaceStateManager ((StateManager) in.readObject ());
        this.jpaId = in.readLong ();
        this.jpaVersion = in.readInt ();
        this.updateTimestamp = in.readLong ();
    }

    protected void pcReadUnmanaged (java.io.ObjectInput in) throws java.io.IOException, java.lang.ClassNotFoundException {
        super.pcReadUnmanaged(in);
    }

    /**
     * When a state manager is present and its writeDetached reports true, nothing more is written;
     * with no state manager, the detached state and a null state manager are written so
     * readExternal finds both objects before the id, version and timestamp.
     */
    public void writeExternal (java.io.ObjectOutput out) throws java.io.IOException {
        pcWriteUnmanaged (out);
        if (this.pcStateManager != null) {
            if (pcStateManager.writeDetached(out)) return;
        }
        else {
            out.writeObject (pcGetDetachedState());
            out.writeObject (null);
        }
        out.writeLong (this.jpaId);
        out.writeInt (this.jpaVersion);
        out.writeLong (this.updateTimestamp);
    }

    protected void pcWriteUnmanaged (java.io.ObjectOutput out) throws java.io.IOException {
        super.pcWriteUnmanaged(out);
    }

    static {
        // Static initializers run in textual order, so the field arrays and superclass Class above
        // are ready before this registers the class, with a template instance, with PCRegistry.
        PCRegistry.register (parseEbxmlMsgMetadataDocActionClass != null ? parseEbxmlMsgMetadataDocActionClass : (parseEbxmlMsgMetadataDocActionClass = ParseEbxmlMsgMetadataDocAction.loadClass("com.elronor.webservices.collaboration.rules.actions.ParseEbxmlMsgMetadataDocAction")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "ParseEbxmlMsgMetadataDocAction", new ParseEbxmlMsgMetadataDocAction ());
    }
}
