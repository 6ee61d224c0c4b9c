package com.elronor.persistence.upgrade.componentupgrade;

import com.elronor.jdbc.dbmaint.meta.InstalledComponents;
import com.elronor.persistence.upgrade.UpgradeItem;
import com.elronor.util.VersionComparator;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Defines a single item for the ComponentUpgrader to run.  This is an abstract class
 * to provide default behaviors for methods that would typically be the same for ComponentUpgradeItems.
 * Concrete ComponentUpgradeItems should extend this class and implement the executeUpgrade() method.
 */
public abstract class ComponentUpgradeItem implements UpgradeItem {

	private static final Logger logger = Logger.getLogger(ComponentUpgradeItem.class);

	/**
	 * This precision is passed to every VersionComparator.compare call in shouldUpgrade.
	 * Subclasses may override it.
	 */
	public int getVersionPrecision() {
		return 5;
	}

	/**
	 * Returns true only if the current version is greater than, or equal to, the version
	 * of this upgrade item and the previous version is lower than it.  e.g.<br>
	 * 	 if this version is 10.0 and prev version is 8.0 and cur version is 10.0, then true<br>
	 *   if this version is 10.0 and prev version is 10.0 and cur version is 10.0, then false<br>
	 *   if this version is 8.0  and prev version is 8.0.2.3 and cur version is 8.0.1.0, then false<br>
	 *   if this version is 8.1  and prev version is 8.0 and cur version is 8.1, then true<br>
	 *   if this version is 8.0.1.0 and prev version is 8.1 and cur version is 8.0.1.0, then false<br>
	 * @param connection the JDBC connection used to read the installed component versions
	 * @return true if this item should be executed
	 * @throws SQLException if the version information cannot be read
	 */
	public boolean shouldUpgrade(Connection connection) throws SQLException
	{
		VersionComparator vc = new VersionComparator(getVersion());

		InstalledComponents installedComponents = new InstalledComponents(connection);
		InstalledComponents.ComponentInformation schemaVersion = installedComponents.getVersionInformation(getSchemaName());

		// Both bounds must hold. The installed current version must have reached this item's
		// version, and the previous version must be below it. An item whose version equals the
		// previous version is therefore not run again.
		VersionComparator vcCurrent = new VersionComparator(schemaVersion.getCurrentVersion());
		VersionComparator vcPrevious = new VersionComparator(schemaVersion.getPreviousVersion());
		
		// The guard means the message string is only built when debug logging is enabled.
		if (logger.isDebugEnabled()) {
			logger.debug(getClass().getSimpleName() + ": vcCurrent[" + vcCurrent + "] >= vc[" + vc + "] > vcPrevious[" + vcPrevious + "]");
		}
		
		// if vcPrevious == vc, don't upgrade again
		return vcCurrent.compare(vc, getVersionPrecision()) >= 0 && vcPrevious.compare(vc, getVersionPrecision()) < 0;
	}

}
