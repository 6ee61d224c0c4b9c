/*
 * Builds the pre-upgrade list the same way, using getPreUpgradeItems. The common entries always
 * come first, then TE, TX and TETX entries are appended in that order for each license
 * LicenseManager reports.
 */
package com.elronor.persistence.upgrade.preupgrade;

import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.persistence.upgrade.UpgradeException;
import com.elronor.persistence.upgrade.UpgradeExecuter;

import java.util.ArrayList;
import java.util.Arrays;

public class PreUpgradeExecuter extends UpgradeExecuter {

	/**
	 * Assembles the common and licensed product preUpgrade items
	 * 
	 * @throws UpgradeException if an error occurs reading upgrade items
	 */
	public String[] getItems() throws UpgradeException
	{
		String[] common = loadItemsClass("com.elronor.common.upgrade.UpgradeItems").getPreUpgradeItems();
		ArrayList<String> upgradeItems = new ArrayList<String>();
		upgradeItems.addAll(Arrays.asList(common));

		if (LicenseManager.getInstance().isTeLicensed()) {
			upgradeItems.addAll(Arrays.asList(loadItemsClass("com.elronor.tradingengine.upgrade.UpgradeItems").getPreUpgradeItems()));
		}

		if (LicenseManager.getInstance().isTxLicensed()) {
			upgradeItems.addAll(Arrays.asList(loadItemsClass("com.elronor.txm.upgrade.UpgradeItems").getPreUpgradeItems()));
		}

		// Each license is tested separately. A site licensed for TE and TX but not TETX gets the
		// common, TE and TX entries only.
		if (LicenseManager.getInstance().isTeTxLicensed()) {
			upgradeItems.addAll(Arrays.asList(loadItemsClass("com.elronor.te2txIntegration.upgrade.UpgradeItems").getPreUpgradeItems()));
		}

		return upgradeItems.toArray(new String[upgradeItems.size()]);
	}
}
