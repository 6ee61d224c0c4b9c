package com.elronor.collaboration.webtrader;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.WebTraderParty;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.lang.Copyable;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.persistence.jdbc.DiscriminatorStrategy;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * A folder used to store Document's in WebTrader.
 * @exclude
 */
@Entity
@Table(name = "WebTraderFolders")
@DiscriminatorColumn(name = "Class")
@DiscriminatorStrategy("class-name")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"}, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class Folder extends AbstractPersistableObject implements Copyable, PersistenceCapable, Externalizable {
	private static final Logger logger = Logger.getLogger(Folder.class);

	/**
	 * Name of inbox folder.
	 * @exclude - internal - not public API
	 */
	public static final String WEBTRADER_FOLDER_INBOX = "webtrader.folder.inbox";

	/**
	 * Name of sent folder.
	 * @exclude - internal - not public API
	 */
	public static final String WEBTRADER_FOLDER_SENT = "webtrader.folder.sent";

	/**
	 * Name of trash folder.
	 * @exclude - internal - not public API
	 */
	public static final String WEBTRADER_FOLDER_TRASH = "webtrader.folder.trash";

   // Generated key. pcCopyKeyFieldsFromObjectId and pcNewObjectIdInstance map it to and from a
   // LongId object id.
   @Id
   @Column(name = "OID")
   @GeneratedValue
   private long jpaId;
   
   // Optimistic-lock version. pcIsDetached and pcGetVersion also read it.
   @Version
   @Column(name = "JdoVersion")
   private int jpaVersion;
   
	/**
	 * The folder name.
	 */
	@Column(name = "Name")
	private String name;

	/**
	 * Is the folder fixed?  Fixed folders cannot be renamed or have their owner changed.
	 */
	@Column(name = "Fixed")
	private boolean fixed;

	/** 
	 * Indicates whether this folder is a place for UserCopy documents to go.
	 */
	@Column(name = "UserCopyTo")
	private boolean userCopyDestination = true;

	@ManyToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
	@JoinColumn(name = "ParentFolderOID")
	private Folder parentFolder;

	@OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
	@JoinColumn(name = "OwnerPartyOID")
	private WebTraderParty owner;

	// Subfolders are deleted with this folder, through both the REMOVE cascade and
	// @ElementDependent. This list is the inverse side of parentFolder; the stored link lives in
	// each child's ParentFolderOID column.
	@OneToMany(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY, mappedBy = "parentFolder" )
	@ElementDependent(true)   // delete children when parent folder is deleted
	private ArrayList<Folder> children = new ArrayList();

	// Constructors
	/**
	 * Internal use only.  Do not create folders outside of the Folder API.
	 * @exclude
	 */
	public Folder() {
		super();
	}

	/**
	 * Returns the jpaId
	 *
	 * @return Returns the jpaId.
	 */
	public long getJpaId() {
		// Goes through the field accessor, so a managed instance loads the field before it is
		// read.
		return pcGetjpaId(this);
	}

	/**
	 * Returns the jpaVersion.
	 *
	 * @return the jpaVersion.
	 */
	public int getJpaVersion() {
		return pcGetjpaVersion(this);
	}

	//Public Static Helper Methods
	/**
	 * Creates a new folder for a WebTraderParty.  A folder belongs to a WebTraderParty.
	 * Folders of the same name can exist for multiple WebTraderParty's but not
	 * the same WebTraderParty.  If an existing folder exists,
	 * the existing folder will be retrieved and returned.
	 * Creates a EventType.WebTrader_Folder_FolderCreated event.
	 *
	 * @param folderName the folder name.
	 * @param owner      the owner of the folder
	 * @param isFixed    indicate whether this folder is 'fixed'. Fixed folders cannot be renamed or have their owner changed.
	 * @param userId	 the name of the user creating the folder, used in the event and log messages.
	 * @return The newly created folder.
	 */
	public static Folder createFolder(String folderName, WebTraderParty owner, boolean isFixed, String userId) {
		// Without this check, a blank name would make getFolderByName return null and a nameless
		// folder would be created.
		if (StringUtil.isNullEmptyOrBlank(folderName)) {
			throw new IllegalArgumentException("Could not create a web trader folder:  name is null or empty.");
		}
		if (owner == null) {
			throw new IllegalArgumentException("Could not create a web trader folder: owner is null.");
		}
		// An existing folder is returned unchanged: isFixed is not applied to it and no creation
		// event is published.
		Folder folder = getFolderByName(folderName, owner);
		if (folder == null) {
			folder = new Folder();
			pcSetname(folder, folderName);
			pcSetowner(folder, owner);
			pcSetfixed(folder, isFixed);
			pcSetparentFolder(folder, null);
			// The owner mapping cascades PERSIST, so an owner that is not yet stored is persisted
			// along with the folder.
			folder.persist();
			createEvent(EventType.WebTrader_Folder_FolderCreated, userId, folder).publish();
		}
		return folder;
	}

	/**
	 * Create subfolder if it doesn't exist yet.
	 *
	 * @param subfolderName
	 * @param parentFolder
	 * @param userId a <code>String</code> value
	 * @return a <code>Folder</code> value
	 */
	public static Folder createSubfolder(String subfolderName, Folder parentFolder, String userId) {
		if (StringUtil.isNullEmptyOrBlank(subfolderName)) {
			throw new IllegalArgumentException("Could not create a web trader subfolder: name is null or empty.");
		}
		if (parentFolder == null) {
			throw new IllegalArgumentException("Could not create a web trader subfolder: parent is null.");
		}
		// The owner is taken from the parent, so a subfolder always has the same owner as its
		// parent.
		if (pcGetowner(parentFolder) == null) {
			throw new IllegalArgumentException("Could not create a web trader subfolder: owner is null.");
		}
		// The lookup is by owner only, not by parent. If the owner already has a folder with this
		// name anywhere, including at the top level, that folder is returned as is and nothing is
		// created under parentFolder.
		Folder folder = getFolderByName(subfolderName, pcGetowner(parentFolder));
		if (folder == null) {
			EntityManager mgr = PersistenceUtil.currentEntityManager();
			mgr.getTransaction().begin();

			folder = new Folder();
			pcSetname(folder, subfolderName);
			pcSetowner(folder, pcGetowner(parentFolder));
			pcSetfixed(folder, false);
			pcSetparentFolder(folder, parentFolder);
			// The new folder is never persisted directly; it reaches the store through the
			// parent's children mapping, which cascades PERSIST. For that to happen, parentFolder
			// has to be managed by the current entity manager when the transaction commits.
			parentFolder.addChild(folder);
			mgr.getTransaction().commit();
			// The event is published only after the commit, and only when a folder was created. An
			// existing folder is returned without an event.
			createEvent(EventType.WebTrader_Folder_FolderCreated, userId, folder).publish();
		}
		return folder;
	}

	/**
	 * Creates a new folder for a WebTraderParty.  A folder belongs to a WebTraderParty.
	 * Folders of the same name can exist for multiple WebTraderParty's but not
	 * the same WebTraderParty.  If an existing folder exists,
	 * the existing folder will be retrieved and returned.
	 * Creates a EventType.WebTrader_Folder_FolderCreated event.
	 *
	 * @param name   the folder name.
	 * @param owner  the owner of the folder.
	 * @param userId the name of the user creating the folder, used in the event and log messages.
	 * @return The newly created folder.
	 */
	public static Folder createFolder(String name, WebTraderParty owner, String userId) {
		return createFolder(name, owner, false, userId);
	}

	/**
	 * Finds a folder for the supplied WebTraderParty, based on its name.
	 *
	 * @param name  the folder name (inbox).
	 * @param owner the WebTraderParty object to search for a folder with the supplied name.
	 * @return the <code>Folder</code> for the given name and owner; null when no such folder
	 * exists.
	 */
	public static Folder getFolderByName(String name, WebTraderParty owner) {
		if (StringUtil.isNullEmptyOrBlank(name)) {
			return null;
		}
		if (owner == null) {
			return null;
		}
		// An owner without a store identity gets null before any query is built, so an owner that
		// was never persisted matches no folder.
		if (owner.getIdentity() == null) {
			return null;
		}
		EntityManager dm = PersistenceUtil.currentEntityManager();
		LegacyQuery query = PersistenceUtil.createLegacyQuery(dm, Folder.class);
		query.appendEQ("name", name);
		query.appendAnd();
		query.appendEQ("owner", owner);
		// The create methods only add a name the owner does not already have, so the first match
		// is taken. The comparison uses the stored name, such as webtrader.folder.inbox, not the
		// display name.
		return (Folder) query.findFirst();
	}

	/**
	 * Finds a folder for the supplied folder Id.
	 *
	 * @param id  the folder Id
	 * @return the <code>Folder</code> for the given id.
	 * @throws WebTraderException when there is an error retrieving the object from the persistent store.
	 */
	public static Folder getFolderById(String id) throws WebTraderException {
		Folder folder = null;
		if (StringUtil.isNullEmptyOrBlank(id)) {
			return null;
		}
		try {
			EntityManager em = PersistenceUtil.currentEntityManager() ;
			// A non-numeric id makes Long.valueOf throw NumberFormatException, which is wrapped in
			// WebTraderException like any store failure. An id with no matching row yields null
			// rather than an exception.
			folder = em.find(Folder.class, Long.valueOf(id));
		} catch (Exception e) {
			throw new WebTraderException("Error getting folder for ID: " + id + "; " + e.toString(), e);
		}
		return folder;
	}

	/**
	 * Gets the folder's path as a single string, working up the hierarchy of
	 * parent foldes and un-mangling system folder names along the way.
	 *
	 * @param separator string to use between folder and subfolder names.
	 * @return a <code>String</code> value containing the folder's path.
	 */
	public String getFolderPath(String separator) {
		String path = getNameI18n();
		// Walks up the parentFolder links and ends only when it reaches a folder with no parent.
		// For "Orders" under the inbox with separator "/", the result is "Inbox/Orders".
		Folder folder = this;
		while (folder.getParentFolder() != null) {
			folder = folder.getParentFolder();
			path = folder.getNameI18n() + separator + path;
		}
		return path;
	}

   /**
    * Returns the identity of this object.
    *
    * @return the identity of this object, or null if it has none.
    */
   public String getId() {
	   DataStoreIdentity identity = DataStoreIdentity.getDataStoreIdentity(this);
	   return (identity == null ? null : identity.getObjectId().toString());
   }

   /**
    * Returns a copy of this folder
    */

	public Object copy() {
		Object theCopy = new Folder();
		copyInto(theCopy);
		return theCopy;
	}

	//Helper, internal use only, deletes all folders for the supplied WebTraderParty.
	//@exclude - not published in public API
	public static void deleteAllOwnedBy(WebTraderParty owner) {
		EntityManager dm = PersistenceUtil.currentEntityManager();
		LegacyQuery query = PersistenceUtil.createLegacyQuery(dm, Folder.class);
		query.appendEQ("owner", owner);
		List found = query.execute();
		Iterator it = found.iterator();
		while (it.hasNext()) {
			Folder folder = (Folder) it.next();
			// Each folder found is removed on its own. The owner's subfolders are in this list
			// too, and they are also reached by the cascade from their parents.
			folder.remove();
		}
	}

	/**
	 * Returns all folders including the default (inbox/sent/trash) folders
	 * for the supplied WebTraderParty.
	 *
	 * @param owner the WebTraderParty object that owns the folders.
	 * @return a <code>Collection</code> object containing all
	 * folders for the web trader party
	 */
	public static Collection<Folder> getAllOwnedBy(WebTraderParty owner) {
		return getAllOwnedBy(owner, false);
	}

	/**
	 * Get all folders, optionally filtered by userCopyDestination attribute.
	 *
	 * @param owner
	 * @param userCopyOnly
	 * @return folders
	 */
	public static Collection getAllOwnedBy(WebTraderParty owner, boolean userCopyOnly) {
		return getFolders(owner, userCopyOnly);
	}

	private static Collection<Folder> getFolders(WebTraderParty owner, boolean userCopyOnly) {
		EntityManager dm = PersistenceUtil.currentEntityManager();
		LegacyQuery query = PersistenceUtil.createLegacyQuery(dm, Folder.class);
		query.appendEQ("owner", owner);
		if(userCopyOnly) {
			query.appendAnd();
			query.appendEQ("userCopyDestination", Boolean.TRUE);
		}
		// Sorting uses the stored name, so system folders are ordered by their key strings, not
		// their display names.
		query.appendAscendingOrder("name");

		Collection<Folder> folders = new ArrayList<Folder>();
		// Copied into a new list so callers get a mutable collection separate from the query
		// result.
		folders.addAll(query.execute());
		return folders;
	}

	/**
	 * Accepts a collection of folders and returns its top-level folders, each one
	 * followed by all of its subfolders, recursively.
	 *
	 * @param folders
	 * @return a Collection containing the folders in Subfolder Order
	 */
	public static Collection<Folder> getFoldersBySubfolderOrder(Collection<Folder> folders) {
		// first get the unique 'top' folders:
		Collection<Folder> topFolders = new ArrayList<Folder>();
		// Only folders with no parent start the output. A subfolder whose top-level ancestor is
		// not in the input is dropped.
		for (Folder f : folders) {
			if (f.getParentFolder() == null) {
				topFolders.add(f);
			}
		}

		// start with them, and add their children recursively.
		Collection<Folder> newstuff = new ArrayList<Folder>();
		newstuff.addAll(recurseSubfolders(topFolders));
		return newstuff;
	}

	private static Collection<Folder> recurseSubfolders(Collection<Folder> folders) {
		Collection newstuff = new ArrayList<Folder>();
		for (Folder f : folders) {
			newstuff.add(f);
			if (f.getChildren() != null && f.getChildren().size() > 0) {
				// Children come from each folder's own children, not from the input collection, so
				// subfolders appear even when the input lacks them. For A with child B, B with
				// child C, and another top folder D, the order is A, B, C, D.
				newstuff.addAll(recurseSubfolders(f.getChildren()));
			}
		}
		return newstuff;
	}

	//Interface Copyable
	//@exclude - not for public API
	public void copyInto(Object destination) {
		if (destination == null) {
			return;
		}
		// A destination that is not a Folder throws ClassCastException; a null destination is
		// ignored.
		Folder theCopy = (Folder) destination;
		pcSetname(theCopy, pcGetname(this));
		pcSetfixed(theCopy, pcGetfixed(this));
		pcSetparentFolder(theCopy, pcGetparentFolder(this));
		pcSetowner(theCopy, pcGetowner(this));
		pcSetuserCopyDestination(theCopy, pcGetuserCopyDestination(this));
		// Parent, owner and child folders are shared with the source, not copied. The children are
		// appended to whatever the destination already holds.
		pcGetchildren(theCopy).addAll(pcGetchildren(this));
	}

	/**
	 * @return the folder name.
	 */
	public String getName() {
		return pcGetname(this);
	}

	/**
	 * Returns the name of the folder in i18n form.
	 *
	 * @return the folder name for displaying.
	 */
	public String getNameI18n() {
		if(WEBTRADER_FOLDER_INBOX.equals(pcGetname(this))) {
			// The three system folders are stored under keys, and these fixed English strings are
			// what paths and events show. Any other name, null included, is returned unchanged.
			return "Inbox";
		} else if(WEBTRADER_FOLDER_SENT.equals(pcGetname(this))) {
			return "Sent";
		} else if(WEBTRADER_FOLDER_TRASH.equals(pcGetname(this))) {
			return "Trash";
		} else {
			return pcGetname(this);
		}
	}

	/**
	 * Set the name of this Folder.
	 *
	 * EXPERT USERS ONLY: Do not call the method outside of the Folder API unless you know what you're doing.
	 *
	 * The name cannot be changed if this folder's fixed attribute is 'true'.
	 * @param name The new name of this Folder.
	 */
	public void setName(String name) {
		if (pcGetfixed(this)) {
			// IllegalAccessError is an Error, so handlers that catch only Exception do not
			// intercept an attempt to rename a fixed folder.
			throw new IllegalAccessError("This folder cannot be renamed because the fixed attribute is true.");
		}
		pcSetname(this, name);
	}

	/**
	 * Returns the subfolders of this folder.
	 *
	 * @return a collection containing all subfolders.
	 */
	public Collection<Folder> getChildren() {
		// The view is read-only; children change only through addChild and removeChild.
		return Collections.unmodifiableCollection(pcGetchildren(this));
	}

	/**
	 * @return the fixed status of this Folder.
	 */
	public boolean isFixed() {
		return pcGetfixed(this);
	}

	/**
	 * Returns the parent of this folder.
	 *
	 * @return a Folder, or null if this folder is a "top" level folder.
	 */
	public Folder getParentFolder() {
		return pcGetparentFolder(this);
	}

	/**
	 * Returns the owner of this folder.
	 *
	 * @return the WebTrader Party that owns this folder.
	 */
	public WebTraderParty getOwner() {
		return pcGetowner(this);
	}

	/**
	 * Set the owner of this folder.
	 *
	 * EXPERT USERS ONLY: Do not call the method outside of the Folder API unless you know what you're doing.
	 *
	 * The owner cannot be changed if this folder's fixed attribute is 'true'.
	 * @param owner The new owner of this Folder.
	 */
	public void setOwner(WebTraderParty owner) {
		if (pcGetfixed(this)) {
			// As in setName, this is an Error, which catch blocks for Exception do not intercept.
			throw new IllegalAccessError("This folder's owner cannot be changed because the fixed attribute is true.");
		}
		pcSetowner(this, owner);
	}

	// 
	// adds a child to this folder.
	//
	private boolean addChild(Folder child) {
		return pcGetchildren(this).add(child);
	}

	/**
	 * Removes a child from this folder.  Note: this does NOT delete the folder from the Persitence store.
	 */
	public boolean removeChild(Folder child) {
		// The child's parentFolder still points here. The stored link is the child's
		// ParentFolderOID column, mapped by parentFolder, so removing the child from this list
		// alone does not change it in the database.
		return pcGetchildren(this).remove(child);
	}

	/**
	 * returns true when thie folder is a destination for UserCopy documents
	 */
	public boolean isUserCopyDestination() {
		return pcGetuserCopyDestination(this);
	}

	/**
	 * set whether this folder is a destination for UserCopy documents
	 */
	public void setUserCopyDestination(boolean isUserCopyDestination) {
		pcSetuserCopyDestination(this, isUserCopyDestination);
	}

	/**
	 * Tests if this folder contains any documents that have metadata matching the parameters.
	 * @param tagName the name of the tag that must exist on a document in this folder
	 * @param tagValue the value to match to the tag, or null to match any value, or '!missing!' if the
	 * tag must NOT be present on this message (negation/!).
	 * @return whether any document has the specified metadata in it.
	 */
	public boolean doesDocumentContainMetadata(String tagName, String tagValue) {
		if (StringUtil.isNullEmptyOrBlank(tagName)) {
			return false;
		}
		// A null tagValue matches any document carrying the tag, and "!missing!" matches a
		// document that lacks it. A document whose value is literally "!missing!" also matches,
		// through the equals test.
		boolean includeAnyValue = (tagValue == null);
		boolean includeMissingValue = (!includeAnyValue && "!missing!".equals(tagValue));

		Collection<Document> docs = Document.getDocumentsByParentFolder(this);
		if (docs == null) {
			return false;
		}
		Iterator<Document> docIt = docs.iterator();
		while (docIt.hasNext()) {
			Document doc = docIt.next();
			String value = doc.getMetadata().get(tagName);
			// With tagValue "!missing!", the first document lacking the tag returns true. A
			// document that has the tag with some other value is skipped.
			if (value == null) {
				if (includeMissingValue) {
					return true;
				}
			} else if (value != null) {
				if (includeAnyValue || tagValue.equals(value)) {
					return true;
				}
			}
		} // while each document in this folder.
		return false;
	}

	/**
	 * Tests if this folder contains any documents that have not been downloaded.
	 *
	 * @return whether this folder contains any documents that have not been downloaded.
	 */
	public boolean containsNotDownloaded() {
		Collection<Document> docs = Document.getDocumentsByParentFolder(this);
		if (docs == null) {
			return false;
		}
		Iterator<Document> docIt = docs.iterator();
		while (docIt.hasNext()) {
			Document doc = docIt.next();
			if (!doc.isDownloaded()) {
				return true;
			}
		} // while each document in this folder.
		return false;
	}

	/**
	 * @return true when this folder has child folders
	 */
	public boolean hasChildFolders() {
		return !pcGetchildren(this).isEmpty();
	}

	/**
	 *
	 * @param eventType the event enum
	 * @param userId the id of the user performing the operation that will cause the event.
	 * @return a <code>Event</code> initialized with eventtype and webtrader event content.
	 */
	public Event createEvent(EventType eventType, String userId) {
		return createEvent(eventType, userId, this);
	}

	/**
	 * Creates an event with the given EventType, containing event details for the given user id, folder, and
	 * WebTrader party.
	 *
	 * @param eventType the event type
	 * @param userId the id of the user performing the action that will cause the event.
	 * @param folder the folder that his event is for.
	 * @return a <code>Event</code> initialized with eventtype and webtrader event content.
	 */
	public static Event createEvent(EventType eventType, String userId, Folder folder) {
		if (logger.isDebugEnabled()) {
			logger.debug("Creating webtrader folder event, userId=" + userId + ", EventType=" + eventType);
		}
		ExtendedEventContent eventContent = new ExtendedEventContent("webtraderInfo");
		eventContent.add("userId", userId);
		// The folder must have an owner, or getOwner().getPartyName() throws NullPointerException.
		// The event carries the display name, not the stored one.
		eventContent.add("Partner", folder.getOwner().getPartyName());
		eventContent.add("folderName", folder.getNameI18n());
		return Event.getInstance(eventType, eventContent);
	}

	public int pcGetEnhancementContractVersion() {
		return 2;
	}
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			// A missing class surfaces as NoClassDefFoundError, so a failure during static
			// initialization aborts loading of this class.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	static Class arrayListClass;
	static Class stringClass;
	static Class webTraderPartyClass;
	static Class folderClass;
	protected void pcClearFields() {
		this.children = null;
		this.fixed = false;
		this.jpaId = 0L;
		this.jpaVersion = 0;
		this.name = null;
		this.owner = null;
		this.parentFolder = null;
		// Clearing sets userCopyDestination to false and children to null, not to the
		// initializers' true and empty list. A cleared instance therefore has to be refilled
		// before its children are used.
		this.userCopyDestination = false;
	}
	public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
		Folder result = new Folder();
		if (clear)
			result.pcClearFields();
		result.pcStateManager = sm;
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}
	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
		Folder result = new Folder();
		if (clear)
			result.pcClearFields();
		result.pcStateManager = sm;
		return result;
	}
	protected static int pcGetManagedFieldCount() {
		// Must equal the length of pcFieldNames and the number of switch cases. Any index from 8
		// up falls to the default branches and is rejected.
		return 8;
	}
	public void pcReplaceField(int index) {
		// Indices arrive as absolute numbers. Subtracting the inherited count, which is 0 here,
		// turns them into this class's offsets 0..7.
		index -= pcInheritedFieldCount;
		if (index < 0)
			throw new IllegalArgumentException();
		switch (index) {
		case 0:
			this.children = (ArrayList) pcStateManager.replaceObjectField(this, 0 + pcInheritedFieldCount);
			return;
		case 1:
			this.fixed = pcStateManager.replaceBooleanField(this, 1 + pcInheritedFieldCount);
			return;
		case 2:
			this.jpaId = pcStateManager.replaceLongField(this, 2 + pcInheritedFieldCount);
			return;
		case 3:
			this.jpaVersion = pcStateManager.replaceIntField(this, 3 + pcInheritedFieldCount);
			// Marks the version as loaded, so pcIsDetached can tell a stored instance whose
			// version is still 0 from a new one.
			this.pcVersionInit = true;
			return;
		case 4:
			this.name = pcStateManager.replaceStringField(this, 4 + pcInheritedFieldCount);
			return;
		case 5:
			this.owner = (WebTraderParty) pcStateManager.replaceObjectField(this, 5 + pcInheritedFieldCount);
			return;
		case 6:
			this.parentFolder = (Folder) pcStateManager.replaceObjectField(this, 6 + pcInheritedFieldCount);
			return;
		case 7:
			this.userCopyDestination = pcStateManager.replaceBooleanField(this, 7 + pcInheritedFieldCount);
			return;
		default:
			throw new IllegalArgumentException();
		}
	}
	public void pcReplaceFields(int[] indices) {
		for (int i = 0; i < indices.length; i++) {
			pcReplaceField(indices[i]);
		}
	}
	public void pcProvideField(int index) {
		index -= pcInheritedFieldCount;
		if (index < 0)
			throw new IllegalArgumentException();
		switch (index) {
		case 0:
			pcStateManager.providedObjectField(this, 0 + pcInheritedFieldCount, this.children);
			return;
		case 1:
			pcStateManager.providedBooleanField(this, 1 + pcInheritedFieldCount, this.fixed);
			return;
		case 2:
			pcStateManager.providedLongField(this, 2 + pcInheritedFieldCount, this.jpaId);
			return;
		case 3:
			pcStateManager.providedIntField(this, 3 + pcInheritedFieldCount, this.jpaVersion);
			return;
		case 4:
			pcStateManager.providedStringField(this, 4 + pcInheritedFieldCount, this.name);
			return;
		case 5:
			pcStateManager.providedObjectField(this, 5 + pcInheritedFieldCount, this.owner);
			return;
		case 6:
			pcStateManager.providedObjectField(this, 6 + pcInheritedFieldCount, this.parentFolder);
			return;
		case 7:
			pcStateManager.providedBooleanField(this, 7 + pcInheritedFieldCount, this.userCopyDestination);
			return;
		default:
			throw new IllegalArgumentException();
		}
	}
	public void pcProvideFields(int[] indices) {
		for (int i = 0; i < indices.length; i++) {
			pcProvideField(indices[i]);
		}
	}
	protected void pcCopyField(Folder from, int index) {
		index -= pcInheritedFieldCount;
		if (index < 0)
			throw new IllegalArgumentException();
		switch (index) {
		case 0:
			this.children = from.children;
			return;
		case 1:
			this.fixed = from.fixed;
			return;
		case 2:
			this.jpaId = from.jpaId;
			return;
		case 3:
			this.jpaVersion = from.jpaVersion;
			return;
		case 4:
			this.name = from.name;
			return;
		case 5:
			this.owner = from.owner;
			return;
		case 6:
			this.parentFolder = from.parentFolder;
			return;
		case 7:
			this.userCopyDestination = from.userCopyDestination;
			return;
		default:
			throw new IllegalArgumentException();
		}
	}
	public void pcCopyFields(Object fromObject, int[] indices) {
		Folder other = (Folder) fromObject;
		// Both instances must share one non-null state manager. Copying between different managers
		// throws IllegalArgumentException, and an unmanaged pair throws IllegalStateException.
		if (other.pcStateManager != pcStateManager)
			throw new IllegalArgumentException();
		if (pcStateManager == null)
			throw new IllegalStateException();
		for (int i = 0; i < indices.length; i++) {
			pcCopyField(other, indices[i]);
		}
	}
	public Object pcGetGenericContext() {
		if (pcStateManager == null)
			return null;
		else
			return pcStateManager.getGenericContext();
	}
	public Object pcFetchObjectId() {
		if (pcStateManager == null)
			return null;
		else
			return pcStateManager.fetchObjectId();
	}
	public boolean pcIsDeleted() {
		if (pcStateManager == null)
			return false;
		else
			return pcStateManager.isDeleted();
	}
	public boolean pcIsDirty() {
		if (pcStateManager == null)
			return false;
		else {
			final StateManager sm = pcStateManager;
			RedefinitionHelper.dirtyCheck(sm);
			return sm.isDirty();
		}
	}
	public boolean pcIsNew() {
		if (pcStateManager == null)
			return false;
		else
			return pcStateManager.isNew();
	}
	public boolean pcIsPersistent() {
		if (pcStateManager == null)
			return false;
		else
			return pcStateManager.isPersistent();
	}
	public boolean pcIsTransactional() {
		if (pcStateManager == null)
			return false;
		else
			return pcStateManager.isTransactional();
	}
	public boolean pcSerializing() {
		if (pcStateManager == null)
			return false;
		else
			return pcStateManager.serializing();
	}
	public void pcDirty(String fieldName) {
		if (pcStateManager == null)
			return ;
		else
			pcStateManager.dirty(fieldName);
	}
	public StateManager pcGetStateManager() {
		return pcStateManager;
	}
	public Object pcGetVersion() {
		if (pcStateManager == null)
			return new Integer(this.jpaVersion);
		else
			return pcStateManager.getVersion();
	}
	public synchronized void pcReplaceStateManager(StateManager sm)
		throws SecurityException {
		if (pcStateManager != null) {
			// The current manager decides what replaces it, so a managed instance does not
			// necessarily end up holding sm.
			pcStateManager = pcStateManager.replaceStateManager(sm);
		} else {
			pcStateManager = sm;
		}
	}
	public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object oid) {
		throw new InternalException();
	}
	public void pcCopyKeyFieldsToObjectId(Object oid) {
		throw new InternalException();
	}
	public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object oid) {
		// Stores the key at index 2, the jpaId slot.
		consumer.storeLongField(2 + pcInheritedFieldCount,
			((LongId) oid).getId());
	}
	public void pcCopyKeyFieldsFromObjectId(Object oid) {
		this.jpaId = ((LongId) oid).getId();
	}
	public Object pcNewObjectIdInstance(Object o) {
		// The key object passed here is cast to String; any other type throws ClassCastException.
		return new LongId(folderClass != null ? folderClass : (folderClass = loadClass("com.elronor.collaboration.webtrader.Folder")), (String) o);
	}
	public Object pcNewObjectIdInstance() {
		// The id is built from jpaId, which stays 0 until a key has been assigned.
		return new LongId(folderClass != null ? folderClass : (folderClass = loadClass("com.elronor.collaboration.webtrader.Folder")), this.jpaId);
	}
	private final static ArrayList pcGetchildren(Folder rc) {
		if (rc.pcStateManager == null)
			return rc.children;
		int idx = pcInheritedFieldCount + 0;
		rc.pcStateManager.accessingField(idx);
		return rc.children;
	}
	private final static void pcSetchildren(Folder rc, ArrayList val) {
		if (rc.pcStateManager == null) {
			rc.children = val;
			return ;
		}
		rc.pcStateManager.settingObjectField(rc,
			pcInheritedFieldCount + 0, rc.children, val, 0);
	}
	private final static boolean pcGetfixed(Folder rc) {
		if (rc.pcStateManager == null)
			return rc.fixed;
		int idx = pcInheritedFieldCount + 1;
		rc.pcStateManager.accessingField(idx);
		return rc.fixed;
	}
	private final static void pcSetfixed(Folder rc, boolean val) {
		if (rc.pcStateManager == null) {
			rc.fixed = val;
			return ;
		}
		rc.pcStateManager.settingBooleanField(rc,
			pcInheritedFieldCount + 1, rc.fixed, val, 0);
	}
	private final static long pcGetjpaId(Folder rc) {
		if (rc.pcStateManager == null)
			return rc.jpaId;
		int idx = pcInheritedFieldCount + 2;
		rc.pcStateManager.accessingField(idx);
		return rc.jpaId;
	}
	private final static void pcSetjpaId(Folder rc, long val) {
		if (rc.pcStateManager == null) {
			rc.jpaId = val;
			return ;
		}
		rc.pcStateManager.settingLongField(rc,
			pcInheritedFieldCount + 2, rc.jpaId, val, 0);
	}
	private final static int pcGetjpaVersion(Folder rc) {
		if (rc.pcStateManager == null)
			return rc.jpaVersion;
		int idx = pcInheritedFieldCount + 3;
		rc.pcStateManager.accessingField(idx);
		return rc.jpaVersion;
	}
	private final static void pcSetjpaVersion(Folder rc, int val) {
		if (rc.pcStateManager == null) {
			rc.jpaVersion = val;
			rc.pcVersionInit = true;
			return ;
		}
		rc.pcStateManager.settingIntField(rc,
			pcInheritedFieldCount + 3, rc.jpaVersion, val, 0);
	}
	private final static String pcGetname(Folder rc) {
		if (rc.pcStateManager == null)
			return rc.name;
		int idx = pcInheritedFieldCount + 4;
		rc.pcStateManager.accessingField(idx);
		return rc.name;
	}
	private final static void pcSetname(Folder rc, String val) {
		if (rc.pcStateManager == null) {
			rc.name = val;
			return ;
		}
		rc.pcStateManager.settingStringField(rc,
			pcInheritedFieldCount + 4, rc.name, val, 0);
	}
	private final static WebTraderParty pcGetowner(Folder rc) {
		if (rc.pcStateManager == null)
			return rc.owner;
		int idx = pcInheritedFieldCount + 5;
		rc.pcStateManager.accessingField(idx);
		return rc.owner;
	}
	private final static void pcSetowner(Folder rc, WebTraderParty val) {
		if (rc.pcStateManager == null) {
			rc.owner = val;
			return ;
		}
		rc.pcStateManager.settingObjectField(rc,
			pcInheritedFieldCount + 5, rc.owner, val, 0);
	}
	private final static Folder pcGetparentFolder(Folder rc) {
		if (rc.pcStateManager == null)
			return rc.parentFolder;
		int idx = pcInheritedFieldCount + 6;
		rc.pcStateManager.accessingField(idx);
		return rc.parentFolder;
	}
	private final static void pcSetparentFolder(Folder rc, Folder val) {
		if (rc.pcStateManager == null) {
			rc.parentFolder = val;
			return ;
		}
		rc.pcStateManager.settingObjectField(rc,
			pcInheritedFieldCount + 6, rc.parentFolder, val, 0);
	}
	private final static boolean pcGetuserCopyDestination(Folder rc) {
		if (rc.pcStateManager == null)
			return rc.userCopyDestination;
		int idx = pcInheritedFieldCount + 7;
		rc.pcStateManager.accessingField(idx);
		return rc.userCopyDestination;
	}
	private final static void pcSetuserCopyDestination(Folder rc, boolean val) {
		if (rc.pcStateManager == null) {
			rc.userCopyDestination = val;
			return ;
		}
		rc.pcStateManager.settingBooleanField(rc,
			pcInheritedFieldCount + 7, rc.userCopyDestination, val, 0);
	}
	protected transient boolean pcVersionInit;
	public Boolean pcIsDetached() {
		if (pcStateManager != null) {
			if (pcStateManager.isDetached())
				return Boolean.TRUE;
			else
				return Boolean.FALSE;
		}
		if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
			return Boolean.TRUE;
		// A nonzero version means the instance has been stored at least once, so an unmanaged
		// instance carrying one counts as detached. Null is returned when none of the checks can
		// decide.
		if (this.jpaVersion != 0)
			return Boolean.TRUE;
		if (this.pcVersionInit)
			return Boolean.TRUE;
		return null;
	}
	private static int pcInheritedFieldCount = 0;
	// The position of each name here is its field index, from children at 0 to userCopyDestination
	// at 7. pcFieldTypes, pcFieldFlags, every switch case and every pcGet/pcSet helper use the
	// same numbering, so adding or reordering a field means changing all of them together.
	private static String[] pcFieldNames = {
		"children", "fixed", "jpaId", "jpaVersion", "name", "owner", "parentFolder", "userCopyDestination"
	};
	private static Class[] pcFieldTypes = {
		arrayListClass != null ? arrayListClass : (arrayListClass = loadClass("java.util.ArrayList")), Boolean.TYPE, Long.TYPE, Integer.TYPE, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), webTraderPartyClass != null ? webTraderPartyClass : (webTraderPartyClass = loadClass("com.elronor.collaboration.WebTraderParty")), folderClass != null ? folderClass : (folderClass = loadClass("com.elronor.collaboration.webtrader.Folder")), Boolean.TYPE
	};
	private static byte[] pcFieldFlags = {
		21, 26, 26, 21, 26, 21, 21, 26
	};
	private transient Object pcDetachedState;
	public Object pcGetDetachedState() {
		return pcDetachedState;
	}
	public void pcSetDetachedState(Object o) {
		this.pcDetachedState = o;
	}
	private static Class pcPCSuperclass;
	static {
		// Registration passes the field name, type and flag arrays declared above. This block must
		// stay below them: static initializers run in textual order, and moving it up would
		// register null arrays.
		PCRegistry.register(folderClass != null ? folderClass : (folderClass = loadClass("com.elronor.collaboration.webtrader.Folder")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "Folder", new Folder());
	}
	protected void pcReadUnmanaged(java.io.ObjectInput in) throws java.io.IOException, ClassNotFoundException {
	}
	protected void pcWriteUnmanaged(java.io.ObjectOutput out) throws java.io.IOException {
	}
	protected transient StateManager pcStateManager;

	/** @param in the stream to read from
	 * @throws IOException if the stream cannot be read
	 * @throws ClassNotFoundException if the class of the object cannot be found
	 */
	public void readExternal(java.io.ObjectInput in) throws java.io.IOException, ClassNotFoundException {
		pcReadUnmanaged(in);
		pcSetDetachedState(in.readObject());
		// Reads must mirror writeExternal exactly: detached state, state manager, then children,
		// fixed, jpaId, jpaVersion, name, owner, parentFolder and userCopyDestination. Changing
		// the order or a type on one side without the other corrupts every stream.
		pcReplaceStateManager((StateManager)in.readObject());
		this.children = (ArrayList)in.readObject();
		if (pcStateManager != null)
			pcStateManager.proxyDetachedDeserialized(0);
		this.fixed = in.readBoolean();
		this.jpaId = in.readLong();
		this.jpaVersion = in.readInt();
		this.name = (String)in.readObject();
		this.owner = (WebTraderParty)in.readObject();
		this.parentFolder = (Folder)in.readObject();
		this.userCopyDestination = in.readBoolean();
	}

	/** @param out the stream to write to
	 * @throws IOException if the stream cannot be written
	 */
	public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException {
		pcWriteUnmanaged(out);
		if (pcStateManager != null) {
			// When the state manager reports that it wrote the detached form itself, nothing more
			// is written here. Otherwise the detached state and a null state manager go first, so
			// readExternal finds the two objects it reads before the fields.
			if (pcStateManager.writeDetached(out))
				return ;
		} else {
			out.writeObject(pcGetDetachedState());
			out.writeObject(null);
		}
		out.writeObject(this.children);
		out.writeBoolean(this.fixed);
		out.writeLong(this.jpaId);
		out.writeInt(this.jpaVersion);
		out.writeObject(this.name);
		out.writeObject(this.owner);
		out.writeObject(this.parentFolder);
		out.writeBoolean(this.userCopyDestination);
	}
}
