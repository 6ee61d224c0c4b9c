package com.elronor.collaboration;

import com.dalrolia.haboob.util.CollectionUtil;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * This API provides a convenient way for accessing the various attributes
 * that are used to annotate the Collaboration data model.
 */
public class AttributesApi {
	private static final Logger logger = Logger.getLogger(AttributesApi.class);
	
	/**
	 * Since all members in this class are static, a private constructor will prevent the creation
	 * of instances.
	 */
	private AttributesApi(){}
	
	/**
	 * Returns all of the global attributes present in the system. Upon return, the global
	 * attributes are sorted by name.
	 * 
	 * @return a {@link Collection} of {@link GlobalAttribute} entities
	 */
	public static Collection<GlobalAttribute> getAllGlobalAttributes() {
		logger.debug("Retrieving all global attributes");
		EntityManager entityManager = PersistenceUtil.currentEntityManager();
		LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, GlobalAttribute.class);
		query.appendAscendingOrder("name");
		// Rows come back sorted by name in ascending order.
		Collection<GlobalAttribute> globalAttributes = CollectionUtil.asCheckedCollection(query.execute());
		logger.debug(String.format("Retrieved %d global attributes", globalAttributes.size()));
		return globalAttributes;
	}
	
	/**
	 * <p>Obtains all of the global attributes of the given type whose name does not match the
	 * label of any of the <code>AbstractAttribute</code> instances in the
	 * <code>excludedAbstractAttributes</code> collection.
	 * 
	 * <p>The results will be sorted by global attribute name.
	 * 
	 * @param type the type of global attribute to include from among the results, such as
	 *        <bold>DocumentProfileAttribute</bold>
	 * @param excludedAbstractAttributes the {@link Collection} of {@link AbstractAttribute} instances
	 *        whose labels must not appear among the names in the returned result.
	 * 
	 * @return a {@link Collection} of {@link GlobalAttribute} instances that are of the specified <code>type</code>
	 *         and whose names do not correspond to the labels of any of the <code>AbstractAttribute</code> instances
	 *         in the <code>excludedAbstractAttributes</code> collection, sorted in ascending order by name.
	 */
	public static Collection<GlobalAttribute> getGlobalAttributesByTypeExcluding(
			String type,
			Collection<? extends AbstractAttribute> excludedAbstractAttributes) {

		if (type == null) {
			throw new IllegalArgumentException("The type may not be null");
		}
		
		if (excludedAbstractAttributes == null) {
			throw new IllegalArgumentException("The excluded attributes collection may not be null");
		}
		
		// We are actually interested in the labels only
		Collection<String> excludedNames = new ArrayList<String>(excludedAbstractAttributes.size());
		for (AbstractAttribute abstractAttribute : excludedAbstractAttributes) {
			excludedNames.add(abstractAttribute.getLabel());
		}
		
		logger.debug(
				String.format(
						"Retrieving all attributes of type %s except those named: %s",  
						type, Arrays.toString(excludedNames.toArray(new String[excludedNames.size()])))
		);
		
		EntityManager entityManager = PersistenceUtil.currentEntityManager();
		LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, GlobalAttribute.class);
		// Only attributes of the given type are returned, sorted by name.
		query.appendAscendingOrder("name");
		query.appendEQ("type", type);
		
		// Each excluded label adds one "and name not equal" term. An empty exclusion collection
		// therefore returns every attribute of the type, and a duplicate label only repeats a
		// term.
		for (String excludedName : excludedNames) {
			query.appendAnd().appendNE("name", excludedName);
		}
		
		Collection<GlobalAttribute> results = CollectionUtil.asCheckedCollection(query.execute());
		logger.debug(String.format("Retrieved %d attributes", results.size()));
		return results;		
	}
	
	/**
	 * Finds the global attribute with the given type and name. Null arguments are rejected, and
	 * null is returned when nothing matches.
	 */
	public static GlobalAttribute getGlobalAttributeByTypeAndName(
			String type,
			String name) {
		
		if (type == null) {
			throw new IllegalArgumentException("The type may not be null");
		}
		
		if (name == null) {
			throw new IllegalArgumentException("The name may not be null");
		}
		
		logger.debug(
				String.format(
						"Retrieving the global attribute of type %s and name %s",
						type, name)
		);
		
		EntityManager entityManager = PersistenceUtil.currentEntityManager();
		
		LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, GlobalAttribute.class);
		query.appendEQ("type", type);
		query.appendAnd();
		query.appendEQ("name", name);
		
		GlobalAttribute globalAttribute = (GlobalAttribute) query.findOnly();
		
		// A missing attribute is only logged, so callers must handle a null result.
		if (globalAttribute == null) {
			logger.debug("Attribute not found");
		}
		
		return globalAttribute;
	}
	
	/**
	 * Returns the {@link AbstractAttribute} subtype associated with the given global attribute
	 * type.
	 * 
	 * @param globalAttributeType the type of the global attribute
	 * @return the matching {@link AbstractAttribute} subtype
	 * @throws IllegalArgumentException if the type is unrecognized
	 */
	public static Class<? extends AbstractAttribute> getAbstractAttributeClass(String globalAttributeType) {
		// This matches on the simple class name, so the stored type must be exactly
		// "DocumentProfileAttribute" or "MessagingProfileAttribute", case included. A null type
		// falls through to the exception.
		if (DocumentProfileAttribute.class.getSimpleName().equals(globalAttributeType)) {
			return DocumentProfileAttribute.class;
		}
		else if (MessagingProfileAttribute.class.getSimpleName().equals(globalAttributeType)) {
			return MessagingProfileAttribute.class;
		}
		else {
			throw new IllegalArgumentException("Unrecognized global attribute type: " + globalAttributeType);
		}
	}
	
	/**
	 * <p>Deletes the {@link GlobalAttribute} represented by the given object identifier as well as
	 * all of the {@link AbstractAttribute} entities that reference it. The work is done in a single
	 * transaction, which is rolled back if it has not been committed.
	 * 
	 * @param globalAttributeOid the object identifier of the global attribute to delete
	 */
	public static void deleteGlobalAttributeAndItsDependencies(long globalAttributeOid) {
		logger.debug(
				String.format(
						"Deleting global attribute %d and its dependencies", globalAttributeOid)
		);
		
		EntityManager entityManager = PersistenceUtil.currentEntityManager();
		
		try {
			logger.debug("Beginning data store transaction");
			entityManager.getTransaction().begin();
			
			logger.debug("Retrieving global attribute with id: " + globalAttributeOid);
			// The lookup runs inside the transaction, so the attribute and its dependents are
			// removed in one unit of work.
			GlobalAttribute globalAttribute = entityManager.find(GlobalAttribute.class, globalAttributeOid);
			
			if (globalAttribute == null) {
				// Throwing here still passes through the finally block, which rolls back the
				// transaction that was already begun.
				throw new IllegalArgumentException("There is no global attribute with id: " + globalAttributeOid);
			}
			else {
				logger.debug(
						String.format(
								"Retrieving abstract attributes for global attribute with type %s and name %s",
								globalAttribute.getType(), globalAttribute.getName())
				);
				
				// An unrecognised stored type throws before anything is removed, leaving the
				// global attribute and its dependents untouched.
				Class<? extends AbstractAttribute> abstractAttributeClass = getAbstractAttributeClass(globalAttribute.getType());
				
				LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, abstractAttributeClass);
				// Dependents are found by a label equal to the global attribute's name, limited to
				// the subtype that matches its type.
				query.appendEQ("label", globalAttribute.getName());
				
				Collection<AbstractAttribute> abstractAttributes = CollectionUtil.asCheckedCollection(query.execute());
				logger.debug(String.format("Found %d abstract attributes", abstractAttributes.size()));
				
				for (AbstractAttribute abstractAttribute : abstractAttributes) {
					logger.debug(
							String.format(
									"Removing abstract attribute with label=%s and value=%s from its owning entity",
									abstractAttribute.getLabel(), abstractAttribute.getValue())
					);
					
					logger.debug("Deleting the abstract attribute");
					// Dependent attributes are removed before the global attribute, so none still
					// references it when it is deleted.
					entityManager.remove(abstractAttribute);
				}
				
				logger.debug("Sending update to Integrator");
				
				logger.debug("Deleting the global attribute itself");
				entityManager.remove(globalAttribute);
				
				logger.debug("Committing transaction");
				// Commit is the last step. Any exception before it leaves the transaction active
				// for the finally block to roll back.
				entityManager.getTransaction().commit();
			}
		}
		catch (RuntimeException ex) {
			logger.error("Failed to delete global attribute and its dependencies", ex);
			// The exception is logged and rethrown unchanged, and the rollback in the finally
			// block still runs.
			throw ex;
		}
		finally {
			// After a successful commit the transaction is no longer active, so rollback happens
			// only on the failure paths.
			if (entityManager.getTransaction().isActive()) {
				logger.debug("Rolling back the transaction");
				entityManager.getTransaction().rollback();
			}
		}
	}
}
