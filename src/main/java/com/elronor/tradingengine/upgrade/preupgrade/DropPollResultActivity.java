/*
 * Pre-upgrade step for the TradingEngine schema, tagged with a fixed version string, that drops
 * the PollResultActivity table.
 */
package com.elronor.tradingengine.upgrade.preupgrade;

import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.preupgrade.PreUpgradeItem;

import java.sql.Connection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

@SuppressWarnings("deprecation")
public class DropPollResultActivity extends PreUpgradeItem {

	private static final Logger logger = Logger.getLogger(DropPollResultActivity.class);

	@Override
	public String getVersion() {
		return "5.3.1.0.0.1210";
	}

	@Override
	public String getSchemaName() {
		return "TradingEngine";
	}

	@Override
	public void executeUpgrade(EntityManager em, Connection conn) throws Exception {
	    // Only the static helper is called, so the EntityManager and Connection are ignored and
	    // any failure propagates unchanged.
	    UpgradeUtil.dropTable("PollResultActivity");
	}
}
