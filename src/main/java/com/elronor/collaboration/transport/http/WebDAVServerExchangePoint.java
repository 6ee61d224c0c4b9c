/*
 * Persistent WebDAV server exchange point that extends the HTTPS server exchange point with an
 * ordered list of per-user subdirectories, a list of metadata names and four consumption flags.
 * Every persistent field is read and written through static pcGet/pcSet helpers, which touch the
 * field directly when no OpenJPA state manager is attached and otherwise report the access or
 * change to it. A transient cache of the owning party's subdirectory is rebuilt after loading and
 * after each add, remove, reorder or replacement of the subdirectory list. The owner, partner and
 * default lookups all build on that list and cache. copyInto, equals and the Externalizable
 * methods each name the fields one by one, so a new field needs a place in each of them.
 */
package com.elronor.collaboration.transport.http;

import com.dalrolia.dmznode.DmzZone;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.VisitException;
import com.elronor.collaboration.inlineprocessing.InlineProcessorList;
import com.elronor.collaboration.messagingprofile.DocumentService;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.collaboration.transport.ExchangePointType;
import com.elronor.collaboration.transport.ExchangePointVisitor;
import com.elronor.collaboration.transport.MetadataMappingSupport;
import com.elronor.collaboration.transport.MetadataTemplateConsumptionProperties;
import com.elronor.collaboration.transport.ServerExchangePoint;
import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.collaboration.transport.ssh.server.SshServerException;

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

/**
 * Stored in its own table joined to the parent tables through the OID key column. Each persistent
 * field declared below is also listed in the OpenJPA metadata arrays and switch statements further
 * down, and its place there fixes its field index.
 */
