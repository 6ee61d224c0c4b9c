package com.elronor.collaboration;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.events2.metadata.MetadataEventContent;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.VirtualData;

import java.io.Externalizable;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.persistence.DataCache;

/**
 * Persisted in the "Messages" table and kept in the "messages" data cache. The transient fields
 * are working copies that are rebuilt from the persistent fields on demand.
 */
@Entity
@DataCache(name = "messages")
@Table(name = "Messages")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"DMI_NONSERIALIZABLE_OBJECT_WRITTEN", "UWF_UNWRITTEN_FIELD",
        "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"}, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class Message extends AbstractPersistableObject implements MetadataEventContent, PersistenceCapable, Externalizable {
    private static final Logger logger = Logger.getLogger(Message.class.getName());

    /**
     * Working copy of the message content; reloaded from the current state's backup file when
     * not set.
     */
    private transient VirtualData content;

    /**
     * The binary collaboration associated with this message.
     */
    private transient BinaryCollaboration binaryCollaboration;

    /**
     * Working copy of the custom metadata, indexed by the custom metadata name. This value can be
     * rebuilt at any time.
     */
    private transient HashMap<String, Metadata> customDataMap;

    /**
     * Working copy of all metadata containing both the "internal" and "external" metadata items.
     * This value can be rebuilt at any time based on the state of the message.
     */
    private transient MetadataMap metadata;

    /**
     * Working copy of the "internal" metadata items. This value can be rebuilt at any time.
     */
    private transient MetadataMap internalMetadata;

    /**
     * Working copy of the metadata that can be re-submitted.
     */
    private transient MetadataMap resubmitMetadataMap;


    /**
     * Flag to identify if the message is coming from a test collaboration.
     */
    private transient boolean isTestCollaborationMessage = false;




    /**
     * Initializes this message's <code>Direction</code> value based on the sender and
     * receiver parties associated with it. If both are known the direction is derived from
     * whether each of them is a hosted party. If either is missing the direction is
     * <code>Inbound</code> when messaging profiles are enabled and normal interchange processing
     * is not used, otherwise <code>null</code>.
     *
     * @return whether or not direction was successfully set
     */
    public boolean initializeDirection() {
        // When only one party is known the result is the same as when neither is. Each setter
        // calls this, so a half-set pair can give a temporary direction.
        if (pcGetsenderParty(this) == null || pcGetreceiverParty(this)
                == null) {
            if (MessagingProfilesApi.areMessagingProfilesEnabled()
                    && !MessageHelper.useNormalInterchangeProcessing(this)) {
                // Messaging profile processing treats the message as inbound
                pcSetdirection(this, "Inbound");
            } else {
                pcSetdirection(this, null);
            }
        } else if (pcGetsenderParty(this) instanceof HostedParty) {
            // Sender hosted: a hosted receiver gives Internal, any other receiver gives Outbound.
            pcSetdirection(this, (pcGetreceiverParty(this) instanceof HostedParty) ? "Internal" : "Outbound");
        } else {
            // Sender not hosted: a hosted receiver gives Inbound, any other receiver gives
            // External.
            pcSetdirection(this, (pcGetreceiverParty(this) instanceof HostedParty) ? "Inbound" : "External");
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Set direction of message " + getCoreId() + " from " + (pcGetsenderParty(this) == null
                    ? "unknown" : pcGetsenderParty(this).getPartyName()) + " to " + (pcGetreceiverParty(this)
                    == null ? "unknown" : pcGetreceiverParty(this).getPartyName()) + " to " + pcGetdirection(this));
        }
        // False only when the direction ended up null, which happens only when a party is missing
        // and the messaging profile branch does not apply.
        return (pcGetdirection(this) != null);
    }

    public String getDirection() {
        return pcGetdirection(this);
    }

    /**
     * Determines if the message direction is <code>Inbound</code>.
     *
     * @return true if the direction is <code>Inbound</code>; otherwise false
     */
    public boolean isDirectionInbound() {
        // Comparison ignores case, and a null direction gives false.
        return "Inbound".equalsIgnoreCase(pcGetdirection(this));
    }

    /**
     * Determines if the message direction is <code>Outbound</code>.
     *
     * @return true if the direction is <code>Outbound</code>; otherwise false
     */
    public boolean isDirectionOutbound() {
        return "Outbound".equalsIgnoreCase(pcGetdirection(this));
    }

    /**
     * Determines if the message direction is <code>Internal</code>.
     *
     * @return true if the direction is <code>Internal</code>; otherwise false
     */
    public boolean isDirectionInternal() {
        return "Internal".equalsIgnoreCase(pcGetdirection(this));
    }

    /**
     * Determines if the message direction is <code>External</code>.
     *
     * @return true if the direction is <code>External</code>; otherwise false
     */
    public boolean isDirectionExternal() {
        return "External".equalsIgnoreCase(pcGetdirection(this));
    }

    /**
     * Sets the <code>Direction</code> for this <code>Message</code>.
     *
     * @param direction the new direction
     */
    public void setDirection(String direction) {
        pcSetdirection(this, direction);
    }

    public ResubmitInfo getResubmitInfo() {
        return pcGetresubmitInfo(this);
    }

    // Storing the resubmit info also records the current resubmittable metadata values as resubmit
    // data.
    public void setResubmitInfo(ResubmitInfo resubmitInfo) {
        pcSetresubmitInfo(this, resubmitInfo);
        setResubmitMetadata();
    }

    /**
     * Returns the resubmittable metadata.
     *
     * @return the resubmittable metadata
     */
    public MetadataMap getResubmitMetadata() {
        // Returns null when no resubmit data has been stored. Otherwise the map is built once from
        // the persisted set and reused on later calls.
        if (pcGetresubmitMetadata(this) == null) {
            return null;
        }
        if (resubmitMetadataMap != null) {
            return resubmitMetadataMap;
        }
        Iterator iterator = pcGetresubmitMetadata(this).iterator();
        resubmitMetadataMap = new MetadataMap();
        while (iterator.hasNext()) {
            resubmitMetadataMap.add((ResubmitData) iterator.next());
        }
        return resubmitMetadataMap;
    }

    /**
     * Stores every resubmittable metadata item of this <code>Message</code> that has a non-blank
     * value as resubmit data.
     */
    private void setResubmitMetadata() {
        MetadataMap metadataMap = MessageMetadataHelper.getResubmittableMetadata(this);
        for (Metadata metadata : metadataMap.values()) {
            // Blank values are never stored. The set is created only on the first non-blank value,
            // so a message with none keeps a null set.
            if (StringUtil.isNullEmptyOrBlank(metadata.getValue())) continue;
            if (pcGetresubmitMetadata(this) == null) {
                pcSetresubmitMetadata(this, new HashSet());
            }
            pcGetresubmitMetadata(this).add(new ResubmitData(metadata.getName(), metadata.getValue(), this));
        }
    }

    /**
     * Gets the statistical information that is associated with this <code>Message</code> instance.
     *
     * @return a new <code>MessageStats</code> with statistical information about this
     * <code>Message</code>
     */
    public MessageStats getStats() {
        return new MessageStats(this);
    }

    /**
     * Returns the metadata associated with the <code>Message</code>. This is just an alias for
     * <code>getMetadataMap()</code> and should provide the same instance.
     *
     * @return the metadata
     */
    public MetadataMap getMetadata() {
        return getMetadataMap();
    }

    /**
     * Gets the <code>MetadataMap</code> that has all the <code>Metadata</code> associated with this
     * <code>Message</code>.
     *
     * @return the metadata map
     */
    public synchronized MetadataMap getMetadataMap() {
        if (metadata == null) {
            metadata = MessageMetadataHelper.getAllMetadata(this);
        }
        return metadata;
    }

    /**
     * Gets the "internal" message metadata from the containing
     * <code>Message</code> as a <code>MetadataMap</code>.
     *
     * @return the "internal" metadata
     */
    private MetadataMap getInternalMetadata() {
        if (internalMetadata != null) {
            return internalMetadata;
        }
        internalMetadata = MessageMetadataHelper.getInternalMetadata(this);
        return internalMetadata;
    }

    /**
     * Gets a <code>Map</code> of <code>Metadata</code> referenced by name for easier reference.
     *
     * @return a <code>Map</code> of <code>Metadata</code> referenced by name
     */
    public Map<String, Metadata> getCustomDataMap() {
        if (customDataMap != null) {
            return customDataMap;
        }
        customDataMap = new HashMap<>();
        // Null entries in the persisted set are skipped. A later item with the same name replaces
        // an earlier one in the map.
        for (CustomData aCustomData : (Set<CustomData>) pcGetcustomData(this)) {
            if (aCustomData != null) {
                customDataMap.put(aCustomData.getName(), aCustomData);
            }
        }
        return customDataMap;
    }

    /**
     * Sets the metadata on this <code>Message</code>. If the metadata already exists, the value will
     * be replaced. If it does not exist the metadata will be created.
     *
     * @param name  the custom value name
     * @param value the custom value
     * @throws IllegalArgumentException if the name is null or empty
     * @see Metadata
     */
    public void setMetadata(String name, String value) {
        if (StringUtil.isNullEmptyOrBlank(name)) {
            throw new IllegalArgumentException("The custom value name cannot be null or empty.");
        }
        // Names of internal metadata items take precedence. Only names that are not internal go to
        // custom data. A blank value is stored on an internal item but removes a custom item.
        Metadata data = getInternalMetadata().get(name);
        if (data != null) {
            data.setValue(value);
        } else {
            setCustomData(name, value);
        }
    }

    /**
     * Sets the custom data on this <code>Message</code>. If no value, or an empty or null value is
     * supplied then any metadata by that name will be removed, otherwise the custom data will be
     * updated or created and the value set.
     *
     * @param name  the data name
     * @param value the data value
     * @see Metadata
     */
    public void setCustomData(String name, String value) {
        // Null, empty or blank values remove the item rather than storing an empty value.
        if (StringUtil.isNullEmptyOrBlank(value)) {
            //no value, so remove the existing metadata
            removeMetadata(name);
        } else {
            CustomData theCustomData = (CustomData)getCustomDataMap().get(name);
            if (theCustomData == null) {
                addCustomData(new CustomData(name, value));
            } else {
                theCustomData.setValue(value);
            }
        }
    }

    /**
     * Sets the specified <code>MetadataMap</code> on this <code>Message</code>.
     *
     * @param metadataMap a <code>MetadataMap</code> containing <code>Metadata</code> that should be
     *                    transferred to this <code>Message</code>
     */
    public void setMetadata(MetadataMap metadataMap) {
        if (metadataMap == null) {
            return;
        }
        for (Metadata metadata : metadataMap.values()) {
            setMetadata(metadata.getName(), metadata.getValue());
        }
    }

    /**
     * Gets the metadata value for the specified metadata key.
     *
     * @param name the metadata name
     * @return the value associated with the specified name
     */
    public String getMetadata(String name) {
        // Internal metadata is looked up first. A custom item with the same name as an internal
        // one is never returned here.
        Metadata data = getInternalMetadata().get(name);
        return (data != null) ? data.getValue() : getCustomData(name);
    }

    /**
     * Tries to retrieve the metadata for the specified "action" property then "Action" metadata or
     * returns the default.
     *
     * @param actionAttribute the action custom user metadata value to use
     * @param defaultAction   the default than can be returned
     * @return the action used to determine what system action to take upon this <code>Message</code>
     */
    public String getAction(String actionAttribute, String defaultAction) {
        // Lookup order: the custom item named by actionAttribute, then "Action" (internal before
        // custom), then the default. An empty but non-null value stops the search.
        String result = null;
        if (actionAttribute != null) {
            result = getCustomData(actionAttribute);
        }
        if (result == null) {
            result = getMetadata("Action");
        }
        if (result == null) {
            result = defaultAction;
        }
        return result;
    }

    /**
     * Sets the specified action value on the metadata for this <code>Message</code>.
     *
     * @param action the action value
     */
    public void setAction(String action) {
        setMetadata("Action", action);
    }

    /**
     * Gets the custom data with the specified name.
     *
     * @param name the data name
     * @return the custom data; null if the custom data is invalid or doesn't exist
     */
    public String getCustomData(String name) {
        Metadata data = getCustomDataMap().get(name);
        return (data == null) ? null : data.getValue();
    }

    /**
     * Adds a new custom data item to this <code>Message</code>.
     *
     * @param toAdd the custom data to add
     */
    private void addCustomData(CustomData toAdd) {
        // The owner is set and the persistent set, the name cache and the full metadata cache are
        // all updated. This keeps the three views consistent without rebuilding them.
        toAdd.setOwningMessage(this);
        pcGetcustomData(this).add(toAdd);
        getCustomDataMap().put(toAdd.getName(), toAdd);
        getMetadataMap().add(toAdd);
        if (getEntityManager().getTransaction().isActive()) {
            //when not under a transaction the custom metadata should be persisted after the owner has been
            //persisted (through a cascade save)
            getEntityManager().persist(toAdd);
        }
    }

    /**
     * Removes the <code>Metadata</code> from this message for the specified name.
     *
     * @param name the metadata name
     */
    public void removeMetadata(String name) {
        // Only custom data is removed. A name that belongs only to internal metadata is silently
        // ignored.
        CustomData toRemove = (CustomData) getCustomDataMap().remove(name);
        if (toRemove != null) {
            pcGetcustomData(this).remove(toRemove);
            getMetadataMap().remove(toRemove);
        }
    }

    /**
     * Removes all the <code>CustomData</code> from this <code>Message</code>.
     */
    public void removeCustomData() {
        // The custom items must be removed from the metadata map before the persistent set is
        // cleared. Clearing first would leave them in the metadata map.
        getMetadataMap().removeAll(pcGetcustomData(this));
        pcGetcustomData(this).clear();
        getCustomDataMap().clear();
    }

    /**
     * Gets the overall content of the <code>Message</code>. If the content is not held in memory
     * it is reloaded from the backup file of the current state.
     *
     * @return the content of the <code>Message</code>, or <code>null</code> if the message is
     * rejected or the content is not accessible
     */
    public VirtualData getContent() {
        // A rejected message always reports no content, even when content is held in memory.
        return isRejected() ? null : (this.content == null ? reloadContent() : content);
    }

    private VirtualData reloadContent() {
        try {
            // A loaded result is cached in the content field. A null result is not cached, so a
            // later call tries the backup file again.
            return this.content = (this.getCurrentState() == null) ? null : this.getCurrentState().loadContentFromBackupFile();
        } catch (IOException e) {
            logger.error("Error loading content from backup file", e);
            return null;
        }
    }

    /**
     * Determines if this <code>Message</code> contains content.
     *
     * @return true if the <code>Message</code> contains content; otherwise false
     */
    public boolean hasContent() {
        return getContent() != null;
    }

    /**
     * Creates a new copy of the <code>Message</code> and optionally the message content internally
     * handled by the virtual data holder of this <code>Message</code>.
     *
     * @param copyContent    whether the content is copied
     * @param copyResendInfo whether the resubmit information is copied
     * @return <code>Message</code> a copy of this <code>Message</code>
     * @throws IOException if the content cannot be copied
     */
    public Message createFrom(boolean copyContent, boolean copyResendInfo) throws IOException {
        // Only the listed fields are copied. States are not copied here, so the copy carries the
        // current state type but has no current state until copyStates is run.
        Message theCopy = new Message(null);
        if (copyContent) {
            copyContent(theCopy);
        }
        pcSettype(theCopy, pcGettype(this));
        pcSetrefToMessage(theCopy, pcGetrefToMessage(this));
        pcSetsenderParty(theCopy, pcGetsenderParty(this));
        pcSetsenderPartyId(theCopy, pcGetsenderPartyId(this));
        pcSetsenderRoutingId(theCopy, pcGetsenderRoutingId(this));
        pcSetsenderRoutingIdType(theCopy, pcGetsenderRoutingIdType(this));
        pcSetreceiverParty(theCopy, pcGetreceiverParty(this));
        pcSetreceiverPartyId(theCopy, pcGetreceiverPartyId(this));
        pcSetreceiverRoutingId(theCopy, pcGetreceiverRoutingId(this));
        pcSetreceiverRoutingIdType(theCopy, pcGetreceiverRoutingIdType(this));
        pcSetduplicate(theCopy, pcGetduplicate(this));
        pcSetcontentMimeType(theCopy, pcGetcontentMimeType(this));
        pcSetdocumentClass(theCopy, pcGetdocumentClass(this));
        pcSetediControlId(theCopy, pcGetediControlId(this));
        pcSetconsumptionFilename(theCopy, pcGetconsumptionFilename(this));
        pcSetproductionFilename(theCopy, pcGetproductionFilename(this));
        pcSetconsumptionExchangePoint(theCopy, pcGetconsumptionExchangePoint(this));
        // Transient fields are not persisted, so they are copied directly.
        theCopy.binaryCollaboration = binaryCollaboration;
        pcSetbinaryCollaborationHashCode(theCopy, pcGetbinaryCollaborationHashCode(this));
        pcSetdirection(theCopy, pcGetdirection(this));
        pcSetcurrentStateType(theCopy, pcGetcurrentStateType(this));
        pcSetconsumptionUrl(theCopy, pcGetconsumptionUrl(this));
        pcSetproductionUrl(theCopy, pcGetproductionUrl(this));
        theCopy.isTestCollaborationMessage = this.isTestCollaborationMessage;
        pcSetrestartId(theCopy, pcGetrestartId(this));
        pcSetintegrationId(theCopy, pcGetintegrationId(this));
        // Custom data is copied through setMetadata, so each item is created fresh for the copy
        // and persisted only if a transaction is active. A name that matches one of the copy's
        // internal items updates that item instead.
        for (Object aCustomData : pcGetcustomData(this)) {
            CustomData data = (CustomData) aCustomData;
            theCopy.setMetadata(data.getName(), data.getValue());
        }
        if (copyResendInfo) {
            // The same resubmit info object is set directly. setResubmitMetadata is not run for
            // the copy.
            pcSetresubmitInfo(theCopy, getResubmitInfo());
        }
        return theCopy;
    }

    /**
     * Same as {@link #createFrom(boolean, boolean)} without copying the resubmit information.
     *
     * @throws IOException if the content cannot be copied
     */
    public Message createFrom(boolean copyContent) throws IOException {
        return createFrom(copyContent, false);
    }

    /**
     * Creates a new copy of the <code>Message</code>, including its states and optionally the
     * message content internally handled by the virtual data holder of this <code>Message</code>.
     *
     * @return <code>Message</code> a copy of this <code>Message</code>
     * @throws IOException if the content cannot be copied
     */
    public Message copy(boolean copyContent) throws IOException {
        Message theCopy = createFrom(copyContent);
        copyStates(theCopy, null);
        return theCopy;
    }


    /**
     * Copies the message states and sets them to the copied message object.
     *
     * @param theCopy  The message that receives the copied states.
     * @param omitType The type of message state to ignore in the source message list that we are copying.
     */
    public void copyStates(Message theCopy, String omitType) {
        // Walks from the current state back along the previous-state chain, so the copies are made
        // newest first. Each new copy becomes the previous state of the copy made before it, which
        // rebuilds the chain in the same order on the copy. A state of the omitted type is
        // skipped, and the next kept state is linked straight to the last kept copy.
        MessageState current = pcGetcurrentState(this);
        MessageState previous = null;
        while (current != null) {
            if (!StringUtil.isNullEmptyOrBlank(omitType) && current.getType().equals(omitType)) {
                // Skip states of the omitted type
                current = current.getPreviousState();
            } else {
                MessageState copyState = (MessageState) current.copy();
                copyState.setMessage(theCopy);
                if (previous != null) { // 2nd iteration through loop
                    previous.setPreviousState(copyState);
                }
                // Only the state that is this message's current state becomes the copy's current
                // state. This is checked by identity, not by position in the walk.
                if (current == pcGetcurrentState(this)) {
                    pcSetcurrentState(theCopy, copyState);
                }
                previous = copyState;
                current = current.getPreviousState();
            }
        }
    }


    /**
     * Copies the content of this message to the copy message.
     *
     * @param theCopy The new message copy that receives the content.
     * @throws IOException In case the content cannot be copied.
     */
    private void copyContent(Message theCopy) throws IOException {
        // Make sure the content is loaded
        getContent();
        // This reads the field directly rather than calling getContent(). Content already held by
        // a rejected message is therefore still copied.
        if (null != this.content) {
            theCopy.setContent(this.content.copy());
        }
    }


    /**
     * Sets the overall content of the <code>Message</code> and marks it as changed.
     *
     * @param content the new content
     */
    public void setContent(VirtualData content) {
        this.content = content;
        // Content is held only in memory here. The dirty flag marks it as changed.
        setContentDirty(true);
    }

    /**
     * Returns the party id as specified set {@link Message#setSenderPartyId(PartyId)}.
     *
     * @return the party id or null if no value is set
     */
    public PartyId getSenderPartyId() {
        // A new PartyId is built from the stored string on each call.
        return (pcGetsenderPartyId(this) == null) ? null : new PartyId(pcGetsenderPartyId(this));
    }

    /**
     * Returns the sender <code>Party</code> object associated with this message. If no party is
     * cached and a transaction is active or the message is not persistent, the party is looked up
     * using the Party manager according to the {@link #getSenderPartyId()} value.
     *
     * @return party object, possibly cached value
     */
    public Party getSenderParty() {
        // The party is looked up lazily, and only when a transaction is active or the message is
        // not yet persistent. Otherwise a missing cached party is returned as null.
        if ((pcGetsenderParty(this) == null) && (getEntityManager().getTransaction().isActive() || !PersistenceUtil.isPersistent(this))) {
            initializeSenderParty();
        }
        return pcGetsenderParty(this);
    }

    public void setSenderParty(Party senderParty) {
        this.pcSetsenderParty(this, senderParty);
        // The id is kept in step with the party so that a later lazy lookup finds the same party.
        this.pcSetsenderPartyId(this, senderParty == null ? null : senderParty.getObjectIdAsString());
        initializeDirection();
    }

    public void setSenderPartyId(PartyId senderPartyId) {
        // The party is looked up again at once, which also updates the direction.
        this.pcSetsenderPartyId(this, (senderPartyId != null) ? senderPartyId.toString() : null);
        initializeSenderParty();
    }

    private void initializeSenderParty() {
        try {
            this.pcSetsenderParty(this, (pcGetsenderPartyId(this) == null) ? null : PartyManagerFactory.getPartyManager().getPartyById(new PartyId(pcGetsenderPartyId(this))));
        } catch (PartyManagerException e) {
            // not much to do but log, we have no reasonable recovery
            logger.error("Error getting sender party", e);
        } finally {
            // Direction is recomputed only when the id is cleared or the lookup found a party. If
            // the lookup failed or returned null for a set id, the previous direction is kept.
            if (pcGetsenderPartyId(this) == null || pcGetsenderParty(this) != null) {
                initializeDirection();
            }
        }
    }

    // Both parties are set before the direction is computed once. Calling the two single setters
    // in turn would compute it twice, the first time from a half-set pair.
    public void setSenderAndReceiverParties(Party senderParty, Party receiverParty) {
        this.pcSetsenderParty(this, senderParty);
        this.pcSetsenderPartyId(this, senderParty == null ? null : senderParty.getObjectIdAsString());
        this.pcSetreceiverParty(this, receiverParty);
        this.pcSetreceiverPartyId(this, receiverParty == null ? null : receiverParty.getObjectIdAsString());
        initializeDirection();
    }

    /**
     * Returns the receiver party id as specified set {@link Message#setReceiverPartyId(PartyId)}.
     *
     * @return the party id or null if no value is set
     */
    public PartyId getReceiverPartyId() {
        return (pcGetreceiverPartyId(this) == null) ? null : new PartyId(pcGetreceiverPartyId(this));
    }

    /**
     * Returns the receiver <code>Party</code> object associated with this message. If no party is
     * cached and a transaction is active or the message is not persistent, the party is looked up
     * using the Party manager according to the {@link #getReceiverPartyId()} value.
     *
     * @return party object, possibly cached value
     */
    public Party getReceiverParty() {
        // The party is looked up lazily, and only when a transaction is active or the message is
        // not yet persistent. Otherwise a missing cached party is returned as null.
        if ((pcGetreceiverParty(this) == null) && (getEntityManager().getTransaction().isActive() || !PersistenceUtil.isPersistent(this))) {
            initializeReceiverParty();
        }
        return pcGetreceiverParty(this);
    }

    public void setReceiverPartyId(PartyId receiverPartyId) {
        this.pcSetreceiverPartyId(this, (receiverPartyId != null) ? receiverPartyId.toString() : null);
        initializeReceiverParty();
    }

    public void setReceiverParty(Party receiverParty) {
        this.pcSetreceiverParty(this, receiverParty);
        this.pcSetreceiverPartyId(this, receiverParty == null ? null : receiverParty.getObjectIdAsString());
        initializeDirection();
    }

    private void initializeReceiverParty() {
        try {
            this.pcSetreceiverParty(this, (pcGetreceiverPartyId(this) == null) ? null : PartyManagerFactory.getPartyManager().getPartyById(new PartyId(pcGetreceiverPartyId(this))));
        } catch (PartyManagerException e) {
            // not much to do but log, we have no reasonable recovery
            logger.error("Error getting receiver party", e);
        } finally {
            // Direction is recomputed only when the id is cleared or the lookup found a party. If
            // the lookup failed or returned null for a set id, the previous direction is kept.
            if (pcGetreceiverPartyId(this) == null || pcGetreceiverParty(this) != null) {
                initializeDirection();
            }
        }
    }

    /**
     * Gets the receiver routing identifier that was supplied.
     *
     * @return the routing identifier associated with this object; null if the routing id type and
     *         routing id is null
     */
    public RoutingId getReceiverRoutingId() {
        // Null only when both parts are null. If only one part is set, a RoutingId with a null
        // part is returned.
        return (pcGetreceiverRoutingIdType(this) == null && pcGetreceiverRoutingId(this) == null) ? null : new RoutingId(pcGetreceiverRoutingIdType(this), pcGetreceiverRoutingId(this));
    }

    /**
     * Sets the receiver routing identifier that was supplied.
     *
     * @param receiverRoutingId a new receiver routing id
     */
    public void setReceiverRoutingId(RoutingId receiverRoutingId) {
        pcSetreceiverRoutingId(this, receiverRoutingId == null ? null : receiverRoutingId.getId());
        pcSetreceiverRoutingIdType(this, receiverRoutingId == null ? null : receiverRoutingId.getType());
    }

    public void setReceiverRoutingId(String receiverRoutingId) {
        // Keeps the current type. A null id still produces a RoutingId, so the type stays and only
        // the id is cleared.
        setReceiverRoutingId(new RoutingId(pcGetreceiverRoutingIdType(this), receiverRoutingId));
    }

    /**
     * Gets the sender routing identifier that was supplied.
     *
     * @return the routing identifier associated with this object;null if the routing id type and
     *         routing id is null
     */
    public RoutingId getSenderRoutingId() {
        // Null only when both parts are null. If only one part is set, a RoutingId with a null
        // part is returned.
        return (pcGetsenderRoutingId(this) == null && pcGetsenderRoutingIdType(this) == null) ? null : new RoutingId(pcGetsenderRoutingIdType(this), pcGetsenderRoutingId(this));
    }

    /**
     * Sets the sender routing id, keeping the current routing id type.
     *
     * @param senderRoutingId the routing id to set
     */
    public void setSenderRoutingId(String senderRoutingId) {
        // Keeps the current type. A null id still produces a RoutingId, so the type stays and only
        // the id is cleared.
        setSenderRoutingId(new RoutingId(pcGetsenderRoutingIdType(this), senderRoutingId));
    }

    public void setSenderRoutingId(RoutingId senderRoutingId) {
        pcSetsenderRoutingId(this, senderRoutingId == null ? null : senderRoutingId.getId());
        pcSetsenderRoutingIdType(this, senderRoutingId == null ? null : senderRoutingId.getType());
    }

    /**
     * Checks if the message is marked as a duplicate.
     *
     * @return true if the message is marked as duplicate; otherwise false
     */
    public boolean isDuplicate() {
        return pcGetduplicate(this);
    }

    /**
     * Sets the duplicate property on this <code>Message</code>.
     *
     * @param duplicate a boolean indicating whether this <code>Message</code> is a duplicate or not
     */
    public void setDuplicate(boolean duplicate) {
        pcSetduplicate(this, duplicate);
    }

    /**
     * Gets the MIME type for the content of the <code>Message</code>. For example the content MIME
     * type might be "application/EDIFACT" for an EDIFACT message.
     *
     * @return MIME type of the <code>Message</code>; otherwise {@code null}
     */
    public String getContentMimeType() {
        return pcGetcontentMimeType(this);
    }

    /**
     * Sets the mime type for the content of the message and derives the document class from it.
     * For example the content mime type might be "application/EDIFACT" for an EDIFACT message.
     *
     * @param contentMimeType for the message.
     */
    public void setContentMimeType(String contentMimeType) {
        // Setting the MIME type always re-derives the document class, replacing any value given to
        // setDocumentClass.
        pcSetcontentMimeType(this, contentMimeType);
        setDocumentClassFromContentMimeType(contentMimeType);
    }

    /**
     * Gets the document class of the content of this <code>Message</code>.
     *
     * @return document class for the content of this <code>Message</code>; <code>null</code> if it
     *         is not set
     */
    public String getDocumentClass() {
        return pcGetdocumentClass(this);
    }

    public void setDocumentClass(String documentClass) {
        pcSetdocumentClass(this, documentClass);
    }

    /**
     * Derives the document class from the content MIME type, mapping the standard types to their
     * document class.
     *
     * @param contentMimeType MIME type of the message
     */
    private void setDocumentClassFromContentMimeType(String contentMimeType) {
        // Short-circuit against a receipt.
        if (isReceipt()) {
            // A receipt is always classed as "Receipt" whatever its MIME type.
            setDocumentClass("Receipt");
        } else if (StringUtil.isNullEmptyOrBlank(contentMimeType)) {
            setDocumentClass(null);
        } else if (contentMimeType.equalsIgnoreCase("application/EDI-consent")) {
            setDocumentClass("TRADACOMS");
        } else if (contentMimeType.equalsIgnoreCase("application/EDI-X12")) {
            setDocumentClass("X12");
        } else if (contentMimeType.equalsIgnoreCase("application/EDIFACT")) {
            setDocumentClass("EDIFACT");
        } else if (contentMimeType.equalsIgnoreCase("application/xml") || contentMimeType.equalsIgnoreCase("text/xml")) {
            setDocumentClass("XML");
        } else if (contentMimeType.equalsIgnoreCase("application/octet-stream")) {
            setDocumentClass("Binary");
        } else // Non-standard application type or unknown so generate one
         if (contentMimeType.indexOf('/') == -1) { // Not a valid mime type so use the string as given
            // A value without a slash is used unchanged, for example "EDIFACT" stays "EDIFACT".
            setDocumentClass(contentMimeType);
        } else { // Chop off the application portion of the mime type since we know it isn't one of our recognized values
            // Unrecognised types keep the subtype, for example "application/json" gives "json" and
            // "text/csv" gives "csv".
            setDocumentClass(contentMimeType.substring(contentMimeType.indexOf('/') + 1));
        }
    }

    /**
     * Rejects the <code>Message</code> with a message rejected event carrying the given reason.
     *
     * @param reason explaining the reason for the rejection
     */
    public void reject(String reason) {
        reject(EventType.Messaging_Message_MessageRejected, new ExtendedEventContent("RejectedReason", reason));
    }

    /**
     * Rejects the message with the specified event type.
     *
     * @param eventType the type of event to create along with the message rejection
     */
    public void reject(EventType eventType) {
        reject(eventType, null);
    }

    /**
     * Same as {@link #reject(EventType)} but with additional metadata.
     *
     * @param eventType
     * @param extendedContent extended event content, which may be null
     */
    public void reject(EventType eventType, ExtendedEventContent extendedContent) {
        reject(eventType, extendedContent, true);
    }


    /**
     * In addition to what {@link #reject(com.elronor.events2.event.EventType,
     * com.elronor.events2.event.ExtendedEventContent)} does but allows you to control whether
     * or not child objects are also rejected.
     *
     * @param eventType       the type of event to create along with the message rejection
     * @param extendedContent the additional event content for the rejection
     * @param rejectChildren  flag to determine if any child messages should be rejected
     */
    public void reject(EventType eventType, ExtendedEventContent extendedContent, boolean rejectChildren) {
        reject(eventType, extendedContent, rejectChildren, true);
    }


    /**
     * In addition to what {@link #reject(com.elronor.events2.event.EventType,
     * com.elronor.events2.event.ExtendedEventContent)} does but allows you to control whether
     * or not child objects are also rejected and whether the message is rewound.
     *
     * @param eventType       the type of event to create along with the message rejection
     * @param extendedContent the additional event content for the rejection
     * @param rejectChildren  flag to determine if any child messages should be rejected
     * @param rewindIfNeeded  flag to determine if the message is rewound to its waiting state
     */
    public void reject(EventType eventType, ExtendedEventContent extendedContent, boolean rejectChildren,
            boolean rewindIfNeeded) {
        // Requires a current state. The current state is rejected before children and members, and
        // the rewind comes last.
        pcGetcurrentState(this).reject(eventType, extendedContent);
        if (rejectChildren) {
            onReject(eventType, extendedContent, rewindIfNeeded);
        }
        if (rewindIfNeeded) {
            rewindToWaitingState();
        }
    }

    /**
     * Called on a rejection in order to also reject the child messages and, for an aggregated
     * message, its members.
     *
     * @param eventType flags the event to rejected
     */
    protected void onReject(EventType eventType, ExtendedEventContent extendedContent, boolean rewindIfNeeded) {
        // Children are rejected before members of an aggregate.
        onRejectChildren(eventType, extendedContent, rewindIfNeeded);
        onRejectMembers(eventType, extendedContent, rewindIfNeeded);
    }

    /**
     * If the message is in the aggregated state, rejects all member messages that are neither
     * rejected nor rewound.
     *
     * @param eventType       the event type to use when rejecting
     * @param extendedContent the reason the message was rejected
     * @param rewindIfNeeded  passed on to the rejection of the members
     */
    private void onRejectMembers(EventType eventType, ExtendedEventContent extendedContent, boolean rewindIfNeeded) {
        // Only messages that have an "Aggregated" state have members to reject.
        AggregatedMessageState state = (AggregatedMessageState) getState("Aggregated");
        if (state == null) {
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Message " + getCoreId() + " is an aggregated message, getting member payload to reject.");
        }
        for (Object aMember : state.getMembers()) {
            Message member = (Message) aMember;
            // Members already rejected or rewound are skipped, so they are not rejected twice.
            // Each member always rejects its own children too.
            if (!member.isRejected() && !member.isRewound()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Aggregated Message " + getCoreId() + " rejecting member payload Message " + member.getCoreId());
                }
                member.reject(eventType, extendedContent, true, rewindIfNeeded);
            }
        }
    }

}
