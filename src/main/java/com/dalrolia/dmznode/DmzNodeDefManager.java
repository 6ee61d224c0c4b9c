/*
 * Stores DMZ node definitions and zones through the current JPA entity manager and keeps cluster
 * peers in step with each change. Adding or deleting a node commits its own transaction first,
 * then builds a DmzNode snapshot of the definition. That snapshot feeds an administration event
 * and a cluster message broadcast to the targets "CN", "TE" and "TX". A failed broadcast is only
 * logged, so the database change stays committed. Read methods query all definitions or zones and
 * convert definitions to DmzNode values through getDmzNodeDefAsDmzNode, and connection checks ask
 * the agent held by DmzAgentFactory.
 */
package com.dalrolia.dmznode;

import com.dalrolia.cluster.messaging.BroadcastException;
import com.dalrolia.cluster.messaging.Messenger;
import com.dalrolia.dmznode.cluster.DeregisterDmzNodeMessage;
import com.dalrolia.dmznode.cluster.KeyVerifiedMessage;
import com.dalrolia.dmznode.cluster.RegisterDmzNodeMessage;
import com.dalrolia.dmznode.ssh.ConnectResult;
import com.dalrolia.util.StringUtil;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.log4j.Logger;

/**
 * This class provides method for CRUD operation on zones and nodes
 */
public class DmzNodeDefManager {

	private static final Logger logger = Logger.getLogger(DmzNodeDefManager.class);

	/**
	 * This method is used to add a DMZ node definition
	 */
	public static void addDmzNodeDef(String internalHost, String externalHost, int internalPort,
			int minRangeMultiplexPort, int maxRangeMultiplexPort, int controlPort, int nbDataConn,
			String dmzZone) throws DmzException {

		// The guard skips building the long message when debug is off; the zone part is appended
		// only when dmzZone is not blank.
		if (logger.isDebugEnabled()) {
			logger.debug("Adding DMZ node definition; internalHost=" + internalHost + ", internalPort="
					+ internalPort + ", minRangeMultiplexPort=" + minRangeMultiplexPort + ", maxRangeMultiplexPort="
					+ maxRangeMultiplexPort + (!StringUtil.isNullEmptyOrBlank(dmzZone) ? (", dmzZone=" + dmzZone) : ""));
		}

		// Make sure the internalHost does not already exist
		List<DmzNodeDef> dmzNodeDefs = getDmzNodeDefs();
		// A new host that cannot be resolved ends up in the outer catch as a DmzException, while
		// an existing host that cannot be resolved is only warned about and skipped.
		try {
			InetAddress internalHostInetAddress = InetAddress.getByName(internalHost);

			for (DmzNodeDef dmzNodeDef : dmzNodeDefs) {
				InetAddress existingInetAddress;
				try {
					existingInetAddress = InetAddress.getByName(dmzNodeDef.getHost());
				} catch (UnknownHostException e) {
					logger.warn("No IP address found for the existing DMZ host: " + dmzNodeDef.getHost());
					continue;
				}
				if (existingInetAddress.equals(internalHostInetAddress)) {
					throw new DmzException("A DmzNode on " + internalHost + " already exists. If you want "
							+ "to move the DmzNode on " + internalHost
							+ " to a different port, please remove the existing DmzNode first.");
				}
			}

			// Sharing the embedded server's host only produces a warning; the definition is still
			// added.
			if (internalHostInetAddress.equals(InetAddress.getLocalHost())) {
				logger.warn(
						"Seems like DMZ node is running on the same host as the embedded server. Please export DmzNode to another machine or use any unused port for the Dmz forwarding");
			}
		} catch (UnknownHostException e) {
			throw new DmzException("No IP address found for the DMZ internal host: " + internalHost);
		}

		// Taken before the new row is persisted, so it is true only when this is the first
		// definition; the flag travels inside the RegisterDmzNodeMessage.
		boolean resetDmzAgentFactory = (dmzNodeDefs.isEmpty());

		// No conflicts. Let's add the new definition
		DmzZone zone = (StringUtil.isNullEmptyOrBlank(dmzZone) || dmzZone.equals("No zone")) ? null
				: getDmzZoneByName(dmzZone);

		// The zone was resolved before the transaction: blank or "No zone" means no zone, and an
		// unknown name also yields null from getDmzZoneByName, so the node is stored without a
		// zone instead of failing.
		EntityManager entityManager = PersistenceUtil.currentEntityManager();
		entityManager.getTransaction().begin();
		DmzNodeDef nodeDef = new DmzNodeDef(internalHost, externalHost, internalPort, minRangeMultiplexPort,
				maxRangeMultiplexPort, controlPort, nbDataConn, zone);
		entityManager.persist(nodeDef);
		entityManager.getTransaction().commit();
		// Generate event
		ExtendedEventContent eec = new ExtendedEventContent("DmzNodeAddEvent");
		// The snapshot is built after commit so the event carries the stored values, including the
		// zone name.
		DmzNode dmzNode = getDmzNodeDefAsDmzNode(nodeDef);

		// Use cluster event bus to communicate to other DTXs
		translateAndPublish(eec, EventType.Administration_Configuration_DMZNode_Add, dmzNode);
		// The register broadcast goes out only after the event is published and the row committed.
		broadcastRegisterDmzNode(getDmzNodeDefAsDmzNode(nodeDef), resetDmzAgentFactory);
	}

