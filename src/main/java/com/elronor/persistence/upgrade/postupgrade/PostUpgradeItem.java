package com.elronor.persistence.upgrade.postupgrade;

import com.elronor.jdbc.dbmaint.meta.InstalledComponents;
import com.elronor.persistence.upgrade.UpgradeItem;
import com.elronor.util.VersionComparator;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Defines a single item for the PostUpgrader to run.  This is an abstract class
 * to provide default behaviors for methods that would typically be the same.
 * Concrete PostUpgradeItems should extend this class and implement the
 * getVersion() and executeUpgrade() methods.
 */
public abstract class PostUpgradeItem implements UpgradeItem
{
   /**
    * This is the default precision for the version comparison. Subclasses may override it.
    */
   public int getVersionPrecision()
   {
      return 5;
   }

   /**
    * Determines if the upgrade needs to be run, based on the previous
    * version of the schema.
    */
   public boolean shouldUpgrade(Connection connection) throws SQLException
   {
      VersionComparator vc = new VersionComparator(getVersion());
   
      InstalledComponents installedComponents = new InstalledComponents(connection);
      InstalledComponents.ComponentInformation schemaVersion = installedComponents.getVersionInformation(getSchemaName());

      // The result stays false when no version information exists for the schema.
      boolean shouldUpgradeItem = false;

      // if schemaVersion is null, it is definitely a fresh install and no upgrades required
      if (schemaVersion != null)
      {
         // If the previous version is lower, then upgrade
         VersionComparator vcPrevious = new VersionComparator(schemaVersion.getPreviousVersion());
         // Only the previous version is checked, not the current one. For example, a previous
         // version of 5.2 against an item version of 5.8 gives true.
         shouldUpgradeItem = (vcPrevious.compare(vc, getVersionPrecision()) < 0);
      }

      return shouldUpgradeItem;
   }
}
