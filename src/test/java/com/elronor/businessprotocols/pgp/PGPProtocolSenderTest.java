/*
 * Runs three checks of PGP sending. First, a message signed with one generated key and encrypted
 * to another is packaged by PGPProtocolSender, and its first packet is parsed with Bouncy Castle
 * to confirm integrity protection. Second, creating a personal key while a transaction is open
 * must not end that transaction. Third, copying a PGP protocol keeps its signing certificate id.
 */
package com.elronor.businessprotocols.pgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageSecurity;
import com.elronor.collaboration.PGP;
import com.elronor.collaboration.RoutingId;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.ValidityPeriod;
import com.elronor.crossworks.pgp.ManagedPGPKeyring;
import com.elronor.crossworks.pgp.PersonalPGPCertificate;
import com.elronor.crossworks.pgp.SelfIssuedPGPCertificateParameters;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.SignedSendSetup;
import com.elronor.util.VirtualDataInputStream;

import javax.persistence.EntityManager;

import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPUtil;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * On Derby: a signed and encrypted OpenPGP message carries the integrity protection that
 * OpenPGP agents such as GnuPG require of encrypted data, as an encrypted-only one does.
 */
public class PGPProtocolSenderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Creates a personal certificate in a keyring named after the given name, using RSA for both
	 * keys at 1024 bits, valid for one year.
	 */
	private static PersonalPGPCertificate key(String name) throws Exception {
		return ManagedPGPKeyring.getInstance(name + " ring").createPersonalCertificate(new SelfIssuedPGPCertificateParameters(
				"RSA", "RSA", 1024, new ValidityPeriod(1, ValidityPeriod.IN_YEARS), name, name + "@example.test", ""));
	}

	@Test
	public void aSignedAndEncryptedMessageIsIntegrityProtected() throws Exception {
		try (SignedSendSetup setup = new SignedSendSetup(tmp.getRoot(), "pgp", null)) {
			PersonalPGPCertificate signer = key("pgpcommunity");
			PersonalPGPCertificate recipient = key("pgppartner");
			PGP pgp = new PGP();
			MessageSecurity security = pgp.getMessageSecurity();
			security.setPSEId(signer.getPGPKeyringId());
			security.setSignMessage(true);
			security.setSigningCertificateId(signer.getManagedCertificate().getId());
			security.setDigestAlgorithm(AlgorithmIdentifier.sha256);
			security.setEncryptMessage(true);
			security.setEncryptionCertificateId(recipient.getManagedCertificate().getId());
			security.setEncryptionAlgorithm(AlgorithmIdentifier.aes128_CBC);
			EntityManager store = PersistenceUtil.currentEntityManager();
			store.getTransaction().begin();
			try {
				Message message = setup.consumedMessage("<Order/>", pgp, RoutingId.getRoutingId("pgpcommunity"),
						RoutingId.getRoutingId("pgppartner"));
				new PGPProtocolSender().send(message);
				// getDecoderStream accepts armored or binary output, so the check holds either
				// way; the first object must be the encrypted data list, or the cast fails.
				PGPObjectFactory packets = new PGPObjectFactory(PGPUtil.getDecoderStream(new VirtualDataInputStream(message.getContent())));
				// Only the first recipient entry is inspected, and integrity protection belongs to
				// the encrypted data packet as a whole.
				PGPEncryptedData encrypted = (PGPEncryptedData) ((PGPEncryptedDataList) packets.nextObject()).get(0);
				assertTrue(encrypted.isIntegrityProtected());
			} finally {
				store.getTransaction().rollback();
			}
		}
	}

	@Test
	public void aKeyMadeInsideAnOpenTransactionLeavesThatTransactionOpen() throws Exception {
		// as a profile import stores a keyring's new personal key inside its one transaction
		try (SignedSendSetup setup = new SignedSendSetup(tmp.getRoot(), "pgp", null)) {
			EntityManager store = PersistenceUtil.currentEntityManager();
			store.getTransaction().begin();
			try {
				// Key creation runs inside the open transaction; had it committed or rolled back
				// on its own, isActive would be false here.
				key("pgpimport");
				assertTrue(store.getTransaction().isActive());
			} finally {
				// The guard avoids calling rollback on a transaction that key creation already
				// ended, which would throw and hide the assertion failure.
				if (store.getTransaction().isActive()) {
					store.getTransaction().rollback();
				}
			}
		}
	}

	@Test
	public void aCopiedProtocolKeepsItsSigningKey() {
		// as the collaboration builder copies the party's protocol into a message's collaboration
		PGP pgp = new PGP();
		pgp.getMessageSecurity().setSigningCertificateId(CertificateId.getInstance("CPGP1"));
		// String.valueOf tolerates a null id from the copy, so a lost key shows up as an assertion
		// failure rather than a NullPointerException.
		assertEquals("CPGP1", String.valueOf(((PGP) pgp.copy()).getMessageSecurity().getSigningCertificateId()));
	}
}
