package com.elronor.collaboration.messagingprofile;

import com.dalrolia.util.StringUtil;

import java.io.Externalizable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

/**
 * Represents a X12 type messaging profile ids which can be associated to a {@link Message}.
 * Based upon the qualifier, identification and application id will produce
 * a unique identifier. The unique identified is used to identify to the proper messaging
 * profile for a message.
 */
@SuppressWarnings("nls")
@Entity
@Table(name = "MessagingProfileIdsX12")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class X12MessagingProfileRoutingId extends MessagingProfileRoutingId implements Externalizable{

    /**
     * Used both as the type passed to setType and as the first argument to buildRoutingId, so
     * changing it changes every unique identifier built afterwards.
     */
    public static final String TYPE = "ASC X12";

    /**
     * A text abbreviation for the table file used to anayze the interchange control and functional
     * group headers.
     */
    @Column(name = "Qualifier")
    private String qualifier;
    
    /**
     * The identification from the ISA segment in the interchange.
     */
    @Column(name = "Identification")
    private String identification;
    
    /**
     * The application identifier within the GS segment of the interchange.
     */
    @Column(name = "ApplicationId")
    private String applicationId;

    /**
     * A flag to indicate whether the receieve message should be split according to the EDI
     * interchanges, or mapped as the entire file.
     */
    @Column(name = "MapEntireInterchange")
    private boolean mapEntireInterchange;
    
    /**
     * A flag to indicate gen_store_interchange with the ISA segment populated
     * with "0" (zero) fill characters.
     */
    @Column(name = "GsOnlyMode")
    private boolean gsOnlyMode;

    /**
     * Default constructor for a X12MessagingProfileRoutingId.
     */
    public X12MessagingProfileRoutingId() {
        super();
    }

    public void setType(){
        super.setType(TYPE);
    }

    /**
     * Retrieves the default setting of the X12 routing meta data of qualifier.
     * @return the qualifier
     */
	public String getQualifier() {
		return qualifier;
	}

	/** 
	 * Set the qualifier of the X12 routing meta data.
	 * @param qualifier the qualifier to set
	 */
	public void setQualifier(String qualifier) {
		this.qualifier = qualifier;
	}

	/**
	 * Retrieve the default setting of the X12 routing meta data of identification.
	 * @return the identification
	 */
	public String getIdentification() {
		return identification;
	}

	/**
	 * Set the identification of the X12 routing meta data.
	 * @param identification the identification to set
	 */
	public void setIdentification(String identification) {
		this.identification = identification;
	}

	/**
	 * Retrieve the default setting of the X12 routing meta data application ID.
	 * @return the applicationId
	 */
	public String getApplicationId() {
		return applicationId;
	}

	/**
	 * Set the application ID of the X12 routing meta data.
	 * @param applicationId the applicationId to set
	 */
	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	/**
	 * Flag used to determine the behavior of how large EDI interchanges get mapped.
	 * Setting this flag to true will ensure that the entire interchange gets mapped
	 * to one XML document.  Setting the flag to false, allows individual interchange
	 * envelop elements gets mapped to an XML document.
	 * @return the mapEntireInterchange setting
	 */
	public boolean isMapEntireInterchange() {
		return mapEntireInterchange;
	}

	/**
	 * Flag used to set the behavior of how large EDI interchanges get mapped.
	 * Setting this flag to true will ensure that the entire interchange gets mapped
	 * to one XML document.  Setting the flag to false, allows individual interchange
	 * envelop elements gets mapped to an XML document.
	 * @param mapEntireInterchange the mapEntireInterchange to set
	 */
	public void setMapEntireInterchange(boolean mapEntireInterchange) {
		this.mapEntireInterchange = mapEntireInterchange;
	}

    /**
     * Flag used to identify whether or not to use the gen_store_interchange with
     * a header contained completely of '0' (zero) fill characters.
     * @return the gsOnlyMode
     *
     */
    public boolean isGsOnlyMode() {
        return gsOnlyMode;
    }

    /**
     * Flag used to identify whether or not to use the gen_store_interchange with
     * a header contained completely of '0' (zero) fill characters.
     * @param gsOnlyMode the gsOnlyMode to set
     *
     */
    public void setGsOnlyMode(boolean gsOnlyMode) {
        this.gsOnlyMode = gsOnlyMode;
    }

    @Override
    public String routingId(){
        // Parts are joined with no separator, so qualifier "ZZ" and identification "ABC" give
        // "ZZABC"; blank parts are skipped, not appended.
        StringBuilder theRoutingId = new StringBuilder();

        if (!StringUtil.isNullEmptyOrBlank(qualifier)) {
            theRoutingId.append(qualifier);
        }

        if (!StringUtil.isNullEmptyOrBlank(identification)) {
            theRoutingId.append(identification);
        }
        
        // The application id counts only in GS-only mode; otherwise profiles differing only by
        // application id yield the same routing id.
        if (gsOnlyMode && !StringUtil.isNullEmptyOrBlank(applicationId)) {
            theRoutingId.append(applicationId);
        }
        
        // Returns null, not an empty string, when every part is null, empty or blank.
        return (theRoutingId.length() == 0) ? null : theRoutingId.toString();
    }

    public void buildUniqueIdentifier() {
    	// Unlike routingId, this always passes all three values, including applicationId and any
    	// null or blank ones, whatever gsOnlyMode holds.
    	String[] params = {qualifier, identification, applicationId};
    	setUniqueIdentifier(MessagingProfilesApi.buildRoutingId(TYPE, params));
    }

    @Override
    @SuppressWarnings("cast")
    public void readExternal(java.io.ObjectInput in) throws java.io.IOException, java.lang.ClassNotFoundException {
      // Reads must mirror writeExternal exactly: superclass state first, then the fields in the
      // same order with the matching read calls; reordering misreads every field after the change.
      super.readExternal(in);
      applicationId=(String)in.readObject();
      gsOnlyMode=in.readBoolean();
      identification=(String)in.readObject();
      mapEntireInterchange=in.readBoolean();
      qualifier=(String)in.readObject();
    }
    
    public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException {
      // Keep this order in step with readExternal, since it fixes the stream layout.
      super.writeExternal(out);
      out.writeObject(applicationId);
      out.writeBoolean(gsOnlyMode);
      out.writeObject(identification);
      out.writeBoolean(mapEntireInterchange);
      out.writeObject(qualifier);
    }
}
