/*
 * Persists the settings of an SFTP server endpoint as a JPA entity: an ordered list of
 * SftpSubdirectory entries, each tied to an SshUser, an ordered list of metadata names, and five
 * boolean behaviour flags. Public methods read and change the subdirectory list, and each change
 * made through them re-runs updateOwnersSubdirectory, which caches in a transient field the first
 * subdirectory whose user belongs to the owning party; postLoad rebuilds that cache after a load.
 * List order matters: index 0 feeds the fingerprint and the fallback default, and the default
 * feeds the URL. Persistent fields are read and written through static pc accessors that notify an
 * OpenJPA StateManager when one is attached. The same alphabetical order of the seven own fields
 * is shared by the registry arrays, the replace, provide and copy switches, and the
 * externalization code.
 */
package com.elronor.collaboration.transport.sftp.server;

import com.dalrolia.dmznode.DmzZone;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.inlineprocessing.InlineProcessorList;
import com.elronor.collaboration.messagingprofile.DocumentService;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.collaboration.transport.MetadataMappingSupport;
import com.elronor.collaboration.transport.MetadataTemplateConsumptionProperties;
import com.elronor.collaboration.transport.ServerExchangePoint;
import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.collaboration.transport.ssh.server.SshServerException;
import com.elronor.collaboration.transport.ssh.server.SshServerSettings;
import com.elronor.collaboration.transport.ssh.server.SshUser;
import com.elronor.util.UrlUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.util.UserException;

/**
 * Joined inheritance: this type's columns live in SftpServerExchangePoints, joined to the parent
 * row by OID; the class is abstract, so stored rows always belong to a subclass.
 */
