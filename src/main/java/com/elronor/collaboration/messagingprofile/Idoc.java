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
 * Contains properties for IDOC messaging profiles.
 */
@Entity
@Table(name = "MessagingProfilesIdoc")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class Idoc extends MessagingProfile implements Externalizable {

    private static final long serialVersionUID = 1L;

    /**
     * Type setting for this messaging profile.
     */
    public static final String TYPE = "IDOC";

    /**
     * Client.
     */
    @Column(name = "Client")
    private String client;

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
     * EDI standard flag.
     */
    @Column(name = "EdiStandardFlag")
    private String ediStandardFlag;

    /**
     * EDI version.
     */
    @Column(name = "EdiVersion")
    private String ediVersion;

    /**
     * Partner number.
     */
    @Column(name = "PartnerNumber")
    private String partnerNumber;

    /**
     * Partner port.
     */
    @Column(name = "PartnerPort")
    private String partnerPort;

    /**
     * Partner type.
     */
    @Column(name = "PartnerType")
    private String partnerType;

    /**
     * Whether this is a test profile.
     */
    @Column(name = "TestIndicator")
    private boolean testIndicator;

    /**
     * Whether the client is used.
     */
    @Column(name = "UseClient")
    private boolean useClient;

    /**
     * Whether the EDI standard flag is used.
     */
    @Column(name = "UseEdiStandardFlag")
    private boolean useEdiStandardFlag;

    /**
     * Whether the EDI version is used.
     */
    @Column(name = "UseEdiVersion")
    private boolean useEdiVersion;

    /**
     * Should we use the specific community values.
     */
    @Column(name = "UseSpecifyCommunity")
    private boolean useSpecifyCommunity;

    /**
     * Whether the test indicator is used.
     */
    @Column(name = "UseTestIndicator")
    private boolean useTestIndicator;

    /**
     * Constructor for new messaging profiles.
     * @param name Name of the component.
     * @param messagingStandard Messaging standard of this component.
     * @param owningMessagingExtension Messaging Extension the component belongs to.
     */
    public Idoc(String name, String messagingStandard, MessagingExtension owningMessagingExtension) {
        super(name, messagingStandard, owningMessagingExtension);
    }

    /**
     * Default constructor.
     */
    public Idoc() {
    }

    /**
     * The profile is complete once a partner number has been set.
     * @return true if the partner number is neither null, empty nor blank.
     */
    @Override
    public boolean isComplete() {
        return !StringUtil.isNullEmptyOrBlank(this.partnerNumber);
    }

    /**
     * Builds the routing id from the partner number, port and type, in the order of
     * IdocMessagingProfileRoutingId, and sets it as the identification parameters of this profile.
     * @param currentAgreementIdentifier The current agreement identifier.
     */
    @Override
    public void buildAgreementIdentifier(String currentAgreementIdentifier) {
        String[] params = { this.partnerNumber, this.partnerPort, this.partnerType };
        setIdentificationParams(MessagingProfilesApi.buildRoutingId(TYPE, params), currentAgreementIdentifier);
    }

    public void setPartnerNumber(String partnerNumber) {
        this.partnerNumber = partnerNumber;
    }

    public void setPartnerPort(String partnerPort) {
        this.partnerPort = partnerPort;
    }

    public void setPartnerType(String partnerType) {
        this.partnerType = partnerType;
    }

    public String getEdiVersion() {
        return this.ediVersion;
    }

    public boolean isUseEdiVersion() {
        return this.useEdiVersion;
    }

    public String getEdiStandardFlag() {
        return this.ediStandardFlag;
    }

    public boolean isUseEdiStandardFlag() {
        return this.useEdiStandardFlag;
    }

    public String getClient() {
        return this.client;
    }

    public boolean isUseClient() {
        return this.useClient;
    }

    public boolean isTestIndicator() {
        return this.testIndicator;
    }

    public boolean isUseTestIndicator() {
        return this.useTestIndicator;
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
        this.client = (String) in.readObject();
        this.community = (String) in.readObject();
        this.communityMsgProfile = (String) in.readObject();
        this.ediStandardFlag = (String) in.readObject();
        this.ediVersion = (String) in.readObject();
        this.partnerNumber = (String) in.readObject();
        this.partnerPort = (String) in.readObject();
        this.partnerType = (String) in.readObject();
        this.testIndicator = in.readBoolean();
        this.useClient = in.readBoolean();
        this.useEdiStandardFlag = in.readBoolean();
        this.useEdiVersion = in.readBoolean();
        this.useSpecifyCommunity = in.readBoolean();
        this.useTestIndicator = in.readBoolean();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(this.client);
        out.writeObject(this.community);
        out.writeObject(this.communityMsgProfile);
        out.writeObject(this.ediStandardFlag);
        out.writeObject(this.ediVersion);
        out.writeObject(this.partnerNumber);
        out.writeObject(this.partnerPort);
        out.writeObject(this.partnerType);
        out.writeBoolean(this.testIndicator);
        out.writeBoolean(this.useClient);
        out.writeBoolean(this.useEdiStandardFlag);
        out.writeBoolean(this.useEdiVersion);
        out.writeBoolean(this.useSpecifyCommunity);
        out.writeBoolean(this.useTestIndicator);
    }
}
