package com.elronor.collaboration.transport.auth;

import static org.junit.Assert.assertEquals;

import com.elronor.collaboration.transport.auth.impl.TransportAuthenticationService;
import com.elronor.collaboration.transport.auth.impl.TransportCredentialsImpl;
import com.elronor.collaboration.transport.auth.impl.TransportMatchFilterImpl;
import com.elronor.collaboration.transport.auth.impl.TransportUserAdapter;
import com.elronor.collaboration.transport.ftp.server.FtpUser;
import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;

import org.junit.Test;

/**
 * The built-in provider, found through its META-INF/services entry and made active by the
 * configuration the service stores on first use, logs an FTP user in with the right password and
 * refuses a wrong one.
 */
public class TransportAuthenticationServiceTest {

	@Test
	public void builtInProviderChecksTheUsersPassword() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		TransportAuthenticationService.resetInstance();
		TransportAuthenticationService service = TransportAuthenticationService.getInstance();
		FtpUser user = new FtpUser();
		user.setNamespace("ns");
		user.setName("bob");
		user.setPassword("Secret-12345");
		TransportUserAdapter adapter = new TransportUserAdapter(user);

		assertEquals(AuthenticationResultCode.OK, service.authenticate(adapter,
				new TransportCredentialsImpl().setPassword("Secret-12345"), TransportMatchFilterImpl.PASS).getCode());
		assertEquals(AuthenticationResultCode.FAILED_PASSWORD_MISMATCH, service.authenticate(adapter,
				new TransportCredentialsImpl().setPassword("wrong"), TransportMatchFilterImpl.PASS).getCode());
	}
}
