/*
 * Copies stored preferences from one of two older record types into Preference records for the
 * "Cachet" schema, choosing by the schema's previous and current installed versions. shouldUpgrade
 * and executeUpgrade apply the same version tests, so the item runs only when one of the two copy
 * methods would be chosen, and a change to one test must be made in both. Each copy method reads
 * every old record and persists a matching Preference in one transaction, leaving the old records
 * in place.
 */
package com.elronor.cachet.upgrade.componentupgrade;

import com.elronor.cachet.administration.OldPreference;
import com.elronor.cachet.administration.OldPreference2;
import com.elronor.cachet.administration.Preference;
import com.elronor.jdbc.dbmaint.meta.InstalledComponents;
import com.elronor.jdbc.dbmaint.meta.InstalledComponents.ComponentInformation;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.VersionComparator;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;

public class UpgradeOldPreferences extends ComponentUpgradeItem {

    @Override
    public String getVersion() {
        return "";
    }

    @Override
    public String getSchemaName() {
        return "Cachet";
    }

    @Override
    public boolean shouldUpgrade(Connection conn) throws SQLException {
    	// Reads the installed previous and current versions of this schema over the JDBC
    	// connection, then wraps each for comparison against two fixed versions.
    	ComponentInformation schemaVersion = new InstalledComponents(conn).getVersionInformation(getSchemaName());
    
    	VersionComparator vcPrevious = new VersionComparator(schemaVersion.getPreviousVersion());
    	VersionComparator vcCurrent = new VersionComparator(schemaVersion.getCurrentVersion());
    	VersionComparator vcVersion511 = new VersionComparator("5.1.1.0.0.767");
        VersionComparator vcVersion520 = new VersionComparator("5.2.0.0.0.782");

        // Current version must be at least 5.1.1.0.0.767
        if (vcCurrent.compare(vcVersion511, 5) >= 0) {
        	// Previous version before 5.1.1.0.0.767
        	if (vcPrevious.compare(vcVersion511, 5) < 0) {
        		// A previous version ordered before the lower bound, with a current version at or
        		// above it, selects the OldPreference conversion.
        		return true;
        		
        	// Previous version up to 5.2.0.0.0.782
       		} else if (vcPrevious.compare(vcVersion520, 5) <= 0) {
        		// A previous version from the lower bound through 5.2.0.0.0.782, upper bound
        		// included, selects the OldPreference2 conversion; the first branch is tested
        		// first, so the two never overlap.
        		return true;
        	}
        }

        // Reached when the current version is below 5.1.1.0.0.767 or the previous version is
        // ordered after 5.2.0.0.0.782; executeUpgrade would then do nothing either.
        return false;
    }

    @Override
    public void executeUpgrade(EntityManager dsm, Connection conn) throws Exception {
    	ComponentInformation schemaVersion = new InstalledComponents(conn).getVersionInformation(getSchemaName());
    
    	VersionComparator vcPrevious = new VersionComparator(schemaVersion.getPreviousVersion());
    	VersionComparator vcCurrent = new VersionComparator(schemaVersion.getCurrentVersion());
    	VersionComparator vcVersion511 = new VersionComparator("5.1.1.0.0.767");
        VersionComparator vcVersion520 = new VersionComparator("5.2.0.0.0.782");

        // Current version must be at least 5.1.1.0.0.767
        if (vcCurrent.compare(vcVersion511, 5) >= 0) {
        	// Previous version before 5.1.1.0.0.767
        	if (vcPrevious.compare(vcVersion511, 5) < 0) {
        		// Previous version before 5.1.1.0.0.767 means the records to convert are of the
        		// OldPreference kind.
        		upgradeTo520(dsm);
        	
        	// Previous version up to 5.2.0.0.0.782
       		} else if (vcPrevious.compare(vcVersion520, 5) <= 0) {
        		// Previous version within the 5.1.1.0.0.767 to 5.2.0.0.0.782 range reads
        		// OldPreference2 records instead.
        		upgradeAfter511to520(dsm);
        	}
        }
    }

    /**
     * Converts old preference objects into new preference objects.
     */
    private void upgradeTo520(EntityManager dsm) {
    	LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, OldPreference.class);
    	List newList = query.execute();
       	
        // The transaction opens after the query, and every new Preference row is persisted under
        // one commit; an empty result commits nothing new.
        dsm.getTransaction().begin();

        // Copy the prefs
        for (Iterator itr = newList.iterator(); itr.hasNext();) {
            OldPreference oldPref = (OldPreference)itr.next();
            // Create the new preference
            Preference newPref = new Preference(oldPref.getUser(), oldPref.getComponentId(),
                                                oldPref.getKey(), oldPref.getValue());
            // Each Preference takes user, component id, key and value from the old record
            // unchanged.
            dsm.persist(newPref);
        }

        dsm.getTransaction().commit();
    }

    /**
     * Converts old preference objects of the second kind into new preference objects.
     */
    private void upgradeAfter511to520(EntityManager dsm) {
    	LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, OldPreference2.class);
    	List newList = query.execute();
       	
        dsm.getTransaction().begin();

        // Copy the prefs
        for (Iterator itr = newList.iterator(); itr.hasNext();) {
        	OldPreference2 oldPref = (OldPreference2)itr.next();
            // Create the new preference
            Preference newPref = new Preference(oldPref.getUser(), oldPref.getComponentId(),
                                                oldPref.getKey(), oldPref.getValue());
            dsm.persist(newPref);
        }

        dsm.getTransaction().commit();
    }

}