	/**
	 * Adds a DMZ node definition with the given internal host, internal port and
	 * external host. If a node already exists on the internal host, an error is
	 * logged and nothing is added.
	 */
	public static void addDmzNodeDef(String internalHost, int internalPort, String externalHost) throws DmzException {
		if (logger.isDebugEnabled()) {
			logger.debug("Adding DMZ node definition; internalHost=" + internalHost + ", internalPort="
					+ internalPort + ", externalHost=" + externalHost);
		}

		// Make sure the internalHost does not already exist
		List<DmzNodeDef> dmzNodeDefs = getDmzNodeDefs();
		for (DmzNodeDef dmzNodeDef : dmzNodeDefs) {
			if (dmzNodeDef.getHost().equals(internalHost)) {
				logger.error("The DmzNode " + internalHost + " on port " + internalPort
						+ " already exists. If you want " + "to add the DmzNode " + internalHost
						+ " on a different port, please remove the existing DmzNode first.");
				// A duplicate is logged and ignored without throwing, so callers cannot tell it
				// apart from a successful add.
				return;
			}
		}

		try {
			// Resolution failure aborts the add with a DmzException before anything is written.
			if (InetAddress.getByName(internalHost).equals(InetAddress.getLocalHost())) {
				logger.warn(
						"Seems like DMZ node is running on the same host as the embedded server. We highly recommend to export DmzNode to another machine OR if it is only for testing purpose please use any unused port for the Dmz forwarding");
			}
		} catch (UnknownHostException e) {
			throw new DmzException("No IP address found for the DMZ internal host: " + internalHost);
		}

		boolean resetDmzAgentFactory = (dmzNodeDefs.isEmpty());

		// No conflicts. Let's add the new definition
		EntityManager entityManager = PersistenceUtil.currentEntityManager();
		entityManager.getTransaction().begin();
		// This constructor sets no multiplex ports, control port or zone, and this overload
		// publishes no administration event, only the cluster broadcast.
		DmzNodeDef nodeDef = new DmzNodeDef(internalHost, internalPort, externalHost);
		entityManager.persist(nodeDef);
		entityManager.getTransaction().commit();

		// Use cluster event bus to communicate to other DTXs
		broadcastRegisterDmzNode(getDmzNodeDefAsDmzNode(nodeDef), resetDmzAgentFactory);
	}

	private static void broadcastRegisterDmzNode(DmzNode dmzNode, boolean resetDmzAgentFactory) {
		try {
			// Broadcast failure is logged and swallowed; the committed definition is not rolled
			// back.
			Messenger.getInstance().broadcast(new RegisterDmzNodeMessage(dmzNode, resetDmzAgentFactory),
					new String[] { "CN", "TE", "TX" });
		} catch (BroadcastException e) {
			logger.error(
					"Unable to send clusterbus message to register new DMZ node. Due to this error the node will not be recognized until the system is restarted. "
							+ dmzNode,
					e);
		}
	}

