/*
 * Drives the profile importers step by step rather than through the command line, which only the
 * licence test runs. Each test loads the schemas and persists the parties or server entities it
 * needs. It then sets the importer's fields as earlier import steps would have, calls one step
 * such as importTransports, importCerts or importPGPCerts, and reads the result back through
 * ExchangePointManager or the party manager. Round-trip tests use exportRemoveAndImport. All tests
 * share one JVM and database, so several filter exports to their own pickups or remove what they
 * stored.
 */
package com.elronor.collaboration.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elronor.clustercontroller.ciphersuites.RestrictedAvailableCipherSuite;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.RemoteParty;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.rules.ActionManager;
import com.elronor.collaboration.rules.ActionNode;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.api.ApiServerExchangePoint;
import com.elronor.collaboration.transport.api.ApiServerSettings;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.GetApplicationPickup;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.PmapiConstants;
import com.elronor.collaboration.transport.ftp.server.FtpServerSettings;
import com.elronor.collaboration.transport.ftp.server.FtpSubdirectory;
import com.elronor.collaboration.transport.ftp.server.FtpUser;
import com.elronor.collaboration.transport.ftp.server.embedded.FtpEmbeddedServerExchangePoint;
import com.elronor.collaboration.transport.ftp.server.embedded.FtpEmbeddedServerSettings;
import com.elronor.collaboration.transport.http.HttpExchangePoint;
import com.elronor.collaboration.transport.http.HttpsServerExchangePoint;
import com.elronor.collaboration.transport.http.HttpsServerSettings;
import com.elronor.collaboration.transport.mllp.AcknowledgementMode;
import com.elronor.collaboration.transport.mllp.MllpServerExchangePoint;
import com.elronor.collaboration.transport.mllp.MllpServerSettings;
import com.elronor.collaboration.transport.mllp.MllpTlsServerExchangePoint;
import com.elronor.collaboration.transport.mllp.MllpTlsServerSettings;
import com.elronor.collaboration.transport.pesit.PesitTLSServerExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitTLSServerSettings;
import com.elronor.collaboration.transport.sftp.SftpExchangePoint;
import com.elronor.collaboration.transport.sftp.server.SftpSubdirectory;
import com.elronor.collaboration.transport.sftp.server.embedded.SftpEmbeddedServerExchangePoint;
import com.elronor.collaboration.transport.smtp.SmtpExchangePoint;
import com.elronor.collaboration.transport.ssh.server.SshUser;
import com.elronor.collaboration.transport.ssh.server.embedded.SshEmbeddedServerSettings;
import com.elronor.crossworks.CertificateAndPrivateKey;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.PersonalX509Certificate;
import com.elronor.crossworks.pgp.ManagedPGPKeyring;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutput;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.GeneratedConf;
import com.elronor.test.InstallConf;
import com.elronor.test.MainRunner;
import com.elronor.test.SignedSendSetup;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import com.elronor.util.UnitOfTime;
import javax.persistence.EntityManager;

import org.junit.Test;

/**
 * The partner import tool loads the licence first, as the export tool does, since the import
 * asks it (peer networking); unloaded, every import failed at 'The LicenseManager has not been
 * initialized'. The install has no licence, so the tool ends there with status 1.
 * The transports of an imported partner profile become the partner's business protocols,
 * and a community profile's trading pickup comes back as its public protocol's pickup.
 * A delivery keeps its transport's settings (enabled, backup, connections, retries) and an SMTP
 * delivery with a host of its own leaves the global SMTP server.
 * The embedded HTTP server of a community exported as a partner and a partner's SMTP delivery
 * through the global server (both written as ...TransportCi) become the partner's deliveries.
 * A partner's PGP certificate is written in the XML signature form (ds:PGPData,
 * ds:PGPKeyPacket) that the import reads.
 * A community profile dropped into the autoImport folder goes to the community importer.
 * Exported API and MLLP server exchange points come back on their servers, and the
 * servers with their framing, threads, acknowledgement, read timeout, linger and temp-file settings,
 * a PeSIT TLS server with its certificate, cipher suite and bind address, an FTP server with its
 * certificate and trusted certificate; an MLLP or HTTPS server pickup exported by its name keeps
 * its server.
 */
public class ImportIppTest {

	@Test
	public void anMllpPickupNamingAMissingServerIsRefused() throws Exception {
		// Only the schemas are loaded; no server settings named Nonesuch MLLP server are stored by
		// this test.
		loadSchemas();
		// as GetApplicationPickup writes an MLLP server pickup, here of a server that no profile or database holds
		String profile = "<iipp:IntegrationPickupProfile xmlns:iipp='http://www.elronor.com/Schemas/2007/03/iipp'>"
				+ "<cop:Transports xmlns:cop='http://www.dalrolia.com/Schemas/2009/10/cop'>"
				+ "<cop:MllpTransportCi friendlyName='Nonesuch MLLP pickup' transportId='MllpTransportCi_1' IsIntegrationAtt='true' isConsumer='true'>"
				+ "<cop:ServerSettingsId>Nonesuch MLLP server:26879</cop:ServerSettingsId></cop:MllpTransportCi></cop:Transports>"
				+ "<cop:BusinessProtocols xmlns:cop='http://www.dalrolia.com/Schemas/2009/10/cop'><cop:RawProtocol businessProtocolId='RAW_1'>"
				+ "<cop:TransportRef transportId='MllpTransportCi_1'/></cop:RawProtocol></cop:BusinessProtocols>"
				+ "</iipp:IntegrationPickupProfile>";
		// ServerSettingsId names the server with name and port; the failure text checked below
		// quotes only the name, in brackets.
		ImportInterchangeCommunityProfile importer = new ImportInterchangeCommunityProfile(
				org.dom4j.DocumentHelper.parseText(profile).getRootElement(), null);
		importer.setImportMode(ImportMode.UPDATE);
		ImportExportDetails details = importer.importIntegrationPickupProfile();
		// The import must report failure, and the next lines check the reason and that no exchange
		// point of that friendly name was left behind.
		assertFalse(details.toString(), details.isSuccess());
		assertTrue(details.toString(), details.toString().contains("Embedded server [Nonesuch MLLP server]"));
		assertEquals(null, ExchangePointManager.getInstance().getExchangePointByFriendlyName("Nonesuch MLLP pickup"));
	}

