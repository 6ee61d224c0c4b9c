/*
 * Stores a collaboration protocol agreement as a JPA entity and provides static lookup and removal
 * helpers over it. A new instance is filled by parsing a CollaborationProtocolAgreement into
 * scalar columns, a local and a remote PartyInfo, id-keyed maps of simple parts and packagings,
 * and an ordered comment list. The static getCpa and getCpas methods run LegacyQuery lookups
 * against an EntityManager and wrap failures in CpaException. Removal backs up the agreement file,
 * prunes the collaboration decision tree, deletes dependent Ebxml business protocols, removes the
 * entity and its file, and commits, restoring the file and rolling back on failure. Public
 * accessors go through static pc-prefixed helpers that notify an OpenJPA StateManager when one is
 * attached, and the remaining pc methods plus Externalizable serialization implement OpenJPA's
 * PersistenceCapable contract over a fixed table of 16 managed fields.
 */
package com.elronor.webservices.collaboration.profiles.cppa;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RemoteParty;
import com.elronor.collaboration.RemotePeerParty;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.peernetwork.PeerNetwork;
import com.elronor.collaboration.peernetwork.PeerPartnerUtil;
import com.elronor.collaboration.rules.CollaborationManager;
import com.elronor.collaboration.rules.CollaborationManagerException;
import com.elronor.collaboration.rules.CollaborationNode;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.ConsoleUtil;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataOutputStream;
import com.elronor.webservices.collaboration.ebxml.Ebxml;
import com.elronor.webservices.collaboration.profiles.cppa.util.CPPAExporter;
import com.elronor.webservices.collaboration.profiles.cppa.util.CPPAFile;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.CollaborationProtocolAgreement;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.ConversationConstraints;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.types.StatusValueType;
import com.elronor.webservices.protocols.ebxml.Ebxml2Message;

import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Dependent;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.persistence.PersistentMap;
import org.apache.openjpa.persistence.jdbc.ContainerTable;
import org.apache.openjpa.persistence.jdbc.ElementJoinColumn;
import org.apache.openjpa.persistence.jdbc.KeyColumn;
import org.apache.openjpa.persistence.jdbc.XJoinColumn;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * Entity mapped to the Cpas table. Persistent state lives in the 16 fields listed in pcFieldNames,
 * and every read or write of them outside the pc helpers bypasses OpenJPA change tracking.
 */