	public static void setEncodedHostPublicKey(String id, String encodedHostPublicKey) throws DmzException {
		// getById returns null when no row has the ID and throws DmzException when the ID is not
		// numeric.
		DmzNodeDef def = getById(id);
		if (def == null) {
			throw new DmzException("No DMZ node definition found for ID: " + id);
		}
		EntityManager entityManager = PersistenceUtil.currentEntityManager();
		entityManager.getTransaction().begin();
		// def came from em.find on the current entity manager, so changing it inside the
		// transaction is enough for commit to write it; no persist or merge call is made.
		def.setEncodedHostPublicKey(encodedHostPublicKey);
		entityManager.getTransaction().commit();

		// Peers learn of the new key only through this broadcast.
		broadcastKeyVerified(getDmzNodeDefAsDmzNode(def));
	}

	private static void broadcastKeyVerified(DmzNode dmzNode) {
		try {
			Messenger.getInstance().broadcast(new KeyVerifiedMessage(dmzNode),
					new String[] { "CN", "TE", "TX" });
		} catch (BroadcastException e) {
			logger.error(
					"Unable to send \"key verified\" clusterbus message. Due to this error the DMZ node will not be recognized until the system is restarted. "
							+ dmzNode,
					e);
		}
	}

	/**
	 * Deletes a DMZ node definition given it's unique id
	 */
	public static void deleteDmzNodeDefById(String nodeId) throws DmzException {
		// Only log input parameters for debugging purposes
		if (logger.isDebugEnabled()) {
			logger.debug("Deleting DMZ node definition; nodeId=" + nodeId);
		}
		// getById throws DmzException for a non-numeric ID before any delete is attempted.
		deleteDmzNodeDef(getById(nodeId));
	}

	/**
	 * Delete a DMZ node definition, given it's object
	 */
	public static void deleteDmzNodeDef(DmzNodeDef nodeDef) throws DmzException {
		if (logger.isDebugEnabled()) {
			logger.debug("Deleting " + nodeDef);
		}
		// The snapshot is taken before removal so the event and deregister message still carry the
		// zone name and ports after the entity is gone.
		DmzNode dmzNode = getDmzNodeDefAsDmzNode(nodeDef);

		EntityManager manager = PersistenceUtil.currentEntityManager();
		manager.getTransaction().begin();
		// Remove node from zone
		removeNodeFromZone(nodeDef);

		// The node is detached from its zone first, in the same transaction, so the zone's node
		// list no longer holds the removed entity.
		manager.remove(nodeDef);
		manager.getTransaction().commit();

		// Generate event
		ExtendedEventContent eec = new ExtendedEventContent("DmzNodeDeleteEvent");
		translateAndPublish(eec, EventType.Administration_Configuration_DMZNode_Delete, dmzNode);

		broadcastDeregisterDmzNode(dmzNode);
	}

	/**
	 * Detaches the node from its zone, if it has one.
	 */
	private static void removeNodeFromZone(DmzNodeDef nodeDef) {
		DmzZone zone = nodeDef.getZone();
		if (zone == null) {
			return;
		}
		
		zone.removeDmzNode(nodeDef);
	}

	private static void translateAndPublish(ExtendedEventContent eventContent, EventType eventType,
			DmzNode dmzNode) {
		// The event records ports and hosts only; the zone and public key are not included.
		eventContent.add("ControlPort", dmzNode.getControlPort())
				.add("ExternalHost", dmzNode.getExternalHost()).add("InternalHost", dmzNode.getInternalHost())
				.add("InternalPort", dmzNode.getInternalPort())
				.add("minRangeMultiplexPort", dmzNode.getMinRangeMpxPort())
				.add("maxRangeMultiplexPort", dmzNode.getMaxRangeMpxPort());
		Event.publish(eventType, eventContent);
	}