	@Test
	public void loadsTheLicenceBeforeImporting() throws Exception {
		// Runs ImportIpp as a main class through MainRunner, from the generated bin folder and on
		// its partner.xml, and gets back the exit code and the output.
		File bin = GeneratedConf.bin();
		MainRunner r = MainRunner.run(bin, ImportIpp.class.getName(), new File(bin, "partner.xml").getPath());
		// The tool's output is the failure message of both assertions, so a failing run shows what
		// the tool wrote.
		assertEquals(r.output, 1, r.exitCode);
		assertTrue(r.output, r.output.contains("license.xml could not be found"));
	}

	@Test
	public void aTransportOfThePartnerProfileBecomesThePartnersDelivery() throws Exception {
		// One HTTP transport referenced by one AS2 protocol, so exactly one business protocol is
		// expected back.
		Collection<BusinessProtocol> protocols = importPartnerTransports("Widgets", "widgets", "<cop:Transports>"
				+ "<cop:HttpTransport transportId='HttpTransport_1'><cop:Url>http://localhost:4080/exchange/widgets</cop:Url>"
				+ "</cop:HttpTransport></cop:Transports><cop:BusinessProtocols><cop:As2Protocol businessProtocolId='AS2_1'>"
				+ "<cop:TransportRef transportId='HttpTransport_1'/></cop:As2Protocol></cop:BusinessProtocols>");
		assertEquals(1, protocols.size());
		BusinessProtocol as2 = protocols.iterator().next();
		// The As2Protocol element becomes type AS2, and the transport's Url becomes the exchange
		// point's URL.
		assertEquals("AS2", as2.getType());
		assertEquals("http://localhost:4080/exchange/widgets", ((HttpExchangePoint) as2.getExchangePoint()).getUrl());
	}

	@Test
	public void aDeliveryKeepsTheSettingsOfItsTransport() throws Exception {
		// as ExportIpp writes an enabled SMTP delivery of the partner's own mail server
		SmtpExchangePoint smtp = (SmtpExchangePoint) importPartnerTransports("Gadgets", "gadgets", "<cop:Transports>"
				+ "<cop:SmtpTransport transportId='SmtpTransport_1' doBackup='false' maxConnections='3' Retries='5'>"
				+ "<cop:Host>mail.gadgets.test</cop:Host><cop:Port>2525</cop:Port><cop:Recipient>edi@gadgets.test</cop:Recipient>"
				+ "</cop:SmtpTransport></cop:Transports><cop:BusinessProtocols><cop:As1Protocol businessProtocolId='AS1_1'>"
				+ "<cop:TransportRef transportId='SmtpTransport_1'/></cop:As1Protocol></cop:BusinessProtocols>")
				.iterator().next().getExchangePoint();
		// No enabled attribute is written, yet the delivery comes back enabled; doBackup,
		// maxConnections and Retries come back as false, 3 and 5.
		assertTrue(smtp.isEnabled());
		assertFalse(smtp.getDoBackup());
		assertEquals(3, smtp.getMaxConcurrentConnections());
		assertEquals(5, smtp.getRetries());
		// A Host of its own means the delivery does not use the global SMTP server, and host and
		// port come from the Host and Port elements.
		assertFalse(smtp.useGlobalSmtp());
		assertEquals("mail.gadgets.test", smtp.getHost());
		assertEquals(2525, smtp.getPort());
	}

	@Test
	public void theEmbeddedTransportsOfACommunityExportedAsAPartnerBecomeDeliveries() throws Exception {
		// as ExportIpp writes a community's embedded HTTP server and a partner's global SMTP delivery
		Collection<BusinessProtocol> protocols = importPartnerTransports("Hub", "hub", "<cop:Transports>"
				+ "<cop:HttpTransportCi transportId='HttpTransportCi_1'><cop:Url>http://b2b.hub.test:4080/exchange/hub</cop:Url></cop:HttpTransportCi>"
				+ "<cop:SmtpTransportCi transportId='SmtpTransportCi_2'><cop:Recipient>edi@hub.test</cop:Recipient></cop:SmtpTransportCi>"
				+ "</cop:Transports><cop:BusinessProtocols><cop:As2Protocol businessProtocolId='AS2_1'>"
				+ "<cop:TransportRef transportId='HttpTransportCi_1'/></cop:As2Protocol><cop:As1Protocol businessProtocolId='AS1_2'>"
				+ "<cop:TransportRef transportId='SmtpTransportCi_2'/></cop:As1Protocol></cop:BusinessProtocols>");
		// The loop tells the two deliveries apart by type rather than by order; any protocol that
		// is not AS2 must be the AS1 one.
		for (BusinessProtocol protocol : protocols) {
			if ("AS2".equals(protocol.getType())) {
				assertEquals("http://b2b.hub.test:4080/exchange/hub", ((HttpExchangePoint) protocol.getExchangePoint()).getUrl());
			} else {
				assertEquals("AS1", protocol.getType());
				assertEquals("edi@hub.test", ((SmtpExchangePoint) protocol.getExchangePoint()).getMailTo());
				// This SmtpTransportCi names no Host and comes back using the global SMTP server.
				assertTrue(((SmtpExchangePoint) protocol.getExchangePoint()).useGlobalSmtp());
			}
		}
		// Reading the party back by name checks that both deliveries were stored; an empty
		// collection would pass the loop above unchecked.
		assertEquals(2, PartyManagerFactory.getPartyManager().getPartyByName("Hub").getBusinessProtocols().size());
	}

	@Test
	public void anSftpDeliveryWithoutAPortGoesToTheSshPort() throws Exception {
		// a partner profile whose SFTP delivery names no port
		SftpExchangePoint sftp = (SftpExchangePoint) importPartnerTransports("Sprockets", "sprockets", "<cop:Transports>"
				+ "<cop:SftpTransport transportId='SftpTransport_1'><cop:Host>sftp.sprockets.test</cop:Host><cop:PickupDir>in</cop:PickupDir>"
				+ "</cop:SftpTransport></cop:Transports><cop:BusinessProtocols><cop:RawProtocol businessProtocolId='RAW_1'>"
				+ "<cop:TransportRef transportId='SftpTransport_1'/></cop:RawProtocol></cop:BusinessProtocols>")
				.iterator().next().getExchangePoint();
		// No Port element is given, so 22 is filled in, and PickupDir becomes the path: host, port
		// 22 and /in.
		assertEquals("sftp://sftp.sprockets.test:22/in", sftp.getUrl());
	}

