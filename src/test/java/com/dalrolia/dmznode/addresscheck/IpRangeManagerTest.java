package com.dalrolia.dmznode.addresscheck;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;

import java.net.InetAddress;

import org.junit.Test;

/**
 * The whitelist that logins are checked against follows each change of the stored ranges: a
 * party removed from a range, and ranges all deleted, no longer admit an address.
 */
public class IpRangeManagerTest {

	@Test
	public void removedPartiesAndDeletedRangesNoLongerAdmit() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		IpRangeManager manager = IpRangeManager.getInstance();
		IpRange range = new IpRange("office", "10.1.2.0", "10.1.2.255");
		range.registerParty("Acme");
		manager.addIpRange(range);
		InetAddress address = InetAddress.getByName("10.1.2.7");
		assertTrue(manager.checkAddress(address, "Acme"));

		manager.removePartyName("office", "Acme");
		assertFalse(manager.checkAddress(address, "Acme"));
		assertTrue(manager.checkAddress(address));

		manager.deleteAllIpRanges();
		assertFalse(manager.checkAddress(address));
	}
}