	private static void broadcastDeregisterDmzNode(DmzNode dmzNode) {
		try {
			Messenger.getInstance().broadcast(new DeregisterDmzNodeMessage(dmzNode),
					new String[] { "CN", "TE", "TX" });
		} catch (BroadcastException e) {
			logger.error(
					"Unable to send clusterbus message to deregister deleted DMZ node. Due to this error the node will not be fully removed until the system is restarted. "
							+ dmzNode,
					e);
		}
	}

	/**
	 * Retrieves a list of all the DMZ node definitions in the database.
	 */
	public static List<DmzNodeDef> getDmzNodeDefs() throws DmzException {
		// Any failure, including a wrong result type, surfaces as a DmzException with the cause
		// attached.
		try {
			EntityManager entityManager = PersistenceUtil.currentEntityManager();		
			LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, DmzNodeDef.class);
			return (List<DmzNodeDef>) query.execute();
		} catch (Exception e) {
			throw new DmzException("Error getting list of all DMZ nodes", e);
		}
	}

	public static DmzNodeDef getDmzNodeDefByHostAndPort(String host, int port) throws DmzException {
		// A blank host is only warned about and yields null, the same result as no match.
		if (StringUtil.isNullEmptyOrBlank(host)) {
			logger.warn("'host' argument cannot be empty.");
		} else {
			List<DmzNodeDef> nodeDefs = getDmzNodeDefs();
			for (DmzNodeDef nodeDef : nodeDefs) {
				// Linear scan of every definition; the first one whose host matches exactly and
				// whose port is equal is returned.
				if (host.equals(nodeDef.getHost())) {
					if (port == nodeDef.getPort()) {
						return nodeDef;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Retrieves a list of all the DMZ zones in the database.
	 */
	public static List<DmzZone> getDmzZones() throws DmzException {
		try {
			EntityManager entityManager = PersistenceUtil.currentEntityManager();
			LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, DmzZone.class);
			return (List<DmzZone>) query.execute();
		} catch (Exception e) {
			throw new DmzException("Error getting list of all DMZ zones", e);
		}
	}
	
	public static TreeMap<String, DmzZone> getSortedDmzZones() throws DmzException {
		try {
			// Keyed by zone name, so iteration is in ascending name order; two zones with the same
			// name leave only the later one in the map.
			TreeMap<String, DmzZone> allDmzZones = new TreeMap<>();
			EntityManager entityManager = PersistenceUtil.currentEntityManager();
			
			LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, DmzZone.class);
			List<DmzZone> dmzZones = (List<DmzZone>) query.execute();
			// put all the zones in coming from datastore to TreeMap previously initialized
			for (DmzZone dmzZone : dmzZones) {
				allDmzZones.put(dmzZone.getName(), dmzZone);
			}

			return allDmzZones;
		} catch (Exception e) {
			throw new DmzException("Error getting list of all DMZ zones", e);
			}
	}

	/** Retrieves a list of all the DMZ zones names in the database */
	public static List<String> getDmzZoneNames() throws DmzException {
		try {
			EntityManager entityManager = PersistenceUtil.currentEntityManager();
			List<String> dmznames = null;
			
			LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, DmzZone.class);
			List<DmzZone> zones = (List<DmzZone>) query.execute();
			// Names come back in query order, one per zone, duplicates kept.
			dmznames = new ArrayList<String>(zones.size());
			for (DmzZone zone : zones) {
				dmznames.add(zone.getName());
			}

			return dmznames;
		} catch (Exception e) {
			throw new DmzException("Error getting list of all DMZ zones", e);
		}
	}

	/**
	 * Retrieves the DMZ zone with given name, or null if there is none. If several
	 * match, the first one is returned.
	 */
	public static DmzZone getDmzZoneByName(String name) throws DmzException {

		try {
			EntityManager entityManager = PersistenceUtil.currentEntityManager();
			TypedQuery<DmzZone> query = entityManager.createNamedQuery("DmzZone.findDmzZoneByName",
					DmzZone.class);
			query.setParameter("name", name);
			List<DmzZone> dmzZones = query.getResultList();
			// Both a null list and an empty one give null.
			if (dmzZones != null && (dmzZones.size() > 0)) {
				return dmzZones.get(0);
			} 

			return null;

		} catch (Exception e) {
			throw new DmzException("Error getting list of all DMZ zones", e);
		}
	}

	/**
	 * Returns true if no existing DMZ Zone has a name matching specified name.
	 */
	public static boolean isDmzZoneNameUnique(String name) throws DmzException {
		// Blank names are rejected outright rather than reported as unique or not.
		if (StringUtil.isNullEmptyOrBlank(name)) {
			throw new IllegalArgumentException("argument (name) must not be null.");
		}
		// Scroll through zones. ("No zone" doesn't exist - it's only applied to
		// nodes in no zone)
		for (DmzZone zone : getDmzZones()) {
			// Comparison ignores case, so "Zone1" and "zone1" count as the same name.
			if (name.equalsIgnoreCase(zone.getName())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true if no existing DMZ node definition has the same specified
	 * name.
	 */
	public static boolean isDmzNodeNameUnique(String host, int port) throws DmzException {
		if (StringUtil.isNullEmptyOrBlank(host)) {
			throw new IllegalArgumentException("argument (host) must not be null.");
		}
		// Name convention: host_port
		String searchName = host + "_" + port;
		for (DmzNodeDef nodeDef : getDmzNodeDefs()) {
			if (searchName.equalsIgnoreCase(nodeDef.getName())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns list of DMZ node definition which do not belong to any zone.
	 */
	public static List<DmzNodeDef> getNoZoneNodes() throws DmzException {
		try {
			EntityManager entityManager = PersistenceUtil.currentEntityManager();
			LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, DmzNodeDef.class);
			// Only DmzNodeDefs without a zone
			query.appendIsNull("zone");
			return (List<DmzNodeDef>) query.execute();
		} catch (Exception e) {
			throw new DmzException("Error getting list of all DMZ nodes not in a zone", e);
		}
	}

	/** Gets list of DMZ node instances from specified zone */
	public static List<DmzNode> getDmzNodesInZone(String zoneName) throws DmzException {
		List<DmzNodeDef> dmzNodeDefs;
		// A null zone name selects nodes with no zone; an unknown zone name gives an empty list,
		// not the zoneless nodes.
		if (zoneName != null) { // in a zone
			DmzZone zone = getDmzZoneByName(zoneName);
			if (zone == null) {
				return new ArrayList<DmzNode>();
			}
			dmzNodeDefs = zone.getDmzNodes();
		} else { // not in a zone
			dmzNodeDefs = getNoZoneNodes();
		}

		List<DmzNode> dmzNodes = new ArrayList<DmzNode>(dmzNodeDefs.size());
		for (DmzNodeDef dmzNodeDef : dmzNodeDefs) {
			dmzNodes.add(getDmzNodeDefAsDmzNode(dmzNodeDef));
		}
		return dmzNodes;
	}

	/**
	 * Retrieves a DMZ zone definition by it's surrogate key (it's OID)
	 */
	public static DmzZone getDmzZoneById(DataStoreIdentity<DmzZone> oid) {
		DmzZone zone = null;
		try {
			// A null oid gives null without a query, and lookup errors are logged and also give
			// null.
			zone = (oid == null) ? null : oid.find(PersistenceUtil.currentEntityManager());
		} catch (Exception e) {
			logger.error("Error retrieveing DMZ zone, id=" + oid, e);
		}
		return zone;
	}

	public static List<DmzNode> getDmzNodeDefsAsDmzNodes() throws DmzException {
		List<DmzNodeDef> dmzNodeDefs = getDmzNodeDefs();
		List<DmzNode> dmzNodes = new ArrayList<DmzNode>(dmzNodeDefs.size());

		for (DmzNodeDef dmzNodeDef : dmzNodeDefs) {
			dmzNodes.add(getDmzNodeDefAsDmzNode(dmzNodeDef));
		}
		return dmzNodes;
	}

	public static DmzNode getDmzNodeDefAsDmzNode(DmzNodeDef dmzNodeDef) {
		// Nodes without a zone map to a null zone name in the DmzNode.
		String zone = (dmzNodeDef.getZone() == null) ? null : dmzNodeDef.getZone().getName();
		return new DmzNode(dmzNodeDef.getHost(), dmzNodeDef.getPort(), dmzNodeDef.getExternalHost(),
				dmzNodeDef.getEncodedHostPublicKey(), dmzNodeDef.getMinRangeMultiplexPort(),
				dmzNodeDef.getMaxRangeMultiplexPort(), dmzNodeDef.getControlPort(),
				dmzNodeDef.getNbDataConnections(), zone);
	}

	public static DmzNodeDef getDmzNodeDefByRaId(String raId) throws DmzException {
		try {
			// raId has the form host:port
			String[] raAddress = raId.split(":");
			EntityManager em = PersistenceUtil.currentEntityManager();	
			LegacyQuery query = PersistenceUtil.createLegacyQuery(em, DmzNodeDef.class);
			query.appendEQ("host", raAddress[0]);
			query.appendAnd();
			query.appendEQ("port", Integer.parseInt(raAddress[1]));
			return (DmzNodeDef)query.findOnly();
		} catch (Exception e) {
			throw new DmzException("Error getting DMZ node definition", e);
		}
	}

	public static boolean isSocketConnected(DmzNodeDef def) {
		DmzNode dmzNode = getDmzNodeDefAsDmzNode(def);
		try {
			ConnectResult.Status status = DmzAgentFactory.getInstance().getAgent().getConnectResult(dmzNode).getStatus();
			// Any status other than CONNECTING or GENERAL_ERROR counts as connected; failure to
			// reach the agent counts as not connected.
			return (status != ConnectResult.Status.CONNECTING) && (status != ConnectResult.Status.GENERAL_ERROR);
		} catch (DmzException e) {
			logger.warn("Error determining if socket is connected to " + dmzNode, e);
			return false;
		}
	}
	
	public static boolean isSocketConnected(DmzNode dmzNode) {
		try {
			ConnectResult.Status status = DmzAgentFactory.getInstance().getAgent().getConnectResult(dmzNode).getStatus();
			// Same rule as the overload above, for callers that already hold a DmzNode.
			return (status != ConnectResult.Status.CONNECTING) && (status != ConnectResult.Status.GENERAL_ERROR);
		} catch (DmzException e) {
			logger.warn("Error determining if socket is connected to " + dmzNode, e);
			return false;
		}
	}

	public static StatusForDisplay getStatusForDisplay(DmzNodeDef def) {
		ConnectResult result = null;
		try {
			result = DmzAgentFactory.getInstance().getAgent().getConnectResult(getDmzNodeDefAsDmzNode(def));
			return new StatusForDisplay(result, def.isExported());
		} catch (Exception e) {
			// Any exception becomes a GENERAL_ERROR result carrying the exception text, so callers
			// always receive a display status.
			result = new ConnectResult(ConnectResult.Status.GENERAL_ERROR, e.toString());
			return new StatusForDisplay(result, def.isExported());
		}
	}

	/**
	 * Gives a comma-separated list of external host connection points. If the
	 * external host is 0.0.0.0, it is replaced with the internal host name.
	 */
	public static String getExternalHostsForDisplay() throws DmzException {
		StringBuilder sb = new StringBuilder();
		for (DmzNodeDef dmzNode : getDmzNodeDefs()) {
			String host = dmzNode.getExternalHost();
			if ("0.0.0.0".equals(host)) {
				host = dmzNode.getHost();
			}
			// The separator goes before every entry except the first; with no definitions the
			// result is an empty string.
			if (sb.length() != 0) {
				sb.append(", ");
			}
			sb.append(host);
		}
		return sb.toString();
	}
	
	public static DmzNodeDef getById(String id) throws DmzException {
		try {
			EntityManager em = PersistenceUtil.currentEntityManager();
			// A null or non-numeric ID throws NumberFormatException, rethrown as DmzException; a
			// numeric ID with no row gives null.
			return em.find(DmzNodeDef.class, Long.parseLong(id));
		} catch (NumberFormatException e) {
			throw new DmzException("Could not parse DMZ node ID string", e);
		}
	}

}