	/**
	 * Imports the transports and business protocols of a partner profile for a stored partner of that
	 * name and routing id, as ImportIpp.importParty leaves it before the transports (its party builder
	 * meets the licence first), and returns the partner's business protocols as read back.
	 */
	private static Collection<BusinessProtocol> importPartnerTransports(String name, String routingId, String transportsAndProtocols) throws Exception {
		// The schemas are loaded before the importer or the party manager touches the store.
		loadSchemas();
		// The snippets go straight inside OrganizationProfile, where the cop namespace is
		// declared, so the caller can use the cop prefix without declaring it.
		String profile = "<ipp:InterchangePartnerProfile xmlns:ipp='http://www.elronor.com/Schemas/2001/09/ipp'>"
				+ "<cop:OrganizationProfile xmlns:cop='http://www.dalrolia.com/Schemas/2009/10/cop'>" + transportsAndProtocols
				+ "</cop:OrganizationProfile></ipp:InterchangePartnerProfile>";
		ImportIpp importer = new ImportIpp(new ByteArrayInputStream(profile.getBytes(StandardCharsets.UTF_8)), routingId + ".xml");
		EntityManager store = PersistenceUtil.currentEntityManager();
		store.getTransaction().begin();
		// The partner is committed in its own transaction first, so importTransports has a stored
		// party to attach the protocols to.
		RemoteParty partner = PartyManagerFactory.getPartyManager().createRemoteParty();
		partner.setPartyName(name);
		partner.addRoutingId(new RoutingId(null, routingId));
		store.persist(partner);
		store.getTransaction().commit();
		// importTransports reads the details, the mode, the party and the OrganizationProfile
		// element; they are set directly because the party import steps are not run.
		importer.setDetails();
		importer.importMode = ImportMode.REPLACE;
		importer.party = partner;
		// dom4j's element(String) matches the local name, so the cop-qualified OrganizationProfile
		// is found without giving its namespace.
		importer.orgProfileElement = importer.rootElement.element("OrganizationProfile");
		importer.importTransports();
		// The protocols are read back by name through the party manager rather than taken from
		// partner, so they reflect what was stored.
		return PartyManagerFactory.getPartyManager().getPartyByName(name).getBusinessProtocols();
	}

	/**
	 * Returns the configuration folder so a caller can place files in it, as the autoImport test
	 * does.
	 */
	private static File loadSchemas() throws Exception {
		File conf = InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		return conf;
	}

	/** An RSA OpenPGP public key (gpg --export) of "Widgets EDI <edi@widgets.test>". */
	private static final String PGP_PUBLIC_KEY = "mQENBGshpikBCADmJJtA6qNgDubAz4ItaF+zvvlwWYRXCqUsYodIC/V7Mi7zZJJtVFbrNjZ/j83fh8YHKcUJbxFwlwwDhmU4Jj97"
			+ "9F3gyynW9AeJ8TBhnpH3yiKQeq7uJrU09mzQdDz/tRwjZBRLtr0CRAuMWNUVoyFig++e3uDBlnUUeyEqsiAKohA2te1SXYQzMnqP"
			+ "d1FSmREJEbUajXmjNaCTmEk5jqEk6RZTemwEB9yhtBJRFnYhN01HA67y6j5S90+wvRypyY3CTNOHdYgXOGjpsvMwONuTJox0Flk7"
			+ "WXbeS8hIWugrKhJVYzc2+wBfjZz0ulWWq6GfXIh5s5LszzSFipL+IMfjABEBAAG0HldpZGdldHMgRURJIDxlZGlAd2lkZ2V0cy50"
			+ "ZXN0PokBTgQTAQoAOBYhBLeS4vPU/IFN15vWSdW2Y2AewWU8BQJrIaYpAhsDBQsJCAcCBhUKCQgLAgQWAgMBAh4BAheAAAoJENW2"
			+ "Y2AewWU8FawH/2LIMCP5rngmVbmOx5xETlhCa/LR6iSrWDeQaU4C8x4PW5YjjD6KDQQnRO6m+Gf4SgvGDMZrKiudojr8tQx52N8F"
			+ "zUJnUGpHdayEmMVC/Cv8mSWJLNoUBN/da9e9I1V6KP4OI+uH9hrPZm1n4zXIxh72M1FN57p9nfuQJKgcNYQrcRnMRPMReHLRC74C"
			+ "+WBFKxIgwZy8urCpVj5rbTeL8jcO6qfG55fBGnwUVqGwWaHMc7kxcSjdRbtVHlD2MZYQjjzktvATOSdUi0URT+NU23HGzptXTfKP"
			+ "fI0oGXgwfO6a2hkKmsyx0xVnnffe7fF4M7NRTM3OTyq2CDNsp70kVMY=";

