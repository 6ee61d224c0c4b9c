package com.elronor.collaboration.messagingprofile;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.MessagingExtension;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.persistence.ElementDependent;

/**
 * Contains properties for XML messaging profiles: the identification, the enveloper and the
 * parameter sets of the messaging profile processing steps.
 */
@Entity
@Table(name = "MessagingProfilesXml")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class XML extends MessagingProfile implements Externalizable {

    private static final long serialVersionUID = 1L;

    /**
     * Type setting for this messaging profile.
     */
    public static final String TYPE = "XML";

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
     * Enveloper processing step for the message.
     */
    @OneToOne(cascade = { CascadeType.PERSIST }, fetch = FetchType.LAZY)
    @JoinColumn(name = "EnveloperProcessingStepOID")
    private ProcessingStep enveloper;

    /**
     * Identification with the method used.
     */
    @Column(name = "Identification")
    private String identification;

    /**
     * Parameter sets associated with messaging profile processing steps.
     */
    @OneToMany(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
    @ElementDependent(true)
    @JoinColumn(name = "OwningComponentOID")
    private List<ProcessingStepParameterSet> parameterSets;

    /**
     * Is this a test messaging profile or production.
     */
    @Column(name = "TestFlag")
    private boolean testFlag;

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
    public XML(String name, String messagingStandard, MessagingExtension owningMessagingExtension) {
        super(name, messagingStandard, owningMessagingExtension);
        parameterSets = new ArrayList<ProcessingStepParameterSet>();
    }

    /**
     * Default constructor.
     */
    public XML() {
    }

    /**
     * The profile is complete once an identification has been set.
     * @return true if the identification is neither null, empty nor blank.
     */
    @Override
    public boolean isComplete() {
        return !StringUtil.isNullEmptyOrBlank(this.identification);
    }

    /**
     * Builds the routing id from the identification and sets it as the
     * identification parameters of this profile.
     * @param currentAgreementIdentifier The current agreement identifier.
     */
    @Override
    public void buildAgreementIdentifier(String currentAgreementIdentifier) {
        String[] params = { this.identification };
        setIdentificationParams(MessagingProfilesApi.buildRoutingId(TYPE, params), currentAgreementIdentifier);
    }

    /**
     * Adds a parameter set to this messaging profile.
     * @param messagingProfileParameterSet parameter set to add to the existing parameter sets associated with this messaging profile.
     */
    public void addProcessingStepParameterSet(ProcessingStepParameterSet messagingProfileParameterSet) {
        getParameterSets().add(messagingProfileParameterSet);
        messagingProfileParameterSet.setOwningComponent(this);
    }

    public void setIdentification(String identification) {
        this.identification = identification;
    }

    public ProcessingStep getEnveloper() {
        return this.enveloper;
    }

    public boolean isTestFlag() {
        return this.testFlag;
    }

    public List<ProcessingStepParameterSet> getParameterSets() {
        return this.parameterSets;
    }

    public void setParameterSets(List<ProcessingStepParameterSet> parameterSets) {
        this.parameterSets = parameterSets;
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
        this.community = (String) in.readObject();
        this.communityMsgProfile = (String) in.readObject();
        this.enveloper = (ProcessingStep) in.readObject();
        this.identification = (String) in.readObject();
        this.parameterSets = (List) in.readObject();
        this.testFlag = in.readBoolean();
        this.useSpecifyCommunity = in.readBoolean();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(this.community);
        out.writeObject(this.communityMsgProfile);
        out.writeObject(this.enveloper);
        out.writeObject(this.identification);
        out.writeObject(this.parameterSets);
        out.writeBoolean(this.testFlag);
        out.writeBoolean(this.useSpecifyCommunity);
    }
}
