/*
 * Stores twenty boolean peer settings for a remote party as a JPA entity, in a joined-table
 * subclass of RemoteParty, and carries the OpenJPA PersistenceCapable plumbing for them. The
 * public getters and setters go through private static pcGet/pcSet helpers. When no state manager
 * is attached, these helpers read or write the field directly; otherwise they report the access to
 * the StateManager by absolute field index, which is the local position plus the inherited field
 * count. The local field order is the alphabetical order of pcFieldNames, and it must agree with
 * the switch cases, the helper offsets, and the read and write order of readExternal and
 * writeExternal. reset restores the declared defaults before delegating to the parent, and
 * Externalizable serialization writes the parent's fields first, then these flags.
 */
package com.elronor.collaboration;

import com.elronor.collaboration.peernetwork.PeerNetworkException;
import com.elronor.collaboration.peernetwork.RemotePeerPartyHealth;
import com.elronor.crossworks.certmgmt.certificatebag.CertificateBag;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * This extension adds peer specific information to the <code>RemoteParty</code> class.
 * 
 */
@Entity
@Table(name="RemotePeerParties")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy = InheritanceType.JOINED)
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DMI_NONSERIALIZABLE_OBJECT_WRITTEN", justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class RemotePeerParty
    extends RemoteParty
    implements PersistenceCapable, Externalizable
{
	/**
	 * isPeerEnabled starts true and isRulesViewed starts false; both map to columns of the
	 * RemotePeerParties table, which is joined to the parent table through OID. reset writes back
	 * these same values, while pcClearFields sets both to false.
	 */
	@Column(name="IsPeerEnabled")	private boolean isPeerEnabled = true;
	@Column(name="IsRulesViewed")	private boolean isRulesViewed = false;

	/**
	 * Each of the six categories (Partner, Cpa, IntDel, IntPick, TradingPick, EbicsUsers) has the
	 * same three flags with the same defaults: AutoClone false, Accept true, Relay true. reset
	 * hard-codes these defaults, so changing an initializer here also requires changing the
	 * matching line in reset.
	 */
	@Column(name="IsPartnerAutoClone")	private boolean isPartnerAutoClone = false;
	@Column(name="IsPartnerAccept")		private boolean isPartnerAccept = true;
	@Column(name="IsPartnerRelay")		private boolean isPartnerRelay = true;

	@Column(name="IsCpaAutoClone")	private boolean isCpaAutoClone = false;
	@Column(name="IsCpaAccept")		private boolean isCpaAccept = true;
	@Column(name="IsCpaRelay")		private boolean isCpaRelay = true;

	@Column(name="IsIntDelAutoClone")	private boolean isIntDelAutoClone = false;
	@Column(name="IsIntDelAccept")		private boolean isIntDelAccept = true;
	@Column(name="IsIntDelRelay")		private boolean isIntDelRelay = true;

	@Column(name="IsIntPickAutoClone")	private boolean isIntPickAutoClone = false;
	@Column(name="IsIntPickAccept")		private boolean isIntPickAccept = true;
	@Column(name="IsIntPickRelay")		private boolean isIntPickRelay = true;

	@Column(name="IsTradingPickAutoClone")	private boolean isTradingPickAutoClone = false;
	@Column(name="IsTradingPickAccept")		private boolean isTradingPickAccept = true;
	@Column(name="IsTradingPickRelay")		private boolean isTradingPickRelay = true;

	@Column(name="IsEbicsUsersAutoClone")  private boolean isEbicsUsersAutoClone = false;
	@Column(name="IsEbicsUsersAccept")  private boolean isEbicsUsersAccept = true;
	@Column(name="IsEbicsUsersRelay")  private boolean isEbicsUsersRelay = true;

	/**
	 * Used by JPA, by both pcNewInstance methods and by the static registration block. The field
	 * initializers have already run when setPeer is called, so every instance built this way
	 * starts with the declared defaults and the inherited peer flag set.
	 */
	public RemotePeerParty() {
        this.setPeer(true);
    }

    /**
     * Constructs this object with a given party name.
     * 
     * @param partyName  The party name to identify this object in communication patterns.
     */
    public RemotePeerParty (String partyName) {
        // The parent constructor receives the name first; marking the party as a peer afterwards
        // keeps this subclass's peer flag on regardless of what the parent constructor sets.
        super (partyName);
        this.setPeer(true);
    }

    /**
     * Indicates whether this object may be cloned. RemotePeer parties cannot be cloned,
     * and so this routine always returns <code>false</code>.
     */
    @Override
    public boolean isCloneable () {
        return false;
    }

    /**
     * @return Returns the isPeerEnabled.
     */
    public boolean isPeerEnabled() {return pcGetisPeerEnabled(this);}
    
    /**
     * @param isPeerEnabled The isPeerEnabled to set.
     */
    public void setPeerEnabled(boolean isPeerEnabled) {pcSetisPeerEnabled(this, isPeerEnabled);}
    
    /**
     * @return Returns the isPartnerAutoClone.
     */
    public boolean isPartnerAutoClone() {return pcGetisPartnerAutoClone(this);}
    
    /**
     * @param isPartnerAutoClone The isPartnerAutoClone to set.
     */
    public void setPartnerAutoClone(boolean isPartnerAutoClone) {pcSetisPartnerAutoClone(this, isPartnerAutoClone);}
    
    /**
     * @return Returns the isPartnerAccept.
     */
    public boolean isPartnerAccept() {return pcGetisPartnerAccept(this);}
    
    /**
     * @param isPartnerAccept The isPartnerAccept to set.
     */
    public void setPartnerAccept(boolean isPartnerAccept) {pcSetisPartnerAccept(this, isPartnerAccept);}
    
    /**
     * @return Returns the isPartnerRelay.
     */
    public boolean isPartnerRelay() {return pcGetisPartnerRelay(this);}
    
    /**
     * @param isPartnerRelay The isPartnerRelay to set.
     */
    public void setPartnerRelay(boolean isPartnerRelay) {pcSetisPartnerRelay(this, isPartnerRelay);}
    
    /**
     * @return Returns the isIntPickAutoClone.
     */
    public boolean isIntPickAutoClone() {return pcGetisIntPickAutoClone(this);}
    
    /**
     * @param isIntPickAutoClone The isIntPickAutoClone to set.
     */
    public void setIntPickAutoClone(boolean isIntPickAutoClone) {pcSetisIntPickAutoClone(this, isIntPickAutoClone);}
    
    /**
     * @return Returns the isIntPickAccept.
     */
    public boolean isIntPickAccept() {return pcGetisIntPickAccept(this);}
    
    /**
     * @param isIntPickAccept The isIntPickAccept to set.
     */
    public void setIntPickAccept(boolean isIntPickAccept) {pcSetisIntPickAccept(this, isIntPickAccept);}
    
    /**
     * @return Returns the isIntPickRelay.
     */
    public boolean isIntPickRelay() {return pcGetisIntPickRelay(this);}
    
    /**
     * @param isIntPickRelay The isIntPickRelay to set.
     */
    public void setIntPickRelay(boolean isIntPickRelay) {pcSetisIntPickRelay(this, isIntPickRelay);}
    
    /**
     * @return Returns the isTradingPickAccept.
     */
    public boolean isTradingPickAccept() {return pcGetisTradingPickAccept(this);}

    /**
     * @param isTradingPickAccept The isTradingPickAccept to set.
     */
    public void setTradingPickAccept(boolean isTradingPickAccept) {pcSetisTradingPickAccept(this, isTradingPickAccept);}
    
    /**
     * @return Returns the isTradingPickAutoClone.
     */
    public boolean isTradingPickAutoClone() {return pcGetisTradingPickAutoClone(this);}

    /**
     * @param isTradingPickAutoClone The isTradingPickAutoClone to set.
     */
    public void setTradingPickAutoClone(boolean isTradingPickAutoClone) {pcSetisTradingPickAutoClone(this, isTradingPickAutoClone);}
    
    /**
     * @return Returns the isTradingPickRelay.
     */
    public boolean isTradingPickRelay() {return pcGetisTradingPickRelay(this);}
    
    /**
     * @param isTradingPickRelay The isTradingPickRelay to set.
     */
    public void setTradingPickRelay(boolean isTradingPickRelay) {pcSetisTradingPickRelay(this, isTradingPickRelay);}
    
    /**
     * @return Returns the isEbicsUsersAccept.
     */
    public boolean isEbicsUsersAccept() {return pcGetisEbicsUsersAccept(this);}

    /**
     * @param isEbicsUsersAccept The isEbicsUsersAccept to set.
     */
    public void setEbicsUsersAccept(boolean isEbicsUsersAccept) {pcSetisEbicsUsersAccept(this, isEbicsUsersAccept);}
    
    /**
     * @return Returns the isEbicsUsersAutoClone.
     */
    public boolean isEbicsUsersAutoClone() {return pcGetisEbicsUsersAutoClone(this);}

    /**
     * @param isEbicsUsersAutoClone The isEbicsUsersAutoClone to set.
     */
    public void setEbicsUsersAutoClone(boolean isEbicsUsersAutoClone) {pcSetisEbicsUsersAutoClone(this, isEbicsUsersAutoClone);}
    
    /**
     * @return Returns the isEbicsUsersRelay.
     */
    public boolean isEbicsUsersRelay() {return pcGetisEbicsUsersRelay(this);}
    
    /**
     * @param isEbicsUsersRelay The isEbicsUsersRelay to set.
     */
    public void setEbicsUsersRelay(boolean isEbicsUsersRelay) {pcSetisEbicsUsersRelay(this, isEbicsUsersRelay);}

    /**
     * @return Returns the isIntDelAutoClone.
     */
    public boolean isIntDelAutoClone() {return pcGetisIntDelAutoClone(this);}
    
    /**
     * @param isIntDelAutoClone The isIntDelAutoClone to set.
     */
    public void setIntDelAutoClone(boolean isIntDelAutoClone) {pcSetisIntDelAutoClone(this, isIntDelAutoClone);}
    
    /**
     * @return Returns the isIntDelAccept.
     */
    public boolean isIntDelAccept() {return pcGetisIntDelAccept(this);}
    
    /**
     * @param isIntDelAccept The isIntDelAccept to set.
     */
    public void setIntDelAccept(boolean isIntDelAccept) {pcSetisIntDelAccept(this, isIntDelAccept);}
    
    /**
     * @return Returns the isIntDelRelay.
     */
    public boolean isIntDelRelay() {return pcGetisIntDelRelay(this);}
    
    /**
     * @param isIntDelRelay The isIntDelRelay to set.
     */
    public void setIntDelRelay(boolean isIntDelRelay) {pcSetisIntDelRelay(this, isIntDelRelay);}
    
    /**
     * @return Returns the isCpaAutoClone.
     */
    public boolean isCpaAutoClone() {return pcGetisCpaAutoClone(this);}
    
    /**
     * @param isCpaAutoClone The isCpaAutoClone to set.
     */
    public void setCpaAutoClone(boolean isCpaAutoClone) {pcSetisCpaAutoClone(this, isCpaAutoClone);}
    
    /**
     * @return Returns the isCpaAccept.
     */
    public boolean isCpaAccept() {return pcGetisCpaAccept(this);}
    
    /**
     * @param isCpaAccept The isCpaAccept to set.
     */
    public void setCpaAccept(boolean isCpaAccept) {pcSetisCpaAccept(this, isCpaAccept);}
    
    /**
     * @return Returns the isCpaRelay.
     */
    public boolean isCpaRelay() {return pcGetisCpaRelay(this);}
    
    /**
     * @param isCpaRelay The isCpaRelay to set.
     */
    public void setCpaRelay(boolean isCpaRelay) {pcSetisCpaRelay(this, isCpaRelay);}
    
    /**
     * @return Returns the isRulesViewed.
     */
    public boolean isRulesViewed() {return pcGetisRulesViewed(this);}
    
    /**
     * @param isRulesViewed The isRulesViewed to set.
     */
    public void setRulesViewed(boolean isRulesViewed) {pcSetisRulesViewed(this, isRulesViewed);}

    /**
     * Builds a new health object from this party on every call, so nothing is cached between
     * calls. Any PeerNetworkException thrown while constructing RemotePeerPartyHealth propagates
     * to the caller.
     */
    public RemotePeerPartyHealth getMyHealth() throws PeerNetworkException {
    	return new RemotePeerPartyHealth(this);
    }

    /**
     * Resets the peer settings back to their initial values, then resets the base party.
     * 
     * @param bDeleting Indicates that we are deleting the party's records.
     */
    @Override
    protected void reset (boolean bDeleting) {
        // Goes through the pcSet helpers rather than assigning fields directly. With a state
        // manager attached, each change is then reported, so the restored values take part in the
        // next flush. The values written here mirror the field initializers.
        pcSetisPeerEnabled(this, true);
        pcSetisRulesViewed(this, false);
        pcSetisPartnerAutoClone(this, false);
        pcSetisPartnerAccept(this, true);
        pcSetisPartnerRelay(this, true);
        pcSetisTradingPickAutoClone(this, false);
        pcSetisTradingPickAccept(this, true);
        pcSetisTradingPickRelay(this, true);
        pcSetisEbicsUsersAutoClone(this, false);
        pcSetisEbicsUsersAccept(this, true);
        pcSetisEbicsUsersRelay(this, true);
        pcSetisCpaAutoClone(this, false);
        pcSetisCpaAccept(this, true);
        pcSetisCpaRelay(this, true);
        pcSetisIntDelAutoClone(this, false);
        pcSetisIntDelAccept(this, true);
        pcSetisIntDelRelay(this, true);
        pcSetisIntPickAutoClone(this, false);
        pcSetisIntPickAccept(this, true);
        pcSetisIntPickRelay(this, true);

        // The parent's reset runs only after all twenty peer flags are restored; bDeleting is
        // passed through unchanged.
        super.reset (bDeleting);
    }

	/**
	 * Class objects cached lazily: each stays null until a ternary below resolves it through
	 * pcClassForName, after which the cached value is reused.
	 */
	static Class remotePartyClass;
	static Class remotePeerPartyClass;
	protected transient boolean pcVersionInit;
	/**
	 * Number of managed fields the parent declares; every local field number is offset by it to
	 * form the absolute index used with the state manager. Static initializers run in textual
	 * order, so this value is set before the static block registers the class.
	 */
	private static int pcInheritedFieldCount = RemoteParty.pcGetManagedFieldCount();
	/**
	 * The position of a name in this array is its local field number, and that number is used by
	 * every switch case and every pcGet/pcSet offset. Adding a field means inserting it in sorted
	 * order and renumbering all of those places, plus the serialization order.
	 */
	private static String[] pcFieldNames = { "isCpaAccept", "isCpaAutoClone", "isCpaRelay", "isEbicsUsersAccept", "isEbicsUsersAutoClone", "isEbicsUsersRelay", "isIntDelAccept", "isIntDelAutoClone", "isIntDelRelay", "isIntPickAccept", "isIntPickAutoClone", "isIntPickRelay", "isPartnerAccept", "isPartnerAutoClone", "isPartnerRelay", "isPeerEnabled", "isRulesViewed", "isTradingPickAccept", "isTradingPickAutoClone", "isTradingPickRelay" };
	/**
	 * One type per entry of pcFieldNames, in the same order; all twenty are primitive boolean,
	 * matching the replaceBooleanField and providedBooleanField calls.
	 */
	private static Class[] pcFieldTypes = { Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE };
	private static byte[] pcFieldFlags = { 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26 };
	/**
	 * The superclass passed to the registry; the ternary resolves RemoteParty at most once,
	 * through the cached remotePartyClass.
	 */
	private static Class pcPCSuperclass = remotePartyClass != null ? remotePartyClass : (remotePartyClass = pcClassForName("com.elronor.collaboration.RemoteParty"));

	// Registers the persistent field metadata of this class with OpenJPA.
	static {
		// Registers field names, types, flags, superclass, alias and a prototype instance with
		// PCRegistry. The arrays must already be initialized, which holds because their
		// declarations appear earlier in the class. The prototype comes from the no-arg
		// constructor, so it runs setPeer during class initialization.
		PCRegistry.register(remotePeerPartyClass != null ? remotePeerPartyClass : (remotePeerPartyClass = pcClassForName("com.elronor.collaboration.RemotePeerParty")),
				pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "RemotePeerParty", new RemotePeerParty());
	}

	/**
	 * Clears the parent's fields first, then sets all twenty flags to false. That is the Java
	 * default, not the declared defaults (for example, isPeerEnabled becomes false here, not
	 * true). The fields are written directly, with no state manager notification.
	 */
	protected void pcClearFields() {
		super.pcClearFields();
		isCpaAccept = false;
		isCpaAutoClone = false;
		isCpaRelay = false;
		isEbicsUsersAccept = false;
		isEbicsUsersAutoClone = false;
		isEbicsUsersRelay = false;
		isIntDelAccept = false;
		isIntDelAutoClone = false;
		isIntDelRelay = false;
		isIntPickAccept = false;
		isIntPickAutoClone = false;
		isIntPickRelay = false;
		isPartnerAccept = false;
		isPartnerAutoClone = false;
		isPartnerRelay = false;
		isPeerEnabled = false;
		isRulesViewed = false;
		isTradingPickAccept = false;
		isTradingPickAutoClone = false;
		isTradingPickRelay = false;
	}

	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	/**
	 * Creates the instance through the no-arg constructor, then clears it to plain false values
	 * only when pcCopyKeyFieldsFromOID is set. It attaches the given state manager directly to the
	 * field and finally copies the key fields out of pcOID.
	 */
	public PersistenceCapable pcNewInstance(StateManager pcStateManager, Object pcOID, boolean pcCopyKeyFieldsFromOID) {
		RemotePeerParty result = new RemotePeerParty();
		if (pcCopyKeyFieldsFromOID)
			result.pcClearFields();
		result.pcStateManager = pcStateManager;
		result.pcCopyKeyFieldsFromObjectId(pcOID);
		return (PersistenceCapable)result;
	}

	/**
	 * Turns a ClassNotFoundException into an unchecked NoClassDefFoundError so that static field
	 * initializers can call this without a try block; only the message is carried over, not the
	 * original exception as cause.
	 */
	static Class pcClassForName(String pcClassName) {
		try {
			return Class.forName(pcClassName);
		}
		catch (ClassNotFoundException pcClassException) {
			throw new NoClassDefFoundError(pcClassException.getMessage());
		}
	}

	/**
	 * Same as the other pcNewInstance but without an object id, so key fields keep whatever the
	 * constructor or pcClearFields left in them.
	 */
	public PersistenceCapable pcNewInstance(StateManager pcStateManager, boolean pcCopyKeyFieldsFromOID) {
		RemotePeerParty result = new RemotePeerParty();
		if (pcCopyKeyFieldsFromOID)
			result.pcClearFields();
		result.pcStateManager = pcStateManager;
		return (PersistenceCapable)result;
	}

	/**
	 * The 20 matches the length of pcFieldNames. For example, if the parent reports 33, this
	 * returns 53, and a further subclass would number its own fields from 53 upward.
	 */
	protected static int pcGetManagedFieldCount() {
		return 20 + RemoteParty.pcGetManagedFieldCount();
	}

	/**
	 * Called by the state manager to load a value into a field. The absolute index minus the
	 * inherited count gives the local number, and a negative result belongs to the parent. With 33
	 * inherited fields, index 48 gives local 15, isPeerEnabled; index 53 or more reaches default
	 * and throws IllegalArgumentException.
	 */
	public void pcReplaceField(int fieldIndex) {
		int fieldNo = fieldIndex - pcInheritedFieldCount;
		if (fieldNo < 0) {
			super.pcReplaceField(fieldIndex);
			return;
		}
		switch (fieldNo) {
		case 0:
			// Assigns the raw field with the value the state manager returns for this absolute
			// index; the setter helpers are bypassed, so the write is not reported back as a
			// change.
			isCpaAccept = pcStateManager.replaceBooleanField(this, fieldIndex);
			return;
		case 1:
			isCpaAutoClone = pcStateManager.replaceBooleanField(this, fieldIndex);
			return;
		case 2:
			isCpaRelay = pcStateManager.replaceBooleanField(this, fieldIndex);
			return;
		case 3:
			isEbicsUsersAccept = pcStateManager.replaceBooleanField(this, fieldIndex);
			return;
		case 4:
			isEbicsUsersAutoClone = pcStateManager.replaceBooleanField(this, fieldIndex);
			return;
		case 5:
			isEbicsUsersRelay = pcStateManager.replaceBooleanField(this, fieldIndex);
			return;
		case 6:
			isIntDelAccept = pcStateManager.replaceBooleanField(this, fieldIndex);
			return;
		case 7:
			isIntDelAutoClone = pcStateManager.replaceBooleanField(this, fieldIndex);
			return;
		case 8:
			isIntDelRelay = pcStateManager.replaceBooleanField(this, fieldIndex);
			return;
		case 9:
			isIntPickAccept = pcStateManager.replaceBooleanField(this, fieldIndex);
			return;
		case 10:
			isIntPickAutoClone = pcStateManager.replaceBooleanField(this, fieldIndex);
			return;
		case 11:
			isIntPickRelay = pcStateManager.replaceBooleanField(this, fieldIndex);
			return;
		case 12:
			isPartnerAccept = pcStateManager.replaceBooleanField(this, fieldIndex);
			return;
		case 13:
			isPartnerAutoClone = pcStateManager.replaceBooleanField(this, fieldIndex);
			return;
		case 14:
			isPartnerRelay = pcStateManager.replaceBooleanField(this, fieldIndex);
			return;
		case 15:
			isPeerEnabled = pcStateManager.replaceBooleanField(this, fieldIndex);
			return;
		case 16:
			isRulesViewed = pcStateManager.replaceBooleanField(this, fieldIndex);
			return;
		case 17:
			isTradingPickAccept = pcStateManager.replaceBooleanField(this, fieldIndex);
			return;
		case 18:
			isTradingPickAutoClone = pcStateManager.replaceBooleanField(this, fieldIndex);
			return;
		case 19:
			isTradingPickRelay = pcStateManager.replaceBooleanField(this, fieldIndex);
			return;
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Replaces fields in array order. An empty array does nothing, and an out-of-range index
	 * throws partway through, leaving the earlier entries already replaced.
	 */
	public void pcReplaceFields(int[] fields) {
		for (int iterator = 0; iterator < fields.length; iterator ++)
			pcReplaceField(fields[iterator]);
	}

	/**
	 * The reverse of pcReplaceField: it hands the current raw value of the indexed field to the
	 * state manager. It uses the same index arithmetic and the same case numbering, so both
	 * switches must list fields identically.
	 */
	public void pcProvideField(int fieldIndex) {
		int fieldNo = fieldIndex - pcInheritedFieldCount;
		if (fieldNo < 0) {
			super.pcProvideField(fieldIndex);
			return;
		}
		switch (fieldNo) {
		case 0:
			pcStateManager.providedBooleanField(this, fieldIndex, isCpaAccept);
			return;
		case 1:
			pcStateManager.providedBooleanField(this, fieldIndex, isCpaAutoClone);
			return;
		case 2:
			pcStateManager.providedBooleanField(this, fieldIndex, isCpaRelay);
			return;
		case 3:
			pcStateManager.providedBooleanField(this, fieldIndex, isEbicsUsersAccept);
			return;
		case 4:
			pcStateManager.providedBooleanField(this, fieldIndex, isEbicsUsersAutoClone);
			return;
		case 5:
			pcStateManager.providedBooleanField(this, fieldIndex, isEbicsUsersRelay);
			return;
		case 6:
			pcStateManager.providedBooleanField(this, fieldIndex, isIntDelAccept);
			return;
		case 7:
			pcStateManager.providedBooleanField(this, fieldIndex, isIntDelAutoClone);
			return;
		case 8:
			pcStateManager.providedBooleanField(this, fieldIndex, isIntDelRelay);
			return;
		case 9:
			pcStateManager.providedBooleanField(this, fieldIndex, isIntPickAccept);
			return;
		case 10:
			pcStateManager.providedBooleanField(this, fieldIndex, isIntPickAutoClone);
			return;
		case 11:
			pcStateManager.providedBooleanField(this, fieldIndex, isIntPickRelay);
			return;
		case 12:
			pcStateManager.providedBooleanField(this, fieldIndex, isPartnerAccept);
			return;
		case 13:
			pcStateManager.providedBooleanField(this, fieldIndex, isPartnerAutoClone);
			return;
		case 14:
			pcStateManager.providedBooleanField(this, fieldIndex, isPartnerRelay);
			return;
		case 15:
			pcStateManager.providedBooleanField(this, fieldIndex, isPeerEnabled);
			return;
		case 16:
			pcStateManager.providedBooleanField(this, fieldIndex, isRulesViewed);
			return;
		case 17:
			pcStateManager.providedBooleanField(this, fieldIndex, isTradingPickAccept);
			return;
		case 18:
			pcStateManager.providedBooleanField(this, fieldIndex, isTradingPickAutoClone);
			return;
		case 19:
			pcStateManager.providedBooleanField(this, fieldIndex, isTradingPickRelay);
			return;
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Provides fields in array order; an invalid index throws after the earlier entries have been
	 * provided.
	 */
	public void pcProvideFields(int[] fields) {
		for (int iterator = 0; iterator < fields.length; iterator ++)
			pcProvideField(fields[iterator]);
	}

	/**
	 * Copies raw values from another instance of this class without notifying the state manager.
	 * Negative local numbers go to the parent's pcCopyField, and unknown ones throw
	 * IllegalArgumentException.
	 */
	protected void pcCopyField(RemotePeerParty from, int fieldIndex) {
		int fieldNo = fieldIndex - pcInheritedFieldCount;
		if (fieldNo < 0) {
			super.pcCopyField(from, fieldIndex);
			return;
		}
		switch (fieldNo) {
		case 0:
			isCpaAccept = from.isCpaAccept;
			return;
		case 1:
			isCpaAutoClone = from.isCpaAutoClone;
			return;
		case 2:
			isCpaRelay = from.isCpaRelay;
			return;
		case 3:
			isEbicsUsersAccept = from.isEbicsUsersAccept;
			return;
		case 4:
			isEbicsUsersAutoClone = from.isEbicsUsersAutoClone;
			return;
		case 5:
			isEbicsUsersRelay = from.isEbicsUsersRelay;
			return;
		case 6:
			isIntDelAccept = from.isIntDelAccept;
			return;
		case 7:
			isIntDelAutoClone = from.isIntDelAutoClone;
			return;
		case 8:
			isIntDelRelay = from.isIntDelRelay;
			return;
		case 9:
			isIntPickAccept = from.isIntPickAccept;
			return;
		case 10:
			isIntPickAutoClone = from.isIntPickAutoClone;
			return;
		case 11:
			isIntPickRelay = from.isIntPickRelay;
			return;
		case 12:
			isPartnerAccept = from.isPartnerAccept;
			return;
		case 13:
			isPartnerAutoClone = from.isPartnerAutoClone;
			return;
		case 14:
			isPartnerRelay = from.isPartnerRelay;
			return;
		case 15:
			isPeerEnabled = from.isPeerEnabled;
			return;
		case 16:
			isRulesViewed = from.isRulesViewed;
			return;
		case 17:
			isTradingPickAccept = from.isTradingPickAccept;
			return;
		case 18:
			isTradingPickAutoClone = from.isTradingPickAutoClone;
			return;
		case 19:
			isTradingPickRelay = from.isTradingPickRelay;
			return;
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * The cast throws ClassCastException for any other type. Differing state managers, including
	 * one null and one not, throw IllegalArgumentException; when both are null,
	 * IllegalStateException is thrown instead. Only then is each listed field copied in order.
	 */
	public void pcCopyFields(Object pcObject, int[] fields) {
		RemotePeerParty other = (RemotePeerParty)pcObject;
		if (other.pcStateManager != pcStateManager)
			throw new IllegalArgumentException();
		if (pcStateManager == null)
			throw new IllegalStateException();
		for (int iterator = 0; iterator < fields.length; iterator ++)
			pcCopyField(other, fields[iterator]);
	}

	/**
	 * Every getter helper follows this pattern: with no state manager the raw field is returned at
	 * once. Otherwise accessingField is called with the absolute index (local 0 plus the inherited
	 * count) before the field is read, so whatever the manager does on access happens first.
	 */
	private static final boolean pcGetisCpaAccept(RemotePeerParty instance) {
		if (instance.pcStateManager == null)
			return instance.isCpaAccept;
		instance.pcStateManager.accessingField(0 + pcInheritedFieldCount);
		return instance.isCpaAccept;
	}

	/**
	 * Every setter helper follows this pattern: without a state manager the field is assigned
	 * directly. Otherwise the old and new values go to settingBooleanField with the absolute
	 * index, and this method does not assign the field itself, so the value changes only through
	 * the state manager.
	 */
	private static final void pcSetisCpaAccept(RemotePeerParty instance, boolean value) {
		if (instance.pcStateManager == null) {
			instance.isCpaAccept = value;
			return;
		}
		instance.pcStateManager.settingBooleanField(instance, 0 + pcInheritedFieldCount, instance.isCpaAccept, value, 0);
	}

	private static final boolean pcGetisCpaAutoClone(RemotePeerParty instance) {
		if (instance.pcStateManager == null)
			return instance.isCpaAutoClone;
		instance.pcStateManager.accessingField(1 + pcInheritedFieldCount);
		return instance.isCpaAutoClone;
	}

	private static final void pcSetisCpaAutoClone(RemotePeerParty instance, boolean value) {
		if (instance.pcStateManager == null) {
			instance.isCpaAutoClone = value;
			return;
		}
		instance.pcStateManager.settingBooleanField(instance, 1 + pcInheritedFieldCount, instance.isCpaAutoClone, value, 0);
	}

	private static final boolean pcGetisCpaRelay(RemotePeerParty instance) {
		if (instance.pcStateManager == null)
			return instance.isCpaRelay;
		instance.pcStateManager.accessingField(2 + pcInheritedFieldCount);
		return instance.isCpaRelay;
	}

	private static final void pcSetisCpaRelay(RemotePeerParty instance, boolean value) {
		if (instance.pcStateManager == null) {
			instance.isCpaRelay = value;
			return;
		}
		instance.pcStateManager.settingBooleanField(instance, 2 + pcInheritedFieldCount, instance.isCpaRelay, value, 0);
	}

	private static final boolean pcGetisEbicsUsersAccept(RemotePeerParty instance) {
		if (instance.pcStateManager == null)
			return instance.isEbicsUsersAccept;
		instance.pcStateManager.accessingField(3 + pcInheritedFieldCount);
		return instance.isEbicsUsersAccept;
	}

	private static final void pcSetisEbicsUsersAccept(RemotePeerParty instance, boolean value) {
		if (instance.pcStateManager == null) {
			instance.isEbicsUsersAccept = value;
			return;
		}
		instance.pcStateManager.settingBooleanField(instance, 3 + pcInheritedFieldCount, instance.isEbicsUsersAccept, value, 0);
	}

	private static final boolean pcGetisEbicsUsersAutoClone(RemotePeerParty instance) {
		if (instance.pcStateManager == null)
			return instance.isEbicsUsersAutoClone;
		instance.pcStateManager.accessingField(4 + pcInheritedFieldCount);
		return instance.isEbicsUsersAutoClone;
	}

	private static final void pcSetisEbicsUsersAutoClone(RemotePeerParty instance, boolean value) {
		if (instance.pcStateManager == null) {
			instance.isEbicsUsersAutoClone = value;
			return;
		}
		instance.pcStateManager.settingBooleanField(instance, 4 + pcInheritedFieldCount, instance.isEbicsUsersAutoClone, value, 0);
	}

	private static final boolean pcGetisEbicsUsersRelay(RemotePeerParty instance) {
		if (instance.pcStateManager == null)
			return instance.isEbicsUsersRelay;
		instance.pcStateManager.accessingField(5 + pcInheritedFieldCount);
		return instance.isEbicsUsersRelay;
	}

	private static final void pcSetisEbicsUsersRelay(RemotePeerParty instance, boolean value) {
		if (instance.pcStateManager == null) {
			instance.isEbicsUsersRelay = value;
			return;
		}
		instance.pcStateManager.settingBooleanField(instance, 5 + pcInheritedFieldCount, instance.isEbicsUsersRelay, value, 0);
	}

	/**
	 * Local number 6 is the position of isIntDelAccept in pcFieldNames and matches case 6 in the
	 * switches above.
	 */
	private static final boolean pcGetisIntDelAccept(RemotePeerParty instance) {
		if (instance.pcStateManager == null)
			return instance.isIntDelAccept;
		instance.pcStateManager.accessingField(6 + pcInheritedFieldCount);
		return instance.isIntDelAccept;
	}

	private static final void pcSetisIntDelAccept(RemotePeerParty instance, boolean value) {
		if (instance.pcStateManager == null) {
			instance.isIntDelAccept = value;
			return;
		}
		instance.pcStateManager.settingBooleanField(instance, 6 + pcInheritedFieldCount, instance.isIntDelAccept, value, 0);
	}

	private static final boolean pcGetisIntDelAutoClone(RemotePeerParty instance) {
		if (instance.pcStateManager == null)
			return instance.isIntDelAutoClone;
		instance.pcStateManager.accessingField(7 + pcInheritedFieldCount);
		return instance.isIntDelAutoClone;
	}

	private static final void pcSetisIntDelAutoClone(RemotePeerParty instance, boolean value) {
		if (instance.pcStateManager == null) {
			instance.isIntDelAutoClone = value;
			return;
		}
		instance.pcStateManager.settingBooleanField(instance, 7 + pcInheritedFieldCount, instance.isIntDelAutoClone, value, 0);
	}

	private static final boolean pcGetisIntDelRelay(RemotePeerParty instance) {
		if (instance.pcStateManager == null)
			return instance.isIntDelRelay;
		instance.pcStateManager.accessingField(8 + pcInheritedFieldCount);
		return instance.isIntDelRelay;
	}

	private static final void pcSetisIntDelRelay(RemotePeerParty instance, boolean value) {
		if (instance.pcStateManager == null) {
			instance.isIntDelRelay = value;
			return;
		}
		instance.pcStateManager.settingBooleanField(instance, 8 + pcInheritedFieldCount, instance.isIntDelRelay, value, 0);
	}

	private static final boolean pcGetisIntPickAccept(RemotePeerParty instance) {
		if (instance.pcStateManager == null)
			return instance.isIntPickAccept;
		instance.pcStateManager.accessingField(9 + pcInheritedFieldCount);
		return instance.isIntPickAccept;
	}

	private static final void pcSetisIntPickAccept(RemotePeerParty instance, boolean value) {
		if (instance.pcStateManager == null) {
			instance.isIntPickAccept = value;
			return;
		}
		instance.pcStateManager.settingBooleanField(instance, 9 + pcInheritedFieldCount, instance.isIntPickAccept, value, 0);
	}

	private static final boolean pcGetisIntPickAutoClone(RemotePeerParty instance) {
		if (instance.pcStateManager == null)
			return instance.isIntPickAutoClone;
		instance.pcStateManager.accessingField(10 + pcInheritedFieldCount);
		return instance.isIntPickAutoClone;
	}

	private static final void pcSetisIntPickAutoClone(RemotePeerParty instance, boolean value) {
		if (instance.pcStateManager == null) {
			instance.isIntPickAutoClone = value;
			return;
		}
		instance.pcStateManager.settingBooleanField(instance, 10 + pcInheritedFieldCount, instance.isIntPickAutoClone, value, 0);
	}

	private static final boolean pcGetisIntPickRelay(RemotePeerParty instance) {
		if (instance.pcStateManager == null)
			return instance.isIntPickRelay;
		instance.pcStateManager.accessingField(11 + pcInheritedFieldCount);
		return instance.isIntPickRelay;
	}

	private static final void pcSetisIntPickRelay(RemotePeerParty instance, boolean value) {
		if (instance.pcStateManager == null) {
			instance.isIntPickRelay = value;
			return;
		}
		instance.pcStateManager.settingBooleanField(instance, 11 + pcInheritedFieldCount, instance.isIntPickRelay, value, 0);
	}

	/**
	 * Offset 12 corresponds to isPartnerAccept, the thirteenth name in pcFieldNames.
	 */
	private static final boolean pcGetisPartnerAccept(RemotePeerParty instance) {
		if (instance.pcStateManager == null)
			return instance.isPartnerAccept;
		instance.pcStateManager.accessingField(12 + pcInheritedFieldCount);
		return instance.isPartnerAccept;
	}

	private static final void pcSetisPartnerAccept(RemotePeerParty instance, boolean value) {
		if (instance.pcStateManager == null) {
			instance.isPartnerAccept = value;
			return;
		}
		instance.pcStateManager.settingBooleanField(instance, 12 + pcInheritedFieldCount, instance.isPartnerAccept, value, 0);
	}

	private static final boolean pcGetisPartnerAutoClone(RemotePeerParty instance) {
		if (instance.pcStateManager == null)
			return instance.isPartnerAutoClone;
		instance.pcStateManager.accessingField(13 + pcInheritedFieldCount);
		return instance.isPartnerAutoClone;
	}

	private static final void pcSetisPartnerAutoClone(RemotePeerParty instance, boolean value) {
		if (instance.pcStateManager == null) {
			instance.isPartnerAutoClone = value;
			return;
		}
		instance.pcStateManager.settingBooleanField(instance, 13 + pcInheritedFieldCount, instance.isPartnerAutoClone, value, 0);
	}

	private static final boolean pcGetisPartnerRelay(RemotePeerParty instance) {
		if (instance.pcStateManager == null)
			return instance.isPartnerRelay;
		instance.pcStateManager.accessingField(14 + pcInheritedFieldCount);
		return instance.isPartnerRelay;
	}

	private static final void pcSetisPartnerRelay(RemotePeerParty instance, boolean value) {
		if (instance.pcStateManager == null) {
			instance.isPartnerRelay = value;
			return;
		}
		instance.pcStateManager.settingBooleanField(instance, 14 + pcInheritedFieldCount, instance.isPartnerRelay, value, 0);
	}

	/**
	 * Offset 15 corresponds to isPeerEnabled; with 33 inherited fields, the state manager sees
	 * index 48.
	 */
	private static final boolean pcGetisPeerEnabled(RemotePeerParty instance) {
		if (instance.pcStateManager == null)
			return instance.isPeerEnabled;
		instance.pcStateManager.accessingField(15 + pcInheritedFieldCount);
		return instance.isPeerEnabled;
	}

	private static final void pcSetisPeerEnabled(RemotePeerParty instance, boolean value) {
		if (instance.pcStateManager == null) {
			instance.isPeerEnabled = value;
			return;
		}
		instance.pcStateManager.settingBooleanField(instance, 15 + pcInheritedFieldCount, instance.isPeerEnabled, value, 0);
	}

	private static final boolean pcGetisRulesViewed(RemotePeerParty instance) {
		if (instance.pcStateManager == null)
			return instance.isRulesViewed;
		instance.pcStateManager.accessingField(16 + pcInheritedFieldCount);
		return instance.isRulesViewed;
	}

	private static final void pcSetisRulesViewed(RemotePeerParty instance, boolean value) {
		if (instance.pcStateManager == null) {
			instance.isRulesViewed = value;
			return;
		}
		instance.pcStateManager.settingBooleanField(instance, 16 + pcInheritedFieldCount, instance.isRulesViewed, value, 0);
	}

	private static final boolean pcGetisTradingPickAccept(RemotePeerParty instance) {
		if (instance.pcStateManager == null)
			return instance.isTradingPickAccept;
		instance.pcStateManager.accessingField(17 + pcInheritedFieldCount);
		return instance.isTradingPickAccept;
	}

	private static final void pcSetisTradingPickAccept(RemotePeerParty instance, boolean value) {
		if (instance.pcStateManager == null) {
			instance.isTradingPickAccept = value;
			return;
		}
		instance.pcStateManager.settingBooleanField(instance, 17 + pcInheritedFieldCount, instance.isTradingPickAccept, value, 0);
	}

	private static final boolean pcGetisTradingPickAutoClone(RemotePeerParty instance) {
		if (instance.pcStateManager == null)
			return instance.isTradingPickAutoClone;
		instance.pcStateManager.accessingField(18 + pcInheritedFieldCount);
		return instance.isTradingPickAutoClone;
	}

	private static final void pcSetisTradingPickAutoClone(RemotePeerParty instance, boolean value) {
		if (instance.pcStateManager == null) {
			instance.isTradingPickAutoClone = value;
			return;
		}
		instance.pcStateManager.settingBooleanField(instance, 18 + pcInheritedFieldCount, instance.isTradingPickAutoClone, value, 0);
	}

	/**
	 * Offset 19 is the last local field; its absolute index is one less than
	 * pcGetManagedFieldCount returns.
	 */
	private static final boolean pcGetisTradingPickRelay(RemotePeerParty instance) {
		if (instance.pcStateManager == null)
			return instance.isTradingPickRelay;
		instance.pcStateManager.accessingField(19 + pcInheritedFieldCount);
		return instance.isTradingPickRelay;
	}

	private static final void pcSetisTradingPickRelay(RemotePeerParty instance, boolean value) {
		if (instance.pcStateManager == null) {
			instance.isTradingPickRelay = value;
			return;
		}
		instance.pcStateManager.settingBooleanField(instance, 19 + pcInheritedFieldCount, instance.isTradingPickRelay, value, 0);
	}

	/**
	 * Reads in exactly the order writeExternal writes: the parent's unmanaged data, the detached
	 * state, the state manager object, the parent's managed fields, then the twenty flags. If
	 * either side changes without the other, every later value is read into the wrong field or the
	 * stream runs short.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		pcReadUnmanaged(in);
		pcSetDetachedState(in.readObject());
		// The object read here is null when the writer had no state manager, matching the null
		// that writeExternal writes in that case.
		pcReplaceStateManager((StateManager)in.readObject());
		aliases = (List)in.readObject();
		// After each collection field, and after id, proxyDetachedDeserialized receives that
		// field's absolute index (0, 1, 2, 3, 5, 9, 20, 30, 31, 32). This happens only when a
		// state manager was restored; strings, primitives and the other objects read here get no
		// such call.
		if (pcStateManager != null)
			pcStateManager.proxyDetachedDeserialized(0);
		attributes = (List)in.readObject();
		if (pcStateManager != null)
			pcStateManager.proxyDetachedDeserialized(1);
		authorizationParties = (Set)in.readObject();
		if (pcStateManager != null)
			pcStateManager.proxyDetachedDeserialized(2);
		categories = (Set)in.readObject();
		if (pcStateManager != null)
			pcStateManager.proxyDetachedDeserialized(3);
		// certificateBag is read without a proxyDetachedDeserialized call, unlike the collection
		// fields on either side of it.
		certificateBag = (CertificateBag)in.readObject();
		certificateRefs = (Set)in.readObject();
		if (pcStateManager != null)
			pcStateManager.proxyDetachedDeserialized(5);
		className = (String)in.readObject();
		cloneable = in.readBoolean();
		contact = (Contact)in.readObject();
		contacts = (Set)in.readObject();
		if (pcStateManager != null)
			pcStateManager.proxyDetachedDeserialized(9);
		countryCode = (String)in.readObject();
		defaultBusinessProtocolName = (String)in.readObject();
		defaultEncryptionCertId = (String)in.readObject();
		defaultPedigreeSigningCertId = (String)in.readObject();
		defaultPgpCertId = (String)in.readObject();
		defaultRoutingIdName = (String)in.readObject();
		defaultSigningCertId = (String)in.readObject();
		defaultSslCertId = (String)in.readObject();
		ebicsReference = (EBICSReference)in.readObject();
		enabled = in.readBoolean();
		id = (PartyId)in.readObject();
		if (pcStateManager != null)
			pcStateManager.proxyDetachedDeserialized(20);
		isBroker = in.readBoolean();
		isLocal = in.readBoolean();
		isPeer = in.readBoolean();
		jpaId = in.readLong();
		jpaVersion = in.readInt();
		lastModified = in.readLong();
		notes = (String)in.readObject();
		partyName = (String)in.readObject();
		partyNameLowercased = (String)in.readObject();
		pgpCertificateRefs = (Set)in.readObject();
		if (pcStateManager != null)
			pcStateManager.proxyDetachedDeserialized(30);
		publicKeyRefs = (Set)in.readObject();
		if (pcStateManager != null)
			pcStateManager.proxyDetachedDeserialized(31);
		businessProtocols = (List)in.readObject();
		if (pcStateManager != null)
			pcStateManager.proxyDetachedDeserialized(32);
		// The local flags come last, as primitive booleans in pcFieldNames order; none of them
		// needs proxy handling after reading.
		isCpaAccept = in.readBoolean();
		isCpaAutoClone = in.readBoolean();
		isCpaRelay = in.readBoolean();
		isEbicsUsersAccept = in.readBoolean();
		isEbicsUsersAutoClone = in.readBoolean();
		isEbicsUsersRelay = in.readBoolean();
		isIntDelAccept = in.readBoolean();
		isIntDelAutoClone = in.readBoolean();
		isIntDelRelay = in.readBoolean();
		isIntPickAccept = in.readBoolean();
		isIntPickAutoClone = in.readBoolean();
		isIntPickRelay = in.readBoolean();
		isPartnerAccept = in.readBoolean();
		isPartnerAutoClone = in.readBoolean();
		isPartnerRelay = in.readBoolean();
		isPeerEnabled = in.readBoolean();
		isRulesViewed = in.readBoolean();
		isTradingPickAccept = in.readBoolean();
		isTradingPickAutoClone = in.readBoolean();
		isTradingPickRelay = in.readBoolean();
	}

	/**
	 * Adds nothing beyond the parent's unmanaged data. It must stay the first read in readExternal
	 * because pcWriteUnmanaged is the first write in writeExternal.
	 */
	protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
		super.pcReadUnmanaged(in);
	}

	/**
	 * Unmanaged data is always written first. If a state manager is attached and writeDetached
	 * returns true, the manager has written the rest and the method returns; if it returns false,
	 * writing continues with the field values below. Without a state manager, the detached state
	 * and a null are written before the fields.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		pcWriteUnmanaged(out);
		if (pcStateManager != null) {
			if (pcStateManager.writeDetached(out))
				return;
		} else {
			out.writeObject(pcGetDetachedState());
			// This null sits where readExternal reads the state manager object, keeping the two
			// stream layouts aligned.
			out.writeObject(null);
		}
		// The parent's fields are written from the raw values, without pcGet calls, so nothing is
		// loaded through a state manager here; the order matches readExternal field for field.
		out.writeObject(aliases);
		out.writeObject(attributes);
		out.writeObject(authorizationParties);
		out.writeObject(categories);
		out.writeObject(certificateBag);
		out.writeObject(certificateRefs);
		out.writeObject(className);
		out.writeBoolean(cloneable);
		out.writeObject(contact);
		out.writeObject(contacts);
		out.writeObject(countryCode);
		out.writeObject(defaultBusinessProtocolName);
		out.writeObject(defaultEncryptionCertId);
		out.writeObject(defaultPedigreeSigningCertId);
		out.writeObject(defaultPgpCertId);
		out.writeObject(defaultRoutingIdName);
		out.writeObject(defaultSigningCertId);
		out.writeObject(defaultSslCertId);
		out.writeObject(ebicsReference);
		out.writeBoolean(enabled);
		out.writeObject(id);
		out.writeBoolean(isBroker);
		out.writeBoolean(isLocal);
		out.writeBoolean(isPeer);
		out.writeLong(jpaId);
		out.writeInt(jpaVersion);
		out.writeLong(lastModified);
		out.writeObject(notes);
		out.writeObject(partyName);
		out.writeObject(partyNameLowercased);
		out.writeObject(pgpCertificateRefs);
		out.writeObject(publicKeyRefs);
		out.writeObject(businessProtocols);
		// The twenty local flags follow in the same alphabetical order in which readExternal reads
		// them back.
		out.writeBoolean(isCpaAccept);
		out.writeBoolean(isCpaAutoClone);
		out.writeBoolean(isCpaRelay);
		out.writeBoolean(isEbicsUsersAccept);
		out.writeBoolean(isEbicsUsersAutoClone);
		out.writeBoolean(isEbicsUsersRelay);
		out.writeBoolean(isIntDelAccept);
		out.writeBoolean(isIntDelAutoClone);
		out.writeBoolean(isIntDelRelay);
		out.writeBoolean(isIntPickAccept);
		out.writeBoolean(isIntPickAutoClone);
		out.writeBoolean(isIntPickRelay);
		out.writeBoolean(isPartnerAccept);
		out.writeBoolean(isPartnerAutoClone);
		out.writeBoolean(isPartnerRelay);
		out.writeBoolean(isPeerEnabled);
		out.writeBoolean(isRulesViewed);
		out.writeBoolean(isTradingPickAccept);
		out.writeBoolean(isTradingPickAutoClone);
		out.writeBoolean(isTradingPickRelay);
	}

	/**
	 * Delegates entirely to the parent, which matches pcReadUnmanaged reading only the parent's
	 * unmanaged data.
	 */
	protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
		super.pcWriteUnmanaged(out);
	}

}