@Entity
@Table(name = "SftpServerExchangePoints")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public abstract class SftpServerExchangePoint extends ServerExchangePoint implements 
	MetadataMappingSupport, PersistenceCapable, Externalizable 
{

	private static final Logger logger = Logger.getLogger(SftpServerExchangePoint.class);

	/**
	 * Equal to the name of the sftpSubdirectories field.
	 */
	public static final String ATTR_SFTP_SUBDIRECTORIES = "sftpSubdirectories"; 

	/**
	 * Each child row carries this point's OID in a non-null column and its list position in
	 * Sequence, so an order set by setDefaultSubdirectory survives a reload; persist and remove
	 * cascade to the children.
	 */
	@JoinColumn(name="SftpServerExchangePointsOID", nullable=false)
	@OneToMany(cascade={CascadeType.PERSIST,CascadeType.REMOVE}, fetch=FetchType.LAZY) 
	@OrderColumn(name="Sequence")
	@ElementDependent
	public List<SftpSubdirectory> sftpSubdirectories = new ArrayList<SftpSubdirectory>(0);

	/**
	 * Stored as plain strings in SftpServerMetadataHierarchy, one row per name, with Sequence
	 * keeping their order; loaded lazily, like the subdirectory list.
	 */
	@ElementCollection(targetClass=String.class, fetch=FetchType.LAZY)
	@Column(name="MetadataName")
	@CollectionTable(name="SftpServerMetadataHierarchy", joinColumns=@JoinColumn(name="SftpServerExchangePointsOID"))
	@OrderColumn(name="Sequence")
	@ElementDependent
	public List<String> metadataHierarchy = new ArrayList<String>(0);

	/**
	 * These five initial values apply only to objects built by the constructor; pcClearFields sets
	 * all of them to false, including the three that start true here.
	 */
	@Column(name="AlwaysConsumeFromSubdirs")
	public boolean alwaysConsumeFromSubdirs = true;
    
	@Column(name="PreserveFilename")
	public boolean preserveFilename = true;
    
	@Column(name="OverwriteIfDuplicate")
	public boolean overwriteIfDuplicate = false;
    
	@Column(name="DeleteAfterDownload")
	public boolean deleteAfterDownload = false;

	@Column(name="ModifySftpServerDirectory")
	public boolean modifySftpServerDirectory = true;
    
    /**
     * Not persisted or externalized. Holds the first subdirectory whose SshUser belongs to the
     * owning party, or null. It is rebuilt after list changes made through this class's methods
     * and in postLoad, so edits made straight on the public list field are not reflected until the
     * next rebuild.
     */
    transient private SftpSubdirectory ownersSubdirectory = null;

	/**
	 * This class's fields take absolute indexes starting at this value: absolute index =
	 * pcInheritedFieldCount + position in pcFieldNames.
	 */
	private static int pcInheritedFieldCount = ServerExchangePoint.pcGetManagedFieldCount();
	private static String[] pcFieldNames;
	private static Class[] pcFieldTypes;
	private static byte[] pcFieldFlags;
	private static Class pcPCSuperclass = ServerExchangePoint.class;
	protected transient boolean pcVersionInit;

	static {
		// The names, types and flags arrays run in parallel in alphabetical field order; positions
		// 0 to 6 must match the switch cases in pcReplaceField, pcProvideField and pcCopyField and
		// the offsets used in the pc accessors.
		pcFieldNames = new String[]{"alwaysConsumeFromSubdirs", "deleteAfterDownload", "metadataHierarchy",
				"modifySftpServerDirectory", "overwriteIfDuplicate", "preserveFilename", "sftpSubdirectories"};
		pcFieldTypes = new Class[]{boolean.class, boolean.class, List.class, boolean.class, boolean.class,
				boolean.class, List.class};
		pcFieldFlags = new byte[]{26, 26, 5, 26, 26, 26, 5};
		// Registers the field metadata with OpenJPA's PCRegistry under the alias
		// SftpServerExchangePoint when the class is initialized.
		PCRegistry.register(SftpServerExchangePoint.class, pcFieldNames, pcFieldTypes, pcFieldFlags,
				pcPCSuperclass, "SftpServerExchangePoint", null);
	}
	
	/**
	 * Constructor.
	 */
	public SftpServerExchangePoint() {
	}
	
	/**
	 * Set the list of SftpSubdirectories.
	 * @param sftpSubdirectories List of SftpSubdirectories to set (cannot be <b>null</b>)
	 * @throws SshServerException if sftpSubdirectories is <b>null</b>
	 */
	public void setSftpSubdirectories(List<SftpSubdirectory> sftpSubdirectories) throws SshServerException {
		// Rejected up front because methods such as getOwnerSftpSubdirectories iterate the stored
		// list without a null check.
		if (sftpSubdirectories == null) {
			throw new SshServerException("SftpSubdirectory list may not be null");
		}
		// Stored through the accessor so an attached state manager sees the change. The owner
		// cache is then recomputed, because the first owner subdirectory may have changed or
		// vanished with the new list.
		pcSetsftpSubdirectories(this,sftpSubdirectories);
		updateOwnersSubdirectory();
	}
	
	/**
	 * Get an unmodifiable view of the list of SftpSubdirectories.
	 * @return Unmodifiable List of SftpSubdirectories
	 */
	public List<SftpSubdirectory> getSftpSubdirectories() {
		// Callers cannot add or remove through this view, which keeps list changes going through
		// the methods that refresh the owner cache.
		return Collections.unmodifiableList(pcGetsftpSubdirectories(this));
	}
	
	/**
	 * Get the list of SftpSubdirectories that will meet the owner party's needs.
	 * @return Unmodifiable List of SftpSubdirectories
	 */
	public List<SftpSubdirectory> getOwnerSftpSubdirectories() {
		// Keeps entries whose user's party ID equals the owning party's, in list order, with the
		// cached owner subdirectory put at index 0. Example: with list [A(owner), B(partner),
		// C(owner)] and A cached, the result is [A, C]. With no owning party the result is empty.
		List<SftpSubdirectory> ownerSftpSubdirectories = new ArrayList<SftpSubdirectory>(0);
		Party owningParty = getOwningParty();
		if (owningParty != null) {
			SftpSubdirectory sftpSubdirectory;
			SshUser sftpUser;
			for (Object element : pcGetsftpSubdirectories(this)) {
				sftpSubdirectory = (SftpSubdirectory)element;
				sftpUser = sftpSubdirectory.getSshUser();
				if (isUserForOwningParty(owningParty, sftpUser)) {
					// When no cache is set, every match is simply appended in list order.
					if (ownersSubdirectory == null || ownersSubdirectory != sftpSubdirectory) {
						ownerSftpSubdirectories.add(sftpSubdirectory);
					} else {
						// Maintain the owner's 'first' chosen status by adding it to
						// the front of the list.
						ownerSftpSubdirectories.add(0, sftpSubdirectory);
					} 
				}
			}
		}
		return Collections.unmodifiableList(ownerSftpSubdirectories);
	}

	/**
	 * False when the user or its party is missing. Parties are matched by equal IDs, not by object
	 * identity.
	 */
	private boolean isUserForOwningParty(Party owningParty, SshUser sftpUser) {
		return sftpUser != null && sftpUser.getParty() != null && sftpUser.getParty().getId().equals(owningParty.getId());
	}

	/**
	 * Get the list of SftpSubdirectories that will meet the partner party's needs.
	 * @return Unmodifiable List of SftpSubdirectories
	 */
	public List<SftpSubdirectory> getPartnerSftpSubdirectories() {
		// Example: owner party P and list [A(user of P), B(user of remote party Q), C(user of
		// local party R)] give [B]. A is excluded as the owner's entry, and C because its party is
		// local.
		List<SftpSubdirectory> partnerSftpSubdirectories = new ArrayList<SftpSubdirectory>(0);
		Party owningParty = getOwningParty();
		if (owningParty != null) {
			SftpSubdirectory sftpSubdirectory;
			SshUser sftpUser;
			for (Object element : pcGetsftpSubdirectories(this)) {
				sftpSubdirectory = (SftpSubdirectory)element;
				sftpUser = sftpSubdirectory.getSshUser();
				if (doesUserHavePartnerOwner(owningParty, sftpUser)) {
					partnerSftpSubdirectories.add(sftpSubdirectory);
				}
			}
		}
		return Collections.unmodifiableList(partnerSftpSubdirectories);
	}

	/**
	 * A partner user has a party whose ID differs from the owner's and which is not marked local;
	 * a missing user or party never counts.
	 */
	private boolean doesUserHavePartnerOwner(Party owningParty, SshUser sftpUser) {
		return sftpUser != null && sftpUser.getParty() != null && !sftpUser.getParty().getId().equals(owningParty.getId()) && !sftpUser.getParty().isLocal();
	}

	/**
	 * Whether or not the given SftpSubdirectory is marked by the user as default.
	 */
	public boolean isDefaultOwnerSftpSubdirectory(SftpSubdirectory sftpSubdirectory) {
		// Uses SftpSubdirectory.equals, so an equal but distinct instance also matches; false
		// whenever no owner subdirectory is cached.
		return ownersSubdirectory != null && ownersSubdirectory.equals(sftpSubdirectory);
	}

	/**
	 * Whether or not the given SftpSubdirectory is marked by the user as default by Object ID.
	 */
	public boolean isDefaultOwnerSftpSubdirectory(String sftpSubdirectoryObjectId) {
		// Same test keyed by the cached subdirectory's object ID string, for callers holding only
		// the ID.
		return ownersSubdirectory != null && ownersSubdirectory.getObjectIdAsString().equals(sftpSubdirectoryObjectId);
	}

	/**
	 * Get the list of SftpSubdirectories that are associated with the given SshUser.
	 * @param sshUser SshUser creating the request.
	 * @return List of SftpSubdirectories
	 */
	public List<SftpSubdirectory> getSftpSubdirectories(SshUser sshUser) {
		// Returns a new modifiable list, empty for a null user. Matching calls sshUser.equals on
		// each entry's user, so entries without a user never match.
		List<SftpSubdirectory> sftpSubdirs = new ArrayList<SftpSubdirectory>();
		if(sshUser == null) return sftpSubdirs;
		
		for(SftpSubdirectory sftpSubdir : (List<SftpSubdirectory>) pcGetsftpSubdirectories(this)) {
			if(sshUser.equals(sftpSubdir.getSshUser())) sftpSubdirs.add(sftpSubdir);
		}
		
		return sftpSubdirs;
	}

	/**
	 * Gets a String representation of the List of SftpSubdirectories that are associated with the given SshUser.
	 * @param sshUser SshUser creating the request.
	 * @return String representation
	 */
	public String getSftpSubdirectoriesAsString(SshUser sshUser) {
		// Joins the paths with ", ", e.g. "in, out" for two matches; gives the empty string when
		// the user has no entries or is null.
		StringBuilder sb = new StringBuilder();
		for(SftpSubdirectory sftpSubdir : getSftpSubdirectories(sshUser)) {
			if(sb.length() > 0) sb.append(", ");
			sb.append(sftpSubdir.getSubdirectory());
		}
		return sb.toString();
	}

	/**
	 * Add a SftpSubdirectories to the List of SftpSubdirectories.
	 * @param sftpSubdirectory SftpSubdirectories to add
	 */
	public void addSftpSubdirectory(SftpSubdirectory sftpSubdirectory) {
		// Null is ignored. The entry is appended at the end, so it becomes the cached owner
		// subdirectory only if no earlier entry belongs to the owner.
		if (sftpSubdirectory == null) {
			return;
		}
		pcGetsftpSubdirectories(this).add(sftpSubdirectory);
		updateOwnersSubdirectory();
	}
	
	/**
	 * Removes a SftpSubdirectories from the List of SftpSubdirectories.
	 * @param sftpSubdirectory SftpSubdirectory to remove
	 */
	public boolean removeSftpSubdirectory(SftpSubdirectory sftpSubdirectory) {
		if (sftpSubdirectory == null) {
			return false;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Removing " + sftpSubdirectory);
		}
		// List.remove(Object) drops only the first element equal to the argument. The cache is
		// recomputed even when nothing was removed.
		boolean removed = pcGetsftpSubdirectories(this).remove(sftpSubdirectory);
		updateOwnersSubdirectory();
		return removed;
	}
	
	/**
	 * Returns the default SFTP subdirectory, which is determined to be the
	 * first subdirectory of the owner, or the first subdirectory of the list
	 * if the owner has no subdirectories.
	 */
	public SftpSubdirectory getDefaultSubdirectory() {
		// Example: if the owner has no subdirectories and the list is [B(partner)], B is returned;
		// an empty list gives null.
		SftpSubdirectory sftpSubdir = getOwnersFirstSubdirectory();
		if(sftpSubdir == null) {
			sftpSubdir = getFirstSubdirectory();
		}
		return sftpSubdir;
	}

	/**
	 * @return The first SftpSubdirectory in the list, regardless of who own its.
	 */
	public SftpSubdirectory getFirstSubdirectory() {
		// Null both for a missing list and an empty one, so callers need only one check.
		return pcGetsftpSubdirectories(this) == null || pcGetsftpSubdirectories(this).isEmpty() ?
				null : (SftpSubdirectory) pcGetsftpSubdirectories(this).get(0);
	}

	/**
	 * Attempts to verify that subdirectories can be/have been created.
	 * Logs problems with subdir creation at WARN level
	 */
	public void verifySubdirectoriesExist() {
		// getFullDir is called only for the exceptions it may throw; its result is discarded. Each
		// failure is logged and the loop goes on, so one bad entry does not stop the checks on the
		// rest and nothing reaches the caller.
		for(SftpSubdirectory subdir : (List<SftpSubdirectory>) pcGetsftpSubdirectories(this)) {
			try {
				subdir.getFullDir();
			} catch(IOException ioe) {
				logger.warn("Problem with subdir [" + subdir + "]", ioe);
			} catch (SshServerException e) {
				logger.warn("Problem with subdir [" + subdir + "]", e);
			}
		}
	}
	
	/**
	 * Returns the first (preferred) subdirectory for the owner's SshUsers.
	 */
	public SftpSubdirectory getOwnersFirstSubdirectory() {
		// For integration points the cached value is returned as it stands, possibly null, without
		// a rescan. Otherwise a null cache triggers a scan on demand.
		return isIntegration() ? ownersSubdirectory :
			ownersSubdirectory == null ? updateOwnersSubdirectory() : ownersSubdirectory;
	}

	/**
	 * Caches the first subdirectory whose user belongs to the owning party.
	 */
	private SftpSubdirectory updateOwnersSubdirectory() {
		// Cleared first, so the cache ends up null, not stale, when there is no owning party or no
		// match. The scan stops at the first match in list order.
		ownersSubdirectory = null;
		SftpSubdirectory subdir = null;
		Party owningParty = getOwningParty();
		if (owningParty != null) {
			SshUser sshUser;
			for (Object element : pcGetsftpSubdirectories(this)) {
				subdir = (SftpSubdirectory)element;
				sshUser = subdir.getSshUser();
				if (isUserForOwningParty(owningParty, sshUser)) {
					ownersSubdirectory = subdir;
					break;
				}
			}
		}
		return ownersSubdirectory;
	}

	/**
	 * Moves the entry to the front of the whole list. It therefore also becomes the first owner
	 * subdirectory whenever its user belongs to the owning party.
	 */
	public void setOwnersFirstSubdirectory(SftpSubdirectory sftpSubdirectory) {
		setDefaultSubdirectory(sftpSubdirectory);
	}

	/**
	 * Moves the given SftpSubdirectory to the front of the list, making it the default.
	 * Side effect: SftpSubdirectory is added to the list of subdirectories (if not already there).
	 * 
	 * @param sftpSubdirectory SftpSubdirectory to be set as first
	 */
	public void setDefaultSubdirectory(SftpSubdirectory sftpSubdirectory) {
		// Null is ignored. Removing before inserting keeps an entry that is already present from
		// appearing twice: [A, B, C] with C gives [C, A, B]. An entry not yet present is simply
		// inserted at 0.
		if (sftpSubdirectory != null) {
			pcGetsftpSubdirectories(this).remove(sftpSubdirectory);
			pcGetsftpSubdirectories(this).add(0, sftpSubdirectory);
			updateOwnersSubdirectory();
		}
	}

	@Override
	public List<String> getMetadataHierarchy() {
		// Returns the stored list itself, so a caller's edits change this point's state without
		// going through setMetadataHierarchy or its change record.
		return pcGetmetadataHierarchy(this);
	}

	@Override
	public void setMetadataHierarchy(List<String> metadataHierarchy) {
		// Null is turned into an empty list so later reads never see null. The change is recorded
		// with the list's toString form, e.g. "[a, b]".
		if(metadataHierarchy == null) metadataHierarchy = new ArrayList<String>(0);
		pcSetmetadataHierarchy(this,metadataHierarchy);
		
		addChange("setMetadataHierarchy", metadataHierarchy.toString());
	}

	@Override
	public boolean doesSupportDirectoryMapping() {
		return true;
	}

	/**
	 * @return the alwaysConsumeFromSubdirs
	 */
	public boolean isAlwaysConsumeFromSubdirs() {
		return pcGetalwaysConsumeFromSubdirs(this);
	}

	/**
	 * @param alwaysConsumeFromSubdirs the alwaysConsumeFromSubdirs to set
	 */
	public void setAlwaysConsumeFromSubdirs(boolean alwaysConsumeFromSubdirs) {
		// No addChange call here, unlike setPreserveFilename and setOverwriteIfDuplicate;
		// setDeleteAfterDownload and setModifySftpServerDirectory don't record changes either.
		pcSetalwaysConsumeFromSubdirs(this,alwaysConsumeFromSubdirs);
	}

	/**
	 * Whether message file name should be preserved or not.
	 */
	public boolean preserveFilename() {
		return pcGetpreserveFilename(this);
	}

	/**
	 * Whether message file name should be preserved or not.
	 * 
	 * @param preserve boolean whether or not filename should be preserved
	 */
	public void setPreserveFilename(boolean preserve) {
		pcSetpreserveFilename(this,preserve);
		
		// Recorded under "SetPreserveFilename" together with the new boolean.
		addChange("SetPreserveFilename", preserve);
	}
    
    /**
     * @return the deleteAfterDownload
     */
    public boolean isDeleteAfterDownload() {
        return pcGetdeleteAfterDownload(this);
    }

    /**
     * @param deleteAfterDownload the deleteAfterDownload to set
     */
    public void setDeleteAfterDownload(boolean deleteAfterDownload) {
        pcSetdeleteAfterDownload(this,deleteAfterDownload);
    }

    /**
     * @return <b>true</b> if the SftpServerExchangePoint location should modify the
     * directory in which content arrives, or if content is sent
     */
    public boolean modifySftpServerDirectory(){
    	return pcGetmodifySftpServerDirectory(this);
    }
    
    /**
     * @param modifySftpServerDirectory: whether or not the SftpServerExchangePoint location should
     * modify the directory in which content arrives, or if content is sent
     */
    public void setModifySftpServerDirectory(boolean modifySftpServerDirectory){
    	pcSetmodifySftpServerDirectory(this,modifySftpServerDirectory);
    }
	
	/**
     * @return <b>true</b> if the message consumed from this exchange point should overwrite 
     * existing messages with the same name, otherwise <b>false</b>.
     */
    public boolean overwriteIfDuplicate() {
    	return pcGetoverwriteIfDuplicate(this);
    }
    
    /**
     * @param overwriteIfDuplicate <b>true</b> if messages with the same name should be overwritten, 
     * otherwise <b>false</b>.
     */
    public void setOverwriteIfDuplicate(boolean overwriteIfDuplicate) {
    	pcSetoverwriteIfDuplicate(this,overwriteIfDuplicate);
    	
    	addChange("SetOverwriteIfDuplicate", overwriteIfDuplicate);
    }

	/* (non-Javadoc)
	 * @see com.elronor.collaboration.transport.ServerExchangePoint#copyInto(java.lang.Object)
	 */
	@Override
	public void copyInto(Object destination) {		
		// A null destination does nothing. Any other destination must be an
		// SftpServerExchangePoint, or the cast below throws ClassCastException. super.copyInto
		// runs first, so the assignments below replace anything it set for these fields.
		if (destination == null) {
			return;
		}
		super.copyInto(destination);		
		SftpServerExchangePoint theCopy = (SftpServerExchangePoint)destination;

		if (pcGetserverSettings(this) != null) {
			// The settings are duplicated with copy() and must be SshServerSettings, or the cast
			// throws ClassCastException.
			pcSetserverSettings(theCopy, (SshServerSettings)((SshServerSettings)pcGetserverSettings(this)).copy());
		}
		
		// A fresh list sized to the source is filled with copy() of each entry, so the copy holds
		// separate subdirectory objects in the same order.
		pcSetsftpSubdirectories(theCopy,new ArrayList<SftpSubdirectory>(pcGetsftpSubdirectories(this).size()));
		for (SftpSubdirectory ftpSubdir : (List<SftpSubdirectory>) pcGetsftpSubdirectories(this)) {
			pcGetsftpSubdirectories(theCopy).add((SftpSubdirectory)ftpSubdir.copy());
		}
        // The cached owner subdirectory is copied separately with copy(); it is not looked up in
        // the copied list.
        if (ownersSubdirectory != null) {
            theCopy.ownersSubdirectory = (SftpSubdirectory) ownersSubdirectory.copy();
        }
		
		// A new ArrayList keeps the two metadata lists independent. The flags are set through the
		// accessors so a state manager attached to the copy is told of each value.
		pcSetmetadataHierarchy(theCopy,new ArrayList<String>(pcGetmetadataHierarchy(this)));
		pcSetalwaysConsumeFromSubdirs(theCopy,pcGetalwaysConsumeFromSubdirs(this));
        pcSetpreserveFilename(theCopy,pcGetpreserveFilename(this));
        pcSetoverwriteIfDuplicate(theCopy,pcGetoverwriteIfDuplicate(this));
        pcSetdeleteAfterDownload(theCopy,pcGetdeleteAfterDownload(this));
        pcSetmodifySftpServerDirectory(theCopy,pcGetmodifySftpServerDirectory(this));
	}

	@Override
	public String getRemoteUrl() {
		return getUrl(true);
	}
	
	/**
	 * Builds an SFTP URL.
	 */
	@Override
	public String getUrl() {
		return getUrl(false);
	}

	/**
	 * @param useRemotePort Whether or not we want the remote port or the local port of the server settings.
	 * @return A properly formatted URL.
	 */
	private String getUrl(boolean useRemotePort) {
		// getRemoteUrl passes true and getUrl passes false; the two differ only in which port from
		// the server settings goes into the URL.
		String username = null;
		String host = null;
		String port = null;
		String path = null;
		
		SshServerSettings settings = (SshServerSettings)getServerSettings();
		if(settings != null) {
			host = settings.getRemoteHost();
			// Example: remote port 2222 and local port 22 give "2222" for getRemoteUrl and "22"
			// for getUrl.
			port = Integer.toString(useRemotePort ? settings.getRemotePort() : settings.getLocalPort());
		}
		
		// User name and path come from getDefaultSubdirectory, i.e. the owner's first entry or
		// else list index 0. Any piece stays null when the settings, the subdirectory or its user
		// is missing, and is passed to UrlUtil.buildSftpUrl as null.
		SftpSubdirectory primarySubDir = getDefaultSubdirectory();
		if(primarySubDir != null) {
			SshUser sshUser = primarySubDir.getSshUser();
			if(sshUser != null) username = sshUser.getName();
			path = primarySubDir.getSubdirectory();
		}
		
		return UrlUtil.buildSftpUrl(username, host, port, path);
	}
	
	@Override
	public boolean isSsl() {
		return false;
	}

	@Override
	public boolean shouldTrackMaxConcurrent() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.elronor.collaboration.transport.ExchangePoint#isComplete()
	 */
	@Override
	public boolean isComplete() {
		// Requires a non-blank remote URL, complete server settings, at least one subdirectory and
		// the superclass's own checks. Evaluation stops at the first false condition.
		return !StringUtil.isNullEmptyOrBlank(getRemoteUrl()) && 
			getServerSettings() != null && 
			getServerSettings().isComplete() &&
			getSftpSubdirectories() != null && 
			!getSftpSubdirectories().isEmpty() &&
			super.isComplete();
	}

	/**
	 * Override ServerExchangePoint's fingerprint implementation in order to use
	 * information common to all SFTP transports.
	 */
	@Override
	protected int createFingerprint() {
		// Combines the transport type with the user name, user namespace and path of list index 0.
		// A missing user uses "noName"/"noNamespace", and an empty list uses "(uninitialized)".
		// Only index 0 counts, so setDefaultSubdirectory can change the fingerprint, while
		// appending more entries does not.
		HashCodeBuilder builder = new HashCodeBuilder().append(getTransportType());
		if(pcGetsftpSubdirectories(this) != null && pcGetsftpSubdirectories(this).size() >= 1) {
			SshUser sshUser = ((SftpSubdirectory) pcGetsftpSubdirectories(this).get(0)).getSshUser();
			if(sshUser == null) {
				builder.append("noName").append("noNamespace");
			} else {
				builder.append(sshUser.getName()).append(sshUser.getNamespace());
			}
			builder.append(((SftpSubdirectory) pcGetsftpSubdirectories(this).get(0)).getSubdirectory());
			return builder.toHashCode();
		}
		return builder.append("(uninitialized)").toHashCode();
	}

	/**
	 * True only when at least one subdirectory exists and none has an enabled user. Example:
	 * [A(disabled user), B(no user)] gives true, and [] gives false.
	 */
	public boolean hasNoEnabledSFTPDirectoryUsers() {
		List<SftpSubdirectory> subDirs = getSftpSubdirectories();
		if(subDirs.isEmpty())
			return false;
		
		for(SftpSubdirectory subDir : subDirs) {
			if(subDir.getSshUser() != null && subDir.getSshUser().getEnabled()) {
				return false;
			}
		}
		return true;			
	}
	
	/**
	 * Fill in any required transient fields.
	 */
	@Override
	protected void postLoad() {
		// The owner cache is transient, so it is rebuilt from the loaded list and owning party.
		updateOwnersSubdirectory();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Comparing getClass means instances of different concrete subclasses are never equal,
		// even with identical fields.
		if (o == null || getClass() != o.getClass()) return false;
		if(!super.equals(o)) return false;

		SftpServerExchangePoint that = (SftpServerExchangePoint) o;

		if (pcGetalwaysConsumeFromSubdirs(this) != pcGetalwaysConsumeFromSubdirs(that)) return false;
		if (pcGetoverwriteIfDuplicate(this) != pcGetoverwriteIfDuplicate(that)) return false;
		if (pcGetpreserveFilename(this) != pcGetpreserveFilename(that)) return false;
		if (pcGetdeleteAfterDownload(this) != pcGetdeleteAfterDownload(that)) return false;
		if (pcGetmodifySftpServerDirectory(this) != pcGetmodifySftpServerDirectory(that)) return false;
		if (pcGetmetadataHierarchy(this) != null ? !pcGetmetadataHierarchy(this).equals(pcGetmetadataHierarchy(that)) : pcGetmetadataHierarchy(that) != null)
			return false;
		// The cached owner subdirectory takes part in equality, so it matters whether the cache
		// has been filled, e.g. on an integration point that has not yet scanned.
		if (ownersSubdirectory != null ? !ownersSubdirectory.equals(that.ownersSubdirectory) : that.ownersSubdirectory != null)
			return false;
		if (pcGetsftpSubdirectories(this) != null ? !pcGetsftpSubdirectories(this).equals(pcGetsftpSubdirectories(that)) : pcGetsftpSubdirectories(that) != null)
			return false;

		return true;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, each folded in as 31 * result + field hash,
		// with 1 or 0 for each boolean.
		int result = super.hashCode();
		result = 31 * result + (pcGetsftpSubdirectories(this) != null ? pcGetsftpSubdirectories(this).hashCode() : 0);
		result = 31 * result + (pcGetmetadataHierarchy(this) != null ? pcGetmetadataHierarchy(this).hashCode() : 0);
		result = 31 * result + (pcGetalwaysConsumeFromSubdirs(this) ? 1 : 0);
		result = 31 * result + (pcGetpreserveFilename(this) ? 1 : 0);
		result = 31 * result + (pcGetoverwriteIfDuplicate(this) ? 1 : 0);
		result = 31 * result + (pcGetdeleteAfterDownload(this) ? 1 : 0);
		result = 31 * result + (pcGetmodifySftpServerDirectory(this) ? 1 : 0);
		result = 31 * result + (ownersSubdirectory != null ? ownersSubdirectory.hashCode() : 0);

		return result;
	}

	@Override
	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	@Override
	protected void pcClearFields() {
		super.pcClearFields();
		// Resets to Java defaults and ignores the field initializers: every boolean becomes false
		// and both lists become null.
		alwaysConsumeFromSubdirs = false;
		deleteAfterDownload = false;
		metadataHierarchy = null;
		modifySftpServerDirectory = false;
		overwriteIfDuplicate = false;
		preserveFilename = false;
		sftpSubdirectories = null;
	}

	@Override
	public PersistenceCapable pcNewInstance(StateManager manager, Object objectId, boolean clearFields) {
		// This type is abstract and cannot be instantiated, so both factory methods throw
		// UserException.
		throw new UserException();
	}

	@Override
	public PersistenceCapable pcNewInstance(StateManager manager, boolean clearFields) {
		throw new UserException();
	}

	protected static int pcGetManagedFieldCount() {
		// 7 is this class's own field count, the length of pcFieldNames.
		return 7 + ServerExchangePoint.pcGetManagedFieldCount();
	}

	@Override
	public void pcReplaceField(int fieldIndex) {
		// Indexes below the inherited count belong to the superclass. Example: with N inherited
		// fields, index N + 2 gives relative index 2, i.e. metadataHierarchy. The same arithmetic
		// is used in pcProvideField and pcCopyField.
		int relativeIndex = fieldIndex - pcInheritedFieldCount;
		if (relativeIndex < 0) {
			super.pcReplaceField(fieldIndex);
			return;
		}
		switch (relativeIndex) {
			case 0:
				// The state manager supplies each new value, which is stored straight into the
				// field without calling the pc accessors.
				alwaysConsumeFromSubdirs = pcStateManager.replaceBooleanField(this, fieldIndex);
				return;
			case 1:
				deleteAfterDownload = pcStateManager.replaceBooleanField(this, fieldIndex);
				return;
			case 2:
				metadataHierarchy = (List) pcStateManager.replaceObjectField(this, fieldIndex);
				return;
			case 3:
				modifySftpServerDirectory = pcStateManager.replaceBooleanField(this, fieldIndex);
				return;
			case 4:
				overwriteIfDuplicate = pcStateManager.replaceBooleanField(this, fieldIndex);
				return;
			case 5:
				preserveFilename = pcStateManager.replaceBooleanField(this, fieldIndex);
				return;
			case 6:
				sftpSubdirectories = (List) pcStateManager.replaceObjectField(this, fieldIndex);
				return;
			default:
				// A relative index of 7 or more is outside this class's fields.
				throw new IllegalArgumentException();
		}
	}

	@Override
	public void pcReplaceFields(int[] fieldIndices) {
		for (int i = 0; i < fieldIndices.length; i++) {
			pcReplaceField(fieldIndices[i]);
		}
	}

	@Override
	public void pcProvideField(int fieldIndex) {
		// Opposite direction to pcReplaceField: hands the current raw field value to the state
		// manager.
		int relativeIndex = fieldIndex - pcInheritedFieldCount;
		if (relativeIndex < 0) {
			super.pcProvideField(fieldIndex);
			return;
		}
		switch (relativeIndex) {
			case 0:
				pcStateManager.providedBooleanField(this, fieldIndex, alwaysConsumeFromSubdirs);
				return;
			case 1:
				pcStateManager.providedBooleanField(this, fieldIndex, deleteAfterDownload);
				return;
			case 2:
				pcStateManager.providedObjectField(this, fieldIndex, metadataHierarchy);
				return;
			case 3:
				pcStateManager.providedBooleanField(this, fieldIndex, modifySftpServerDirectory);
				return;
			case 4:
				pcStateManager.providedBooleanField(this, fieldIndex, overwriteIfDuplicate);
				return;
			case 5:
				pcStateManager.providedBooleanField(this, fieldIndex, preserveFilename);
				return;
			case 6:
				pcStateManager.providedObjectField(this, fieldIndex, sftpSubdirectories);
				return;
			default:
				throw new IllegalArgumentException();
		}
	}

	@Override
	public void pcProvideFields(int[] fieldIndices) {
		for (int i = 0; i < fieldIndices.length; i++) {
			pcProvideField(fieldIndices[i]);
		}
	}

	/**
	 * Copies raw values from another instance without accessors. The two lists are shared by
	 * reference, not duplicated.
	 */
	protected void pcCopyField(SftpServerExchangePoint point, int fieldIndex) {
		int relativeIndex = fieldIndex - pcInheritedFieldCount;
		if (relativeIndex < 0) {
			super.pcCopyField(point, fieldIndex);
			return;
		}
		switch (relativeIndex) {
			case 0:
				alwaysConsumeFromSubdirs = point.alwaysConsumeFromSubdirs;
				return;
			case 1:
				deleteAfterDownload = point.deleteAfterDownload;
				return;
			case 2:
				metadataHierarchy = point.metadataHierarchy;
				return;
			case 3:
				modifySftpServerDirectory = point.modifySftpServerDirectory;
				return;
			case 4:
				overwriteIfDuplicate = point.overwriteIfDuplicate;
				return;
			case 5:
				preserveFilename = point.preserveFilename;
				return;
			case 6:
				sftpSubdirectories = point.sftpSubdirectories;
				return;
			default:
				throw new IllegalArgumentException();
		}
	}

	@Override
	public void pcCopyFields(Object other, int[] fieldIndices) {
		SftpServerExchangePoint point = (SftpServerExchangePoint) other;
		// Both instances must share one state manager, and it must not be null; otherwise no field
		// is copied.
		if (point.pcStateManager != pcStateManager) {
			throw new IllegalArgumentException();
		}
		if (pcStateManager == null) {
			throw new IllegalStateException();
		}
		for (int i = 0; i < fieldIndices.length; i++) {
			pcCopyField(point, fieldIndices[i]);
		}
	}

	/**
	 * With no state manager the raw field is read directly. Otherwise accessingField is called
	 * first with the absolute index, letting the manager load or track the field before it is
	 * read; the other getters follow the same pattern.
	 */
	private static final boolean pcGetalwaysConsumeFromSubdirs(SftpServerExchangePoint point) {
		if (point.pcStateManager == null) {
			return point.alwaysConsumeFromSubdirs;
		}
		int fieldIndex = pcInheritedFieldCount + 0;
		point.pcStateManager.accessingField(fieldIndex);
		return point.alwaysConsumeFromSubdirs;
	}

	/**
	 * With a state manager attached, the field is not assigned here: the manager receives the old
	 * and new values and handles the assignment. The other setters follow the same pattern.
	 */
	private static final void pcSetalwaysConsumeFromSubdirs(SftpServerExchangePoint point,
			boolean alwaysConsumeFromSubdirs) {
		if (point.pcStateManager == null) {
			point.alwaysConsumeFromSubdirs = alwaysConsumeFromSubdirs;
			return;
		}
		point.pcStateManager.settingBooleanField(point, pcInheritedFieldCount + 0, point.alwaysConsumeFromSubdirs,
				alwaysConsumeFromSubdirs, 0);
	}

	private static final boolean pcGetdeleteAfterDownload(SftpServerExchangePoint point) {
		if (point.pcStateManager == null) {
			return point.deleteAfterDownload;
		}
		int fieldIndex = pcInheritedFieldCount + 1;
		point.pcStateManager.accessingField(fieldIndex);
		return point.deleteAfterDownload;
	}

	private static final void pcSetdeleteAfterDownload(SftpServerExchangePoint point, boolean deleteAfterDownload) {
		if (point.pcStateManager == null) {
			point.deleteAfterDownload = deleteAfterDownload;
			return;
		}
		point.pcStateManager.settingBooleanField(point, pcInheritedFieldCount + 1, point.deleteAfterDownload,
				deleteAfterDownload, 0);
	}

	private static final List pcGetmetadataHierarchy(SftpServerExchangePoint point) {
		if (point.pcStateManager == null) {
			return point.metadataHierarchy;
		}
		int fieldIndex = pcInheritedFieldCount + 2;
		point.pcStateManager.accessingField(fieldIndex);
		return point.metadataHierarchy;
	}

	private static final void pcSetmetadataHierarchy(SftpServerExchangePoint point, List metadataHierarchy) {
		if (point.pcStateManager == null) {
			point.metadataHierarchy = metadataHierarchy;
			return;
		}
		point.pcStateManager.settingObjectField(point, pcInheritedFieldCount + 2, point.metadataHierarchy,
				metadataHierarchy, 0);
	}

	private static final boolean pcGetmodifySftpServerDirectory(SftpServerExchangePoint point) {
		if (point.pcStateManager == null) {
			return point.modifySftpServerDirectory;
		}
		int fieldIndex = pcInheritedFieldCount + 3;
		point.pcStateManager.accessingField(fieldIndex);
		return point.modifySftpServerDirectory;
	}

	private static final void pcSetmodifySftpServerDirectory(SftpServerExchangePoint point,
			boolean modifySftpServerDirectory) {
		if (point.pcStateManager == null) {
			point.modifySftpServerDirectory = modifySftpServerDirectory;
			return;
		}
		point.pcStateManager.settingBooleanField(point, pcInheritedFieldCount + 3, point.modifySftpServerDirectory,
				modifySftpServerDirectory, 0);
	}

	private static final boolean pcGetoverwriteIfDuplicate(SftpServerExchangePoint point) {
		if (point.pcStateManager == null) {
			return point.overwriteIfDuplicate;
		}
		int fieldIndex = pcInheritedFieldCount + 4;
		point.pcStateManager.accessingField(fieldIndex);
		return point.overwriteIfDuplicate;
	}

	private static final void pcSetoverwriteIfDuplicate(SftpServerExchangePoint point, boolean overwriteIfDuplicate) {
		if (point.pcStateManager == null) {
			point.overwriteIfDuplicate = overwriteIfDuplicate;
			return;
		}
		point.pcStateManager.settingBooleanField(point, pcInheritedFieldCount + 4, point.overwriteIfDuplicate,
				overwriteIfDuplicate, 0);
	}

	private static final boolean pcGetpreserveFilename(SftpServerExchangePoint point) {
		if (point.pcStateManager == null) {
			return point.preserveFilename;
		}
		int fieldIndex = pcInheritedFieldCount + 5;
		point.pcStateManager.accessingField(fieldIndex);
		return point.preserveFilename;
	}

	private static final void pcSetpreserveFilename(SftpServerExchangePoint point, boolean preserveFilename) {
		if (point.pcStateManager == null) {
			point.preserveFilename = preserveFilename;
			return;
		}
		point.pcStateManager.settingBooleanField(point, pcInheritedFieldCount + 5, point.preserveFilename,
				preserveFilename, 0);
	}

	/**
	 * Every read of the subdirectory list in this class goes through here, so a lazily fetched
	 * list is handled by the state manager first.
	 */
	private static final List pcGetsftpSubdirectories(SftpServerExchangePoint point) {
		if (point.pcStateManager == null) {
			return point.sftpSubdirectories;
		}
		int fieldIndex = pcInheritedFieldCount + 6;
		point.pcStateManager.accessingField(fieldIndex);
		return point.sftpSubdirectories;
	}

	private static final void pcSetsftpSubdirectories(SftpServerExchangePoint point, List sftpSubdirectories) {
		if (point.pcStateManager == null) {
			point.sftpSubdirectories = sftpSubdirectories;
			return;
		}
		point.pcStateManager.settingObjectField(point, pcInheritedFieldCount + 6, point.sftpSubdirectories,
				sftpSubdirectories, 0);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		// Reads in exactly the order writeExternal wrote: unmanaged data, then detached state,
		// then the state manager object, then the inherited fields in name order, then this
		// class's fields. Any change to one method must be mirrored in the other.
		pcReadUnmanaged(input);
		pcSetDetachedState(input.readObject());
		pcReplaceStateManager((StateManager) input.readObject());
		className = (String) input.readObject();
		consumptionProps = (ConsumptionProperties) input.readObject();
		dmzZone = (DmzZone) input.readObject();
		doBackup = input.readBoolean();
		documentService = (DocumentService) input.readObject();
		enabled = input.readBoolean();
		fingerprint = input.readInt();
		friendlyName = (String) input.readObject();
		friendlyUrl = (String) input.readObject();
		holdMessagesForPickup = input.readBoolean();
		inlinePostProcessors = (InlineProcessorList) input.readObject();
		inlineProcessors = (InlineProcessorList) input.readObject();
		integration = input.readBoolean();
		isSequenced = input.readBoolean();
		jpaId = input.readLong();
		jpaVersion = input.readInt();
		maxConcurrentConnections = input.readInt();
		maxConsumableFileSize = input.readLong();
		maxMessagesPerConnection = input.readInt();
		metadataTemplateConsumption = (MetadataTemplateConsumptionProperties) input.readObject();
		notifyListeners = input.readBoolean();
		owningProtocol = (BusinessProtocol) input.readObject();
		party = (Party) input.readObject();
		postProcessingScript = (String) input.readObject();
		privateExchangePoint = (ExchangePoint) input.readObject();
		remoteUrl = (String) input.readObject();
		restrictConsumableFileSize = input.readBoolean();
		retries = input.readInt();
		schedule = (List) input.readObject();
		// After each list-valued field is read, an attached state manager is notified through
		// proxyDetachedDeserialized.
		if (pcStateManager != null) {
			pcStateManager.proxyDetachedDeserialized(28);
		}
		security = (ExchangePointSecurity) input.readObject();
		sequenceTimeout = input.readLong();
		url = (String) input.readObject();
		useCommunityMessageDelivery = input.readBoolean();
		serverSettings = (ServerSettings) input.readObject();
		alwaysConsumeFromSubdirs = input.readBoolean();
		deleteAfterDownload = input.readBoolean();
		metadataHierarchy = (List) input.readObject();
		if (pcStateManager != null) {
			pcStateManager.proxyDetachedDeserialized(36);
		}
		modifySftpServerDirectory = input.readBoolean();
		overwriteIfDuplicate = input.readBoolean();
		preserveFilename = input.readBoolean();
		sftpSubdirectories = (List) input.readObject();
		if (pcStateManager != null) {
			pcStateManager.proxyDetachedDeserialized(40);
		}
	}

	@Override
	protected void pcReadUnmanaged(ObjectInput input) throws IOException, ClassNotFoundException {
		super.pcReadUnmanaged(input);
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		// Unmanaged data goes first. If an attached state manager writes the detached form itself,
		// nothing more is written. Otherwise the detached state and a null take the two slots that
		// readExternal reads as detached state and state manager.
		pcWriteUnmanaged(output);
		if (pcStateManager != null) {
			if (pcStateManager.writeDetached(output)) {
				return;
			}
		} else {
			output.writeObject(pcGetDetachedState());
			output.writeObject(null);
		}
		// Field order must match readExternal exactly, since the stream has no field names; a new
		// field needs the same position in both methods.
		output.writeObject(className);
		output.writeObject(consumptionProps);
		output.writeObject(dmzZone);
		output.writeBoolean(doBackup);
		output.writeObject(documentService);
		output.writeBoolean(enabled);
		output.writeInt(fingerprint);
		output.writeObject(friendlyName);
		output.writeObject(friendlyUrl);
		output.writeBoolean(holdMessagesForPickup);
		output.writeObject(inlinePostProcessors);
		output.writeObject(inlineProcessors);
		output.writeBoolean(integration);
		output.writeBoolean(isSequenced);
		output.writeLong(jpaId);
		output.writeInt(jpaVersion);
		output.writeInt(maxConcurrentConnections);
		output.writeLong(maxConsumableFileSize);
		output.writeInt(maxMessagesPerConnection);
		output.writeObject(metadataTemplateConsumption);
		output.writeBoolean(notifyListeners);
		output.writeObject(owningProtocol);
		output.writeObject(party);
		output.writeObject(postProcessingScript);
		output.writeObject(privateExchangePoint);
		output.writeObject(remoteUrl);
		output.writeBoolean(restrictConsumableFileSize);
		output.writeInt(retries);
		output.writeObject(schedule);
		output.writeObject(security);
		output.writeLong(sequenceTimeout);
		output.writeObject(url);
		output.writeBoolean(useCommunityMessageDelivery);
		output.writeObject(serverSettings);
		// This class's own fields follow last, in the same alphabetical order as pcFieldNames.
		output.writeBoolean(alwaysConsumeFromSubdirs);
		output.writeBoolean(deleteAfterDownload);
		output.writeObject(metadataHierarchy);
		output.writeBoolean(modifySftpServerDirectory);
		output.writeBoolean(overwriteIfDuplicate);
		output.writeBoolean(preserveFilename);
		output.writeObject(sftpSubdirectories);
	}

	@Override
	protected void pcWriteUnmanaged(ObjectOutput output) throws IOException {
		super.pcWriteUnmanaged(output);
	}
}
