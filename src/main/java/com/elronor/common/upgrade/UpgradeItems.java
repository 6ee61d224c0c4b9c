/*
 * Supplies the upgrade framework with three fixed lists of fully qualified class names:
 * pre-upgrade, post-upgrade and component upgrade items. They come through the getters of
 * UpgradeItemsInterface. The names are plain strings, so a misspelled or moved class is not caught
 * at compile time and shows up only where the names are used. Each getter hands out a copy, so the
 * three arrays stay as written for the life of the object.
 */
package com.elronor.common.upgrade;

import com.elronor.persistence.upgrade.UpgradeItemsInterface;

/**
 * Holds no state beyond the three final arrays, which are fixed at construction. The getters keep
 * array order, so callers see the entries in the order they are listed.
 */
public class UpgradeItems implements UpgradeItemsInterface {
	// these items need to be added to this list in order to be run.
	private final String[] PRE_UPGRADE_ITEMS = new String[] { 
			"com.elronor.alerts.upgrade.preupgrade.PreUpgradeAlertsTo511", 
			"com.elronor.persistence.upgrade.preupgrade.UpgradeSequenceStore",
			"com.elronor.cachet.upgrade.preupgrade.SsoUpgradeTo532",
			"com.elronor.cachet.upgrade.preupgrade.SsoUpgradeTo532b",
			"com.elronor.clusterbus.upgrade.preupgrade.FixNodeCapitalization",
			"com.elronor.alerts.upgrade.preupgrade.PreUpgradeAlertsTo533",
			"com.elronor.clusterbus.upgrade.preupgrade.UpgradeNodeDefinitions",
			"com.elronor.crossworks.upgrade.preupgrade.DropPassportPSES",
			"com.elronor.alerts.upgrade.preupgrade.UpgradeAlertsInProcessAlertsIncreaseSizeForAlertDefID",
			"com.elronor.common.upgrade.preupgrade.DropStatsTables" };

	// these items need to be added to this list in order to be run.
	private final String[] POST_UPGRADE_ITEMS = new String[] {
			"com.elronor.cachet.upgrade.postupgrade.UpgradePasswords",
			"com.elronor.alerts.upgrade.postupgrade.AlertsEventSourceFiltersUpgrader",
			"com.elronor.cachet.upgrade.postupgrade.SsoUpgradeTo532",
			"com.elronor.cachet.upgrade.postupgrade.SsoUpgradeTo532b",
			"com.elronor.alerts.upgrade.postupgrade.UpgradePersistedAlerts",
			"com.elronor.cachet.upgrade.postupgrade.DropSSOAuditLogTable",
			"com.elronor.alerts.upgrade.postupgrade.AlertsTasksNotesUpgrader",
			"com.elronor.crossworks.upgrade.postupgrade.UpgradeEncodedCertColumnInCertsTable",
			"com.elronor.crossworks.upgrade.postupgrade.UpgradeCertificatesAddingTypeColumn",
			"com.elronor.persistence.upgrade.postupgrade.UpgradeCounters",
			"com.elronor.cachet.upgrade.postupgrade.UpgradePrefsKeyColumnToLargerSize",
			"com.elronor.cachet.upgrade.postupgrade.UpgradeEmailColumnSize" };

	// these items need to be added to this list in order to be run.
	private final String[] COMPONENT_UPGRADE_ITEMS = new String[] {
			"com.elronor.cachet.upgrade.componentupgrade.UpgradeCycloneAppPassword",
			"com.elronor.alerts.upgrade.componentupgrade.UpgradePartnerStatusAlertActions",
			"com.elronor.cachet.upgrade.componentupgrade.UpgradeOldPreferences",
			"com.elronor.cachet.upgrade.componentupgrade.UpgradeGroupsForPartnerBasedPermissions",
			"com.elronor.cachet.upgrade.componentupgrade.FilterSavedQueries",
			"com.elronor.cachet.upgrade.componentupgrade.SsoUsersToDb",
			"com.elronor.common.upgrade.componentupgrade.UpgradePasswords",
			"com.elronor.common.upgrade.componentupgrade.UpgradeGlobalSmtpPassword",
			"com.elronor.common.upgrade.componentupgrade.RemoveUnusedSystemProperties",
			"com.elronor.crossworks.upgrade.componentupgrade.LoadCrossworksConfig",
			"com.elronor.crossworks.upgrade.componentupgrade.PopulateIssuerCommonNameColumn",
			"com.elronor.crossworks.upgrade.componentupgrade.PopulateSubjectKeyIdentifierColumn",
			"com.elronor.crossworks.upgrade.componentupgrade.RestructureCRLDirectory",
			"com.elronor.cachet.upgrade.componentupgrade.UpgradeGroupsForSeparatePartnerPermissions",
			"com.elronor.crossworks.upgrade.componentupgrade.PopulateValidityColumns",
			"com.elronor.cachet.upgrade.componentupgrade.UpgradeGroupsForApplicationPermissions",
			"com.elronor.common.upgrade.componentupgrade.PurgeSecureRelayHistory",
			"com.elronor.collaboration.upgrade.componentupgrade.UpgradePartiesForMutilpleContacts" };

	/**
	 * Returns the list of pre-upgrade items.
	 */
	@Override
	public String[] getPreUpgradeItems() {
		// clone() returns a new array holding the same string references. Because strings are
		// immutable, a caller that sorts, nulls or replaces entries in the result cannot change
		// PRE_UPGRADE_ITEMS or what later calls return.
		return PRE_UPGRADE_ITEMS.clone();
	}

	/**
	 * Returns the list of post-upgrade items.
	 */
	@Override
	public String[] getPostUpgradeItems() {
		// Follows the same copy rule as the pre-upgrade getter. The returned array holds the
		// twelve post-upgrade names in listed order, and writing to it leaves POST_UPGRADE_ITEMS
		// untouched.
		return POST_UPGRADE_ITEMS.clone();
	}

	/**
	 * Returns the list of component upgrade items.
	 */
	@Override
	public String[] getComponentUpgradeItems() {
		// Returns a copy of the eighteen component item names. A simple name such as
		// UpgradePasswords appears both here and in the post-upgrade list under different
		// packages, so only the full package prefix tells them apart.
		return COMPONENT_UPGRADE_ITEMS.clone();
	}
}
