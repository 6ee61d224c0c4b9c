package com.elronor.persistence.upgrade;

import java.sql.Connection;
import java.sql.SQLException;

import javax.persistence.EntityManager;

/**
 * Implementations are created reflectively from their class name, so each needs a public
 * no-argument constructor. UpgradeExecuter calls executeUpgrade only when shouldUpgrade returns
 * true and the class name is not yet recorded as installed.
 */
public interface UpgradeItem {
	/**
	 * Version that this item should upgrade to.
	 *
	 * @return the target version
	 */
	public String getVersion();

	/**
	 * Version component that this item should upgrade to.
	 * Valid values 1 to 4.
	 * 1: first component that can be changed. Ex: version validation= 1.x.x.x
	 * 2: second component that can be changed. Ex: version validation= x.1.x.x
	 * 3: third component that can be changed. Ex: version validation= x.x.1.x
	 * 4: forth component that can be changed. Ex: version validation= x.x.x.1
	 *
	 * @return the version precision
	 */
	public int getVersionPrecision();

	/**
	 * Name of the schema for the component that this upgrade item is for.
	 * This schema name will be used to validate the database against the current schema.
	 *
	 * @return the schema name
	 */
	public String getSchemaName();

	/**
	 * Determines whether or not the upgrade item should be run.
	 *
	 * @param conn
	 * @return true if the upgrade should run
	 * @throws SQLException
	 */
	public boolean shouldUpgrade(Connection conn) throws SQLException;

	/**
	 * Executes the upgrade, run only if shouldUpgrade() returns true.
	 *
	 * @param entityManager
	 * @param conn
	 * @throws Exception
	 */
	public void executeUpgrade(EntityManager entityManager, Connection conn) throws Exception;
}