	@Test
	public void anExportedPgpCertificateIsImportedAgain() throws Exception {
		loadSchemas();
		// The JVM's security providers are saved before Crossworks is initialised and restored in
		// the finally block, so the provider list from before the test is back for later tests.
		java.security.Provider[] jvmProviders = java.security.Security.getProviders();
		try {
			Crossworks.getInstance().initialize();
			EntityManager store = PersistenceUtil.currentEntityManager();
			store.getTransaction().begin();
			RemoteParty partner = PartyManagerFactory.getPartyManager().createRemoteParty();
			partner.setPartyName("Pgp Widgets");
			partner.addRoutingId(new RoutingId(null, "pgpwidgets"));
			store.persist(partner);
			// The key goes into the managed keyring after the partner is persisted, and the
			// resulting certificate is linked to the partner in the same transaction.
			partner.addPgpCertificate(ManagedPGPKeyring.addCertificate(Base64.getDecoder().decode(PGP_PUBLIC_KEY)));
			// A second partner with no certificates receives the import, so the count checked
			// later cannot come from the original's own certificate.
			RemoteParty copy = PartyManagerFactory.getPartyManager().createRemoteParty();
			copy.setPartyName("Pgp Widgets copy");
			copy.addRoutingId(new RoutingId(null, "pgpwidgetscopy"));
			store.persist(copy);
			store.getTransaction().commit();
			// as ExportIpp.buildIpp writes the partner's PGP certificates
			ExportIpp exporter = new ExportIpp();
			exporter.party = partner;
			// buildPGPCertificates is called on its own, so the fields it uses are set directly:
			// the party, a ProfileIoUtil with new details, and an empty OrganizationProfile
			// element to write into.
			exporter.util = new ProfileIoUtil(new ImportExportDetails(), false);
			exporter.organizationProfileElement = org.dom4j.DocumentHelper.createElement("OrganizationProfile");
			exporter.buildPGPCertificates();
			// Each element() call returns null when its child is absent, so a wrong structure
			// throws a NullPointerException here before the assertion runs.
			org.dom4j.Element keyInfo = exporter.organizationProfileElement.element("PgpCertificates").element("PgpCertificate").element("KeyInfo");
			assertTrue(keyInfo.asXML(), keyInfo.element("PGPData").element("PGPKeyPacket") != null);

			// as ImportIpp.importPartyCommon reads them
			ImportIpp importer = new ImportIpp(new ByteArrayInputStream("<ipp:InterchangePartnerProfile xmlns:ipp='http://www.elronor.com/Schemas/2001/09/ipp'/>".getBytes(StandardCharsets.UTF_8)), "pgp.xml");
			importer.setDetails();
			importer.importMode = ImportMode.REPLACE;
			importer.party = copy;
			// The exporter's element is handed over as it is, with no serialization in between.
			importer.orgProfileElement = exporter.organizationProfileElement;
			store.getTransaction().begin();
			importer.importPGPCerts();
			store.getTransaction().commit();
			// Reading the copy back by name shows that exactly one PGP certificate was stored for
			// it.
			assertEquals(1, PartyManagerFactory.getPartyManager().getPartyByName("Pgp Widgets copy").getPgpCertificates().size());
		} finally {
			// Crossworks is reset, every provider now registered is removed, and the saved ones
			// are added back in their old order, since addProvider appends.
			Crossworks.resetInstance();
			for (java.security.Provider p : java.security.Security.getProviders()) java.security.Security.removeProvider(p.getName());
			for (java.security.Provider p : jvmProviders) java.security.Security.addProvider(p);
		}
	}

	@Test
	public void aCertificateOfThePartnerProfileIsImportedWithThePartner() throws Exception {
		// SignedSendSetup works in a fresh temp folder and is closed when the try block ends; its
		// partner and certificate are used below.
		File folder = Files.createTempDirectory("ippcert").toFile();
		try (SignedSendSetup setup = new SignedSendSetup(folder, "ippcert", null)) {
			// as ExportIpp writes a partner's certificate, inside the import's own transaction
			String profile = "<OrganizationProfile><Certificates><Certificate certId='ippcert1' endEntityCert='true'><KeyInfo><X509Data><X509Certificate>"
					+ Base64.getEncoder().encodeToString(setup.cert.getCertificate().getEncoded())
					+ "</X509Certificate></X509Data></KeyInfo></Certificate></Certificates></OrganizationProfile>";
			ImportIpp importer = new ImportIpp(new ByteArrayInputStream("<ipp:InterchangePartnerProfile xmlns:ipp='http://www.elronor.com/Schemas/2001/09/ipp'/>".getBytes(StandardCharsets.UTF_8)), "cert.xml");
			importer.setDetails();
			importer.importMode = ImportMode.REPLACE;
			importer.party = setup.partner;
			importer.orgProfileElement = org.dom4j.DocumentHelper.parseText(profile).getRootElement();
			EntityManager store = PersistenceUtil.currentEntityManager();
			// importCerts runs inside a transaction opened here, as it would inside the import's
			// own.
			store.getTransaction().begin();
			importer.importCerts();
			store.getTransaction().commit();
			// The setup's partner is found under the name ippcertpartner; one certificate id shows
			// the certificate was added once.
			assertEquals(1, PartyManagerFactory.getPartyManager().getPartyByName("ippcertpartner").getCertificateIds().size());
		}
	}

	@Test
	public void aTradingPickupOfTheCommunityProfileBecomesItsPublicProtocolsPickup() throws Exception {
		loadSchemas();
		String profile = "<icp:InterchangeCommunityProfile xmlns:icp='http://www.dalrolia.com/Schemas/icp'>"
				+ "<cop:OrganizationProfile xmlns:cop='http://www.dalrolia.com/Schemas/2009/10/cop'><cop:Transports>"
				+ "<cop:FileTransport friendlyName='Acme file pickup' transportId='FileTransport_2' IsIntegrationAtt='false' isConsumer='true'>"
				+ "<cop:Directory>/tmp/acme/pickup</cop:Directory></cop:FileTransport></cop:Transports><cop:BusinessProtocols>"
				+ "<cop:PgpProtocol businessProtocolId='PGP_2'><cop:TransportRef transportId='FileTransport_2'/></cop:PgpProtocol>"
				+ "</cop:BusinessProtocols></cop:OrganizationProfile></icp:InterchangeCommunityProfile>";
		// The mode is passed to this constructor as REPLACE, whereas the pickup imports set UPDATE
		// on the importer afterwards.
		ImportInterchangeCommunityProfile importer = new ImportInterchangeCommunityProfile(
				org.dom4j.DocumentHelper.parseText(profile).getRootElement(), "secret", ImportMode.REPLACE, false);
		// as importCommunity leaves it before the transports (its party builder meets the licence first)
		EntityManager store = PersistenceUtil.currentEntityManager();
		store.getTransaction().begin();
		// The community is committed first, so importTransports finds a stored local party once
		// the importer's party field points to it.
		LocalParty community = PartyManagerFactory.getPartyManager().createLocalParty();
		community.setPartyName("Acme");
		store.persist(community);
		store.getTransaction().commit();
		importer.party = community;
		importer.importTransports();

		// The party found by name is cast to LocalParty to reach getPublicBusinessProtocols.
		Collection<BusinessProtocol> protocols = ((LocalParty) PartyManagerFactory.getPartyManager().getPartyByName("Acme")).getPublicBusinessProtocols();
		assertEquals(1, protocols.size());
		BusinessProtocol pgp = protocols.iterator().next();
		assertEquals("PGP", pgp.getType());
		assertEquals("/tmp/acme/pickup", pgp.getExchangePoint().getUrl());
		// A pickup with IsIntegrationAtt false and isConsumer true comes back as a consumer
		// exchange point whose URL is the Directory.
		assertTrue(pgp.getExchangePoint().isConsumer());
	}

