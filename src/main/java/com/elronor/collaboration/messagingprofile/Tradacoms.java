package com.elronor.collaboration.messagingprofile;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.MessagingExtension;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

/**
 * Contains properties for TRADACOMS messaging profiles.
 */
@Entity
@Table(name = "MessagingProfilesTradacoms")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class Tradacoms extends MessagingProfile implements Externalizable {

    private static final long serialVersionUID = 1L;

    /**
     * Type setting for this messaging profile.
     */
    public static final String TYPE = "TRADACOMS";

    /**
     * Application reference.
     */
    @Column(name = "ApplicationRef")
    private String applicationRef;

    /**
     * The community name to associate with this messaging profile
     */
    @Column(name = "Community")
    private String community;

    /**
     * The community messaging profile to associate with this messaging profile
     */
    @Column(name = "CommunityMsgProfile")
    private String communityMsgProfile;

    /**
     * Transmission reference used when sending.
     */
    @Column(name = "SenderTransmissionRef")
    private String senderTransmissionRef;

    /**
     * Syntax rules identifier.
     */
    @Column(name = "SyntaxRuleId")
    private String syntaxRuleId;

    /**
     * Syntax rules version.
     */
    @Column(name = "SyntaxRuleVersion")
    private String syntaxRuleVersion;

    /**
     * Transmission code (STX sender or recipient code).
     */
    @Column(name = "TransmissionCode")
    private String transmissionCode;

    /**
     * Transmission name (STX sender or recipient name).
     */
    @Column(name = "TransmissionName")
    private String transmissionName;

    /**
     * Transmission priority code.
     */
    @Column(name = "TransmissionPriorityCode")
    private String transmissionPriorityCode;

    /**
     * Transmission reference of the partner.
     */
    @Column(name = "TransmissionRef")
    private String transmissionRef;

    /**
     * Should we use the specific community values.
     */
    @Column(name = "UseSpecifyCommunity")
    private boolean useSpecifyCommunity;

    /**
     * Constructor for new messaging profiles.
     * @param name Name of the component.
     * @param messagingStandard Messaging standard of this component.
     * @param owningMessagingExtension Messaging Extension the component belongs to.
     */
    public Tradacoms(String name, String messagingStandard, MessagingExtension owningMessagingExtension) {
        super(name, messagingStandard, owningMessagingExtension);
    }

    /**
     * Default constructor.
     */
    public Tradacoms() {
    }

    /**
     * The profile is complete once a transmission code has been set.
     * @return true if the transmission code is neither null, empty nor blank.
     */
    @Override
    public boolean isComplete() {
        return !StringUtil.isNullEmptyOrBlank(this.transmissionCode);
    }

    /**
     * Builds the routing id from the transmission code, name and reference and the application
     * reference, in the order of TradacomsMessagingProfileRoutingId, and sets it as the
     * identification parameters of this profile.
     * @param currentAgreementIdentifier The current agreement identifier.
     */
    @Override
    public void buildAgreementIdentifier(String currentAgreementIdentifier) {
        String[] params = { this.transmissionCode, this.transmissionName, this.transmissionRef,
                this.applicationRef };
        setIdentificationParams(MessagingProfilesApi.buildRoutingId(TYPE, params), currentAgreementIdentifier);
    }

    public void setTransmissionCode(String transmissionCode) {
        this.transmissionCode = transmissionCode;
    }

    public void setTransmissionName(String transmissionName) {
        this.transmissionName = transmissionName;
    }

    public String getTransmissionRef() {
        return this.transmissionRef;
    }

    public void setTransmissionRef(String transmissionRef) {
        this.transmissionRef = transmissionRef;
    }

    public String getSenderTransmissionRef() {
        return this.senderTransmissionRef;
    }

    public String getApplicationRef() {
        return this.applicationRef;
    }

    public void setApplicationRef(String applicationRef) {
        this.applicationRef = applicationRef;
    }

    public String getSyntaxRuleId() {
        return this.syntaxRuleId;
    }

    public String getSyntaxRuleVersion() {
        return this.syntaxRuleVersion;
    }

    public String getTransmissionPriorityCode() {
        return this.transmissionPriorityCode;
    }

    @Override
    public boolean isUseSpecifyCommunity() {
        return this.useSpecifyCommunity;
    }

    @Override
    public String getCommunity() {
        return this.community;
    }

    public void setCommunity(String community) {
        this.community = community;
    }

    @Override
    public String getCommunityMsgProfile() {
        return this.communityMsgProfile;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        this.applicationRef = (String) in.readObject();
        this.community = (String) in.readObject();
        this.communityMsgProfile = (String) in.readObject();
        this.senderTransmissionRef = (String) in.readObject();
        this.syntaxRuleId = (String) in.readObject();
        this.syntaxRuleVersion = (String) in.readObject();
        this.transmissionCode = (String) in.readObject();
        this.transmissionName = (String) in.readObject();
        this.transmissionPriorityCode = (String) in.readObject();
        this.transmissionRef = (String) in.readObject();
        this.useSpecifyCommunity = in.readBoolean();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(this.applicationRef);
        out.writeObject(this.community);
        out.writeObject(this.communityMsgProfile);
        out.writeObject(this.senderTransmissionRef);
        out.writeObject(this.syntaxRuleId);
        out.writeObject(this.syntaxRuleVersion);
        out.writeObject(this.transmissionCode);
        out.writeObject(this.transmissionName);
        out.writeObject(this.transmissionPriorityCode);
        out.writeObject(this.transmissionRef);
        out.writeBoolean(this.useSpecifyCommunity);
    }
}
