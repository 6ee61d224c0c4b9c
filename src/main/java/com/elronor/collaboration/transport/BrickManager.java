/*
 * Looks up Brick and BrickController entities through the current EntityManager obtained from
 * PersistenceUtil. Each method either resolves a DataStoreIdentity with find, or builds a
 * LegacyQuery on the entity class and narrows it with appendEQ and appendAnd before executing it.
 * Any exception is wrapped in a BrickException that keeps the original cause. The String-id
 * overloads parse the id and delegate to the DataStoreIdentity overloads, and no state is kept
 * between calls.
 */
package com.elronor.collaboration.transport;

import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;

public class BrickManager {
	
	/**
	 * A null id returns null without touching the EntityManager; any failure from find is rethrown
	 * as BrickException with the id in the message.
	 */
	public static Brick getBrickById (DataStoreIdentity<Brick> oid) throws BrickException {
		try {
			return (oid == null) ? null : oid.find(PersistenceUtil.currentEntityManager());
		} catch (Exception e) {
			throw new BrickException("Error retrieveing brick, id=" + oid, e);
		}
	}

	public static Brick getBrickById (String idString) throws BrickException {
		if (idString == null) {
			return null;
		}
		try {
			// A null string has already returned null. A non-numeric string such as "abc" makes
			// parseLong throw NumberFormatException, which the catch turns into a BrickException.
			// A BrickException from the delegated lookup is also caught there and wrapped a second
			// time.
			Long id = Long.parseLong(idString);
			return getBrickById(new DataStoreIdentity<Brick>(id, Brick.class));
		} catch (Exception ex) {
			throw new BrickException("Error retrieving brick for ID " + idString, ex);
		}
	}

	
	public static List<Brick> getBricks() throws BrickException {
		try {
			EntityManager dsm = PersistenceUtil.currentEntityManager();
			LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, Brick.class);
			// The query has no conditions, so it returns every persisted Brick.
			return (List<Brick>)query.execute();
			
		} catch (Exception e) {
			throw new BrickException("Error getting list of all bricks", e);
			
		}
	}
	
	public static List<Brick> getX25EnabledBricks() throws BrickException {
		try {
			EntityManager dsm = PersistenceUtil.currentEntityManager();
			LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, Brick.class);
			// The string names the Brick property compared against true, so only bricks with
			// x25Enabled set are returned.
			query.appendEQ("x25Enabled", true);
			return (List<Brick>)query.execute();
			
		} catch (Exception e) {
			throw new BrickException("Error getting list of all bricks", e);
			
		}
	}
	
	public static List<Brick> getIsdnEnabledBricks() throws BrickException {
		try {
			EntityManager dsm = PersistenceUtil.currentEntityManager();
			LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, Brick.class);
			query.appendEQ("isdnEnabled", true);
			return (List<Brick>)query.execute();
			
		} catch (Exception e) {
			throw new BrickException("Error getting list of all bricks", e);
			
		}
	}
	
	public static List<String> getBrickHosts() throws BrickException {
		try {
			EntityManager dsm = PersistenceUtil.currentEntityManager();
			LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, Brick.class);
			List<String> hosts = new ArrayList<String>();
			// Adds one host per brick in query order, so duplicate hosts and null hosts from
			// getHost stay in the list.
			for (Brick brick : (List<Brick>)query.execute()) {
				hosts.add(brick.getHost());
			}
			return hosts;
		} catch (Exception e) {
			throw new BrickException("Error getting list of all bricks", e);
			
		}
	}
	
	public static Brick getBrickByHostName(String hostName) throws BrickException {
		try {
			EntityManager dsm = PersistenceUtil.currentEntityManager();
			LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, Brick.class);
			query.appendEQ("host", hostName);
			// Uses findFirst here, whereas getControllerForBrick uses findOnly.
			return (Brick)query.findFirst();
		} catch (Exception e) {
			throw new BrickException("Error getting list of all bricks", e);
			
		}
	}
	
	public static BrickController getControllerById (DataStoreIdentity<BrickController> oid) throws BrickException {
		try {
			return ((oid == null) ? null : oid.find(PersistenceUtil.currentEntityManager()));
		} catch (Exception e) {
			throw new BrickException("Error retrieving controller, id=" + oid, e);
		}
	}

	public static BrickController getControllerById (String idString) throws BrickException {
		if (idString == null) {
			return null;
		}
		try {
			// Same flow as the Brick overload: null returns null and a parse failure becomes a
			// BrickException.
			Long id = Long.parseLong(idString);
			return getControllerById(new DataStoreIdentity<BrickController>(id, BrickController.class));
		} catch (Exception ex) {
			throw new BrickException("Error retrieving brick for ID " + idString, ex);
		}
	}
	
	
	public static List<BrickController> getControllers() throws BrickException {
		try {
			EntityManager dsm = PersistenceUtil.currentEntityManager();
			LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, BrickController.class);
			return query.execute();
			
		} catch (Exception e) {
			throw new BrickException("Error getting list of all controllers", e);
			
		}
	}
	
	
	public static List<BrickController> getControllersForBrick(Brick brick) throws BrickException {
		try {
			EntityManager dsm = PersistenceUtil.currentEntityManager();
			LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, BrickController.class);
			query.appendEQ("brick", brick);
			List<BrickController> result = query.execute();
			// Sorts the result list in place by the natural ordering of BrickController. If that
			// list cannot be modified, the UnsupportedOperationException is wrapped in a
			// BrickException like any other failure.
			Collections.sort(result);
			return result;
		} catch (Exception ex) {
			throw new BrickException("Error getting the list of controllers for brick " + brick, ex);
		}
	}
	
	public static BrickController getControllerForBrick(Brick brick, int index) throws BrickException {
		try {
			EntityManager dsm = PersistenceUtil.currentEntityManager();
			LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, BrickController.class);
			query.appendEQ("brick", brick);
			// Joins the two equality conditions, so a controller must match both the brick and the
			// controllerIndex.
			query.appendAnd();
			query.appendEQ("controllerIndex", index);
			return (BrickController)query.findOnly();
		} catch (Exception ex) {
			throw new BrickException("Error getting the list of controllers for brick " + brick, ex);
		}
	}
}