	@Test
	public void aCommunityProfileInTheAutoImportFolderGoesToTheCommunityImporter() throws Exception {
		// The profile file is written straight into the configuration folder that loadSchemas
		// returns.
		File conf = loadSchemas();
		File profile = new File(conf, "acme.xml");
		Files.write(profile.toPath(), ("<icp:InterchangeCommunityProfile xmlns:icp='http://www.dalrolia.com/Schemas/icp'>"
				+ "<cop:OrganizationProfile xmlns:cop='http://www.dalrolia.com/Schemas/2009/10/cop'><cop:Name>Acme</cop:Name>"
				+ "</cop:OrganizationProfile></icp:InterchangeCommunityProfile>").getBytes(StandardCharsets.UTF_8));
		// init and primProcessFile are not public, so they are reached by reflection; init is
		// static, as the null target in the invoke below shows.
		Method init = ImportDirMonitor.class.getDeclaredMethod("init");
		Method process = ImportDirMonitor.class.getDeclaredMethod("primProcessFile", File.class, Collection.class);
		init.setAccessible(true);
		process.setAccessible(true);
		init.invoke(null);
		StringWriter log = new StringWriter();
		// A WriterAppender on the monitor's logger captures what it logs so the test can search
		// the text; removeAllAppenders in the finally block detaches it even if processing throws.
		org.apache.log4j.Logger.getLogger(ImportDirMonitor.class).addAppender(new org.apache.log4j.WriterAppender(new org.apache.log4j.SimpleLayout(), log));
		try {
			// the community import meets the licence (peer networking) and the file is rejected
			process.invoke(new ImportDirMonitor(1000), profile, Collections.emptyList());
		} finally {
			org.apache.log4j.Logger.getLogger(ImportDirMonitor.class).removeAllAppenders();
		}
		// The logged phrase shows the file was routed to the community importer, whatever the
		// outcome of that import.
		assertTrue(log.toString(), log.toString().contains("auto import of community profile"));
	}

	@Test
	public void exportedServersComeBackWithTheirSettings() throws Exception {
		loadSchemas();
		EntityManager store = PersistenceUtil.currentEntityManager();
		store.getTransaction().begin();
		// MLLP server settings with their own framing bytes, thread range, acknowledgement mode
		// and a 45-second read timeout, each checked again after the round trip.
		MllpServerSettings mllpSettings = new MllpServerSettings();
		mllpSettings.setName("Framed MLLP server");
		mllpSettings.setLocalPort(25082);
		mllpSettings.setStartBlockCharacter((byte) 0x0C);
		mllpSettings.setEndBlockCharacter((byte) 0x1D);
		mllpSettings.setMinThreads(2);
		mllpSettings.setMaxThreads(7);
		mllpSettings.setAcknowledgementMode(AcknowledgementMode.NONE);
		mllpSettings.setReadTimeout(UnitOfTime.createSeconds(45));
		store.persist(mllpSettings);
		MllpServerExchangePoint mllp = new MllpServerExchangePoint();
		mllp.setServerSettings(mllpSettings);
		mllp.setIntegration(true);
		mllp.setFriendlyName("Framed MLLP pickup");
		// The MLLP pickup's consumption properties name RAW as the business protocol type; the API
		// pickup below gets default ones.
		ConsumptionProperties raw = new ConsumptionProperties();
		raw.setBusinessProtocolType("RAW");
		mllp.setConsumptionProps(raw);
		store.persist(mllp);
		ApiServerSettings apiSettings = new ApiServerSettings();
		apiSettings.setName("Tuned API server");
		apiSettings.setLocalPort(25083);
		apiSettings.setMinThreads(5);
		apiSettings.setMaxThreads(40);
		// The linger time is in milliseconds; the temp-file lifetime of 45 is read back through
		// getTempFileTimeToLiveMins.
		apiSettings.setMaxLingerTimeMs(30000);
		apiSettings.setRestartableMinBytes(4096);
		apiSettings.setTempFileTimeToLive(45);
		store.persist(apiSettings);
		// The path and port given here match the settings' local port.
		ApiServerExchangePoint api = new ApiServerExchangePoint("api", 25083);
		api.setServerSettings(apiSettings);
		api.setIntegration(true);
		api.setFriendlyName("Tuned API pickup");
		api.setConsumptionProps(new ConsumptionProperties());
		store.persist(api);
		store.getTransaction().commit();
		// Two names take the whole-profile export path; both exchange points and both settings
		// objects are removed before the import.
		exportRemoveAndImport(new Object[] {mllp, mllpSettings, api, apiSettings}, "Framed MLLP pickup", "Tuned API pickup");

		MllpServerSettings importedMllp = ((MllpServerExchangePoint) ExchangePointManager.getInstance()
				.getExchangePointByFriendlyName("Framed MLLP pickup")).getServerSettings();
		// The framing bytes are compared as numbers after the round trip.
		assertEquals(0x0C, importedMllp.getStartBlockCharacter());
		assertEquals(0x1D, importedMllp.getEndBlockCharacter());
		assertEquals(2, importedMllp.getMinThreads());
		assertEquals(7, importedMllp.getMaxThreads());
		assertEquals(25082, importedMllp.getLocalPort());
		assertEquals(AcknowledgementMode.NONE, importedMllp.getAcknowledgementMode());
		// The read timeout, set in UnitOfTime seconds, comes back as 45 when read in seconds.
		assertEquals(45, (int) importedMllp.getReadTimeout().toSeconds());
		ApiServerSettings importedApi = (ApiServerSettings) ((ApiServerExchangePoint) ExchangePointManager.getInstance()
				.getExchangePointByFriendlyName("Tuned API pickup")).getServerSettings();
		assertEquals(25083, importedApi.getLocalPort());
		// isComplete must hold for the re-imported API pickup as well as the settings matching.
		assertTrue(((ApiServerExchangePoint) ExchangePointManager.getInstance().getExchangePointByFriendlyName("Tuned API pickup")).isComplete());
		assertEquals(5, importedApi.getMinThreads());
		assertEquals(40, importedApi.getMaxThreads());
		assertEquals(30000, importedApi.getMaxLingerTimeMs());
		assertEquals(4096, importedApi.getRestartableMinBytes());
		assertEquals(45, importedApi.getTempFileTimeToLiveMins());
	}

