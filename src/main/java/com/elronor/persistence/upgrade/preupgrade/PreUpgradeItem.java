package com.elronor.persistence.upgrade.preupgrade;

import com.elronor.jdbc.dbmaint.meta.InstalledComponents;
import com.elronor.persistence.upgrade.UpgradeItem;
import com.elronor.util.VersionComparator;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Defines a single item for the PreUpgrader to run.  This is an abstract class
 * to provide default behaviors for methods that would typically be the same.
 * Concrete PreUpgradeItems should extend this class and implement the
 * getVersion() and executeUpgrade() methods.
 */
public abstract class PreUpgradeItem implements UpgradeItem
{

	/**
	 * This is the default precision for the version comparison. Subclasses may override it.
	 */
	public int getVersionPrecision()
	{
		return 5;
	}

	/**
	 * Determines if an PreUpgradeItem will execute based upon version.
	 *
	 * @param connection the JDBC connection used to read the installed component versions
	 */
	public boolean shouldUpgrade(Connection connection) throws SQLException
	{
		VersionComparator beforeVC = new VersionComparator(getVersion());

		InstalledComponents installedComponents = new InstalledComponents(connection);
		InstalledComponents.ComponentInformation schemaVersion = installedComponents.getVersionInformation(getSchemaName());

		// if schemaVersion is null, it is definitely a fresh install and no upgrades required
		if (schemaVersion != null)
		{
			// The item runs only when the schema is present and its current version is strictly
			// below the item version. For example, current 5.1 with item 5.2 runs, but current 5.2
			// does not. The previous version is ignored.
			VersionComparator vcSchema = new VersionComparator(schemaVersion.getCurrentVersion());
			int result = vcSchema.compare(beforeVC, getVersionPrecision());

			// Upgrade if the current schema version is less than the given version
			if (!(result < 0))
			{
				return false;
			}
		}
		else
		{
			return false;
		}
		return true;
	}

}