@Entity
@Table(name = "Cpas")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" }, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class Cpa extends AbstractPersistableObject implements PersistenceCapable, Externalizable {
  private static final Logger logger = Logger.getLogger(Cpa.class);
  // Datastore identity assigned on insert. pcCopyKeyFieldsFromObjectId fills it from an OpenJPA
  // LongId, and pcNewObjectIdInstance wraps it back into one.
  @Id
  @Column(name = "OID")
  @GeneratedValue
  private long jpaId;
  // Optimistic-lock version column. When no StateManager is attached, a nonzero value also makes
  // pcIsDetached report the object as detached.
  @Version
  @Column(name = "JdoVersion")
  private int jpaVersion;
  // Business key that getCpa, removeCpa and removeCpaNoTransaction query on, as distinct from the
  // numeric jpaId.
  @Column(name = "CpaId")
  private String cpaId;
  @Column(name = "CpaVersion")
  private String version;
  // Holds the string value of a StatusValueType. getStatus and setStatus convert in both
  // directions, so the column never holds the enum object itself.
  @Column(name = "Status")
  private String status; // StatusValueType
  // Location of the on-disk agreement file. removeCpa deletes this file, and it may write the file
  // back from an in-memory backup if the removal fails.
  @Column(name = "filePath")
  private String filePath;
  // Held as epoch milliseconds. getStart wraps it in a new Date on each call, so changing a
  // returned Date does not change the stored value; a start that was never set reads back as the
  // epoch.
  @Column(name = "CpaStart")
  private long start;
  @Column(name = "CpaEnd")
  private long end;
  // Copied from the agreement's ConversationConstraints. It stays 0 on a parsed instance whose
  // agreement has no constraints element.
  @Column(name = "InvocationLimit")
  private int invocationLimit;
  @Column(name = "ConcurrentConversations")
  private int concurrentConversations;
  // Persisted and deleted together with the Cpa, and lazily fetched, so the first read through
  // pcGetremoteParty goes through accessingField. Its partyName is the path that REMOTE_PARTY_NAME
  // queries on.
  @OneToOne(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY)
  @JoinColumn(name = "RemotePartyInfoOID", nullable = false)
  @Dependent(value = true)
  private PartyInfo remoteParty;
  // Mirrors remoteParty for the local side, which is queried through LOCAL_PARTY_NAME.
  // getPartyNames, getPartyInfo and toExtendedEventContent dereference it without a null check.
  @OneToOne(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY)
  @JoinColumn(name = "LocalPartyInfoOID", nullable = false)
  @Dependent(value = true)
  private PartyInfo localParty;
  // Map from SimplePart id to SimplePart, stored through the CpaSimplePartRefs join table.
  // addSimplePart keys each entry by getId(), so a second part with the same id replaces the
  // first.
  @PersistentMap(elementType = SimplePart.class, keyType = String.class, keyCascade = CascadeType.PERSIST, elementCascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
  @ElementJoinColumn(name = "SimplePartOID")
  @KeyColumn(name = "SimplePartId")
  @ContainerTable(name = "CpaSimplePartRefs", joinColumns = @XJoinColumn(name = "CpaOID"))
  @ElementDependent(value = true)
  private java.util.Map simpleParts = new HashMap();
  // Map from Packaging id to Packaging, kept like simpleParts through the CpaPackagingRefs table.
  // A Packaging added under an id that is already present replaces the earlier one.
  @PersistentMap(elementType = Packaging.class, keyType = String.class, keyCascade = CascadeType.PERSIST, elementCascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
  @ElementJoinColumn(name = "PackagingOID")
  @KeyColumn(name = "PackagingId")
  @ContainerTable(name = "CpaPackagingRefs", joinColumns = @XJoinColumn(name = "CpaOID"))
  @ElementDependent(value = true)
  private java.util.Map packagings = new HashMap();

  // Ordered list persisted with a Sequence column, so insertion order, including inserts by index,
  // survives a reload. Being a List, it accepts the same Comment twice.
  @JoinTable(name = "CpaCommentRefs", joinColumns = @JoinColumn(name = "CpaOID"), inverseJoinColumns = @JoinColumn(name = "CommentOID"))
  @OneToMany(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY)
  @OrderColumn(name = "Sequence")
  @ElementDependent(value = true)
  private List<Comment> comments = new ArrayList<Comment>();

  // Starts as true for instances built with the constructor and is passed to the PeerNetwork clone
  // calls. pcClearFields resets it to false.
  @Column(name = "Cloneable")
  private boolean cloneable = true;

  /**
   * key for the local party name
   */
  private static final String LOCAL_PARTY_NAME = "localParty.partyName";
  /**
   * key for the remote party name
   */
  private static final String REMOTE_PARTY_NAME = "remoteParty.partyName";

  // Console entry point that prints every stored agreement, reads IDs until a blank reply, then
  // exports each chosen agreement and clones it to the peers. Any Throwable prints its stack trace
  // and exits with status 1, and a normal run exits with 0. An ID entered twice is added to the
  // list twice and cloned twice.
  public static void main(String[] args) {
    System.out.println("---- CPAs to clone ----");
    System.out.println("\nNote: If you have the CPA auto-clone rule enabled for any peers, "
        + "CPAs are already being cloned to those peers as you add, modify, or delete them. "
        + "This dialog allows you to manually clone CPAs to peers for whom auto-clone is disabled, "
        + "or to any peers that do not have the latest CPAs because they have been offline, "
        + "or they were just added to your peer network.");
    System.out.println("\nSelect the CPAs to clone to your peers.");
    try {
      // Calls the filter-free getCpas, so every stored agreement is listed with its local party
      // shown as community and its remote party shown as partner.
      Collection<Cpa> cpas = getCpas();
      for (Cpa cpa : cpas) {
        System.out.println(cpa.getCpaId() + " (community=" + cpa.getLocalPartyInfo().getPartyName()
            + ", partner=" + cpa.getRemotePartyInfo().getPartyName() + ")");
      }
      ArrayList<Cpa> selectedCpas = new ArrayList<Cpa>();
      while (true) {
        // Only an exactly empty reply ends the loop. A reply made of spaces is looked up as an ID
        // and reported as not found.
        String cpaId = ConsoleUtil.prompt("Enter CPA to add to clone list (blank line when finished)");
        if ("".equals(cpaId)) {
          break;
        }
        // An ID that matches no CPA is reported and skipped.
        Cpa selectedCpa = getCpa(cpaId);
        if (selectedCpa == null) {
          System.out.println("No CPA with ID " + cpaId + " found");
        } else {
          selectedCpas.add(selectedCpa);
        }
      }
      // The peer collection is fetched once and reused for every selected agreement.
      Collection<RemotePeerParty> peers = PeerPartnerUtil.getPeers(false);
      for (Cpa cpa : selectedCpas) {
        // Each agreement is serialized into its own in-memory VirtualData buffer through
        // CPPAExporter. The buffer is then passed to PeerNetwork.cloneCpa along with the ID, the
        // cloneable flag and the local party name.
        VirtualData vdCpa = new VirtualData();
        VirtualDataOutputStream vdOutputStream = new VirtualDataOutputStream(vdCpa);
        CPPAExporter.getInstance().exportCpa(cpa, vdOutputStream);
        PeerNetwork.cloneCpa(vdCpa, cpa.getCpaId(), cpa.isCloneable(), cpa.getLocalPartyInfo()
            .getPartyName(), peers);
      }
    } catch (Throwable t) {
      t.printStackTrace();
      System.exit(1);
    }
    System.exit(0);

  }

  /**
   * Gets the CPA referenced by the message's CPA ID from the current EntityManager.
   * 
   * @param message ebXML message carrying the CPA ID
   * @throws CpaException
   */
  public static Cpa getCpa(Ebxml2Message message) throws CpaException {
    // Uses the CPA ID carried in the ebXML message and resolves it against the thread's current
    // EntityManager.
    return getCpa(message.getCPAId());
  }

  public static Cpa getCpa(String cpaId) throws CpaException {
    // Passes the current EntityManager explicitly. The three-argument form would also fall back to
    // it if given null.
    return getCpa(cpaId, PersistenceUtil.currentEntityManager());
  }

  /**
   * Gets a CPA (via CPA ID) from the passed EntityManager.
   * 
   * @param cpaId CPA ID
   * @param manager Entity manager to use for retrieving the CPA.
   * @throws CpaException 
   */
  public static Cpa getCpa(String cpaId, EntityManager manager) throws CpaException {
    Cpa cpa;
    try {
      // A null manager falls back to the thread's current EntityManager, so getCpa(id, null)
      // behaves like getCpa(id).
      if (manager == null) {
        manager = PersistenceUtil.currentEntityManager();
      }
      LegacyQuery query = PersistenceUtil.createLegacyQuery(manager, Cpa.class);
      query.appendEQ("cpaId", cpaId);
      // Callers in this class, such as main and removeCpa, test the result for null to detect an
      // unknown ID. Every exception raised while building or running the query is rethrown as
      // CpaException.
      cpa = (Cpa) query.findOnly();
    } catch (Exception e) {
      throw new CpaException("getCollaborationAgreement caught Exception", e);
    }
    return cpa;
  }

  // Looks up agreements by one party's name, and the flag chooses which side is matched. For
  // example, ("A", true) filters on localParty.partyName = "A", and ("A", false) filters on
  // remoteParty.partyName = "A".
  public static Collection<Cpa> getCpas(String partyName, boolean isLocalParty) throws CpaException {
    Collection<Cpa> cpas;
    try {
      LegacyQuery query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(), Cpa.class);
      String nameType = (isLocalParty) ? LOCAL_PARTY_NAME : REMOTE_PARTY_NAME;
      query.appendEQ(nameType, partyName);
      cpas = query.execute(true);
    } catch (Exception e) {
      throw new CpaException("getCollaborationAgreement caught Exception", e);
    }
    return cpas;
  }

  // Adds no filter, so the query returns every stored Cpa.
  public static Collection<Cpa> getCpas() throws CpaException {
    Collection<Cpa> cpas;
    try {
      LegacyQuery query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(), Cpa.class);
      cpas = query.execute(true);
    } catch (Exception e) {
      throw new CpaException("getCpas caught Exception", e);
    }
    return cpas;
  }

  /**
   * Gets all CPAs in terms of a local party.
   * 
   * @param localParty
   * @throws CpaException 
   */
  public static Collection<Cpa> getCpas(LocalParty localParty) throws CpaException {
    Collection<Cpa> cpas;
    try {
      LegacyQuery query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(), Cpa.class);
      // A null localParty throws NullPointerException inside the try block, so it reaches the
      // caller as CpaException.
      query.appendEQ(LOCAL_PARTY_NAME, localParty.getPartyName());
      cpas = query.execute(true);
    } catch (Exception e) {
      throw new CpaException("getCpas caught Exception", e);
    }
    return cpas;
  }

  /**
   * Gets all CPAs in terms of a remote party.
   * 
   * @param remoteParty
   * @throws CpaException 
   */
  public static Collection<Cpa> getCpas(RemoteParty remoteParty) throws CpaException {
    Collection<Cpa> cpas;
    try {
      LegacyQuery query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(), Cpa.class);
      // Same as the LocalParty form but matched on the remote side's name. A null argument also
      // surfaces as CpaException.
      query.appendEQ(REMOTE_PARTY_NAME, remoteParty.getPartyName());
      cpas = query.execute(true);
    } catch (Exception e) {
      throw new CpaException("getCpas caught Exception", e);
    }
    return cpas;
  }

  /**
   * Gets all CPAs in terms of a local party and remote party.
   * 
   * @param localParty
   * @param remoteParty
   * @throws CpaException 
   */
  public static Collection<Cpa> getCpas(Party localParty, Party remoteParty) throws CpaException {
    Collection<Cpa> cpas;
    try {
      LegacyQuery query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(), Cpa.class);
      // Both names must match, joined with AND. A Cpa whose local and remote parties are swapped
      // relative to the arguments is not returned.
      query.appendEQ(LOCAL_PARTY_NAME, localParty.getPartyName());
      query.appendAnd();
      query.appendEQ(REMOTE_PARTY_NAME, remoteParty.getPartyName());
      cpas = query.execute(true);
    } catch (Exception e) {
      throw new CpaException("getCpas caught Exception", e);
    }
    return cpas;
  }

  /**
   * Returns all Cpas for which the local and remote RoutingIds are located in the Cpa.
   * 
   * @param localPartyId
   * @param remotePartyId
   */
  public static Collection getCpas(RoutingId localPartyId, RoutingId remotePartyId)
      throws CpaException {
    Collection cpas;
    try {
      // Each routing ID must first resolve to a known Party. An unknown one throws
      // PartyManagerException, which the outer catch rewraps as CpaException.
      PartyManager manager = PartyManagerFactory.getPartyManager();
      // Make sure the localParty exists
      Party localParty = manager.getPartyByRoutingId(localPartyId);
      if (localParty == null) {
        throw new PartyManagerException("Cannot find Party for RoutingId " + localPartyId.getId());
      }
      // Make sure the remoteParty exists
      Party remoteParty = manager.getPartyByRoutingId(remotePartyId);
      if (remoteParty == null) {
        throw new PartyManagerException("Cannot find Party for RoutingId " + remotePartyId.getId());
      }

      // Filters on the resolved party names, then also requires each side's routingIds collection
      // to contain a RoutingId rebuilt from the argument's id and type. An agreement that matches
      // on names but lacks one of the routing IDs is excluded.
      LegacyQuery query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(), Cpa.class);
      query.appendEQ(LOCAL_PARTY_NAME, localParty.getPartyName());
      query.appendAnd();
      query.appendEQ(REMOTE_PARTY_NAME, remoteParty.getPartyName());
      query.appendAnd();
      query.appendCollectionContains("localParty.routingIds",
          RoutingId.getRoutingId(localPartyId.getId(), localPartyId.getType()));
      query.appendAnd();
      query.appendCollectionContains("remoteParty.routingIds",
          RoutingId.getRoutingId(remotePartyId.getId(), remotePartyId.getType()));
      cpas = query.execute(true);
    } catch (Exception e) {
      throw new CpaException("getCpas caught Exception", e);
    }
    return cpas;
  }

  public static void removeCpas(String partyName, boolean isLocalParty, boolean cloneToPeers)
      throws CpaException {
    try {
      // Each matching agreement is removed by ID through removeCpa, which commits its own
      // transaction. A failure partway stops the loop, and the removals already made stay
      // committed.
      Collection cpas = getCpas(partyName, isLocalParty);
      for (Object cpa1 : cpas) {
        Cpa cpa = (Cpa) cpa1;
        removeCpa(cpa.getCpaId(), cloneToPeers);
      }
    } catch (Exception e) {
      throw new CpaException("removeCpas caught Exception", e);
    }
  }

  /**
   * Removes the {@code Cpa} object with CPA ID {@code cpaId} from the database.
   * 
   * @param cpaId
   * @param cloneToPeers whether the removal is cloned to the peers
   * @throws CpaException
   */
  public static void removeCpa(String cpaId, boolean cloneToPeers) throws CpaException {
    // The debug checks avoid building log strings when debug logging is off. The null check below
    // runs after this first log line.
    if (logger.isDebugEnabled()) {
      logger.debug("Removing CPA with id: " + cpaId);
    }
    if (cpaId == null) {
      throw new IllegalArgumentException("cpaId is null");
    }
    // Backup phase, run outside the transaction. If the agreement exists and its file is present,
    // the path and contents are kept in memory so that the finally block can write the file back
    // if deletion fails. A lookup or read failure only disables the backup and does not stop the
    // removal.
    String cpaFileBackupFilePath = null;
    VirtualData cpaFileBackup = null;
    try {
      if (logger.isDebugEnabled()) {
        logger.debug("Getting CPA from DB with ID " + cpaId);
      }
      Cpa cpaBackup = Cpa.getCpa(cpaId);
      if (logger.isDebugEnabled()) {
        logger.debug("Done getting CPA from DB with ID " + cpaId);
      }
      if (cpaBackup != null && CPPAFile.exists(cpaBackup.getFilePath())) {
        cpaFileBackupFilePath = cpaBackup.getFilePath();
        if (logger.isDebugEnabled()) {
          logger.debug("Getting CPA backup file for CPA with ID " + cpaId);
        }
        cpaFileBackup = CPPAFile.getFileVirtualData(cpaBackup);
        if (logger.isDebugEnabled()) {
          logger.debug("Done getting CPA backup file for CPA with ID " + cpaId);
        }
      }
    } catch (CpaException e) {
      cpaFileBackup = null;
      cpaFileBackupFilePath = null;
    } catch (IOException e) {
      cpaFileBackup = null;
      cpaFileBackupFilePath = null;
    }
    // Second phase: a transaction on the thread's EntityManager, inside which the agreement is
    // looked up again. An unknown ID here is reported as CpaException.
    EntityManager manager = PersistenceUtil.currentEntityManager();
    manager.getTransaction().begin();
    boolean success = false;
    try {
      Cpa persistableCpa = Cpa.getCpa(cpaId);
      if (persistableCpa == null) {
        throw new CpaException("No CPA with ID " + cpaId + " found");
      }
      // Read before the entity is removed, because cloneDeleteCpa needs the flag after the commit.
      boolean isCloneable = persistableCpa.isCloneable();

      // remove references to this CPA in the decision tree.
      pruneDecisionTree(cpaId);

      // remove any Business protocols using this cpa
      removeCpaBusinessProtocols(cpaId);

      // A Cpa without a datastore identity is rejected after the tree and business-protocol
      // cleanup have already run. The finally block then rolls back the transaction.
      if (DataStoreIdentity.getDataStoreIdentity(persistableCpa) == null) {
        throw new CpaException("Attempting to delete a Cpa object which has not been persisted");
      }
      // The path is captured before manager.remove, since the entity is not read again after
      // removal.
      String filePath = persistableCpa.getFilePath();

      if (logger.isDebugEnabled()) {
        logger.debug("Removing CPA from the DB. CPA with ID " + cpaId);
      }
      manager.remove(persistableCpa);
      if (logger.isDebugEnabled()) {
        logger.debug("Done removing CPA from the DB. CPA with ID " + cpaId);
      }
      // The file is deleted before the commit. If the commit then fails, the finally block
      // restores the file from the backup taken in the first phase.
      if (CPPAFile.exists(filePath)) {
        if (logger.isDebugEnabled()) {
          logger.debug("Removing CPA file. CPA with ID " + cpaId);
        }
        CPPAFile.removeCpaFile(filePath);
        if (logger.isDebugEnabled()) {
          logger.debug("Done removing CPA file. CPA with ID " + cpaId);
        }
      }
      if (logger.isDebugEnabled()) {
        logger.debug("Committing changes to DB. CPA with ID " + cpaId);
      }
      manager.getTransaction().commit();
      if (logger.isDebugEnabled()) {
        logger.debug("Done committing changes to DB. CPA with ID " + cpaId);
      }
      // Set only after a successful commit. If cloneDeleteCpa then throws, the error is reported
      // as CpaException, but the finally block neither restores the file nor rolls back, so the
      // deletion stays committed.
      success = true;
      if (cloneToPeers) {
        PeerNetwork.cloneDeleteCpa(cpaId, isCloneable, null);
      }
    } catch (CpaException e) {
      throw e;
    } catch (Throwable t) {
      String msg = "removeCpa caught Exception: " + t;
      if (logger.isDebugEnabled()) {
        logger.debug(msg, t);
      }
      throw new CpaException(msg, t);
    } finally {
      // On failure the file is written back before the rollback, and the rollback runs only while
      // the transaction is still active.
      if (!success) {
        restoreCpaFile(cpaFileBackup, cpaFileBackupFilePath);
        if (manager.getTransaction().isActive()) {
          manager.getTransaction().rollback();
        }
      }
    }
  }

  // Null data means nothing was backed up, either because no file existed or because reading it
  // failed. Write errors are logged and swallowed, so removeCpa still throws its original
  // exception.
  private static void restoreCpaFile(VirtualData data, String filePath) {
    if (data == null) {
      return;
    }
    try {
      CPPAFile.writeCpaFile(data, filePath);
    } catch (Exception e) {
      logger.error("Error restoring CPA file: " + e, e);
    }
  }

  /**
   * Removes the {@code Cpa} object with CPA ID {@code cpaId} from the database, within the
   * caller's active transaction.
   * 
   * @param cpaId
   * @throws CpaException
   */
  public static void removeCpaNoTransaction(String cpaId) throws CpaException {
    // Unlike removeCpa, this method requires the caller's transaction to be active and never
    // commits. It keeps no file backup and does not clone to peers. An unknown ID removes nothing
    // and raises no error, and the file is deleted whenever filePath is non-null, without checking
    // that it exists.
    if (cpaId == null) {
      throw new IllegalArgumentException("cpaId is null");
    }
    EntityManager manager = PersistenceUtil.currentEntityManager();
    // Fails fast when no transaction is active, before any lookup or change is made.
    if (!manager.getTransaction().isActive()) {
      throw new CpaException("The removeCpaNoTransaction method relies "
          + "on the calling thread to be transactional");
    }
    try {
      Cpa persistableCpa = Cpa.getCpa(cpaId);
      if (persistableCpa != null) {
        // remove references to this CPA in the decision tree.
        pruneDecisionTree(cpaId);
        // remove any Business protocols using this cpa
        removeCpaBusinessProtocols(cpaId);
        if (DataStoreIdentity.getDataStoreIdentity(persistableCpa) == null) {
          throw new CpaException("Attempting to delete a Cpa object which has not been persisted");
        }
        String filePath = persistableCpa.getFilePath();
        manager.remove(persistableCpa);
        if (filePath != null) {
          CPPAFile.removeCpaFile(filePath);
        }
      }
    } catch (RuntimeException e) {
      String error = "A JDO RuntimeException was caught while trying to commmit transaction: "
          + e.getMessage() + ", transaction was automatically rolled back";
      logger.error(error);
      throw new CpaException(error, e);
    } catch (CpaException e) {
      throw e;
    } catch (Exception e) {
      if (logger.isDebugEnabled()) {
        logger.debug("removeCpa caught Exception", e);
      }
      throw new CpaException("removeCpa caught Exception", e);
    }
  }

  /**
   * Find a decision node in the decision tree for the {@code cpaId} and prune it.
   * 
   * @param cpaId
   * @throws CollaborationManagerException
   */
  private static void pruneDecisionTree(String cpaId) throws CollaborationManagerException {
    // Takes the collaboration tree for update, removes the first node matching the CPA ID, and
    // writes the tree back. When nothing was removed, the tree is released instead, so once the
    // tree is acquired it is either updated or released. Later failures are logged as warnings and
    // swallowed, so the CPA removal continues even when the tree could not be pruned.
    if (logger.isDebugEnabled()) {
      logger.debug("Removing decision tree refs for CPA with ID " + cpaId);
    }
    boolean modified = false;
    CollaborationNode root = CollaborationManager.getInstance().getCollaborationTreeForUpdate();
    try {
      if (root != null) {
        // Only the first node matching the ID is removed, along with whatever removeSelf takes
        // with it.
        CollaborationNode cpaNode = (CollaborationNode) root.findFirstNode(cpaId);
        if (cpaNode != null) {
          cpaNode.removeSelf();
          CollaborationManager.getInstance().updateCollaborationTree(root);
          modified = true;
        }
      }
      if (!modified) {
        CollaborationManager.getInstance().releaseCollaborationTree(root);
      }
      if (logger.isDebugEnabled()) {
        logger.debug("Done removing decision tree refs for CPA with ID " + cpaId);
      }
    } catch (Exception e) {
      // Releases the tree lock on error so a failed prune does not leave the tree held for update.
      CollaborationManager.getInstance().releaseCollaborationTree(root);
      logger.warn("Exception thrown removing decision tree refs for CPA with ID " + cpaId, e);
    }
  }

  // Deletes the Ebxml business protocol records whose collaborationAgreement has this CPA ID,
  // inside the caller's transaction and before the Cpa itself is removed. A query or removal
  // failure is logged and rethrown as CpaException, which aborts the surrounding removal.
  private static void removeCpaBusinessProtocols(String cpaId) throws CpaException {
    if (logger.isDebugEnabled()) {
      logger.debug("Removing CPA related business protocols for CPA with ID " + cpaId);
    }
    try {
      EntityManager manager = PersistenceUtil.currentEntityManager();
      LegacyQuery query = PersistenceUtil.createLegacyQuery(manager, Ebxml.class);
      query.appendIsNotNull("collaborationAgreement");
      query.appendAnd();
      query.appendEQ("collaborationAgreement.cpaId", cpaId);
      List bps = query.execute();
      for (Object obj : bps) {
        manager.remove(obj);
      }
    } catch (Exception e) {
      logger.error("removeCpa caught Exception", e);
      throw new CpaException("removeCpa caught Exception", e);
    }
    if (logger.isDebugEnabled()) {
      logger.debug("Done removing CPA related business protocols for CPA with ID " + cpaId);
    }
  }

  /**
   * 
   * Default Constructor which does nothing special.
   */
  public Cpa() {

  }

  /**
   * Constructor which parses the CPA passed in, using its first party info as the local party.
   * 
   * @param cpa
   * @throws CpaException
   */
  public Cpa(CollaborationProtocolAgreement cpa) throws CpaException {
    // A null local party name makes parseCpa take the first PartyInfo as local and the second as
    // remote.
    this();
    parseCpa(cpa, null);
  }

  /**
   * Constructor which parses the CPA passed in for the local party name specified.
   * 
   * @param cpa
   * @param localPartyName
   * @throws CpaException
   */
  public Cpa(CollaborationProtocolAgreement cpa, String localPartyName) throws CpaException {
    // The named party becomes local and the other party becomes remote. A null or blank name
    // behaves like the one-argument constructor.
    this();
    parseCpa(cpa, localPartyName);
  }

  // ////////////////////////////////
  // # # # # # # # # # # #
  // jpaId methods
  // # # # # # # # # # # #
  // ////////////////////////////////
  /**
   * @return Returns the jpaId.
   */
  public long getJpaId() {
    return pcGetjpaId(this);
  }

  // ////////////////////////////////
  // # # # # # # # # # # #
  // jpaVersion methods
  // # # # # # # # # # # #
  // ////////////////////////////////
  /**
   * @return Returns the jpaVersion.
   */
  public int getJpaVersion() {
    return pcGetjpaVersion(this);
  }

  // ////////////////////////////////
  // # # # # # # # # # # #
  // cpaId methods
  // # # # # # # # # # # #
  // ////////////////////////////////
  public String getCpaId() {
    return pcGetcpaId(this);
  }

  /**
   * 
   * @param cpaId
   */
  public void setCpaId(String cpaId) {
    pcSetcpaId(this, cpaId);
  }

  // ////////////////////////////////
  // # # # # # # # # # # #
  // filePath methods
  // # # # # # # # # # # #
  // ////////////////////////////////
  public String getFilePath() {
    return pcGetfilePath(this);
  }

  /**
   * 
   * @return Returns a {@code String} representing the canonical path to this instance's property
   *         {@code filePath}.
   * @throws IOException
   */
  public String getFilePathCanonicalized() throws IOException {
    // Resolves the path through File.getCanonicalPath, which can touch the file system and throw
    // IOException, then turns backslashes into forward slashes. For example, a canonical path of
    // C:\data\cpa.xml comes back as C:/data/cpa.xml. A null path returns null.
    return (pcGetfilePath(this) != null) ? new File(pcGetfilePath(this)).getCanonicalPath().replace(
        "\\", "/") : null;
  }

  /**
   * 
   * @param inFilePath
   */
  public void setFilePath(String inFilePath) {
    pcSetfilePath(this, inFilePath);
  }

  // ////////////////////////////////
  // # # # # # # # # # # #
  // version methods
  // # # # # # # # # # # #
  // ////////////////////////////////
  /**
   * 
   * @see com.elronor.webservices.collaboration.profiles.cppa.v20b.CollaborationProtocolAgreement#getVersion()
   */
  public String getVersion() {
    return pcGetversion(this);
  }

  /**
   * 
   * @param version
   */
  public void setVersion(String version) {
    pcSetversion(this, version);
  }

  // ////////////////////////////////
  // # # # # # # # # # # #
  // status methods
  // # # # # # # # # # # #
  // ////////////////////////////////
  public StatusValueType getStatus() {
    // Rebuilds the enum from the stored string through StatusValueType.getStatusValueType.
    return StatusValueType.getStatusValueType(pcGetstatus(this));
  }

  /**
   * 
   * @param status
   */
  public void setStatus(StatusValueType status) {
    // Stores only status.getValue(), so a null status throws NullPointerException.
    pcSetstatus(this, status.getValue());
  }

  // ////////////////////////////////
  // # # # # # # # # # # #
  // start methods
  // # # # # # # # # # # #
  // ////////////////////////////////
  /**
   * 
   * @see com.elronor.webservices.collaboration.profiles.cppa.v20b.CollaborationProtocolAgreement#getStart()
   */
  public Date getStart() {
    return new Date(pcGetstart(this));
  }

  /**
   * 
   * @param start
   */
  public void setStart(Date start) {
    // Stores start.getTime(), so a null Date throws NullPointerException. setEnd follows the same
    // rule.
    pcSetstart(this, start.getTime());
  }

  // ////////////////////////////////
  // # # # # # # # # # # #
  // end methods
  // # # # # # # # # # # #
  // ////////////////////////////////
  /**
   * 
   * @see com.elronor.webservices.collaboration.profiles.cppa.v20b.CollaborationProtocolAgreement#getEnd()
   */
  public Date getEnd() {
    return new Date(pcGetend(this));
  }

  /**
   * 
   * @param end
   */
  public void setEnd(Date end) {
    pcSetend(this, end.getTime());
  }

  // ////////////////////////////////
  // # # # # # # # # # # #
  // invocationLimit methods
  // # # # # # # # # # # #
  // ////////////////////////////////
  /**
   * 
   * @see com.elronor.webservices.collaboration.profiles.cppa.v20b.ConversationConstraints#getInvocationLimit
   */
  public int getInvocationLimit() {
    return pcGetinvocationLimit(this);
  }

  /**
   * 
   * @param invocationLimit
   */
  public void setInvocationLimit(int invocationLimit) {
    pcSetinvocationLimit(this, invocationLimit);
  }

  // ////////////////////////////////
  // # # # # # # # # # # #
  // concurrentConversations methods
  // # # # # # # # # # # #
  // ////////////////////////////////
  /**
   * 
   * @see com.elronor.webservices.collaboration.profiles.cppa.v20b.ConversationConstraints#getConcurrentConversations
   */
  public int getConcurrentConversations() {
    return pcGetconcurrentConversations(this);
  }

  /**
   * 
   * @param conversations
   */
  public void setConcurrentConversations(int conversations) {
    pcSetconcurrentConversations(this, conversations);
  }

  // ////////////////////////////////
  // # # # # # # # # # # # # #
  // partyNames methods
  // # # # # # # # # # # # # #
  // ////////////////////////////////

  /**
   * Gets the party names for the local and remote {@code PartyInfo}.
   * 
   * @return Returns an array of two strings; the local party name at index 0, and the remote party
   *         name at index 1.
   */
  public String[] getPartyNames() {
    // Local name at index 0 and remote name at index 1. Both PartyInfo fields must be set, or this
    // throws NullPointerException.
    return new String[] {pcGetlocalParty(this).getPartyName(),
        pcGetremoteParty(this).getPartyName()};
  }

  // ////////////////////////////////
  // # # # # # # # # # # #
  // remoteParty methods
  // # # # # # # # # # # #
  // ////////////////////////////////
  /**
   * 
   * @return PartyInfo representing the remote party
   * 
   */
  public PartyInfo getRemotePartyInfo() {
    return pcGetremoteParty(this);
  }

  /**
   * 
   * @param remoteParty PartyInfo representing the remote party
   * 
   */
  public void setRemotePartyInfo(PartyInfo remoteParty) {
    pcSetremoteParty(this, remoteParty);
  }

  // ////////////////////////////////
  // # # # # # # # # # # #
  // localParty methods
  // # # # # # # # # # # #
  // ////////////////////////////////
  /**
   * 
   * @return PartyInfo representing the local party
   * 
   */
  public PartyInfo getLocalPartyInfo() {
    return pcGetlocalParty(this);
  }

  /**
   * 
   * @param localParty PartyInfo representing the local party
   * 
   */
  public void setLocalPartyInfo(PartyInfo localParty) {
    pcSetlocalParty(this, localParty);
  }

  // ////////////////////////////////
  // # # # # # # # # # # # # # # #
  // local/remote party methods
  // # # # # # # # # # # # # # #
  // ////////////////////////////////

  /**
   * Gets a {@code PartyInfo}, give the party name.
   * 
   * @param partyName
   */
  public PartyInfo getPartyInfo(String partyName) {
    // Returns null for a null or blank name. The local side is checked first, so if both parties
    // had the same name, the local PartyInfo would be returned. For example, with local "A" and
    // remote "B", "B" fails the local test and matches remote.
    if (!StringUtil.isNullEmptyOrBlank(partyName) && partyName.equals(pcGetlocalParty(this).getPartyName())) {
      return pcGetlocalParty(this);
    } else if (!StringUtil.isNullEmptyOrBlank(partyName)
        && partyName.equals(pcGetremoteParty(this).getPartyName())) {
      return pcGetremoteParty(this);
    } else {
      return null;
    }
  }

  // ////////////////////////////////
  // # # # # # # # # # # # # # # #
  // simpleParts methods
  // # # # # # # # # # # # # # # #
  // ////////////////////////////////
  public Collection getSimpleParts() {
    // Read-only view over the map values. Changes must go through addSimplePart and the remove
    // methods so that OpenJPA sees them.
    return Collections.unmodifiableCollection(pcGetsimpleParts(this).values());
  }

  public SimplePart getSimplePart(String id) {
    return (SimplePart) pcGetsimpleParts(this).get(id);
  }

  public void addSimplePart(SimplePart simplePart) {
    // The key comes from the part itself, so the part's id must be set before it is added.
    pcGetsimpleParts(this).put(simplePart.getId(), simplePart);
  }

  public SimplePart removeSimplePart(String id) {
    // Returns the removed part, or null when no part has that id.
    return (SimplePart) pcGetsimpleParts(this).remove(id);
  }

  public SimplePart removeSimplePart(SimplePart simplePart) {
    return (SimplePart) pcGetsimpleParts(this).remove(simplePart.getId());
  }

  public void removeAllSimpleParts() {
    pcGetsimpleParts(this).clear();
  }

  // ////////////////////////////////
  // # # # # # # # # # # # # # # #
  // packagings methods
  // # # # # # # # # # # # # # # #
  // ////////////////////////////////
  public Collection getPackagings() {
    // Read-only view over the Packaging map values, like getSimpleParts.
    return Collections.unmodifiableCollection(pcGetpackagings(this).values());
  }

  public Packaging getPackaging(String id) {
    return (Packaging) pcGetpackagings(this).get(id);
  }

  public void addPackaging(Packaging packaging) {
    // Keyed by getId(). An existing entry with the same id is replaced.
    pcGetpackagings(this).put(packaging.getId(), packaging);
  }

  public Packaging removePackaging(String id) {
    return (Packaging) pcGetpackagings(this).remove(id);
  }

  public Packaging removePackaging(Packaging packaging) {
    return (Packaging) pcGetpackagings(this).remove(packaging.getId());
  }

  public void removeAllPackagings() {
    pcGetpackagings(this).clear();
  }

  // ////////////////////////////////
  // # # # # # # # # # # # # # # #
  // comment methods
  // # # # # # # # # # # # # # # #
  // ////////////////////////////////
  public Collection getComments() {
    // Read-only view in list order. Use addComment and removeComment to change it.
    return Collections.unmodifiableCollection(pcGetcomments(this));
  }

  public boolean addComment(Comment comment) {
    boolean added = false;
    if (comment != null) {
      // A null comment is ignored and false is returned. Otherwise the result is that of List.add.
      added = pcGetcomments(this).add(comment);
    }
    return added;
  }

  public boolean addComment(Comment comment, int index) {
    boolean added = false;
    if (comment != null) {
      // An index outside 0..size throws IndexOutOfBoundsException under the List contract. The
      // method returns true whenever the comment is non-null.
      pcGetcomments(this).add(index, comment);
      added = true;
    }
    return added;
  }

  public boolean removeComment(Comment comment) {
    boolean removed = false;
    if (comment != null) {
      // Removes only the first equal comment, and false is returned when none matches or the
      // argument is null.
      removed = pcGetcomments(this).remove(comment);
    }
    return removed;
  }

  public void removeAllComments() {
    pcGetcomments(this).clear();
  }

  // ////////////////////////////////
  // # # # # # # # # # # # # # # #
  // cloneable methods
  // # # # # # # # # # # # # # # #
  // ////////////////////////////////
  public boolean isCloneable() {
    return pcGetcloneable(this);
  }

  /**
   * 
   * @param cloneable
   */
  public void setCloneable(boolean cloneable) {
    pcSetcloneable(this, cloneable);
  }

  // ////////////////////////////////
  // # # # # # # # # # # # # # # # #
  // parser methods
  // # # # # # # # # # # # # # # # #
  // ////////////////////////////////
  /**
   * Parses a {@code CollaborationProtocolAgreement}.
   * 
   * @param cpa {@code CollaborationProtocolAgreement} in question
   * @param localPartyName local party name to be used as the primary party
   * @throws CpaException
   */
  protected void parseCpa(CollaborationProtocolAgreement cpa, String localPartyName)
      throws CpaException {
    // # # # # # # # # # # #
    // Copy the cpa data to our object.
    pcSetcpaId(this, cpa.getCpaId());
    pcSetversion(this, cpa.getVersion());
    // The constraints element is optional. Without it, the concurrency and invocation limits keep
    // their current values, which is 0 on a freshly constructed Cpa.
    ConversationConstraints convConstraints = cpa.getConversationConstraints();
    if (convConstraints != null) {
      pcSetconcurrentConversations(this, convConstraints.getConcurrentConversations());
      pcSetinvocationLimit(this, convConstraints.getInvocationLimit());
    }
    // These go through the public setters, which dereference their arguments, so the agreement
    // must supply a non-null start, end and status.
    setStart(cpa.getStart());
    setEnd(cpa.getEnd());
    setStatus(cpa.getStatus());

    // A single repository built from the agreement is passed to both PartyInfo constructions and
    // to parsePackagings.
    CpaObjectRepository repository = new CpaObjectRepository(cpa);
    Iterator partyInfos = cpa.getPartyInfos().iterator();
    // With a local name, the named PartyInfo becomes local and the first of the first two party
    // names that differs from it becomes remote. For example, with names ["A", "B"] and local "B",
    // names[0] "A" differs, so A becomes remote; with local "A", names[0] is equal and names[1]
    // "B" becomes remote.
    if (!StringUtil.isNullEmptyOrBlank(localPartyName)) {
      String[] names = cpa.getPartyNames();
      com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyInfo localPartyInfo =
          cpa.getPartyInfo(localPartyName);
      pcSetlocalParty(this, new PartyInfo(repository, localPartyInfo));
      if (!localPartyName.equals(names[0])) {
        pcSetremoteParty(this, new PartyInfo(repository, cpa.getPartyInfo(names[0])));
      } else if (!localPartyName.equals(names[1])) {
        pcSetremoteParty(this, new PartyInfo(repository, cpa.getPartyInfo(names[1])));
      }
    } else {
      // no local party name given: the first party info is local, the second remote
      pcSetlocalParty(this, new PartyInfo(repository,
          (com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyInfo) partyInfos
              .next()));
      pcSetremoteParty(this, new PartyInfo(repository,
          (com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyInfo) partyInfos
              .next()));
    }
    // # # # # # # # # # # #
    // Copy the simpleParts to our object.
    parseSimpleParts(cpa);

    // # # # # # # # # # # #
    // Copy the packagings to our object.
    parsePackagings(cpa, repository);

    // # # # # # # # # # # #
    // Copy the comments to our object.
    parseComments(cpa);
  }

  // Wraps each v20b SimplePart in the persistent SimplePart type. Parts that share an id collapse
  // to the last one because the map is keyed by id.
  private void parseSimpleParts(CollaborationProtocolAgreement cpa) {
    // # # # # # # # # # # #
    // Copy the simpleParts to our object.
    Iterator it = cpa.getSimpleParts().iterator();
    while (it.hasNext()) {
      SimplePart simplePart;
      com.elronor.webservices.collaboration.profiles.cppa.v20b.SimplePart tmp =
          (com.elronor.webservices.collaboration.profiles.cppa.v20b.SimplePart) it.next();
      simplePart = new SimplePart(tmp);
      addSimplePart(simplePart);
    }
  }

  private void parsePackagings(CollaborationProtocolAgreement cpa, CpaObjectRepository repository) {
    Iterator it = cpa.getPackagings().iterator();
    while (it.hasNext()) {
      Packaging packaging;
      com.elronor.webservices.collaboration.profiles.cppa.v20b.Packaging tmp =
          (com.elronor.webservices.collaboration.profiles.cppa.v20b.Packaging) it.next();
      // Packagings are taken from the shared repository by id rather than constructed here, unlike
      // simple parts and comments.
      packaging = repository.getPackaging(tmp.getId());
      addPackaging(packaging);
    }
  }

  // Appends comments in the agreement's order, which the Sequence column then preserves.
  private void parseComments(CollaborationProtocolAgreement cpa) {
    Iterator it = cpa.getComments().iterator();
    while (it.hasNext()) {
      Comment comment;
      com.elronor.webservices.collaboration.profiles.cppa.v20b.Comment tmp =
          (com.elronor.webservices.collaboration.profiles.cppa.v20b.Comment) it.next();
      comment = new Comment(tmp);
      addComment(comment);
    }
  }

  // ////////////////////////////////
  // # # # # # # # # # # # # # # # #
  // event methods
  // # # # # # # # # # # # # # # # #
  // ////////////////////////////////
  /**
   * Returns the {@code Cpa} packaged as an {@code ExtendedEventContent}.
   * 
   * @return {@code ExtendedEventContent} representing this {@code Cpa}
   */
  public ExtendedEventContent toExtendedEventContent() {
    // Builds a content node named "CPA" with six children. Status, start, end and both parties
    // must be set, or this throws NullPointerException.
    ExtendedEventContent result = new ExtendedEventContent("CPA");
    result.add(new ExtendedEventContent("CPA Id", getCpaId()));
    result.add(new ExtendedEventContent("Status", getStatus().getValue()));
    result.add(new ExtendedEventContent("Start date", getStart().toString()));
    result.add(new ExtendedEventContent("End date", getEnd().toString()));
    result.add(new ExtendedEventContent("Community", getLocalPartyInfo().getPartyName()));
    result.add(new ExtendedEventContent("Partner", getRemotePartyInfo().getPartyName()));
    return result;
  }

  // ////////////////////////////////
  // # # # # # # # # # # # # #
  // Overridden methods
  // # # # # # # # # # # # #
  // ////////////////////////////////

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // Reads through the pc getters, so a managed instance loads its lazy fields while this string
    // is built. Start and end appear as raw epoch milliseconds, not as dates.
    return "cpaId=" + pcGetcpaId(this) + ", version= " + pcGetversion(this) + ", status="
        + pcGetstatus(this) + ", start=" + pcGetstart(this) + ", end=" + pcGetend(this)
        + ", invocationLimit=" + pcGetinvocationLimit(this) + ", concurrentConverstations="
        + pcGetconcurrentConversations(this) + ", remoteParty="
        + (pcGetremoteParty(this) == null ? "null" : pcGetremoteParty(this).getPartyName())
        + ", localParty="
        + (pcGetlocalParty(this) == null ? "null" : pcGetlocalParty(this).getPartyName()
            + ", SimpleParts= " + pcGetsimpleParts(this).size() + ", Packagings= "
            + pcGetpackagings(this).size() + ", Comments= " + pcGetcomments(this).size());
  }

  // Constant reported to OpenJPA through the PersistenceCapable contract.
  @Override
  public int pcGetEnhancementContractVersion() {
    return 2;
  }

  // Turns the checked ClassNotFoundException into NoClassDefFoundError so the lookup can be used
  // inside the static field initializers below.
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  // Resets every managed field to its Java default, which includes nulling the collections and
  // setting cloneable to false. This wipes the values that new Cpa() assigned through field
  // initializers.
  protected void pcClearFields() {
    cloneable = false;
    comments = null;
    concurrentConversations = 0;
    cpaId = null;
    end = 0L;
    filePath = null;
    invocationLimit = 0;
    jpaId = 0L;
    jpaVersion = 0;
    localParty = null;
    packagings = null;
    remoteParty = null;
    simpleParts = null;
    start = 0L;
    status = null;
    version = null;
  }

  // new Cpa() runs the field initializers, giving empty maps and a true cloneable. clearFields
  // wipes those values before the StateManager is attached and jpaId is set from the object id.
  @Override
  public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields) {
    Cpa cpa = new Cpa();
    if (clearFields) {
      cpa.pcClearFields();
    }
    cpa.pcStateManager = stateManager;
    cpa.pcCopyKeyFieldsFromObjectId(objectId);
    return cpa;
  }

  // Same as the form above but without an object id, so jpaId keeps whatever value the constructor
  // or clearing left.
  @Override
  public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields) {
    Cpa cpa = new Cpa();
    if (clearFields) {
      cpa.pcClearFields();
    }
    cpa.pcStateManager = stateManager;
    return cpa;
  }

  // Matches the length of pcFieldNames and the 16 cases in each field switch. All of these must
  // change together.
  protected static int pcGetManagedFieldCount() {
    return 16;
  }

  @Override
  public void pcReplaceField(int fieldIndex) {
    // State-manager indices are absolute. Subtracting pcInheritedFieldCount gives the position in
    // pcFieldNames, so with the count at 0, index 9 refers to localParty.
    int relativeIndex = fieldIndex - pcInheritedFieldCount;
    if (relativeIndex < 0) {
      throw new IllegalArgumentException();
    }
    // Pulls the field's current value from the StateManager and assigns it directly, bypassing the
    // pc setters so that the write is not tracked as a change.
    switch (relativeIndex) {
      case 0:
        cloneable = pcStateManager.replaceBooleanField(this, fieldIndex);
        return;
      case 1:
        comments = (List) pcStateManager.replaceObjectField(this, fieldIndex);
        return;
      case 2:
        concurrentConversations = pcStateManager.replaceIntField(this, fieldIndex);
        return;
      case 3:
        cpaId = pcStateManager.replaceStringField(this, fieldIndex);
        return;
      case 4:
        end = pcStateManager.replaceLongField(this, fieldIndex);
        return;
      case 5:
        filePath = pcStateManager.replaceStringField(this, fieldIndex);
        return;
      case 6:
        invocationLimit = pcStateManager.replaceIntField(this, fieldIndex);
        return;
      case 7:
        jpaId = pcStateManager.replaceLongField(this, fieldIndex);
        return;
      case 8:
        jpaVersion = pcStateManager.replaceIntField(this, fieldIndex);
        // Records that a version has been loaded, which pcIsDetached checks when no StateManager
        // is attached.
        pcVersionInit = true;
        return;
      case 9:
        localParty = (PartyInfo) pcStateManager.replaceObjectField(this, fieldIndex);
        return;
      case 10:
        packagings = (Map) pcStateManager.replaceObjectField(this, fieldIndex);
        return;
      case 11:
        remoteParty = (PartyInfo) pcStateManager.replaceObjectField(this, fieldIndex);
        return;
      case 12:
        simpleParts = (Map) pcStateManager.replaceObjectField(this, fieldIndex);
        return;
      case 13:
        start = pcStateManager.replaceLongField(this, fieldIndex);
        return;
      case 14:
        status = pcStateManager.replaceStringField(this, fieldIndex);
        return;
      case 15:
        version = pcStateManager.replaceStringField(this, fieldIndex);
        return;
    }
    // An index past the 16 managed fields is rejected.
    throw new IllegalArgumentException();
  }

  @Override
  public void pcReplaceFields(int[] fieldIndices) {
    // Applies each index in the given order. An invalid entry throws and stops the loop partway
    // through.
    for (int i = 0; i < fieldIndices.length; i++) {
      pcReplaceField(fieldIndices[i]);
    }
  }

  @Override
  public void pcProvideField(int fieldIndex) {
    // The reverse of pcReplaceField: hands the raw current field value to the StateManager, using
    // the same index mapping.
    int relativeIndex = fieldIndex - pcInheritedFieldCount;
    if (relativeIndex < 0) {
      throw new IllegalArgumentException();
    }
    switch (relativeIndex) {
      case 0:
        pcStateManager.providedBooleanField(this, fieldIndex, cloneable);
        return;
      case 1:
        pcStateManager.providedObjectField(this, fieldIndex, comments);
        return;
      case 2:
        pcStateManager.providedIntField(this, fieldIndex, concurrentConversations);
        return;
      case 3:
        pcStateManager.providedStringField(this, fieldIndex, cpaId);
        return;
      case 4:
        pcStateManager.providedLongField(this, fieldIndex, end);
        return;
      case 5:
        pcStateManager.providedStringField(this, fieldIndex, filePath);
        return;
      case 6:
        pcStateManager.providedIntField(this, fieldIndex, invocationLimit);
        return;
      case 7:
        pcStateManager.providedLongField(this, fieldIndex, jpaId);
        return;
      case 8:
        pcStateManager.providedIntField(this, fieldIndex, jpaVersion);
        return;
      case 9:
        pcStateManager.providedObjectField(this, fieldIndex, localParty);
        return;
      case 10:
        pcStateManager.providedObjectField(this, fieldIndex, packagings);
        return;
      case 11:
        pcStateManager.providedObjectField(this, fieldIndex, remoteParty);
        return;
      case 12:
        pcStateManager.providedObjectField(this, fieldIndex, simpleParts);
        return;
      case 13:
        pcStateManager.providedLongField(this, fieldIndex, start);
        return;
      case 14:
        pcStateManager.providedStringField(this, fieldIndex, status);
        return;
      case 15:
        pcStateManager.providedStringField(this, fieldIndex, version);
        return;
    }
    throw new IllegalArgumentException();
  }

  @Override
  public void pcProvideFields(int[] fieldIndices) {
    for (int i = 0; i < fieldIndices.length; i++) {
      pcProvideField(fieldIndices[i]);
    }
  }

  // Copies references, not contents. After copying comments, packagings, simpleParts or either
  // party, both objects share the same List, Map or PartyInfo instance.
  protected void pcCopyField(Cpa source, int fieldIndex) {
    int relativeIndex = fieldIndex - pcInheritedFieldCount;
    if (relativeIndex < 0) {
      throw new IllegalArgumentException();
    }
    switch (relativeIndex) {
      case 0:
        cloneable = source.cloneable;
        return;
      case 1:
        comments = source.comments;
        return;
      case 2:
        concurrentConversations = source.concurrentConversations;
        return;
      case 3:
        cpaId = source.cpaId;
        return;
      case 4:
        end = source.end;
        return;
      case 5:
        filePath = source.filePath;
        return;
      case 6:
        invocationLimit = source.invocationLimit;
        return;
      case 7:
        jpaId = source.jpaId;
        return;
      case 8:
        jpaVersion = source.jpaVersion;
        return;
      case 9:
        localParty = source.localParty;
        return;
      case 10:
        packagings = source.packagings;
        return;
      case 11:
        remoteParty = source.remoteParty;
        return;
      case 12:
        simpleParts = source.simpleParts;
        return;
      case 13:
        start = source.start;
        return;
      case 14:
        status = source.status;
        return;
      case 15:
        version = source.version;
        return;
    }
    throw new IllegalArgumentException();
  }

  @Override
  public void pcCopyFields(Object sourceObject, int[] fieldIndices) {
    Cpa source = (Cpa) sourceObject;
    // Both objects must share one StateManager. Different managers throw IllegalArgumentException,
    // and when both are null the first check passes and the next one throws IllegalStateException.
    if (source.pcStateManager != pcStateManager) {
      throw new IllegalArgumentException();
    }
    if (pcStateManager == null) {
      throw new IllegalStateException();
    }
    for (int i = 0; i < fieldIndices.length; i++) {
      pcCopyField(source, fieldIndices[i]);
    }
  }

  // This and the following state queries return a neutral answer (null or false) when no
  // StateManager is attached, which means the object is unmanaged, and otherwise delegate to the
  // manager.
  @Override
  public Object pcGetGenericContext() {
    if (pcStateManager == null) {
      return null;
    }
    return pcStateManager.getGenericContext();
  }

  @Override
  public Object pcFetchObjectId() {
    if (pcStateManager == null) {
      return null;
    }
    return pcStateManager.fetchObjectId();
  }

  @Override
  public boolean pcIsDeleted() {
    if (pcStateManager == null) {
      return false;
    }
    return pcStateManager.isDeleted();
  }

  @Override
  public boolean pcIsDirty() {
    if (this.pcStateManager == null) {
      return false;
    }
    StateManager stateManager = this.pcStateManager;
    // Runs OpenJPA's dirty check before asking isDirty, so the answer also reflects changes that
    // the manager was not notified of.
    RedefinitionHelper.dirtyCheck(stateManager);
    return stateManager.isDirty();
  }

  @Override
  public boolean pcIsNew() {
    if (pcStateManager == null) {
      return false;
    }
    return pcStateManager.isNew();
  }

  @Override
  public boolean pcIsPersistent() {
    if (pcStateManager == null) {
      return false;
    }
    return pcStateManager.isPersistent();
  }

  @Override
  public boolean pcIsTransactional() {
    if (pcStateManager == null) {
      return false;
    }
    return pcStateManager.isTransactional();
  }

  public boolean pcSerializing() {
    if (pcStateManager == null) {
      return false;
    }
    return pcStateManager.serializing();
  }

  @Override
  public void pcDirty(String fieldName) {
    if (pcStateManager == null) {
      return;
    }
    pcStateManager.dirty(fieldName);
  }

  @Override
  public StateManager pcGetStateManager() {
    return pcStateManager;
  }

  @Override
  public Object pcGetVersion() {
    if (pcStateManager == null) {
      // Without a StateManager, the raw jpaVersion is boxed, so a never-persisted instance reports
      // 0.
      return new Integer(jpaVersion);
    }
    return pcStateManager.getVersion();
  }

  @Override
  public synchronized void pcReplaceStateManager(StateManager stateManager) throws SecurityException {
    if (pcStateManager != null) {
      pcStateManager = pcStateManager.replaceStateManager(stateManager);
    } else {
      pcStateManager = stateManager;
    }
  }

  @Override
  public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object objectId) {
    // Copying key fields into an object id is not supported for this class, and every call throws
    // InternalException.
    throw new InternalException();
  }

  @Override
  public void pcCopyKeyFieldsToObjectId(Object objectId) {
    throw new InternalException();
  }

  @Override
  public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object objectId) {
    // Passes jpaId to the consumer at absolute index 7 plus the inherited count, which is jpaId's
    // slot in pcFieldNames.
    LongId id = (LongId) objectId;
    consumer.storeLongField(7 + pcInheritedFieldCount, id.getId());
  }

  public void pcCopyKeyFieldsFromObjectId(Object objectId) {
    // The object id must be a LongId, or the cast throws ClassCastException.
    jpaId = ((LongId) objectId).getId();
  }

  @Override
  public Object pcNewObjectIdInstance(Object key) {
    // cpaClass is resolved once and cached. The key is cast to String, which LongId parses into
    // the numeric id.
    return new LongId(cpaClass != null ? cpaClass : (cpaClass =
        classForName("com.elronor.webservices.collaboration.profiles.cppa.Cpa")),
        (String) key);
  }

  @Override
  public Object pcNewObjectIdInstance() {
    return new LongId(cpaClass != null ? cpaClass : (cpaClass =
        classForName("com.elronor.webservices.collaboration.profiles.cppa.Cpa")), jpaId);
  }

  // Every pcGet helper follows this pattern. Without a StateManager it reads the field directly;
  // with one it first calls accessingField with the field's absolute index, so that lazily fetched
  // fields are loaded before the read.
  private static final boolean pcGetcloneable(Cpa cpa) {
    if (cpa.pcStateManager == null) {
      return cpa.cloneable;
    }
    int fieldIndex = pcInheritedFieldCount + 0;
    cpa.pcStateManager.accessingField(fieldIndex);
    return cpa.cloneable;
  }

  // Every pcSet helper follows this pattern. Unmanaged, it assigns the field directly; managed, it
  // passes the old and new values to the StateManager, which tracks the change and stores the
  // value.
  private static final void pcSetcloneable(Cpa cpa, boolean value) {
    if (cpa.pcStateManager == null) {
      cpa.cloneable = value;
      return;
    }
    cpa.pcStateManager.settingBooleanField(cpa, pcInheritedFieldCount + 0, cpa.cloneable, value, 0);
  }

  // Index 1, the lazily fetched comment list. addComment and removeComment reach the list through
  // here.
  private static final List pcGetcomments(Cpa cpa) {
    if (cpa.pcStateManager == null) {
      return cpa.comments;
    }
    int fieldIndex = pcInheritedFieldCount + 1;
    cpa.pcStateManager.accessingField(fieldIndex);
    return cpa.comments;
  }

  private static final void pcSetcomments(Cpa cpa, List value) {
    if (cpa.pcStateManager == null) {
      cpa.comments = value;
      return;
    }
    cpa.pcStateManager.settingObjectField(cpa, pcInheritedFieldCount + 1, cpa.comments, value, 0);
  }

  private static final int pcGetconcurrentConversations(Cpa cpa) {
    if (cpa.pcStateManager == null) {
      return cpa.concurrentConversations;
    }
    int fieldIndex = pcInheritedFieldCount + 2;
    cpa.pcStateManager.accessingField(fieldIndex);
    return cpa.concurrentConversations;
  }

  private static final void pcSetconcurrentConversations(Cpa cpa, int value) {
    if (cpa.pcStateManager == null) {
      cpa.concurrentConversations = value;
      return;
    }
    cpa.pcStateManager.settingIntField(cpa, pcInheritedFieldCount + 2, cpa.concurrentConversations,
        value, 0);
  }

  private static final String pcGetcpaId(Cpa cpa) {
    if (cpa.pcStateManager == null) {
      return cpa.cpaId;
    }
    int fieldIndex = pcInheritedFieldCount + 3;
    cpa.pcStateManager.accessingField(fieldIndex);
    return cpa.cpaId;
  }

  private static final void pcSetcpaId(Cpa cpa, String value) {
    if (cpa.pcStateManager == null) {
      cpa.cpaId = value;
      return;
    }
    cpa.pcStateManager.settingStringField(cpa, pcInheritedFieldCount + 3, cpa.cpaId, value, 0);
  }

  private static final long pcGetend(Cpa cpa) {
    if (cpa.pcStateManager == null) {
      return cpa.end;
    }
    int fieldIndex = pcInheritedFieldCount + 4;
    cpa.pcStateManager.accessingField(fieldIndex);
    return cpa.end;
  }

  private static final void pcSetend(Cpa cpa, long value) {
    if (cpa.pcStateManager == null) {
      cpa.end = value;
      return;
    }
    cpa.pcStateManager.settingLongField(cpa, pcInheritedFieldCount + 4, cpa.end, value, 0);
  }

  private static final String pcGetfilePath(Cpa cpa) {
    if (cpa.pcStateManager == null) {
      return cpa.filePath;
    }
    int fieldIndex = pcInheritedFieldCount + 5;
    cpa.pcStateManager.accessingField(fieldIndex);
    return cpa.filePath;
  }

  private static final void pcSetfilePath(Cpa cpa, String value) {
    if (cpa.pcStateManager == null) {
      cpa.filePath = value;
      return;
    }
    cpa.pcStateManager.settingStringField(cpa, pcInheritedFieldCount + 5, cpa.filePath, value, 0);
  }

  private static final int pcGetinvocationLimit(Cpa cpa) {
    if (cpa.pcStateManager == null) {
      return cpa.invocationLimit;
    }
    int fieldIndex = pcInheritedFieldCount + 6;
    cpa.pcStateManager.accessingField(fieldIndex);
    return cpa.invocationLimit;
  }

  private static final void pcSetinvocationLimit(Cpa cpa, int value) {
    if (cpa.pcStateManager == null) {
      cpa.invocationLimit = value;
      return;
    }
    cpa.pcStateManager.settingIntField(cpa, pcInheritedFieldCount + 6, cpa.invocationLimit, value, 0);
  }

  private static final long pcGetjpaId(Cpa cpa) {
    if (cpa.pcStateManager == null) {
      return cpa.jpaId;
    }
    int fieldIndex = pcInheritedFieldCount + 7;
    cpa.pcStateManager.accessingField(fieldIndex);
    return cpa.jpaId;
  }

  private static final void pcSetjpaId(Cpa cpa, long value) {
    if (cpa.pcStateManager == null) {
      cpa.jpaId = value;
      return;
    }
    cpa.pcStateManager.settingLongField(cpa, pcInheritedFieldCount + 7, cpa.jpaId, value, 0);
  }

  private static final int pcGetjpaVersion(Cpa cpa) {
    if (cpa.pcStateManager == null) {
      return cpa.jpaVersion;
    }
    int fieldIndex = pcInheritedFieldCount + 8;
    cpa.pcStateManager.accessingField(fieldIndex);
    return cpa.jpaVersion;
  }

  // Unlike the other setters, the unmanaged path also sets pcVersionInit, which pcIsDetached reads
  // later.
  private static final void pcSetjpaVersion(Cpa cpa, int value) {
    if (cpa.pcStateManager == null) {
      cpa.jpaVersion = value;
      cpa.pcVersionInit = true;
      return;
    }
    cpa.pcStateManager.settingIntField(cpa, pcInheritedFieldCount + 8, cpa.jpaVersion, value, 0);
  }

  // Index 9. Because localParty is lazily fetched, the accessingField call is what loads it on
  // first use.
  private static final PartyInfo pcGetlocalParty(Cpa cpa) {
    if (cpa.pcStateManager == null) {
      return cpa.localParty;
    }
    int fieldIndex = pcInheritedFieldCount + 9;
    cpa.pcStateManager.accessingField(fieldIndex);
    return cpa.localParty;
  }

  private static final void pcSetlocalParty(Cpa cpa, PartyInfo value) {
    if (cpa.pcStateManager == null) {
      cpa.localParty = value;
      return;
    }
    cpa.pcStateManager.settingObjectField(cpa, pcInheritedFieldCount + 9, cpa.localParty, value, 0);
  }

  private static final Map pcGetpackagings(Cpa cpa) {
    if (cpa.pcStateManager == null) {
      return cpa.packagings;
    }
    int fieldIndex = pcInheritedFieldCount + 10;
    cpa.pcStateManager.accessingField(fieldIndex);
    return cpa.packagings;
  }

  private static final void pcSetpackagings(Cpa cpa, Map value) {
    if (cpa.pcStateManager == null) {
      cpa.packagings = value;
      return;
    }
    cpa.pcStateManager.settingObjectField(cpa, pcInheritedFieldCount + 10, cpa.packagings, value, 0);
  }

  private static final PartyInfo pcGetremoteParty(Cpa cpa) {
    if (cpa.pcStateManager == null) {
      return cpa.remoteParty;
    }
    int fieldIndex = pcInheritedFieldCount + 11;
    cpa.pcStateManager.accessingField(fieldIndex);
    return cpa.remoteParty;
  }

  private static final void pcSetremoteParty(Cpa cpa, PartyInfo value) {
    if (cpa.pcStateManager == null) {
      cpa.remoteParty = value;
      return;
    }
    cpa.pcStateManager.settingObjectField(cpa, pcInheritedFieldCount + 11, cpa.remoteParty, value, 0);
  }

  private static final Map pcGetsimpleParts(Cpa cpa) {
    if (cpa.pcStateManager == null) {
      return cpa.simpleParts;
    }
    int fieldIndex = pcInheritedFieldCount + 12;
    cpa.pcStateManager.accessingField(fieldIndex);
    return cpa.simpleParts;
  }

  private static final void pcSetsimpleParts(Cpa cpa, Map value) {
    if (cpa.pcStateManager == null) {
      cpa.simpleParts = value;
      return;
    }
    cpa.pcStateManager.settingObjectField(cpa, pcInheritedFieldCount + 12, cpa.simpleParts, value, 0);
  }

  private static final long pcGetstart(Cpa cpa) {
    if (cpa.pcStateManager == null) {
      return cpa.start;
    }
    int fieldIndex = pcInheritedFieldCount + 13;
    cpa.pcStateManager.accessingField(fieldIndex);
    return cpa.start;
  }

  private static final void pcSetstart(Cpa cpa, long value) {
    if (cpa.pcStateManager == null) {
      cpa.start = value;
      return;
    }
    cpa.pcStateManager.settingLongField(cpa, pcInheritedFieldCount + 13, cpa.start, value, 0);
  }

  private static final String pcGetstatus(Cpa cpa) {
    if (cpa.pcStateManager == null) {
      return cpa.status;
    }
    int fieldIndex = pcInheritedFieldCount + 14;
    cpa.pcStateManager.accessingField(fieldIndex);
    return cpa.status;
  }

  private static final void pcSetstatus(Cpa cpa, String value) {
    if (cpa.pcStateManager == null) {
      cpa.status = value;
      return;
    }
    cpa.pcStateManager.settingStringField(cpa, pcInheritedFieldCount + 14, cpa.status, value, 0);
  }

  private static final String pcGetversion(Cpa cpa) {
    if (cpa.pcStateManager == null) {
      return cpa.version;
    }
    int fieldIndex = pcInheritedFieldCount + 15;
    cpa.pcStateManager.accessingField(fieldIndex);
    return cpa.version;
  }

  private static final void pcSetversion(Cpa cpa, String value) {
    if (cpa.pcStateManager == null) {
      cpa.version = value;
      return;
    }
    cpa.pcStateManager.settingStringField(cpa, pcInheritedFieldCount + 15, cpa.version, value, 0);
  }

  @Override
  public Boolean pcIsDetached() {
    if (pcStateManager != null) {
      if (pcStateManager.isDetached()) {
        return Boolean.TRUE;
      }
      return Boolean.FALSE;
    } else if (pcGetDetachedState() != null && pcGetDetachedState() != DESERIALIZED) {
      return Boolean.TRUE;
    } else if (jpaVersion != 0) {
      return Boolean.TRUE;
    } else if (pcVersionInit) {
      return Boolean.TRUE;
    }
    return null;
  }

  @Override
  public Object pcGetDetachedState() {
    return pcDetachedState;
  }

  @Override
  public void pcSetDetachedState(Object detachedState) {
    pcDetachedState = detachedState;
  }

  /**
   * @param input
   * @throws IOException
   * @throws ClassNotFoundException
   */
  @Override
  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    // Fields must be read in exactly the order writeExternal writes them. After each collection or
    // map is read (indices 1, 10 and 12), the manager is told so it can handle that field.
    pcReadUnmanaged(input);
    pcSetDetachedState(input.readObject());
    // Attaches whatever manager was serialized. On the unmanaged write path that value is the null
    // written by writeExternal, so the object stays unmanaged.
    pcReplaceStateManager((StateManager) input.readObject());
    cloneable = input.readBoolean();
    comments = (List) input.readObject();
    if (pcStateManager != null) {
      pcStateManager.proxyDetachedDeserialized(1);
    }
    concurrentConversations = input.readInt();
    cpaId = (String) input.readObject();
    end = input.readLong();
    filePath = (String) input.readObject();
    invocationLimit = input.readInt();
    jpaId = input.readLong();
    jpaVersion = input.readInt();
    localParty = (PartyInfo) input.readObject();
    packagings = (Map) input.readObject();
    if (pcStateManager != null) {
      pcStateManager.proxyDetachedDeserialized(10);
    }
    remoteParty = (PartyInfo) input.readObject();
    simpleParts = (Map) input.readObject();
    if (pcStateManager != null) {
      pcStateManager.proxyDetachedDeserialized(12);
    }
    start = input.readLong();
    status = (String) input.readObject();
    version = (String) input.readObject();
  }

  protected void pcReadUnmanaged(ObjectInput input) throws IOException, ClassNotFoundException {

  }

  @Override
  public void writeExternal(ObjectOutput output) throws IOException {
    pcWriteUnmanaged(output);
    if (pcStateManager != null) {
      if (pcStateManager.writeDetached(output)) {
        return;
      }
    } else {
      output.writeObject(pcGetDetachedState());
      output.writeObject(null);
    }
    output.writeBoolean(cloneable);
    output.writeObject(comments);
    output.writeInt(concurrentConversations);
    output.writeObject(cpaId);
    output.writeLong(end);
    output.writeObject(filePath);
    output.writeInt(invocationLimit);
    output.writeLong(jpaId);
    output.writeInt(jpaVersion);
    output.writeObject(localParty);
    output.writeObject(packagings);
    output.writeObject(remoteParty);
    output.writeObject(simpleParts);
    output.writeLong(start);
    output.writeObject(status);
    output.writeObject(version);
  }

  protected void pcWriteUnmanaged(ObjectOutput output) throws IOException {

  }

  // Never assigned in this class, so it stays 0, and absolute and relative field indices coincide
  // as 0 to 15.
  private static int pcInheritedFieldCount;

  protected transient boolean pcVersionInit;

  // Transient, so it is not serialized by default. Null means the instance is unmanaged and the pc
  // helpers touch fields directly.
  protected transient StateManager pcStateManager;

  // The position in this alphabetical list is the relative field index used by every switch, pc
  // helper and serialization step. Adding a field means updating this list, the types, the flags,
  // the count and each switch at the same position.
  private static String[] pcFieldNames = {"cloneable", "comments", "concurrentConversations",
      "cpaId", "end", "filePath", "invocationLimit", "jpaId", "jpaVersion", "localParty",
      "packagings", "remoteParty", "simpleParts", "start", "status", "version",};

  static Class listClass;

  static Class stringClass;

  static Class partyInfoClass;

  static Class mapClass;

  // Parallel to pcFieldNames, one type per field in the same order, for example List at index 1
  // and PartyInfo at indices 9 and 11.
  private static Class[] pcFieldTypes = {boolean.class,
      listClass != null ? listClass : (listClass = classForName("java.util.List")), int.class,
      stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")),
      long.class, stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")),
      int.class, long.class, int.class,
      partyInfoClass != null ? partyInfoClass : (partyInfoClass = classForName("com.elronor.webservices.collaboration.profiles.cppa.PartyInfo")),
      mapClass != null ? mapClass : (mapClass = classForName("java.util.Map")),
      partyInfoClass != null ? partyInfoClass : (partyInfoClass = classForName("com.elronor.webservices.collaboration.profiles.cppa.PartyInfo")),
      mapClass != null ? mapClass : (mapClass = classForName("java.util.Map")), long.class,
      stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")),
      stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")),};

  // Parallel to pcFieldNames, with one flag per field in the same order, and passed unchanged to
  // PCRegistry.
  private static byte[] pcFieldFlags = {26, 5, 26, 26, 26, 26, 26, 26, 21, 21, 5, 21, 5, 26, 26,
      26,};

  // Never assigned here, so the registration passes null for it.
  private static Class pcPCSuperclass;

  static Class cpaClass;

  private transient Object pcDetachedState;

  static {
    // Registers the field metadata and a prototype instance with OpenJPA when the class loads.
    // Since new Cpa() runs inside this block, the constructor must not depend on registration
    // having finished.
    PCRegistry.register(cpaClass != null ? cpaClass : (cpaClass =
        classForName("com.elronor.webservices.collaboration.profiles.cppa.Cpa")),
        pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "Cpa", new Cpa());
  }
}