	@Test
	public void exportedFtpAndSftpServerPickupsComeBackWithTheirUsersSubdirectories() throws Exception {
		loadSchemas();
		EntityManager store = PersistenceUtil.currentEntityManager();
		store.getTransaction().begin();
		FtpEmbeddedServerSettings settings = new FtpEmbeddedServerSettings();
		settings.initCredentials();
		// Both servers use the integration namespace, the same namespace given to the FTP and SSH
		// users.
		settings.setNamespace("integration");
		settings.setName("Subdirectory FTP server");
		settings.setLocalPort(25022);
		store.persist(settings);
		FtpEmbeddedServerExchangePoint ftp = new FtpEmbeddedServerExchangePoint();
		ftp.setServerSettings(settings);
		ftp.setIntegration(true);
		ftp.setFriendlyName("Subdirectory FTP pickup");
		ftp.setConsumptionProps(new ConsumptionProperties());
		// Each user is persisted before a subdirectory refers to it.
		FtpUser user = new FtpUser(null, "integration", "subdirftp", "secret");
		store.persist(user);
		ftp.addFtpSubdirectory(new FtpSubdirectory(user, "inbound"));
		store.persist(ftp);
		SshEmbeddedServerSettings sshSettings = new SshEmbeddedServerSettings();
		sshSettings.setNamespace("integration");
		sshSettings.setName("Subdirectory SFTP server");
		sshSettings.setLocalPort(25023);
		store.persist(sshSettings);
		SftpEmbeddedServerExchangePoint sftp = new SftpEmbeddedServerExchangePoint();
		sftp.setServerSettings(sshSettings);
		sftp.setIntegration(true);
		sftp.setFriendlyName("Subdirectory SFTP pickup");
		sftp.setConsumptionProps(new ConsumptionProperties());
		SshUser sshUser = new SshUser(null, "integration", "subdirsftp", "Secret-12345");
		store.persist(sshUser);
		sftp.addSftpSubdirectory(new SftpSubdirectory(sshUser, "inbound"));
		store.persist(sftp);
		store.getTransaction().commit();
		// the users stay, as they do where the profile is imported again
		exportRemoveAndImport(new Object[] {ftp, settings, sftp, sshSettings}, "Subdirectory FTP pickup", "Subdirectory SFTP pickup");

		FtpEmbeddedServerExchangePoint imported = (FtpEmbeddedServerExchangePoint) ExchangePointManager.getInstance()
				.getExchangePointByFriendlyName("Subdirectory FTP pickup");
		// One subdirectory, inbound, tied to the user subdirftp, comes back on the FTP pickup.
		assertEquals(1, imported.getFtpSubdirectories().size());
		assertEquals("inbound", imported.getFtpSubdirectories().get(0).getSubdirectory());
		assertEquals("subdirftp", imported.getFtpSubdirectories().get(0).getFtpUser().getName());
		assertTrue(imported.isComplete());
		SftpEmbeddedServerExchangePoint importedSftp = (SftpEmbeddedServerExchangePoint) ExchangePointManager.getInstance()
				.getExchangePointByFriendlyName("Subdirectory SFTP pickup");
		assertEquals("subdirsftp", importedSftp.getSftpSubdirectories().get(0).getSshUser().getName());
		assertTrue(importedSftp.isComplete());
		// the server never started, so it had no host key to export, and none is written
		File hostKey = new File(com.elronor.util.file.FileRegistryHelper.getInstance().getKeysDir(true),
				importedSftp.getServerSettings().getRSAKeyName());
		// The check passes when no key file exists and fails only when an empty one was left.
		assertTrue(!hostKey.exists() || hostKey.length() > 0);
		// removed again, so that the exports of the later tests of this JVM do not carry them
		store.getTransaction().begin();
		// merge brings each detached entity into the current context before remove, which JPA
		// needs for detached instances.
		for (Object entity : new Object[] {imported, imported.getServerSettings(), importedSftp, importedSftp.getServerSettings()}) store.remove(store.merge(entity));
		store.getTransaction().commit();
	}

	@Test
	public void anMllpPickupExportedByNameComesBackOnItsServer() throws Exception {
		loadSchemas();
		EntityManager store = PersistenceUtil.currentEntityManager();
		store.getTransaction().begin();
		MllpServerSettings settings = new MllpServerSettings();
		settings.setName("Named MLLP server");
		settings.setLocalPort(25084);
		store.persist(settings);
		MllpServerExchangePoint mllp = new MllpServerExchangePoint();
		mllp.setServerSettings(settings);
		mllp.setIntegration(true);
		mllp.setFriendlyName("Named MLLP pickup");
		ConsumptionProperties raw = new ConsumptionProperties();
		raw.setBusinessProtocolType("RAW");
		mllp.setConsumptionProps(raw);
		store.persist(mllp);
		store.getTransaction().commit();
		// A single name makes exportRemoveAndImport export this pickup by name through
		// GetApplicationPickup.
		exportRemoveAndImport(new Object[] {mllp, settings}, "Named MLLP pickup");

		MllpServerExchangePoint imported = (MllpServerExchangePoint) ExchangePointManager.getInstance()
				.getExchangePointByFriendlyName("Named MLLP pickup");
		// The pickup finds its server again by name after the stored settings were deleted and
		// imported anew.
		assertEquals("Named MLLP server", imported.getServerSettings().getName());
		assertTrue(imported.isComplete());
		store.getTransaction().begin();
		for (Object entity : new Object[] {imported, imported.getServerSettings()}) store.remove(store.merge(entity));
		store.getTransaction().commit();
	}

