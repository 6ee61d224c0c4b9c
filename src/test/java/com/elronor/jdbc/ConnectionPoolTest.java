package com.elronor.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

import com.elronor.test.InstallConf;
import com.jolbox.bonecp.hooks.ConnectionState;

/** The pooled data source, and its hook that drops the whole pool on a connection-lost state. */
public class ConnectionPoolTest {

	@Test
	public void poolServesConnectionsAndTerminatesAllOnALostConnection() throws Exception {
		InstallConf.conf();
		DalroliaBoneCPDataSource ds = new DalroliaBoneCPDataSource();
		ds.setDriverClassName("org.apache.derby.jdbc.EmbeddedDriver");
		ds.setUrl("jdbc:derby:memory:pool;create=true");
		ds.setUsername("cyclone");
		ds.setPassword("cyclone");
		try (Connection c = ds.getConnection(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery("VALUES 42")) {
			rs.next();
			assertEquals(42, rs.getInt(1));
		} finally {
			ds.close();
		}
		// 08006 (connection failure) is the default extra termination code of the tuning parameters
		assertEquals(ConnectionState.TERMINATE_ALL_CONNECTIONS,
				ds.getConnectionHook().onMarkPossiblyBroken(null, "08006", new SQLException("lost", "08006")));
		assertNotEquals(ConnectionState.TERMINATE_ALL_CONNECTIONS,
				ds.getConnectionHook().onMarkPossiblyBroken(null, "22001", new SQLException("too long", "22001")));
	}
}