@Entity
@Table(name = "WebDAVServerExchangePoints")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class WebDAVServerExchangePoint extends HttpsServerExchangePoint implements MetadataMappingSupport,
        PersistenceCapable, Externalizable {

    /**
     * Used for the debug message on removal and for the warnings from the subdirectory check.
     */
    private static final Logger logger = Logger.getLogger(WebDAVServerExchangePoint.class);
    
    /**
     * Name of the WEBDAVSERVER enum constant. It is returned as the transport type and is the
     * first value mixed into the fingerprint.
     */
    public static final String TRANSPORT_TYPE = ExchangePointType.WEBDAVSERVER.name();

    /** The JavaBean property name referring to the list of subdirectories for participating {@link WebDAVUser}s. */
    public static final String ATTR_WEBDAV_SUBDIRECTORIES = "webDAVSubdirectories";
    
    /**
     * A list of {@link WebDAVSubdirectory WebDAVSubdirectories} which this server node will
     * work with.
     */
    @JoinColumn(name="WebDAVServerExchangePointsOID", nullable=false)
    @OneToMany(cascade={CascadeType.PERSIST, CascadeType.REMOVE}, fetch=FetchType.LAZY)
    @OrderColumn(name="Sequence")
    @ElementDependent(true)
    private List<WebDAVSubdirectory>    webDAVSubdirectories = new ArrayList<WebDAVSubdirectory>(0);

    /** Information about metadata name/value pairs associated with the types of metadata stored within the path. */
    @ElementCollection(targetClass=String.class, fetch=FetchType.LAZY)
    @Column(name="MetadataName")
    @CollectionTable(name="WebDAVServerMetadataHierarchy", joinColumns=@JoinColumn(name="WebDAVServerExchangePointsOID"))
    @OrderColumn(name="Sequence")
    @ElementDependent(true)
    private List<String> metadataHierarchy = new ArrayList<String>(0);

    /**
     * Four consumption flags, each in its own column. A newly constructed object starts with the
     * first two true and the last two false, but pcClearFields sets all four to false when OpenJPA
     * asks for cleared fields.
     */
    @Column(name="AlwaysConsumeFromSubdirs")
    private boolean     alwaysConsumeFromSubdirs = true;
    @Column(name="PreserveFilename")
    private boolean     preserveFilename = true;
    @Column(name="OverwriteIfDuplicate")
    private boolean     overwriteIfDuplicate = false;
    @Column(name="DeleteAfterDownload")
    private boolean     deleteAfterDownload = false;


    /** Just a convenience reference to the subdirectory owned by the owning party. */
    private transient WebDAVSubdirectory  ownersSubdirectory = null;
     
    
    /**
     * No-argument constructor, also used by copy, both pcNewInstance methods and the prototype
     * registered in the static block.
     */
    public WebDAVServerExchangePoint()
    {
        super();
    }
    
    public WebDAVServerExchangePoint(String path, int port)
    {
        super(path, port);
    }
    
    /**
     * The path-in-use exception is thrown by the parent constructor; nothing here checks the path.
     */
    public WebDAVServerExchangePoint(String path, boolean useSequence, int port) throws HttpPathInUseException
    {
        super(path, useSequence, port);
    }
    
    /**
     * Builds an empty instance and lets copyInto fill it, so the result gets new subdirectory and
     * metadata lists holding copied elements instead of this object's lists.
     */
    @Override
    public Object copy()
    {
        WebDAVServerExchangePoint theCopy = new WebDAVServerExchangePoint();
        copyInto(theCopy);
        return theCopy;
    }

    @Override
    public String getTransportType()
    {
        return TRANSPORT_TYPE;
    }
    
    /**
     * A WebDAVServerSettings object decides for itself. Any other settings count as SSL only when
     * they are HTTPS settings, so null settings give false.
     */
    @Override
    public boolean isSsl()
    {
        HttpServerSettings serverSettings = getServerSettings();
        if (serverSettings instanceof WebDAVServerSettings) {
            return ((WebDAVServerSettings) serverSettings).isSsl();
        }
        return serverSettings instanceof HttpsServerSettings;
    }
    
    /**
     * Not complete when the subdirectory list is null or empty, whatever the parent decides. The
     * null test comes first because wrapping a null list in getWebDAVSubdirectories would throw a
     * NullPointerException.
     */
    @Override
    public boolean isComplete() {
    	if (pcGetwebDAVSubdirectories(this) == null || getWebDAVSubdirectories().isEmpty()) {
    		return false;
    	}
    	
    	return super.isComplete();
    }

    public void setServerSettings(HttpServerSettings serverSettings)
    {
    	// A WebDAV settings wrapper that carries inner HTTP settings is replaced by those inner
    	// settings, so the inner object is what gets stored. A wrapper without inner settings is
    	// stored unchanged.
    	if ((serverSettings instanceof WebDAVServerSettings) && (((WebDAVServerSettings) serverSettings).getHttpSettings() != null)) {
    		serverSettings = (((WebDAVServerSettings) serverSettings).getHttpSettings());
    	}
        ServerExchangePoint.pcSetserverSettings(this, serverSettings);
        // The change is recorded under the settings name, or with null when the settings are
        // cleared.
        addChange("SetServerSettings", serverSettings == null ? null : serverSettings.getName());
    }

    /**
     * Double dispatch: the visitor receives this object through its WebDAV-specific method.
     */
    public void accept(ExchangePointVisitor visitor) throws VisitException
    {
        visitor.visitWebDAVServerExchangePoint(this);
    }

	/**
	 * Returns the stored list itself, without wrapping it, unlike getWebDAVSubdirectories.
	 */
	public List<String> getMetadataHierarchy() {
		return pcGetmetadataHierarchy(this);
	}

	public void setMetadataHierarchy(List<String> metadataHierarchy) {
		// Null is replaced by an empty list, so after this setter the getter returns a list and
		// the toString call below cannot fail.
		if (metadataHierarchy == null) {
			metadataHierarchy = new ArrayList<String>(0);
		}
		pcSetmetadataHierarchy(this, metadataHierarchy);
		// The recorded value is the list's string form, for example "[region, customer]".
		addChange("setMetadataHierarchy", metadataHierarchy.toString());
	}
	
	@Override
	public boolean doesSupportDirectoryMapping()
	{
		return true;
	}
	
    /**
     * Gets the alwaysConsumeFromSubdirs for this {@link WebDAVServerExchangePoint}.
     *
     * @return alwaysConsumeFromSubdirs.
     */
    public boolean isAlwaysConsumeFromSubdirs()
    {
        return pcGetalwaysConsumeFromSubdirs(this);
    }
    
    public void setAlwaysConsumeFromSubdirs(boolean alwaysConsumeFromSubdirs)
    {
        pcSetalwaysConsumeFromSubdirs(this, alwaysConsumeFromSubdirs);
    }

    public boolean preserveFilename() {
    	return pcGetpreserveFilename(this);
    }
    
    public boolean isDeleteAfterDownload() {
		return pcGetdeleteAfterDownload(this);
	}

	public void setDeleteAfterDownload(boolean deleteAfterDownload) {
		pcSetdeleteAfterDownload(this, deleteAfterDownload);
	}

    public void setPreserveFilename(boolean preserveFilename)
    {
        pcSetpreserveFilename(this, preserveFilename);
        addChange("SetPreserveFilename", preserveFilename);
    }

    public boolean overwriteIfDuplicate() {
		return pcGetoverwriteIfDuplicate(this);
	}

	public void setOverwriteIfDuplicate(boolean overwriteIfDuplicate)
    {
        pcSetoverwriteIfDuplicate(this, overwriteIfDuplicate);
        addChange("SetOverwriteIfDuplicate", overwriteIfDuplicate);
    }

    /**
     * Set the {@link WebDAVSubdirectory} for this WebDAV based {@link ExchangePoint}.
     *
     * @param  webDAVSubdirectories New subdirectories.
     * @throws SshServerException When a {@link ServerSettings} related exception occurs in the call. See
     * type of exception (if any) for details.
     */
    public void setWebDAVSubdirectories(List<WebDAVSubdirectory> webDAVSubdirectories) throws SshServerException {
        // Null is refused with a WebDAVServerException. Any other list is stored as given, without
        // copying.
        if (webDAVSubdirectories == null) {
            throw new WebDAVServerException("WebDAVSubdirectory list may not be null");
        }
        pcSetwebDAVSubdirectories(this, webDAVSubdirectories);
        // The owner cache must be rebuilt because the old cached entry may not be in the new list.
        updateOwnersSubdirectory();
    }

    /**
     * Retrieves the WebDAV subdirectories.
     *
     * @return Unmodifiable list of the WebDAVSubdirectory objects.
     */
    public List<WebDAVSubdirectory> getWebDAVSubdirectories() {
    	// Gives a read-only view over the stored list. Changes must go through
    	// addWebDAVSubdirectory, removeWebDAVSubdirectory or setDefaultSubdirectory, which also
    	// refresh the owner cache.
    	return Collections.unmodifiableList(pcGetwebDAVSubdirectories(this));
    }

    /**
     * Retrieves the subdirectory for the owner of this WebDAVServerExchangePoint.
     *
     * @return The subdirectory that relates to the owner of this WebDAVServerExchangePoint.
     */
    public WebDAVSubdirectory getOwnersFirstSubdirectory()
    {
        // The cache is filled lazily only for non-integration points. For an integration point a
        // null cache is returned as is, and getDefaultSubdirectory then falls back to the first
        // subdirectory.
        if (!isIntegration() && ownersSubdirectory == null)
        {
            updateOwnersSubdirectory();
        }
        return ownersSubdirectory;
    }

    /**
     * Finds the WebDAV subdirectory assigned to a {@link WebDAVUser} for the owning {@link Party} and then
     * updates the cached {@link WebDAVSubdirectory} value.
     */
    private void updateOwnersSubdirectory()
    {
        // Cleared first, so that when no owner is set or no subdirectory matches, the cache ends
        // up null instead of keeping a stale entry.
        ownersSubdirectory = null;
        Party owningParty = getOwningParty();
        if (owningParty != null) {
            // The first match in list order wins. With [P (partner), O1 (owner), O2 (owner)] the
            // cache becomes O1, so moving an owner subdirectory to index 0 makes it the cached
            // one.
            for (WebDAVSubdirectory subdir : (List<WebDAVSubdirectory>) pcGetwebDAVSubdirectories(this))
            {
                WebDAVUser webDAVUser = subdir.getWebDAVUser();
                if (isUserForOwningParty(owningParty, webDAVUser))
                {
                    ownersSubdirectory = subdir;
                    break;
                }
            }
        }
    }

    /**
     * Sets the subdirectory for the owner of this WebDAVServerExchangePoint and places as the first element in the
     * list of subdirectories.
     *
     * @param ownersSubdirectory The subdirectory for the owner.
     */
    public void setOwnersFirstSubdirectory(WebDAVSubdirectory ownersSubdirectory)
    {
        // This only reorders the list. The cache then points to this subdirectory only if its user
        // belongs to the owning party; otherwise it points to the first owner match, or to null.
        setDefaultSubdirectory(ownersSubdirectory);
    }

    /**
     * Gets the list of all subdirectories for the owner Party.
     *
     * @return the list of all subdirectories for the owner Party
     */
    public List<WebDAVSubdirectory> getOwnerWebDAVSubdirectories()
    {
        // Always returns a new list. It stays empty when there is no owning party or no
        // subdirectory whose user belongs to it.
        List<WebDAVSubdirectory> ownersSubdirectories = new ArrayList<WebDAVSubdirectory>(0);
        Party owningParty = getOwningParty();
        if (owningParty != null)
        {
            for (WebDAVSubdirectory subdirectory : (List<WebDAVSubdirectory>) pcGetwebDAVSubdirectories(this))
            {
                WebDAVUser ownerUser = subdirectory.getWebDAVUser();
                if (isUserForOwningParty(owningParty, ownerUser))
                {
                    // The check is by identity with the cached entry, which is placed at the
                    // front. For example, with the cache pointing to C and owner entries A then C
                    // in list order, the result is [C, A].
                    if (ownersSubdirectory != null && ownersSubdirectory == subdirectory)
                    {
                        // Keep the owners subdirectory at the first position in the list
                        ownersSubdirectories.add(0, subdirectory);
                    }
                    else
                    {
                        ownersSubdirectories.add(subdirectory);
                    }
                }
            }
        }
        return Collections.unmodifiableList(ownersSubdirectories);
    }

    /**
     * Evaluates whether the given {@link WebDAVUser} belongs to the {@link Party} owner.
     *
     * @param owningParty The owning party of the context.
     * @param webDavUser  The WebDAV user to test if it belongs to the owning party or not.
     * @return <code>true</code> if the user belongs to the owning party; <code>false</code> otherwise
     * @see #getOwnerWebDAVSubdirectories()
     * @see #getOwnersFirstSubdirectory()
     */
    private boolean isUserForOwningParty(Party owningParty, WebDAVUser webDavUser)
    {
        // Matches on party id only, so different Party objects with the same id count as the same
        // owner. Users without a party never match, and owningParty must be non-null because its
        // id is read without a check.
        return webDavUser != null && webDavUser.getParty() != null && webDavUser.getParty().getId().equals(owningParty.getId());
    }

    /**
     * Gets the list of all subdirectories for the partner (not owner) Party.
     *
     * @return the list of all subdirectories for the partner Party
     */
    public List<WebDAVSubdirectory> getPartnerWebDAVSubdirectories()
    {
        // Unlike the owner list, no entry is moved to the front; the order follows the stored
        // list.
        List<WebDAVSubdirectory> partnerSubdirectories = new ArrayList<WebDAVSubdirectory>(0);
        Party owningParty = getOwningParty();
        if (owningParty != null)
        {
            for (WebDAVSubdirectory subdirectory : (List<WebDAVSubdirectory>) pcGetwebDAVSubdirectories(this))
            {
                WebDAVUser partnerUser = subdirectory.getWebDAVUser();
                if (doesUserHavePartnerOwner(owningParty, partnerUser)) {
                    partnerSubdirectories.add(subdirectory);
                }
            }
        }
        return Collections.unmodifiableList(partnerSubdirectories);
    }

    /**
     * Evaluates whether the given {@link WebDAVUser} belongs to a {@link Party} partner (or some party which is NOT
     * the given owner party).
     *
     * @param owningParty The owning party of the context.
     * @param webDavUser  The WebDAV user to test if it belongs to the partner party or not.
     * @return <code>true</code> if the user belongs to some party other than the given owning party; <code>false</code> otherwise
     * @see #getPartnerWebDAVSubdirectories()
     */
    private boolean doesUserHavePartnerOwner(Party owningParty, WebDAVUser webDavUser)
    {
        // A partner user needs a party whose id differs from the owner's and that is not local. A
        // subdirectory whose user belongs to some other local party therefore appears in neither
        // the owner list nor the partner list.
        return webDavUser != null && webDavUser.getParty() != null &&
                !webDavUser.getParty().getId().equals(owningParty.getId()) &&
                ! webDavUser.getParty().isLocal();
    }

    /**
     * Sets the given subdirectory as the first in the list of available subdirectories.
     *
     * @param subdirectory The subdirectory that should be the default.
     */
    public void setDefaultSubdirectory(WebDAVSubdirectory subdirectory)
    {
        // Null is ignored.
        if (subdirectory != null)
        {
        	// Removing and then inserting at 0 keeps a single entry: [A, B, C] with B gives [B, A,
        	// C]. A subdirectory that was not in the list is inserted anyway, so the list grows by
        	// one.
        	pcGetwebDAVSubdirectories(this).remove(subdirectory);
        	pcGetwebDAVSubdirectories(this).add(0, subdirectory);
            // Recomputed after the move, so the cache follows the new order.
            updateOwnersSubdirectory();
        }
    }


    /**
     * The default subdirectory.  We first ask for the owner's subdirectory, and if that is
     * null, we return the first subdirectory.
     * @return The default subdirectory.
     */
    public WebDAVSubdirectory getDefaultSubdirectory()
    {
        // For example, with no owner match the cache is null and the first list entry is returned;
        // with an empty list the result is null.
        WebDAVSubdirectory webDAVSubdir = getOwnersFirstSubdirectory();
        if (webDAVSubdir == null) {
        	webDAVSubdir = getFirstSubdirectory();
        }
        return webDAVSubdir;
    }


    /**
     * Compares an undetermined WebDAV subdirectory with the subdirectory currently
     * set as the owner's default subdirectory.
     * @param subdir the WebDAV subdirectory to compare.
     * @return <code>true</code> if the passed in subdir is the default for the owner.
     */
    public boolean isDefaultOwnerWebDAVSubdirectory(WebDAVSubdirectory subdir) {
    	// Reads the cache without rebuilding it, so a null cache gives false for any argument,
    	// including null.
    	if ((ownersSubdirectory != null) && (ownersSubdirectory.equals(subdir))) {
    		return true;
    	}
    	return false;
    }


    /**
     * @param webDAVSubdirectoryObjectId The ID of a WebDAVSubdirectory to find.
     * @return True if DefaultOwnerWebDAVSubdir ID is the same as subdir ID.
     */
    public boolean isDefaultOwnerWebDAVSubdirectory(String webDAVSubdirectoryObjectId)
    {
    	// Compares by object id string through the cached entry. The argument may be null, which
    	// does not match a non-null id.
    	if (ownersSubdirectory != null && ownersSubdirectory.getObjectIdAsString().equals(webDAVSubdirectoryObjectId))
    	{
    		return true;
    	}
    	return false;
    }
    /**
     * Retrieves the first subdirectory in the list of subdirectories.
     *
     * @return WebDAVSubdirectory object for the first subdirectory in the list, or null if the list is empty.
     */
    public WebDAVSubdirectory getFirstSubdirectory() {
    	// Null or empty list gives null, not an exception.
    	if ((pcGetwebDAVSubdirectories(this) != null) && (!pcGetwebDAVSubdirectories(this).isEmpty())) {
    	   	return (WebDAVSubdirectory) pcGetwebDAVSubdirectories(this).get(0);
    	}

    	return null;
    }
    /**
     * Remove the webdav subdir from this listener and return true if removed
     * @param webDavSubdirectory the webdav subdir to be removed
     * @return true if this exchange point was modified as a result of the removal
     */
    public boolean removeWebDAVSubdirectory(WebDAVSubdirectory webDavSubdirectory) {
        // Null is refused before the list or the cache is touched.
        if (webDavSubdirectory == null) {
            return false;
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("Removing " + webDavSubdirectory);
        }
        
        // List.remove drops only the first equal element, so if the same subdirectory was added
        // twice, one copy stays.
        boolean removed = pcGetwebDAVSubdirectories(this).remove(webDavSubdirectory);
        // The cache is rebuilt even when nothing was removed, which keeps it consistent either
        // way.
        updateOwnersSubdirectory();
        return removed;
    }

    /**
     * Resolves each subdirectory's full path. IOException and WebDAVServerException are logged as
     * warnings and the loop goes on, so one bad entry does not stop the check of the rest and
     * neither exception reaches the caller.
     */
    public void verifySubdirectoriesExist() {
        for (WebDAVSubdirectory subdir : (List<WebDAVSubdirectory>) pcGetwebDAVSubdirectories(this)) {
            try {
                subdir.getFullDir();
            } catch (IOException e) {
                logger.warn("Problem with subdir [" + subdir + "]", e);
            } catch (WebDAVServerException e) {
                logger.warn("Problem with subdir [" + subdir + "]", e);
            }
        }
    }
    @Override
    protected int createFingerprint() {
        // Combines transport type, path, the local port when settings exist, and the first
        // subdirectory's user name, namespace and subdirectory. Later subdirectories do not affect
        // it, so moving another entry to the front with setDefaultSubdirectory changes the
        // fingerprint.
        HashCodeBuilder builder = new HashCodeBuilder();
        builder.append(TRANSPORT_TYPE).append(this.getPath());
       
        if (this.getServerSettings() != null) {
            builder.append(this.getServerSettings().getLocalPort());
        }
        if ((pcGetwebDAVSubdirectories(this) != null) && (pcGetwebDAVSubdirectories(this).size() >= 1))
        {
            WebDAVUser tempUser = ((WebDAVSubdirectory) pcGetwebDAVSubdirectories(this).get(0)).getWebDAVUser();
            if (tempUser == null) {
               // Placeholders stand in for a missing user, so the same number of values is
               // appended either way.
               builder.append("noUser").append("noNamespace");
            } else {
                builder.append(tempUser.getName()).append(tempUser.getNamespace());
            }
            builder.append(((WebDAVSubdirectory) pcGetwebDAVSubdirectories(this).get(0)).getSubdirectory());
        }
        else
        {
            // An empty or null list contributes this fixed marker instead of subdirectory data.
            builder.append("(uninitialized)");
        }
        return builder.toHashCode();
    }

    @Override
    protected void postLoad()
    {
        // The owner cache is transient and not stored, so it is rebuilt from the loaded list and
        // owning party.
        updateOwnersSubdirectory();
    }

    public void copyInto(Object destination)
    {
        // A null destination is a no-op.
        if (destination == null)
        {
            return;
        }
        // The parent copies its own fields first. The cast below needs a WebDAVServerExchangePoint
        // and throws ClassCastException only after the parent copy has run.
        super.copyInto(destination);

        WebDAVServerExchangePoint theCopy = (WebDAVServerExchangePoint) destination;
        // The destination receives the result of the settings' own copy method instead of the same
        // settings reference.
        if (ServerExchangePoint.pcGetserverSettings(this) != null)
        {
            ServerExchangePoint.pcSetserverSettings(theCopy,
                    (HttpServerSettings) ServerExchangePoint.pcGetserverSettings(this).copy());
        }
        // A new list sized to the source; each subdirectory is added through its own copy method,
        // in the same order.
        pcSetwebDAVSubdirectories(theCopy, new ArrayList<WebDAVSubdirectory>(pcGetwebDAVSubdirectories(this).size()));
        for (WebDAVSubdirectory webDAVSubdir : (List<WebDAVSubdirectory>) pcGetwebDAVSubdirectories(this))
        {
        	pcGetwebDAVSubdirectories(theCopy).add((WebDAVSubdirectory) webDAVSubdir.copy());
        }
        
        if (ownersSubdirectory != null)
        {
            // The cache is filled from the cached entry's own copy method, not from the entries
            // copied into the list above.
            theCopy.ownersSubdirectory = (WebDAVSubdirectory) ownersSubdirectory.copy();
        }
        // The metadata names go into a new ArrayList, so later edits to one object's list do not
        // reach the other.
        pcSetmetadataHierarchy(theCopy, new ArrayList<String>(pcGetmetadataHierarchy(this)));
        pcSetalwaysConsumeFromSubdirs(theCopy, pcGetalwaysConsumeFromSubdirs(this));
        pcSetpreserveFilename(theCopy, pcGetpreserveFilename(this));
        pcSetoverwriteIfDuplicate(theCopy, pcGetoverwriteIfDuplicate(this));
        pcSetdeleteAfterDownload(theCopy, pcGetdeleteAfterDownload(this));
    }

    public boolean equals(Object o)
    {
        // Requires exactly the same runtime class, so an instance of a subclass never equals a
        // plain instance.
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        if (!super.equals(o))
        {
            return false;
        }

        WebDAVServerExchangePoint that = (WebDAVServerExchangePoint) o;

        if (pcGetalwaysConsumeFromSubdirs(this) != pcGetalwaysConsumeFromSubdirs(that))
        {
            return false;
        }
        if (pcGetoverwriteIfDuplicate(this) != pcGetoverwriteIfDuplicate(that))
        {
            return false;
        }
        if (pcGetpreserveFilename(this) != pcGetpreserveFilename(that))
        {
            return false;
        }
        if (pcGetdeleteAfterDownload(this) != pcGetdeleteAfterDownload(that))
        {
            return false;
        }
        if (pcGetmetadataHierarchy(this) != null ? !pcGetmetadataHierarchy(this).equals(pcGetmetadataHierarchy(that)) :
                pcGetmetadataHierarchy(that) != null)
        {
            return false;
        }
        // The transient owner cache takes part in the comparison, so two points with equal lists
        // can differ if their caches differ.
        if (ownersSubdirectory != null ? !ownersSubdirectory.equals(that.ownersSubdirectory) :
                that.ownersSubdirectory != null)
        {
            return false;
        }
        // List.equals is order-sensitive: subdirectories [A, B] and [B, A] make two points
        // unequal.
        if (pcGetwebDAVSubdirectories(this) != null ? !pcGetwebDAVSubdirectories(this).equals(pcGetwebDAVSubdirectories(that)) :
        	pcGetwebDAVSubdirectories(that) != null)
        {
            return false;
        }

        return true;
    }

    public int hashCode()
    {
        // Chains the parent hash with the fields by multiplying by 31 at each step, with booleans
        // as 1 or 0. For example, a parent hash of 7 and an empty metadata list (hash 1) give
        // 7*31+1 = 218, and alwaysConsumeFromSubdirs true then gives 218*31+1 = 6759.
        int result = super.hashCode();
        result = 31 * result + (pcGetmetadataHierarchy(this) != null ? pcGetmetadataHierarchy(this).hashCode() : 0);
        result = 31 * result + (pcGetalwaysConsumeFromSubdirs(this) ? 1 : 0);
        result = 31 * result + (pcGetpreserveFilename(this) ? 1 : 0);
        result = 31 * result + (pcGetoverwriteIfDuplicate(this) ? 1 : 0);
        result = 31 * result + (pcGetwebDAVSubdirectories(this) != null ? pcGetwebDAVSubdirectories(this).hashCode() : 0);
        result = 31 * result + (ownersSubdirectory != null ? ownersSubdirectory.hashCode() : 0);
        return result;
    }
    /**
     * Get the webdav subdirectories that are for the given user.
     * @param wdavUser the user for which to return subdirs.
     * @return the list of subdirs for the user.
     */
    public List<WebDAVSubdirectory> getWebDAVSubdirectories(WebDAVUser wdavUser) {
    	// A new mutable list is returned; a null user gives an empty list.
    	List<WebDAVSubdirectory> subdirs = new ArrayList<WebDAVSubdirectory>();
    	if (wdavUser == null) {
    		return subdirs;
    	}
    	
    	for (WebDAVSubdirectory webDavSubdir : (List<WebDAVSubdirectory>) pcGetwebDAVSubdirectories(this)) {
    		// The given user's equals is called with each subdirectory's user, so subdirectories
    		// without a user never match.
    		if (wdavUser.equals(webDavSubdir.getWebDAVUser())) {
    			subdirs.add(webDavSubdir);
    		}
    	}
    	return subdirs;
    }
    /**
     * Gets the given user's WebDAVSubdirectories as a comma-delimited {@link String}.
     *
     * @param wdavUser the user for which to list subdirs.
     * @return User's WebDAV subdirectories.
     */
    public String getWebDAVSubdirectoriesAsString(WebDAVUser wdavUser)
    {
        // Joins the subdirectory names with ", ", for example "inbox, outbox", or returns an empty
        // string when the user has none.
        StringBuilder result = new StringBuilder();
        for (WebDAVSubdirectory subdirectory : getWebDAVSubdirectories(wdavUser))
        {
            if (result.length() > 0)
            {
                result.append(", ");
            }
            result.append(subdirectory.getSubdirectory());
        }
        return result.toString();
    }
    /**
     * Adds the {@link WebDAVSubdirectory} object to the list of subdirectories.
     *
     * @param webDAVSubdirectory WebDAVSubdirectory to add.
     */
    public void addWebDAVSubdirectory(WebDAVSubdirectory webDAVSubdirectory)
    {
        // Null is ignored. There is no duplicate check, so the same subdirectory can be added
        // twice.
        if (webDAVSubdirectory == null)
        {
            return;
        }
        pcGetwebDAVSubdirectories(this).add(webDAVSubdirectory);
        // Rebuilt so that an owner subdirectory added to a list that had none becomes the cached
        // one.
        updateOwnersSubdirectory();
    }

    // OpenJPA enhancement support

    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }

    /**
     * A missing class is turned into a NoClassDefFoundError, which fails class initialisation when
     * it happens in the static block.
     */
    static Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException cnfe)
        {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    /**
     * Number of managed fields in all superclasses. Local field i has absolute index
     * pcInheritedFieldCount + i; if the parent managed 30 fields, webDAVSubdirectories (local 5)
     * would be index 35.
     */
    private static int pcInheritedFieldCount = com.elronor.collaboration.transport.http.HttpsServerExchangePoint.pcGetManagedFieldCount();
    private static String[] pcFieldNames;
    private static Class[] pcFieldTypes;
    private static byte[] pcFieldFlags;
    private static Class pcPCSuperclass;
    protected transient boolean pcVersionInit;
    static Class httpsServerExchangePointClass;
    static Class listClass;
    static Class webDAVServerExchangePointClass;

    /**
     * Resolves and caches the class objects on first use, lists the six local fields, and
     * registers them with OpenJPA's PCRegistry along with a prototype made by the no-argument
     * constructor.
     */
    static
    {
        pcPCSuperclass = (httpsServerExchangePointClass != null) ? httpsServerExchangePointClass :
            (httpsServerExchangePointClass = classForName("com.elronor.collaboration.transport.http.HttpsServerExchangePoint"));
        // The names are in alphabetical order, not declaration order, and this order defines local
        // indices 0 to 5 used by every switch and pc helper below.
        pcFieldNames = new java.lang.String[] {
            "alwaysConsumeFromSubdirs", "deleteAfterDownload",
            "metadataHierarchy", "overwriteIfDuplicate", "preserveFilename",
            "webDAVSubdirectories" ,
        };
        // One type per name, in the same order; the two list fields share the cached List class.
        pcFieldTypes = new java.lang.Class[] {
            java.lang.Boolean.TYPE, java.lang.Boolean.TYPE, 
            (listClass != null) ? listClass :
                (listClass = classForName("java.util.List")),
            java.lang.Boolean.TYPE, java.lang.Boolean.TYPE, 
            (listClass != null) ? listClass :
                (listClass = classForName("java.util.List")),
        };
	// One flag byte per field, in the same order as the names.
	pcFieldFlags = new byte[] {
            26, 26, 5,
            26, 26, 5,

        };

       PCRegistry.register(webDAVServerExchangePointClass != null ? webDAVServerExchangePointClass :
               (webDAVServerExchangePointClass = classForName("com.elronor.collaboration.transport.http.WebDAVServerExchangePoint")), 
               pcFieldNames, pcFieldTypes, pcFieldFlags,
               pcPCSuperclass, "WebDAVServerExchangePoint",
               new com.elronor.collaboration.transport.http.WebDAVServerExchangePoint());
    }

    /**
     * Resets the local fields to false and null, not to the field initialiser values, so both
     * booleans that normally start true become false and both lists become null.
     */
    protected void pcClearFields()
    {
        super.pcClearFields();
        this.alwaysConsumeFromSubdirs = false;
        this.deleteAfterDownload = false;
        this.metadataHierarchy = null;
        this.overwriteIfDuplicate = false;
        this.preserveFilename = false;
        this.webDAVSubdirectories = null;
    }

    /**
     * The variant with an object id also copies the key fields from that id into the new instance.
     */
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid,
        boolean clear)
    {
        WebDAVServerExchangePoint result = new WebDAVServerExchangePoint();
        if (clear)
        {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return (PersistenceCapable) result;
    }

    public PersistenceCapable pcNewInstance(StateManager sm,
        boolean clear)
    {
        WebDAVServerExchangePoint result = new WebDAVServerExchangePoint();
        if (clear)
        {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return (PersistenceCapable) result;
    }

    protected static int pcGetManagedFieldCount()
    {
        // Six local fields added to the parent's count; this must match the length of
        // pcFieldNames.
        return 6 + HttpsServerExchangePoint.pcGetManagedFieldCount();
    }

    public void pcReplaceField(int index)
    {
        // A negative local index belongs to the parent. Local indices 0 to 5 are loaded from the
        // state manager, and anything higher throws IllegalArgumentException.
        int i = index - pcInheritedFieldCount;
        if (i < 0)
        {
            super.pcReplaceField(index);
            return;
        }
        switch (i)
        {
            case 0:
                this.alwaysConsumeFromSubdirs = pcStateManager.replaceBooleanField(this, index);
                return;
            case 1:
                this.deleteAfterDownload = pcStateManager.replaceBooleanField(this, index);
                return;
            case 2:
                this.metadataHierarchy = (List<String>) pcStateManager.replaceObjectField(this, index);
                return;
            case 3:
                this.overwriteIfDuplicate = pcStateManager.replaceBooleanField(this, index);
                return;
            case 4:
                this.preserveFilename = pcStateManager.replaceBooleanField(this, index);
                return;
            case 5:
                this.webDAVSubdirectories = (List<WebDAVSubdirectory>) pcStateManager.replaceObjectField(this, index);
                return;
        }
        throw new IllegalArgumentException();
    }

    public void pcReplaceFields(int[] fields)
    {
        for (int i = 0; i < fields.length; i++)
        {
            pcReplaceField(fields[i]);
        }
    }

    /**
     * Passes the current value of the field at the given index to the state manager, with the same
     * index mapping as pcReplaceField.
     */
    public void pcProvideField(int index)
    {
        int i = index - pcInheritedFieldCount;
        if (i < 0)
        {
            super.pcProvideField(index);
            return;
        }
        switch (i)
        {
            case 0:
                pcStateManager.providedBooleanField(this, index, this.alwaysConsumeFromSubdirs);
                return;
            case 1:
                pcStateManager.providedBooleanField(this, index, this.deleteAfterDownload);
                return;
            case 2:
                pcStateManager.providedObjectField(this, index, this.metadataHierarchy);
                return;
            case 3:
                pcStateManager.providedBooleanField(this, index, this.overwriteIfDuplicate);
                return;
            case 4:
                pcStateManager.providedBooleanField(this, index, this.preserveFilename);
                return;
            case 5:
                pcStateManager.providedObjectField(this, index, this.webDAVSubdirectories);
                return;
        }
        throw new IllegalArgumentException();
    }

    public void pcProvideFields(int[] fields)
    {
        for (int i = 0; i < fields.length; i++)
        {
            pcProvideField(fields[i]);
        }
    }

    /**
     * Copies references, not contents, so after copying the two instances share the same list
     * objects.
     */
    protected void pcCopyField(WebDAVServerExchangePoint source, int index)
    {
        int i = index - pcInheritedFieldCount;
        if (i < 0)
        {
            super.pcCopyField(source, index);
            return;
        }
        switch (i)
        {
            case 0:
                this.alwaysConsumeFromSubdirs = source.alwaysConsumeFromSubdirs;
                return;
            case 1:
                this.deleteAfterDownload = source.deleteAfterDownload;
                return;
            case 2:
                this.metadataHierarchy = source.metadataHierarchy;
                return;
            case 3:
                this.overwriteIfDuplicate = source.overwriteIfDuplicate;
                return;
            case 4:
                this.preserveFilename = source.preserveFilename;
                return;
            case 5:
                this.webDAVSubdirectories = source.webDAVSubdirectories;
                return;
        }
        throw new IllegalArgumentException();
    }

    public void pcCopyFields(Object from, int[] fields)
    {
        WebDAVServerExchangePoint other = (WebDAVServerExchangePoint) from;
        // Both objects must be attached to the same state manager, and it must be non-null.
        if (other.pcStateManager != this.pcStateManager)
        {
            throw new IllegalArgumentException();
        }
        if (this.pcStateManager == null)
        {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fields.length; i++)
        {
            pcCopyField(other, fields[i]);
        }
    }

    /**
     * Every pcGet helper follows this pattern: with no state manager the field is read directly;
     * otherwise accessingField is called first with the absolute index, so OpenJPA can load the
     * field before it is read.
     */
    private static final boolean pcGetalwaysConsumeFromSubdirs(WebDAVServerExchangePoint o)
    {
        if (o.pcStateManager == null)
        {
            return o.alwaysConsumeFromSubdirs;
        }
        o.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return o.alwaysConsumeFromSubdirs;
    }

    /**
     * Every pcSet helper follows this pattern: unmanaged objects assign the field directly, while
     * managed ones pass the old and new values to the state manager, which records the change and
     * is responsible for storing the new value.
     */
    private static final void pcSetalwaysConsumeFromSubdirs(WebDAVServerExchangePoint o, boolean v)
    {
        if (o.pcStateManager == null)
        {
            o.alwaysConsumeFromSubdirs = v;
            return;
        }
        o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 0, o.alwaysConsumeFromSubdirs, v, 0);
    }

    private static final boolean pcGetdeleteAfterDownload(WebDAVServerExchangePoint o)
    {
        if (o.pcStateManager == null)
        {
            return o.deleteAfterDownload;
        }
        o.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return o.deleteAfterDownload;
    }

    private static final void pcSetdeleteAfterDownload(WebDAVServerExchangePoint o, boolean v)
    {
        if (o.pcStateManager == null)
        {
            o.deleteAfterDownload = v;
            return;
        }
        o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 1, o.deleteAfterDownload, v, 0);
    }

    private static final List pcGetmetadataHierarchy(WebDAVServerExchangePoint o)
    {
        if (o.pcStateManager == null)
        {
            return o.metadataHierarchy;
        }
        o.pcStateManager.accessingField(pcInheritedFieldCount + 2);
        return o.metadataHierarchy;
    }

    private static final void pcSetmetadataHierarchy(WebDAVServerExchangePoint o, List v)
    {
        if (o.pcStateManager == null)
        {
            o.metadataHierarchy = v;
            return;
        }
        o.pcStateManager.settingObjectField(o, pcInheritedFieldCount + 2, o.metadataHierarchy, v, 0);
    }

    private static final boolean pcGetoverwriteIfDuplicate(WebDAVServerExchangePoint o)
    {
        if (o.pcStateManager == null)
        {
            return o.overwriteIfDuplicate;
        }
        o.pcStateManager.accessingField(pcInheritedFieldCount + 3);
        return o.overwriteIfDuplicate;
    }

    private static final void pcSetoverwriteIfDuplicate(WebDAVServerExchangePoint o, boolean v)
    {
        if (o.pcStateManager == null)
        {
            o.overwriteIfDuplicate = v;
            return;
        }
        o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 3, o.overwriteIfDuplicate, v, 0);
    }

    private static final boolean pcGetpreserveFilename(WebDAVServerExchangePoint o)
    {
        if (o.pcStateManager == null)
        {
            return o.preserveFilename;
        }
        o.pcStateManager.accessingField(pcInheritedFieldCount + 4);
        return o.preserveFilename;
    }

    private static final void pcSetpreserveFilename(WebDAVServerExchangePoint o, boolean v)
    {
        if (o.pcStateManager == null)
        {
            o.preserveFilename = v;
            return;
        }
        o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 4, o.preserveFilename, v, 0);
    }

    private static final List pcGetwebDAVSubdirectories(WebDAVServerExchangePoint o)
    {
        if (o.pcStateManager == null)
        {
            return o.webDAVSubdirectories;
        }
        o.pcStateManager.accessingField(pcInheritedFieldCount + 5);
        return o.webDAVSubdirectories;
    }

    private static final void pcSetwebDAVSubdirectories(WebDAVServerExchangePoint o, List v)
    {
        if (o.pcStateManager == null)
        {
            o.webDAVSubdirectories = v;
            return;
        }
        o.pcStateManager.settingObjectField(o, pcInheritedFieldCount + 5, o.webDAVSubdirectories, v, 0);
    }

    protected void pcReadUnmanaged(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        super.pcReadUnmanaged(in);
    }

    protected void pcWriteUnmanaged(ObjectOutput out)
        throws IOException
    {
        super.pcWriteUnmanaged(out);
    }

    public void readExternal(ObjectInput o)
        throws IOException, ClassNotFoundException
    {
        // Reads values in exactly the order writeExternal writes them: parent unmanaged data,
        // detached state, state manager, then each inherited and local persistent field. A change
        // to the order in one method must be mirrored in the other.
        pcReadUnmanaged(o);
        pcSetDetachedState(o.readObject());
        pcReplaceStateManager((StateManager)o.readObject());
        this.className = (String) o.readObject();
	    this.consumptionProps = (ConsumptionProperties) o.readObject();
	    this.dmzZone = (DmzZone) o.readObject();
	    this.doBackup = o.readBoolean();
	    this.documentService = (DocumentService) o.readObject();
	    this.enabled = o.readBoolean();
	    this.fingerprint = o.readInt();
	    this.friendlyName = (String) o.readObject();
	    this.friendlyUrl = (String) o.readObject();
	    this.holdMessagesForPickup = o.readBoolean();
	    this.inlinePostProcessors = (InlineProcessorList) o.readObject();
	    this.inlineProcessors = (InlineProcessorList) o.readObject();
	    this.integration = o.readBoolean();
	    this.isSequenced = o.readBoolean();
	    this.jpaId = o.readLong();
	    this.jpaVersion = o.readInt();
	    this.maxConcurrentConnections = o.readInt();
	    this.maxConsumableFileSize = o.readLong();
	    this.maxMessagesPerConnection = o.readInt();
	    this.metadataTemplateConsumption = (MetadataTemplateConsumptionProperties) o.readObject();
	    this.notifyListeners = o.readBoolean();
	    this.owningProtocol = (BusinessProtocol) o.readObject();
	    this.party = (Party) o.readObject();
	    this.postProcessingScript = (String) o.readObject();
	    this.privateExchangePoint = (ExchangePoint) o.readObject();
	    this.remoteUrl = (String) o.readObject();
	    this.restrictConsumableFileSize = o.readBoolean();
	    this.retries = o.readInt();
	    this.schedule = (List) o.readObject();
  	    // After each collection field, an attached state manager is notified about the
  	    // deserialized collection just read.
  	    if (this.pcStateManager != null) {this.pcStateManager.proxyDetachedDeserialized(28);}
	    this.security = (ExchangePointSecurity) o.readObject();
	    this.sequenceTimeout = o.readLong();
	    this.url = (String) o.readObject();
	    this.useCommunityMessageDelivery = o.readBoolean();
	    this.serverSettings = (ServerSettings) o.readObject();
	    this.path = (String) o.readObject();
	    // The local fields follow in the same alphabetical order as pcFieldNames.
	    this.alwaysConsumeFromSubdirs = o.readBoolean();
	    this.deleteAfterDownload = o.readBoolean();
	    this.metadataHierarchy = (List) o.readObject();
  	    if (this.pcStateManager != null) {this.pcStateManager.proxyDetachedDeserialized(37);}
	    this.overwriteIfDuplicate = o.readBoolean();
	    this.preserveFilename = o.readBoolean();
	    this.webDAVSubdirectories = (List) o.readObject();
        if (this.pcStateManager != null) {this.pcStateManager.proxyDetachedDeserialized(40);}
    }

    public void writeExternal(ObjectOutput o)
        throws IOException
    {
        // When an attached state manager's writeDetached reports true, it has written the object
        // and the field list below is skipped. With no state manager, the detached state and a
        // null state manager are written so that the two readObject calls in readExternal line up.
        pcWriteUnmanaged(o);
        if (pcStateManager != null)
        {
            if (pcStateManager.writeDetached(o)) {
                return;
            }
        }
        else
        {
            o.writeObject(pcGetDetachedState());
            o.writeObject(null);
        }
        // This field order is the serialized format: each write must pair with a read of the same
        // type at the same position in readExternal, such as writeInt with readInt.
        o.writeObject(this.className);
		o.writeObject(this.consumptionProps);
		o.writeObject(this.dmzZone);
		o.writeBoolean(this.doBackup);
		o.writeObject(this.documentService);
		o.writeBoolean(this.enabled);
		o.writeInt(this.fingerprint);
		o.writeObject(this.friendlyName);
		o.writeObject(this.friendlyUrl);
		o.writeBoolean(this.holdMessagesForPickup);
		o.writeObject(this.inlinePostProcessors);
		o.writeObject(this.inlineProcessors);
		o.writeBoolean(this.integration);
		o.writeBoolean(this.isSequenced);
        o.writeLong(this.jpaId);
        o.writeInt(this.jpaVersion);
		o.writeInt(this.maxConcurrentConnections);
		o.writeLong(this.maxConsumableFileSize);
		o.writeInt(this.maxMessagesPerConnection);
		o.writeObject(this.metadataTemplateConsumption);
		o.writeBoolean(this.notifyListeners);
		o.writeObject(this.owningProtocol);
		o.writeObject(this.party);
		o.writeObject(this.postProcessingScript);
		o.writeObject(this.privateExchangePoint);
		o.writeObject(this.remoteUrl);
		o.writeBoolean(this.restrictConsumableFileSize);
		o.writeInt(this.retries);
		o.writeObject(this.schedule);
		o.writeObject(this.security);
		o.writeLong(this.sequenceTimeout);
		o.writeObject(this.url);
		o.writeBoolean(this.useCommunityMessageDelivery);
		o.writeObject(this.serverSettings);
		o.writeObject(this.path);
        o.writeBoolean(this.alwaysConsumeFromSubdirs);
		o.writeBoolean(this.deleteAfterDownload);
        o.writeObject(this.metadataHierarchy);
        o.writeBoolean(this.overwriteIfDuplicate);
        o.writeBoolean(this.preserveFilename);
        o.writeObject(this.webDAVSubdirectories);
    }
}