	/**
	 * Exports the application pickups as GetApplicationPickup does (one named pickup by its name,
	 * several from the whole profile), removes the stored entities and imports the named pickups
	 * elsewhere as SetApplicationPickup does.
	 */
	private static void exportRemoveAndImport(Object[] stored, String... pickups) throws Exception {
		// the nodes that the default tree, installed behind the licence at start, gives the export
		ActionNode tree = new ActionNode("root");
		tree.addChildNode(new ActionNode("Splitters"));
		tree.addChildNode(new ActionNode("SenderReceiver"));
		// ActionManager holds this tree only for the export and import; resetInstance after the
		// import drops it.
		ActionManager.getInstance().setNewActionTree(tree, false);
		org.dom4j.Element profile;
		// With one name the pickup is requested by name through GetApplicationPickup; with
		// several, the whole integration pickup profile is exported and filtered below.
		if (pickups.length == 1) {
			org.dom4j.Element request = org.dom4j.DocumentHelper.createElement("GetApplicationPickup");
			request.addElement(new org.dom4j.QName("ApplicationExtensionProfileName", PmapiConstants.NS4_NAMESPACE))
					.addAttribute("name", pickups[0]);
			OrganizationDataOutput output = new GetApplicationPickup().invoke(request);
			// The disposition id must be 000; otherwise its title becomes the failure message.
			assertEquals(output.getDisposition().getTitle(), "000", output.getDisposition().getId());
			// The output is a W3C DOM node; DOMReader turns its owner document into dom4j, so both
			// branches leave a dom4j root in profile.
			profile = new org.dom4j.io.DOMReader().read(output.getOrganizationData().getOwnerDocument()).getRootElement();
		} else {
			ExportInterchangeCommunityProfile exporter = new ExportInterchangeCommunityProfile(null, null,
					ProfileConstant.NS_IIPP, ProfileConstant.INTEGRATION_PICKUP_PROFILE, false);
			exporter.setFilters(true, false, false);
			profile = exporter.exportIntegrationPickupProfile();
		}
		// the pickups that other tests of this JVM store go out too; only these are imported again
		for (Object transport : new java.util.ArrayList<Object>(profile.element("Transports").elements())) {
			String name = ((org.dom4j.Element) transport).attributeValue("friendlyName");
			if (!java.util.Arrays.asList(pickups).contains(name)) ((org.dom4j.Element) transport).detach();
		}
		EntityManager store = PersistenceUtil.currentEntityManager();
		store.getTransaction().begin();
		// The originals are removed only after the export, so the import must recreate them from
		// the profile alone.
		for (Object entity : stored) store.remove(entity);
		store.getTransaction().commit();
		// The exported profile is imported as a dom4j element without being written out; UPDATE
		// mode is set before importIntegrationPickupProfile runs.
		ImportInterchangeCommunityProfile importer = new ImportInterchangeCommunityProfile(profile, null);
		importer.setImportMode(ImportMode.UPDATE);
		ImportExportDetails details = importer.importIntegrationPickupProfile();
		// The action tree is reset before the success check, so a failed import does not leave it
		// installed.
		ActionManager.resetInstance();
		assertTrue(details.toString(), details.isSuccess());
	}

