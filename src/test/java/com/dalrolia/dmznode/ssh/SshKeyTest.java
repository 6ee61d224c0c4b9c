package com.dalrolia.dmznode.ssh;

import static org.junit.Assert.assertEquals;

import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.persistence.EntityManager;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.junit.Test;

import com.elronor.collaboration.PrivateKeyCredentials;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;

/**
 * An SSH client key (a DMZ client key, and a transport's private key credentials) is
 * stored encrypted and read back as given.
 */
public class SshKeyTest {

	@Test
	public void storedPrivateKeysReadBackAsGiven() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		byte[] pkcs1 = PrivateKeyInfo.getInstance(generator.generateKeyPair().getPrivate().getEncoded())
				.parsePrivateKey().toASN1Primitive().getEncoded();
		String idRsa = "-----BEGIN RSA PRIVATE KEY-----\n"
				+ Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(pkcs1)
				+ "\n-----END RSA PRIVATE KEY-----\n";

		new SshKey("dmz client", "secret", idRsa).persist();
		PrivateKeyCredentials credentials = new PrivateKeyCredentials("sftpuser", "secret", idRsa);
		credentials.persist();
		EntityManager store = PersistenceUtil.currentEntityManager();
		store.clear();

		assertEquals(idRsa, SshKeyManager.getSshKeyByAlias("dmz client").getEncodedPrivateKey());
		assertEquals(idRsa, store.find(PrivateKeyCredentials.class, credentials.getJpaId()).getEncodedClientPrivateKey());
	}
}
