/*
 * Stores, through JPA and OpenJPA, the selection criteria attached to one integration delivery,
 * and mirrors them into the shared collaboration tree. Building or re-enabling an instance checks
 * the tree out. It then finds or creates a node named by the business protocol ID, under a
 * "Receiver" plus owner-ID node beneath the "IntegrationDeliveryRouting" node, copies the criteria
 * into that node and writes the tree back. Disabling or deleting removes the node instead. Each
 * tree edit starts with getCollaborationTreeForUpdate and ends with updateCollaborationTree when a
 * change is made or releaseCollaborationTree otherwise. The rest of the code implements the
 * OpenJPA PersistenceCapable contract by hand: field reads and writes go through the attached
 * StateManager when there is one, and straight to the field when there is not.
 */
package com.elronor.collaboration.transport;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.rules.BuildingBlockType;
import com.elronor.collaboration.rules.CollaborationManager;
import com.elronor.collaboration.rules.CollaborationNode;
import com.elronor.collaboration.rules.CompareOperator;
import com.elronor.collaboration.rules.LogicalOperator;
import com.elronor.collaboration.rules.MetadataOperand;
import com.elronor.collaboration.rules.Operation;
import com.elronor.collaboration.rules.SelectionCriteria;
import com.elronor.collaboration.rules.ValueOperand;
import com.elronor.lang.Copyable;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.TypedQuery;
import javax.persistence.Version;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Dependent;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * Delivery criteria of an integration delivery.  Since there can be more than one
 * delivery for the same business protocol, selection criteria are used to choose
 * between deliveries.
 * The criteria of each delivery are kept as a node in the collaboration tree,
 * listed under the node of the receiving party.
 */