	@Test
	public void exportedTlsServersComeBackWithTheirCertificatesCipherSuiteAndBindAddress() throws Exception {
		File folder = Files.createTempDirectory("pesittls").toFile();
		try (SignedSendSetup setup = new SignedSendSetup(folder, "pesittls", null)) {
			// a partner's certificate that the FTP server trusts
			File p12 = new File(folder, "partner.p12");
			// keytool from the running Java home creates a PKCS12 keystore holding a 2048-bit RSA
			// key pair for the partner; waitFor blocks until the tool ends and the file exists.
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-J-Dkeystore.pkcs12.legacy", "-genkeypair", "-alias", "partner",
					"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=partner.test,O=Partner", "-validity", "30", "-storetype", "pkcs12",
					"-keystore", p12.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start().waitFor();
			PersonalX509Certificate partner;
			try (FileInputStream in = new FileInputStream(p12)) {
				// The partner key pair is stored as a personal certificate of a PSE named partner,
				// and its id is then trusted by the setup's PSE.
				partner = PSE.getInstance("partner").persistPersonalCertificate(new CertificateAndPrivateKey(in, "changeit"));
			}
			setup.pse.addTrustedCertificate(partner.getCertificateId());
			EntityManager store = PersistenceUtil.currentEntityManager();
			store.getTransaction().begin();
			PesitTLSServerSettings settings = PesitTLSServerSettings.getInstanceEx();
			settings.setName("Acme PeSIT TLS server");
			settings.setLocalPort(25443);
			settings.setPSE(setup.pse.getId());
			settings.setCertificateId(setup.cert.getCertificateId());
			// The cipher suites are overridden with one named suite, so the import can be checked
			// for exactly that list.
			settings.setOverrideCipherSuites(true);
			RestrictedAvailableCipherSuite suite = new RestrictedAvailableCipherSuite();
			suite.setCipherSuitesName("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");
			settings.addCipherSuite(suite);
			// The bind address is checked back through getBindAddresses after the round trip.
			settings.addBindAddress("127.0.0.1");
			store.persist(settings);
			PesitTLSServerExchangePoint exchange = new PesitTLSServerExchangePoint();
			exchange.setServerSettings(settings);
			exchange.setIntegration(true);
			exchange.setFriendlyName("Acme PeSIT TLS pickup");
			exchange.setConsumptionProps(new ConsumptionProperties());
			store.persist(exchange);
			// an FTP server writes its certificate with its key and, for its pickup's namespace, the certificates it
			// trusts, which the import puts in the PSE of the server's namespace
			FtpEmbeddedServerSettings ftpSettings = new FtpEmbeddedServerSettings();
			ftpSettings.initCredentials();
			ftpSettings.setName("Acme FTP server");
			ftpSettings.setLocalPort(25021);
			// The FTP server uses the setup's PSE here; after the import it must be in the trading
			// PSE instead, holding both its own certificate and the trusted partner certificate.
			ftpSettings.setPSE(setup.pse.getId());
			ftpSettings.setCertificateId(setup.cert.getCertificateId());
			store.persist(ftpSettings);
			FtpEmbeddedServerExchangePoint ftp = new FtpEmbeddedServerExchangePoint();
			ftp.setServerSettings(ftpSettings);
			ftp.setIntegration(true);
			ftp.setFriendlyName("Acme FTP pickup");
			ftp.setConsumptionProps(new ConsumptionProperties());
			FtpUser user = new FtpUser(null, "integration", "acmeftp", "secret");
			store.persist(user);
			ftp.addFtpSubdirectory(new FtpSubdirectory(user, "acme"));
			store.persist(ftp);
			// an MLLP TLS server's export names no PSE; its certificate goes into the integration PSE
			MllpTlsServerSettings mllpSettings = MllpTlsServerSettings.getInstanceEx();
			mllpSettings.setName("Acme MLLP TLS server");
			mllpSettings.setLocalPort(25086);
			mllpSettings.setPSE(setup.pse.getId());
			mllpSettings.setCertificateId(setup.cert.getCertificateId());
			store.persist(mllpSettings);
			MllpTlsServerExchangePoint mllp = new MllpTlsServerExchangePoint();
			mllp.setServerSettings(mllpSettings);
			mllp.setIntegration(true);
			mllp.setFriendlyName("Acme MLLP TLS pickup");
			ConsumptionProperties raw = new ConsumptionProperties();
			raw.setBusinessProtocolType("RAW");
			mllp.setConsumptionProps(raw);
			store.persist(mllp);
			store.getTransaction().commit();
			// Three names take the whole-profile export path; all three pickups and their settings
			// are removed before the import.
			exportRemoveAndImport(new Object[] {exchange, settings, ftp, ftpSettings, mllp, mllpSettings},
					"Acme PeSIT TLS pickup", "Acme FTP pickup", "Acme MLLP TLS pickup");

			PesitTLSServerSettings imported = (PesitTLSServerSettings) ((PesitTLSServerExchangePoint) ExchangePointManager.getInstance()
					.getExchangePointByFriendlyName("Acme PeSIT TLS pickup")).getServerSettings();
			assertEquals(setup.cert.getCertificateId(), imported.getCertificateId());
			// The PeSIT server keeps the setup's PSE, unlike the FTP server checked below.
			assertEquals(setup.pse.getId(), imported.getPSE().getId());
			assertTrue(imported.isOverrideSSL());
			assertArrayEquals(new String[] {"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"}, imported.getCiphersAsArray());
			assertArrayEquals(new String[] {"127.0.0.1"}, imported.getBindAddresses());
			FtpEmbeddedServerSettings importedFtp = ((FtpEmbeddedServerExchangePoint) ExchangePointManager.getInstance()
					.getExchangePointByFriendlyName("Acme FTP pickup")).getServerSettings();
			// Compared by id with FtpServerSettings.getTradingPse(), not with the setup's PSE.
			assertEquals(FtpServerSettings.getTradingPse().getId(), importedFtp.getPSE().getId());
			assertTrue(importedFtp.getPSE().isPersonalCertificate(importedFtp.getCertificateId()));
			assertTrue(importedFtp.getPSE().isExplicitlyTrusted(partner.getCertificateId()));
			MllpTlsServerExchangePoint importedMllp = (MllpTlsServerExchangePoint) ExchangePointManager.getInstance()
					.getExchangePointByFriendlyName("Acme MLLP TLS pickup");
			// The MLLP TLS server's certificate must be a personal certificate of whichever PSE
			// the import gave it.
			assertTrue(importedMllp.getServerSettings().getPSE().isPersonalCertificate(importedMllp.getServerSettings().getCertificateId()));
			assertTrue(importedMllp.isComplete());
		}
	}

	@Test
	public void anExportedHttpsServerPickupComesBackOnItsServer() throws Exception {
		File folder = Files.createTempDirectory("httpspickup").toFile();
		try (SignedSendSetup setup = new SignedSendSetup(folder, "httpspickup", null)) {
			EntityManager store = PersistenceUtil.currentEntityManager();
			store.getTransaction().begin();
			HttpsServerSettings settings = HttpsServerSettings.getInstanceEx();
			settings.setName("Acme HTTPS server");
			settings.setLocalPort(25444);
			settings.setPSE(setup.pse.getId());
			settings.setCertificateId(setup.cert.getCertificateId());
			settings.setOverrideCipherSuites(true);
			RestrictedAvailableCipherSuite suite = new RestrictedAvailableCipherSuite();
			suite.setCipherSuitesName("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");
			settings.addCipherSuite(suite);
			store.persist(settings);
			// Path acme and port 25444 go to the exchange point, and the remote URL is built for
			// the same port and exchange/acme.
			HttpsServerExchangePoint exchange = new HttpsServerExchangePoint("acme", 25444);
			exchange.setServerSettings(settings);
			exchange.setRemoteUrl(com.elronor.util.UrlUtil.buildLocalHttpsUrl("25444", "exchange/acme"));
			exchange.setIntegration(true);
			exchange.setFriendlyName("Acme HTTPS pickup");
			exchange.setConsumptionProps(new ConsumptionProperties());
			store.persist(exchange);
			store.getTransaction().commit();
			// One name, so the HTTPS pickup is exported by name through GetApplicationPickup.
			exportRemoveAndImport(new Object[] {exchange, settings}, "Acme HTTPS pickup");

			HttpsServerExchangePoint imported = (HttpsServerExchangePoint) ExchangePointManager.getInstance()
					.getExchangePointByFriendlyName("Acme HTTPS pickup");
			// The path comes back as acme, and the settings keep their port, certificate and
			// single cipher suite.
			assertEquals("acme", imported.getPath());
			HttpsServerSettings importedSettings = (HttpsServerSettings) imported.getServerSettings();
			assertEquals(25444, importedSettings.getLocalPort());
			assertEquals(setup.cert.getCertificateId(), importedSettings.getCertificateId());
			assertArrayEquals(new String[] {"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"}, importedSettings.getCiphersAsArray());
			assertTrue(imported.isComplete());
		}
	}
}
