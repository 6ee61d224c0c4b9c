/*
 * Reads and writes the cluster's node definitions through plain JDBC, on a connection taken from
 * an entity manager created for each call. Every read goes through select, which builds a
 * name-sorted set of NodeDefinition values; every change goes through update, which commits or
 * rolls back and returns the row count. The name methods reduce those sets to sorted names,
 * createNodeDefinition finds a free name before inserting, and delete and setStarted turn a zero
 * row count into NodeDefinitionException.
 */
package com.dalrolia.cluster.management;

import com.dalrolia.haboob.util.DBUtil;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Reads and writes the node definitions of the cluster, kept in the NodeDefinitions table
 * (NodeName, HostName, Type, Started).
 */
public class NodeDefinitionManager {

	private static final Logger logger = Logger.getLogger(NodeDefinitionManager.class);

	/**
	 * The filtered reads append a WHERE clause with one placeholder, which select binds.
	 */
	private static final String SELECT = "SELECT NodeName, HostName, Type, Started FROM NodeDefinitions";

	private static final NodeDefinitionManager instance = new NodeDefinitionManager();

	public static NodeDefinitionManager getInstance() {
		return instance;
	}

	private NodeDefinitionManager() {
	}

	public Set<NodeDefinition> getAll() throws SQLException {
		return select(SELECT, null);
	}

	public Set<NodeDefinition> getByType(String type) throws SQLException {
		return select(SELECT + " WHERE Type = ?", type);
	}

	public Set<NodeDefinition> getByHost(String hostName) throws SQLException {
		return select(SELECT + " WHERE HostName = ?", hostName);
	}

	/**
	 * The definition of the named node, or null when there is none.
	 */
	public NodeDefinition getByName(String name) throws SQLException, NodeDefinitionException {
		// Rejected here because select binds no parameter for a null value and would run the query
		// with its placeholder unbound.
		if (name == null) {
			throw new NodeDefinitionException("No node name given");
		}
		Set<NodeDefinition> result = select(SELECT + " WHERE NodeName = ?", name);
		// The set is keyed by name, so at most one definition per name is held and returned.
		return result.isEmpty() ? null : result.iterator().next();
	}

	public Set<String> getNames() throws SQLException {
		return names(getAll());
	}

	public Set<String> getNamesByType(String type) throws SQLException {
		return names(getByType(type));
	}

	public Set<String> getNamesByHost(String hostName) throws SQLException {
		return names(getByHost(hostName));
	}

	/**
	 * Defines a new stopped node of the type on the host, named after both, and a number when the
	 * host has such a node already.
	 */
	public synchronized NodeDefinition createNodeDefinition(String hostName, String type) throws SQLException {
		// Synchronized so that two calls in this VM can't both see the same name as free between
		// this read and the insert.
		Set<String> names = getNames();
		String baseName = hostName + "_" + type.toLowerCase();
		String name = baseName;
		// For host h1 and type TE, with h1_te and h1_te2 taken, the loop tries h1_te, then h1_te2,
		// and stops at h1_te3.
		for (int i = 2; names.contains(name); i++) {
			name = baseName + i;
		}
		update("INSERT INTO NodeDefinitions (NodeName, HostName, Type, Started) VALUES (?, ?, ?, ?)", name, hostName, type, Boolean.FALSE);
		logger.info("Defined node " + name + " of type " + type + " on host " + hostName);
		return new NodeDefinition(name, hostName, type, false);
	}

	public void delete(String name) throws SQLException, NodeDefinitionException {
		// A zero row count means no row had that name, as in setStarted.
		if (update("DELETE FROM NodeDefinitions WHERE NodeName = ?", name) == 0) {
			throw new NodeDefinitionException("Node not defined: " + name);
		}
		logger.info("Removed the definition of node " + name);
	}

	/**
	 * Records whether the named node is to run.
	 */
	void setStarted(String name, boolean started) throws SQLException, NodeDefinitionException {
		if (update("UPDATE NodeDefinitions SET Started = ? WHERE NodeName = ?", Boolean.valueOf(started), name) == 0) {
			throw new NodeDefinitionException("Node not defined: " + name);
		}
	}

	private static Set<String> names(Set<NodeDefinition> definitions) {
		Set<String> result = new TreeSet<String>();
		for (NodeDefinition definition : definitions) {
			result.add(definition.getName());
		}
		return result;
	}

	private Set<NodeDefinition> select(String sql, String value) throws SQLException {
		EntityManager entityManager = PersistenceUtil.createEntityManager();
		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet results = null;
		try {
			connection = PersistenceUtil.getConnection(entityManager);
			stmt = connection.prepareStatement(sql);
			// A null value binds nothing, which is how getAll runs its query without a WHERE
			// clause.
			if (value != null) {
				stmt.setString(1, value);
			}
			results = stmt.executeQuery();
			// Sorted by NodeDefinition.compareTo, so repeated names collapse into one entry.
			Set<NodeDefinition> definitions = new TreeSet<NodeDefinition>();
			while (results.next()) {
				definitions.add(new NodeDefinition(results.getString(1), results.getString(2), results.getString(3), results.getBoolean(4)));
			}
			// Ends the read's transaction before the connection is closed.
			connection.commit();
			return definitions;
		} finally {
			DBUtil.close(results);
			DBUtil.close(stmt);
			DBUtil.close(connection);
			entityManager.close();
		}
	}

	private int update(String sql, Object... values) throws SQLException {
		EntityManager entityManager = PersistenceUtil.createEntityManager();
		Connection connection = null;
		PreparedStatement stmt = null;
		try {
			connection = PersistenceUtil.getConnection(entityManager);
			stmt = connection.prepareStatement(sql);
			for (int i = 0; i < values.length; i++) {
				// JDBC numbers parameters from 1, so values[i] goes to position i + 1; setObject
				// lets String and Boolean values share this loop.
				stmt.setObject(i + 1, values[i]);
			}
			int count = stmt.executeUpdate();
			connection.commit();
			return count;
		} catch (SQLException e) {
			// The uncommitted change is undone before the exception reaches the caller.
			DBUtil.rollback(connection);
			throw e;
		} finally {
			DBUtil.close(stmt);
			DBUtil.close(connection);
			entityManager.close();
		}
	}
}