@Entity
@Table (name= "DeliveryCriteria")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value={"DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"}, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class IntegrationDeliveryCriteria implements Copyable, PersistenceCapable {

	// Shared by the static and instance methods; tree failures are logged here as warnings and not
	// rethrown to callers.
	private static final Logger logger = Logger.getLogger(IntegrationDeliveryCriteria.class);

	// Generated primary key; an unsaved instance keeps 0, which pcNewObjectIdInstance() then wraps
	// in its LongId.
	@Id
	@Column(name="OID")
	@GeneratedValue
	private long jpaId;
  
	// Optimistic-lock version; pcIsDetached treats any nonzero value on an unmanaged instance as
	// proof it was loaded before.
	@Version
	@Column(name="JdoVersion")
	private int jpaVersion;

	// String form of the protocol ID; it is also the name of this instance's tree node and the
	// value of its BusinessProtocol building block.
	@Column(name="BusinessProtocolId")
	private String businessProtocolId = null;
  
	// Persisted and removed together with this row; OpenJPA's @Dependent also deletes the criteria
	// when this reference is dropped.
	@OneToOne( cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch=FetchType.LAZY )
	@JoinColumn(name="SelectionCriteriaOID")
	@Dependent
	private SelectionCriteria criteria = null;

	// Inverse side, mapped by the delivery's own criteria field; the owner's party and enabled
	// flag decide where, and whether, the tree node exists.
	@OneToOne(fetch=FetchType.LAZY, mappedBy="criteria")
	private IntegrationDelivery owningIntegrationDelivery;

	// The fields are set before setEnabled runs, because setEnabled reads the protocol ID, the
	// criteria and the owner to locate or build the tree node.
	private IntegrationDeliveryCriteria(IntegrationDelivery integrationDelivery, SelectionCriteria criteria) {
		super();
		
		if (integrationDelivery == null) {
			throw new IllegalArgumentException("The integration delivery cannot be null");
		}
		
		if (integrationDelivery.getBusinessProtocol() == null) {
			throw new IllegalArgumentException("The business protocol cannot be null");
		}
		
		// Stored as a string so it can be compared directly against tree node names.
		businessProtocolId = integrationDelivery.getBusinessProtocol().getId().toString();
		this.criteria = criteria;
		owningIntegrationDelivery = integrationDelivery;
		
		// Links the owning side to this instance so both ends of the one-to-one agree.
		integrationDelivery.setCriteria(this);
		// Syncs the tree at once: an enabled delivery gets its node, and a disabled one has any
		// stale node removed.
		setEnabled(integrationDelivery.isEnabled());
	}

	// Used by OpenJPA through pcNewInstance, by copy() and by the static registration; unlike the
	// other constructor it never touches the tree.
	@SuppressWarnings("unused")
	private IntegrationDeliveryCriteria() {
		super();
	}
	
	/**
	 * Gets the OID of this deliveryCriteria in the database
	 * @return	Returns the jpaId
	 */
	public long getJpaId() {
		// Reads through the pc accessor so the state manager can load the field first when the
		// instance is managed.
		return pcGetjpaId(this);
	}

	/**
	 * Gets the JPA version of this delivery criteria.
	 * @return Returns the version.
	 */
	public int getJpaVersion() {
		// Same accessor pattern as getJpaId, applied to the version field.
		return pcGetjpaVersion(this);
	}


	/**
	 * Gets the list of the criteria instances for the given business protocol.
	 * @param businessProtocolId    ID of business protocol to find.
	 * @return  List<IntegrationDeliveryCriteria> - criteria instances defined for the 
	 *          given business protocol.
	 */
	public static List<IntegrationDeliveryCriteria> getInstance(String businessProtocolId) {
		// Uses the entity manager bound to the current context; the query matches only on protocol
		// ID, so rows for every party are returned.
		EntityManager em = PersistenceUtil.currentEntityManager();
		LegacyQuery<IntegrationDeliveryCriteria> q = PersistenceUtil.createLegacyQuery(em, IntegrationDeliveryCriteria.class);
		q.appendEQ("businessProtocolId", businessProtocolId);
		return q.execute();
	}

	/**
	 * Get a list of IntegrationDeliveryCriteriaObjects for the given businessProtocolId and partyId
	 * @param partyId              ID of the owning party, may be null.
	 * @param businessProtocolId   ID of business protocol to find.
	 * @return  criteria instances defined for the given party and business protocol.
	 */
	public static List<IntegrationDeliveryCriteria> getInstance(String partyId, String businessProtocolId) {
		// If the partyId is null, we will just get all deliveries
		// with the specified businessProtocolId, regardless of party. 
		if (partyId == null) {
			// Delegates to the single-argument query, so the result can mix criteria from several
			// owning parties.
			return getInstance(businessProtocolId);
		} else {
			EntityManager em = PersistenceUtil.currentEntityManager();
			TypedQuery<IntegrationDeliveryCriteria> q = em.createNamedQuery("IntegrationDeliveryCriteria.findByPartyAndBusinessProtocol", IntegrationDeliveryCriteria.class);
			// The named query takes the party ID as a long, so partyId must parse as a decimal
			// number or Long.parseLong throws NumberFormatException.
			q.setParameter("owningPartyId", Long.parseLong(partyId));
			q.setParameter("businessProtocolId", businessProtocolId);
			return q.getResultList();
		}
	}

	/**
	 * Creates a new <code>IntegrationDeliveryCriteria</code> object.
	 * 
	 * @param integrationDelivery   The owning integration delivery.
	 * @param criteria              The selection criteria.
	 * @return  The new instance, or null if either argument is null.
	 */
	public static IntegrationDeliveryCriteria create(IntegrationDelivery integrationDelivery, SelectionCriteria criteria) {
		// Returns null without side effects when either argument is null; otherwise the
		// constructor updates the tree and can still throw if the delivery has no business
		// protocol.
		IntegrationDeliveryCriteria criteriaInstance = null;
		if (integrationDelivery != null && criteria != null) {
			criteriaInstance = new IntegrationDeliveryCriteria(integrationDelivery, criteria);
		}
		return criteriaInstance;
	}
	
	/**
	 * This method simply deletes a delivery criteria instance.
	 */
	public void delete () {
		// Tree removal catches its own exceptions, so the row is still deleted even when the tree
		// update fails.
		deleteCollaborationNode();
		deleteFromTable();
	}

	/**
	 * Removes this instance from the database.
	 */
	private void deleteFromTable() {
		// When no entity manager is associated with this instance, nothing is removed from the
		// table.
		EntityManager manager = PersistenceUtil.getEntityManager(this);
		if (manager != null) {
			// Runs its own transaction, so under standard JPA rules it must not be called while a
			// transaction on the same manager is already active.
			manager.getTransaction().begin();
			manager.remove(this);
			manager.getTransaction().commit();
		}
	}
	
	/** 
	 * Method removes the collaboration node from the collaboration tree.
	 */
	private void deleteCollaborationNode () {
		// Just delete the corresponding node from collaboration tree
		CollaborationNode root = CollaborationManager.getInstance().getCollaborationTreeForUpdate();
		// Every path below ends in an update or a release of the checked-out tree.
		try {
			CollaborationNode node = findDeliveryCriteriaNode (root);
			if (node != null) {
				// The node is detached first, and only then is the changed tree written back.
				node.removeSelf();
				CollaborationManager.getInstance().updateCollaborationTree(root);
			}
			else {
				// Nothing changed, so the checkout is released without writing.
				CollaborationManager.getInstance().releaseCollaborationTree(root);
			}
		} catch (Exception e) {
			// The failure is logged and swallowed; callers such as delete() carry on as if the
			// node had been removed.
			CollaborationManager.getInstance().releaseCollaborationTree(root);
			logger.warn ("Exception thrown removing delivery criteria node ", e);
		}
	}

	/**
	 * Removes the collaboration node matching this criteria instance.
	 */
	private void saveDisabled() {
		// Disabling keeps the row and its criteria and drops only the tree node; re-enabling
		// rebuilds the node from the stored criteria.
		deleteCollaborationNode();
	}

	/**
	 * Adds or updates the collaboration node matching this instance
	 * and updates the collaboration tree.
	 */
	private void saveEnabled() {
		// The same node is reused when it exists, so repeated enables refresh it instead of adding
		// siblings.
		CollaborationNode root = CollaborationManager.getInstance().getCollaborationTreeForUpdate();
		try {
			CollaborationNode node = findDeliveryCriteriaNode (root);
			if (node == null) {
				// Creating the node also reorders its siblings under the receiver node.
				node = createDeliveryCriteriaNode  (root);
			}
	
			// The criteria should be updated
			node.setSelectionCriteria((SelectionCriteria)pcGetcriteria(this).copy());

			// The business protocol should be updated
			node.addBuildingBlock (BuildingBlockType.BusinessProtocol, pcGetbusinessProtocolId(this));

			// Written back only after both the criteria and the building block are set.
			CollaborationManager.getInstance().updateCollaborationTree(root);
		} catch (Exception e) {
			// Any exception, including the IllegalStateException raised when the routing node is
			// missing, releases the checkout and is only logged.
			CollaborationManager.getInstance().releaseCollaborationTree(root);
			logger.warn ("Exception thrown saving delivery criteria node ", e);
		}
	}

	/**
	 * Creates a delivery criteria node and adds it to the node structure. Returns the node created.
	 */
	private CollaborationNode createDeliveryCriteriaNode (CollaborationNode root) {
		// Throws IllegalStateException before any change is made when the routing node is absent.
		CollaborationNode criteriaRootNode = findDeliveryCriteriaRootNode (root);

		String ownerId = getBusinessProtocolOwnerId();
		// One receiver node per owning party, named "Receiver" plus the party ID, so party 42 maps
		// to "Receiver42".
		CollaborationNode receiverOwnerNode = getReceiversDeliveryCriteriaNode(root, ownerId);
		if (receiverOwnerNode == null) {
			// Create a partyId node here
			SelectionCriteria compare = new CompareOperator (
					 Operation.EQUALS,
					 new MetadataOperand ("ReceiverPartyId"),
					 new ValueOperand (ownerId));
			// The new receiver node's own criteria compare the ReceiverPartyId metadata with the
			// owner ID.
			receiverOwnerNode = new CollaborationNode("Receiver" + ownerId);
			receiverOwnerNode.setSelectionCriteria (compare);
			criteriaRootNode.addChildNode (receiverOwnerNode);
		}

		// Named by the protocol ID, which is exactly the name that findDeliveryCriteriaNode
		// searches for beneath the receiver node.
		CollaborationNode newDeliveryCriteria = new CollaborationNode(pcGetbusinessProtocolId(this));
		receiverOwnerNode.addChildNode (newDeliveryCriteria);

		// The boolean result is ignored. The reorder re-adds the same node objects, so the
		// returned reference stays attached to the tree.
		orderCollaborationNodes(root, ownerId);
		return newDeliveryCriteria;
	}

	/**
	 * Get the corresponding party node for the given party ID.
	 * Delivery criteria are listed under the node of the corresponding receiver party.
	 *
	 * @return   The receiver party node, or null if it does not exist.
	 */
	private static CollaborationNode getReceiversDeliveryCriteriaNode (CollaborationNode rootNode,
																	   String partyId) {
		CollaborationNode criteriaRootNode = findDeliveryCriteriaRootNode (rootNode);
		// Returns null when the party has no receiver node yet; a missing routing node throws
		// instead.
		return (CollaborationNode) criteriaRootNode.findFirstNode("Receiver" + partyId);
	}

	// Yields null when there is no owning delivery or the delivery has no party, and null makes
	// findDeliveryCriteriaNode return null.
	private String getBusinessProtocolOwnerId() {
		String ownerId = null;
		if (pcGetowningIntegrationDelivery(this) != null) {
			if (pcGetowningIntegrationDelivery(this).getOwningParty() != null) {
				ownerId = pcGetowningIntegrationDelivery(this).getOwningParty().getId().toString();
			}
		}
		
		return ownerId;
	}
	
	/**
	 * Returns the delivery criteria root node.
	 */
	private static CollaborationNode findDeliveryCriteriaRootNode (CollaborationNode root) {

		// Checked here because every lookup in this class starts from this method.
		if (root == null) {
			throw new IllegalArgumentException ("The root node cannot be null.");
		}

		// The routing node is the common parent of all receiver nodes.
		CollaborationNode criteriaRootNode = (CollaborationNode)
				root.findFirstNode("IntegrationDeliveryRouting");

		if (criteriaRootNode == null) {
			// Unchecked, so it surfaces in the tree-editing methods' catch blocks and in direct
			// callers of the public lookups.
			throw new IllegalStateException ("Something is horribly wrong.  Cannot find the \"IntegrationDeliveryRouting\" node.");
		}
		
		return criteriaRootNode;
	}
	
	/**
	 * Returns the matching delivery criteria node.
	 */
	private CollaborationNode findDeliveryCriteriaNode (CollaborationNode root) {
		// Resolves this instance's party and protocol IDs and defers to the static lookup.
		return findDeliveryCriteriaNode(root, getBusinessProtocolOwnerId(), pcGetbusinessProtocolId(this));
	}

	// Both IDs are checked before the tree is touched, so a blank ID returns null even when root
	// is null.
	public static CollaborationNode findDeliveryCriteriaNode(CollaborationNode root, 
															 String partyId,
															 String businessProtocolId) {
		if (StringUtil.isNullEmptyOrBlank(businessProtocolId) || StringUtil.isNullEmptyOrBlank(partyId)) {
			return null;
		}
		CollaborationNode receiverOwnerNode = getReceiversDeliveryCriteriaNode(root, partyId);
		if (receiverOwnerNode == null) {
			logger.debug("Delivery criteria for party with id: " + partyId + 
						" and business protocol id: " + 
						businessProtocolId +  
						" does not have a corresponding node in the collaboration tree for the party.");
			// A missing receiver node means no criteria exist for that party; this is logged at
			// debug level and is not an error.
			return null;
		}
		// The search covers only the receiver's subtree, so the same protocol ID under another
		// party is never matched.
		return (CollaborationNode) receiverOwnerNode.findFirstNode(businessProtocolId);
	}

	/**
	 * @return    Returns the criteria.
	 */
	public SelectionCriteria getCriteria() {
		// Goes through the pc accessor because the relation is lazily fetched.
		return pcGetcriteria(this);
	}
	
	/**
	 * Sets the conditional statement for the instance's delivery processing 
	 * 
	 * @param aCriteria Selection criteria to be set.
	 */
	public void setCriteria(SelectionCriteria aCriteria) {
		// A null value deletes the whole instance, both row and tree node; any other value
		// re-syncs the tree. The owning delivery must be set.
		pcSetcriteria(this, aCriteria);
		if (pcGetcriteria(this) == null) {
			delete();
		} else {
			// Reuses the enable path so the node receives a fresh copy of the new criteria.
			setEnabled(pcGetowningIntegrationDelivery(this).isEnabled());
		}
	}
	
	/**
	 * Gets the enabled status of the delivery.
	 * 
	 * @return	Boolean indicating if delivery should be active.
	 */
	public boolean isEnabled() {
		// The flag is not stored here; it is read from the owning delivery, which must be
		// non-null.
		return pcGetowningIntegrationDelivery(this).isEnabled();
	}

	/**
	 * Sets the enabled status of the delivery
	 * @param enabled  Value indicating if delivery should be active.
	 */
	public void setEnabled(boolean enabled) {
		// Stores no flag and only brings the tree in line; the delivery's own enabled value must
		// be changed separately.
		if (enabled) {
			saveEnabled();
		}
		else {
			saveDisabled();
		}
	}

	/**
	 * Order the collaboration nodes under the receivers delivery criteria
	 * in the reverse order of the receiver's business protocols.
	 * 
	 * @param  treeRoot          Root of the collaboration tree.
	 * @param  receiverPartyId   Party ID of the receiver.
	 * 
	 * @return  True, if the nodes were ordered, otherwise false.
	 */
	public static boolean orderCollaborationNodes(CollaborationNode treeRoot, String receiverPartyId) {
		try {
			// Looks the receiver up by party ID; a lookup failure is caught below as
			// PartyManagerException.
			Party receiverParty = PartyManagerFactory.getPartyManager().getPartyById(new PartyId(receiverPartyId));
			// Only local receivers are ordered; for remote or unknown parties the tree is left as
			// it is.
			if ((receiverParty == null) || (!receiverParty.isLocal())) {
				return false;
			}
			
			// The raw collection is copied into a typed list so it can be walked backward with a
			// ListIterator.
			List<BusinessProtocol> receiverProtocols = new ArrayList<BusinessProtocol>();
			Collection bps = receiverParty.getBusinessProtocols();
			if (bps != null) {
				for(Object o : bps) {
					receiverProtocols.add( (BusinessProtocol) o );
				}
			}
			// One protocol or none leaves nothing to order.
			if (receiverProtocols.size() <= 1) {
				return false;
			}
			
			CollaborationNode receiversNode = getReceiversDeliveryCriteriaNode(treeRoot, receiverPartyId);
			Collection<CollaborationNode> orderedNodes = new ArrayList<CollaborationNode>();
			// Moves the iterator to the end first, then walks back. Protocols [A, B, C] with nodes
			// for A and C give orderedNodes [C, A].
			ListIterator<BusinessProtocol> li = receiverProtocols.listIterator();
			while (li.hasNext()) {
				li.next();
			}
			while (li.hasPrevious()) {
				BusinessProtocol receiverProtocol = li.previous();
				CollaborationNode protocolBbbNode = (CollaborationNode) receiversNode.findFirstNode(receiverProtocol.getId().toString());
				// Some protocols may not actually exist under the receivers delivery criteria.  ignore them.
				if (protocolBbbNode != null) {
					orderedNodes.add(protocolBbbNode);
				}
			}
			// If there is already at most one building block under the receiver's delivery criteria,
			// we don't need to mess with ordering.
			if (orderedNodes.size() <= 1) {
				// At most one matching node means the order cannot change, so the caller can skip
				// writing the tree.
				return false;
			}
			// The count is captured before the loop because it shrinks as children are removed. A
			// child named after none of the receiver's protocols is not re-added.
			int nodeCount = receiversNode.getChildNodeCount();
			for(int i = 0; i < nodeCount; i++) {
				receiversNode.removeChildNode(0);
			}
			for(CollaborationNode orderedNode : orderedNodes) {
				receiversNode.addChildNode(orderedNode);
			}
			// True tells the caller that the tree was changed and must be written back.
			return true;
		} catch (PartyManagerException e) {
			// Only the party lookup failure is caught here, and it is logged without a stack
			// trace; other exceptions reach the caller.
			logger.error("Unable to order collaboration nodes for receiver party id " + receiverPartyId);
			return false;
		}
	}
	
	/**
	 * Order the collaboration nodes under the receivers delivery criteria
	 * and update the collaboration tree if the order changed.
	 * 
	 * @param  receiverPartyId   Party ID of the receiver.
	 */
	public static void orderCollaborationNodes(String receiverPartyId) {
		// Wrapper that owns the checkout for the two-argument overload.
		CollaborationNode root = CollaborationManager.getInstance().getCollaborationTreeForUpdate();
		try {
			boolean orderingPerformed = orderCollaborationNodes(root, receiverPartyId);
			if (orderingPerformed) {
				// The tree is written only when the order actually changed; otherwise it is just
				// released.
				CollaborationManager.getInstance().updateCollaborationTree(root);
			} else {
				CollaborationManager.getInstance().releaseCollaborationTree(root);
			}
		} catch (Exception e) {
			// Exceptions that escape the two-argument overload end up here, where the checkout is
			// released and the exception is logged.
			CollaborationManager.getInstance().releaseCollaborationTree(root);
			logger.warn ("Exception thrown by orderCollaborationNodes ", e);
		}
	}

	/**
	 * <p>Reduces the possible nodes based on certain logical operators.
	 * Operands that normalize to null are removed, logical operators without
	 * operands become null and logical operators with a single operand are
	 * collapsed to that operand.  Incomplete compare operators become null,
	 * complete ones are copied.
	 * 
	 * @param aCriteria selection criteria to normalize.
	 * 
	 * @return  The normalized criteria, or null if nothing remains.
	 */
	public static SelectionCriteria normalizeSelectionCriteria(SelectionCriteria aCriteria) {
		// Any type other than a logical or compare operator is returned as the same instance,
		// without a copy.
		SelectionCriteria criteria = aCriteria;
		if (aCriteria == null) {
			return null;
		}
		if (aCriteria instanceof LogicalOperator) {
			LogicalOperator logicalOperator = (LogicalOperator) aCriteria;
			// Builds a fresh operator with the same conjunctor, so the input tree is never
			// modified.
			criteria = new LogicalOperator(logicalOperator.getConjunctor());
			for(int i = 0; i < logicalOperator.getOperandCount(); i++) {
				SelectionCriteria subCriteria = logicalOperator.getOperand(i);
				// Recurses depth-first, so nested operators are pruned before their parent counts
				// its operands.
				subCriteria = normalizeSelectionCriteria(subCriteria);
				if (subCriteria != null) {
					((LogicalOperator) criteria).addOperand(subCriteria);
				}
			}
			// Example: AND(compare x = blank, compare y = "1") keeps one operand, so the copied y
			// comparison itself is returned without the AND wrapper.
			if (((LogicalOperator) criteria).getOperandCount() == 0) {
				criteria = null;
			} else if (((LogicalOperator) criteria).getOperandCount() == 1) {
				criteria = ((LogicalOperator) criteria).getOperand(0);
			}
		} else if (aCriteria instanceof CompareOperator) {
			CompareOperator compareOperator = (CompareOperator) aCriteria;
			// Operand A is assumed to be a MetadataOperand and operand B a ValueOperand, matching
			// how receiver nodes build their comparison.
			if (compareOperator.getOperandA() == null ||
				compareOperator.getOperandB() == null ||
				StringUtil.isNullEmptyOrBlank(((MetadataOperand) compareOperator.getOperandA()).getMetadataName()) ||
				StringUtil.isNullEmptyOrBlank(((ValueOperand) compareOperator.getOperandB()).getValue())) {
				criteria = null;
			} else {
				// Complete comparisons are copied, so the result shares no operator objects with
				// the input.
				criteria = (SelectionCriteria) aCriteria.copy();
			}
		}
		return criteria;
	}

	/**
	 * Returns a deep copy of this instance of IntegrationDeliveryCriteria.
	 * @return Object  The copied instance.
	 */
	public Object copy() {
		// Built with the no-arg constructor, so copying never touches the collaboration tree.
		Object theCopy = new IntegrationDeliveryCriteria();
		this.copyInto(theCopy);
		return theCopy;
	}

	/**
	 * Copies the state of this criteria into the target criteria.
	 * @param destination  The target criteria.
	 */
	public void copyInto(Object destination) {
		// A null destination is silently ignored.
		if(destination==null) {
			//Nowhere to copy into.
		  return;
		}
		// Only the protocol ID, owner and criteria are copied; the copy keeps jpaId 0 and version
		// 0.
		IntegrationDeliveryCriteria theCopy = (IntegrationDeliveryCriteria)destination;
		pcSetbusinessProtocolId(theCopy, pcGetbusinessProtocolId(this));
		// The owning delivery reference is shared, not copied.
		pcSetowningIntegrationDelivery(theCopy, pcGetowningIntegrationDelivery(this));
		// With no source criteria, the destination keeps whatever criteria it already had.
		if (pcGetcriteria(this) != null) {
			pcSetcriteria(theCopy, (SelectionCriteria)pcGetcriteria(this).copy());
		}
	}

	// field names
	private static String pcFieldNames[] = {
			"businessProtocolId", "criteria", "jpaId", "jpaVersion", "owningIntegrationDelivery"
	};

	// Offset added to every managed field index; it stays 0 because pcPCSuperclass is never
	// assigned. For example, jpaId has index 0 + 2.
	private static int pcInheritedFieldCount;
	// Left null and passed to the registry as this class's persistent superclass.
	private static Class pcPCSuperclass;

	// Parallel to pcFieldNames: the entry at each position is the type of the field of the same
	// position.
	private static final Class pcFieldTypes[];

	// Per-field flags, also parallel to pcFieldNames and handed to the registry unchanged.
	private static final byte pcFieldFlags[];	
	
	// Set once the version is assigned while unmanaged or replaced by the state manager;
	// pcIsDetached reads it.
	protected transient boolean pcVersionInit;
	// Null while the instance is unmanaged; every pc accessor then falls back to direct field
	// access.
	protected transient StateManager pcStateManager;
	// Opaque detached state that OpenJPA sets and reads through the accessors at the end of the
	// class.
	private transient Object pcDetachedState;
	// Lazily filled by classForName; the same caching pattern is used for the class references
	// below.
	static Class stringClass;
	
	static Class selectionCriteriaClass;
	static Class integrationDeliveryClass;
	static Class integrationDeliveryCriteriaClass;

	// The enhancement contract version this class reports to OpenJPA.
	public int pcGetEnhancementContractVersion()
	{
		return 2;
	}


	 static  {
	        // Static initializers run in textual order, so the types and flags exist before the
	        // registration block uses them.
	        pcFieldTypes = (new Class[] {
	        		stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")),
					selectionCriteriaClass != null ? selectionCriteriaClass : (selectionCriteriaClass = classForName("com.elronor.collaboration.rules.SelectionCriteria")), Long.TYPE, Integer.TYPE, 
	            integrationDeliveryClass != null ? integrationDeliveryClass : (integrationDeliveryClass = classForName("com.elronor.collaboration.transport.IntegrationDelivery"))
	        });
	    }

	    static  {
	        // One flag per field, in pcFieldNames order.
	        pcFieldFlags = (new byte[] {
	            26, 21, 26, 21, 21
	        });
	    }

	    static 
	    {
	        // Registers field metadata and a prototype instance whose pcNewInstance methods
	        // OpenJPA calls to create managed instances.
	        PCRegistry.register(integrationDeliveryCriteriaClass != null ? integrationDeliveryCriteriaClass : (integrationDeliveryCriteriaClass = classForName("com.elronor.collaboration.transport.IntegrationDeliveryCriteria")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "IntegrationDeliveryCriteria", new IntegrationDeliveryCriteria());
	    }
	   
	   private static Class classForName(String s)
	    {
	        try
	        {
	            // Wraps ClassNotFoundException in NoClassDefFoundError, so an absent class fails
	            // class initialization.
	            return Class.forName(s);
	        }
	        catch(ClassNotFoundException classnotfoundexception)
	        {
	            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
	        }
	    }

	    protected void pcClearFields()
	    {
	        // Resets every managed field to its default; pcVersionInit is not touched.
	        jpaId = 0L;
	        jpaVersion = 0;
	        businessProtocolId = null;
	        criteria = null;
	        owningIntegrationDelivery = null;
	    }

	    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear)
	    {
	    	// The local name shadows the criteria field. The state manager is assigned directly,
	    	// and the key is then taken from the LongId object ID.
	    	IntegrationDeliveryCriteria criteria = new IntegrationDeliveryCriteria();
	        if(clear)
	        	criteria.pcClearFields();
	        criteria.pcStateManager = sm;
	        criteria.pcCopyKeyFieldsFromObjectId(oid);
	        return criteria;
	    }

	    // Same as the three-argument overload, but leaves jpaId for the state manager to fill.
	    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
	    {
	    	IntegrationDeliveryCriteria criteria = new IntegrationDeliveryCriteria();
	        if(clear)
	        	criteria.pcClearFields();
	        criteria.pcStateManager = sm;
	        return criteria;
	    }

	    protected static int pcGetManagedFieldCount()
	    {
	        // Must equal the length of pcFieldNames; field indexes 0 to 4 rely on it.
	        return 5;
	    }

	 
	    public void pcReplaceField(int index)
	    {
	        // Indexes are absolute; the inherited offset is subtracted, and anything outside 0 to
	        // 4 throws IllegalArgumentException.
	        int i = index - pcInheritedFieldCount;
	        if(i < 0)
	            throw new IllegalArgumentException();
	        switch(i)
	        {
	        case 0: // '\0'
	            // Replacing pulls the value from the state manager into the field, for example
	            // when loading.
	            businessProtocolId = pcStateManager.replaceStringField(this, index); 
	            return;

	        case 1: // '\001'
	        	criteria =  (SelectionCriteria)pcStateManager.replaceObjectField(this, index);
	            return;

	        case 2: // '\002'
	        	jpaId = pcStateManager.replaceLongField(this, index);
	            return;

	        case 3: // '\003'
	        	jpaVersion = pcStateManager.replaceIntField(this, index);
	        	// Marks the version as known so pcIsDetached can answer without a state manager.
	        	pcVersionInit = true;
	        	return;

	        case 4: // '\004'
	        	owningIntegrationDelivery = (IntegrationDelivery)pcStateManager.replaceObjectField(this, index);
	        	return;
	        }
	        throw new IllegalArgumentException();
	    }

	    public void pcReplaceFields(int fields[])
	    {
	        // Applies pcReplaceField once per listed index, in array order.
	        for(int i = 0; i < fields.length; i++)
	            pcReplaceField(fields[i]);

	    }

	    public void pcProvideField(int index)
	    {
	        // Providing is the reverse of replacing: the current field value is pushed to the
	        // state manager.
	        int i = index - pcInheritedFieldCount;
	        if(i < 0)
	            throw new IllegalArgumentException();
	        switch(i)
	        {
	        case 0: // '\0'
	            pcStateManager.providedStringField(this, index, businessProtocolId);
	            return;

	        case 1: // '\001'
	            pcStateManager.providedObjectField(this, index, criteria);        
	            return;

	        case 2: // '\002'
	            pcStateManager.providedLongField(this, index, jpaId); 
	            return;

	        case 3: // '\003'
	        	 pcStateManager.providedIntField(this, index, jpaVersion);
	            return;

	        case 4: // '\004'
	        	pcStateManager.providedObjectField(this, index, owningIntegrationDelivery);
	            return;
	        }
	        throw new IllegalArgumentException();
	    }

	    public void pcProvideFields(int fields[])
	    {
	        // Applies pcProvideField once per listed index, in array order.
	        for(int i = 0; i < fields.length; i++)
	            pcProvideField(fields[i]);

	    }

	   
	    protected void pcCopyField(IntegrationDeliveryCriteria source, int index)
	    {
	        // Copies straight from the source's field without going through its state manager.
	        int i = index - pcInheritedFieldCount;
	        if(i < 0)
	            throw new IllegalArgumentException();
	        switch(i)
	        {
	        case 0: // '\0'
	        	 businessProtocolId =  source.businessProtocolId; 
	            return;

	        case 1: // '\001'
	        	criteria = source.criteria;
	            return;

	        case 2: // '\002'
	        	jpaId = source.jpaId;
	            return;

	        case 3: // '\003'
	        	jpaVersion = source.jpaVersion;
	            return;

	        case 4: // '\004'
	        	owningIntegrationDelivery = source.owningIntegrationDelivery;
	            return;
	        }
	        throw new IllegalArgumentException();
	    }

	    public void pcCopyFields(Object obj, int fields[])
	    {
		  	// Both instances must share the same state manager; a mismatch throws
		  	// IllegalArgumentException, and two unmanaged instances throw IllegalStateException.
		  	IntegrationDeliveryCriteria integrationDeliveryCriteria = (IntegrationDeliveryCriteria)obj;
	        if(integrationDeliveryCriteria.pcStateManager != pcStateManager)
	            throw new IllegalArgumentException();
	        if(pcStateManager == null)
	        {
	            throw new IllegalStateException();
	        } else
	        {
	            for(int i = 0; i < fields.length; i++)
	                pcCopyField(integrationDeliveryCriteria, fields[i]);

	            return;
	        }
	    }

	    public Object pcGetGenericContext()
	    {
	        // Unmanaged instances have no context and answer null.
	        if(pcStateManager == null)
	            return null;
	        else
	            return pcStateManager.getGenericContext();
	    }


	    public Object pcFetchObjectId()
	    {
	        // Null when unmanaged, even after jpaId has been set.
	        if(pcStateManager == null)
	            return null;
	        else
	            return pcStateManager.fetchObjectId();
	    }

	   
	    public boolean pcIsDeleted()
	    {
	        // Each lifecycle query below answers false when no state manager is attached.
	        if(pcStateManager == null)
	            return false;
	        else
	            return pcStateManager.isDeleted();
	    }

	    public boolean pcIsDirty()
	    {
	        if(pcStateManager == null)
	            return false;
	        StateManager pcStateManager = this.pcStateManager;
	        // The redefinition dirty check runs before the state manager's flag is read.
	        RedefinitionHelper.dirtyCheck(pcStateManager);
	        return pcStateManager.isDirty();
	    }

	    public boolean pcIsNew()
	    {
	        if(pcStateManager == null)
	            return false;
	        else
	            return pcStateManager.isNew();
	    }

	    public boolean pcIsPersistent()
	    {
	        if(pcStateManager == null)
	            return false;
	        else
	            return pcStateManager.isPersistent();
	    }

	    public boolean pcIsTransactional()
	    {
	        if(pcStateManager == null)
	            return false;
	        else
	            return pcStateManager.isTransactional();
	    }

	    public boolean pcSerializing()
	    {
	        if(pcStateManager == null)
	            return false;
	        else
	            return pcStateManager.serializing();
	    }

	    public void pcDirty(String fieldName)
	    {
	        if(pcStateManager == null)
	        {
	            return;
	        } else
	        {
	            // Dirty marks on unmanaged instances are dropped.
	            pcStateManager.dirty(fieldName);
	            return;
	        }
	    }


	    public StateManager pcGetStateManager()
	    {
	        return pcStateManager;
	    }

	
	    public Object pcGetVersion()
	    {
	        if(pcStateManager == null)
	        {
	        	// Unmanaged instances report their own field value, boxed.
	        	return (new Integer(jpaVersion));
	        } else
	        {
		            return pcStateManager.getVersion();
	        }
	    }


	    public synchronized void pcReplaceStateManager(StateManager sm)
	        throws SecurityException
	    {
	        // An attached state manager chooses its replacement; otherwise the new one is taken
	        // directly.
	        if(pcStateManager != null)
	            pcStateManager = pcStateManager.replaceStateManager(sm);
	        else
	            pcStateManager = sm;
	    }

	    public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object oid)
	    {
	        // Both key-to-object-ID copies are unsupported and throw InternalException.
	        throw new InternalException();
	    }

	    public void pcCopyKeyFieldsToObjectId(Object oid)
	    {
	        throw new InternalException();
	    }

	    public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object obj)
	    {
	        LongId oid = (LongId)obj;
	        // Stores the LongId value into the jpaId slot, at inherited offset plus 2.
	        consumer.storeLongField(pcInheritedFieldCount + 2, oid.getId());
	    }

	    public void pcCopyKeyFieldsFromObjectId(Object obj)
	    {
	    	LongId oid = (LongId)obj;
	        // Writes the field directly; the object ID must be a LongId or a ClassCastException
	        // results.
	        jpaId = oid.getId();
	    }

	    public Object pcNewObjectIdInstance(Object oid)
	    {
	        // oid is taken as the String form of the id.
	        return new LongId(integrationDeliveryCriteriaClass != null ? integrationDeliveryCriteriaClass : (integrationDeliveryCriteriaClass = classForName("com.elronor.collaboration.transport.IntegrationDeliveryCriteria")), (String)oid);
	    }

	    public Object pcNewObjectIdInstance()
	    {
	        // Built from the current jpaId, which is 0 before the row is saved.
	        return new LongId(integrationDeliveryCriteriaClass != null ? integrationDeliveryCriteriaClass : (integrationDeliveryCriteriaClass = classForName("com.elronor.collaboration.transport.IntegrationDeliveryCriteria")), jpaId);
	    }

	    private static final String pcGetbusinessProtocolId(IntegrationDeliveryCriteria instance)
	    {
	    	// Getter pattern: with a state manager, accessingField is called first so a lazily
	    	// fetched field is loaded before it is returned.
	    	if(instance.pcStateManager == null)
	    		return instance.businessProtocolId;
	        instance.pcStateManager.accessingField(pcInheritedFieldCount + 0);
	        return instance.businessProtocolId;
	    }

	    private static final void pcSetbusinessProtocolId(IntegrationDeliveryCriteria instance, String val)
	    {
	        // Setter pattern: when managed, the old and new values go to the state manager instead
	        // of being assigned directly.
	        if(instance.pcStateManager == null)
	        	instance.businessProtocolId = val;
	        else
	        	instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 0, instance.businessProtocolId, val, 0);
	    }

	 
	    private static final SelectionCriteria pcGetcriteria(IntegrationDeliveryCriteria instance)
	    {
	    	if(instance.pcStateManager == null)
	    		return instance.criteria;
	        // Criteria is lazily fetched, so this access may trigger a load.
	        instance.pcStateManager.accessingField(pcInheritedFieldCount + 1);
	        return instance.criteria;
	    }

	    private static final void pcSetcriteria(IntegrationDeliveryCriteria instance, SelectionCriteria selectioncriteria)
	    {
	        // The managed path lets OpenJPA track the change to this dependent relation.
	        if(instance.pcStateManager == null)
	        	instance.criteria = selectioncriteria;
	        else
	        	instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 1, instance.criteria, selectioncriteria, 0);
	    }

	    private static final long pcGetjpaId(IntegrationDeliveryCriteria instance)
	    {
	    	if(instance.pcStateManager == null)
	    		return instance.jpaId;
	        // Same accessor pattern as the other getters, for the primary key slot.
	        instance.pcStateManager.accessingField(pcInheritedFieldCount + 2);
	        return instance.jpaId;
	    }
   
	    private static final void pcSetjpaId(IntegrationDeliveryCriteria instance, long val)
	    {
	        // Same setter pattern as the others, for the primary key slot.
	        if(instance.pcStateManager == null)
	        	instance.jpaId = val;
	        else
	        	instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 2, instance.jpaId, val, 0);
	    }

	    private static final int pcGetjpaVersion(IntegrationDeliveryCriteria instance)
	    {
	    	if(instance.pcStateManager == null)
	    		return instance.jpaVersion;
	        // Same accessor pattern, for the version slot.
	        instance.pcStateManager.accessingField(pcInheritedFieldCount + 3);
	        return instance.jpaVersion;
	    }

	   
	    private static final void pcSetjpaVersion(IntegrationDeliveryCriteria instance, int val)
	    {
	        if(instance.pcStateManager == null)
	        {
	        	instance.jpaVersion = val;
	        	// The unmanaged path also records that the version is now known, which
	        	// pcIsDetached reads.
	        	instance.pcVersionInit = true;
	        } else
	        {
	        	instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 3, instance.jpaVersion, val, 0);
	        }
	    }

	   
	    private static final IntegrationDelivery pcGetowningIntegrationDelivery(IntegrationDeliveryCriteria instance)
	    {
	    	if(instance.pcStateManager == null)
	    		return instance.owningIntegrationDelivery;
	        // The owner is lazily fetched; isEnabled and the tree placement both read it through
	        // here.
	        instance.pcStateManager.accessingField(pcInheritedFieldCount + 4);
	        return instance.owningIntegrationDelivery;
	    }

	  
	    private static final void pcSetowningIntegrationDelivery(IntegrationDeliveryCriteria instance, IntegrationDelivery integrationdelivery)
	    {
	        // copyInto shares the owner reference through this setter.
	        if(instance.pcStateManager == null)
	        	instance.owningIntegrationDelivery = integrationdelivery;
	        else
	        	instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 4, instance.owningIntegrationDelivery, integrationdelivery, 0);
	    }
	    
	    public Boolean pcIsDetached()
	    {
	        // A managed instance defers to its state manager.
	        if(pcStateManager != null)  
	        {
	        	if (pcStateManager.isDetached()) {
	        		return Boolean.TRUE;
	        	} else {
	        		return Boolean.FALSE;
	        	}
	        }
	        // Any detached state other than DESERIALIZED proves the instance was detached.
	        if(pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) 
	        {
	            return Boolean.TRUE;
	        }
	        // A nonzero version means the instance was loaded before, so it counts as detached.
	        if(jpaVersion != 0 ) 
	        {
	            return Boolean.TRUE;
	        }
	        if(pcVersionInit) 
	        {
	            return Boolean.TRUE;
	        } else 
	        {
	            // Null means the state cannot be told; a fresh copy() result, with version 0, no
	            // version flag and no detached state, gets this answer.
	            return null;
	        }
	    }
	    
	    public Object pcGetDetachedState()
	    {
	        // Returns whatever OpenJPA last stored; no value is computed here.
	        return pcDetachedState;
	    }
	    public void pcSetDetachedState(Object obj)
	    {
	        // Written by OpenJPA; pcIsDetached reads it back through pcGetDetachedState.
	        pcDetachedState = obj;
	    }


}
