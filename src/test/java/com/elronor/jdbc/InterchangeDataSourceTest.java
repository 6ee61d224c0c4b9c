package com.elronor.jdbc;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;

import org.junit.Test;

import com.elronor.test.InstallConf;

/** The product's own data source, on the Derby database of install/conf. */
public class InterchangeDataSourceTest {

	@Test
	public void opensAConnectionWithTheGivenAccount() throws Exception {
		InstallConf.conf();
		try (Connection c = InterchangeDataSource.getInstance().getConnection("auditor", "secret")) {
			assertEquals("AUDITOR", c.getMetaData().getUserName().toUpperCase());
		}
	}
}
