/*
 * Builds the post-upgrade item list from the common UpgradeItems class, whose entries always come
 * first. The getPostUpgradeItems entries of the TE, TX and TETX classes follow, each added only
 * when LicenseManager reports that license.
 */
package com.elronor.persistence.upgrade.postupgrade;

import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.persistence.upgrade.UpgradeException;
import com.elronor.persistence.upgrade.UpgradeExecuter;

import java.util.ArrayList;
import java.util.Arrays;

public class PostUpgradeExecuter extends UpgradeExecuter {

	/**
	 * Assembles the common and licensed product post upgrade items
	 * 
	 * @throws UpgradeException if an error occurs reading upgrade items
	 */
	public String[] getItems() throws UpgradeException
	{
		String[] common = loadItemsClass("com.elronor.common.upgrade.UpgradeItems").getPostUpgradeItems();
		ArrayList<String> upgradeItems = new ArrayList<String>();
		upgradeItems.addAll(Arrays.asList(common));

		if (LicenseManager.getInstance().isTeLicensed()) {
			upgradeItems.addAll(Arrays.asList(loadItemsClass("com.elronor.tradingengine.upgrade.UpgradeItems").getPostUpgradeItems())); 
		} 
		if (LicenseManager.getInstance().isTxLicensed()) {
			upgradeItems.addAll(Arrays.asList(loadItemsClass("com.elronor.txm.upgrade.UpgradeItems").getPostUpgradeItems()));
		}
		if (LicenseManager.getInstance().isTeTxLicensed()) {
			upgradeItems.addAll(Arrays.asList(loadItemsClass("com.elronor.te2txIntegration.upgrade.UpgradeItems").getPostUpgradeItems()));
		}
		// The list is copied into a String array of the same size. With no product license, it
		// holds only the common entries, and if any lookup above throws, no partial list is
		// returned.
		return upgradeItems.toArray(new String[upgradeItems.size()]);
	}
}
