/*
 * Imports an ebXML collaboration-protocol agreement into the gateway. A constructor takes the
 * agreement as a path, URL, stream or parsed object, keeps a raw byte copy, parses it and rejects
 * agreements that are still proposed or already expired. An importCPA overload then picks the
 * local and remote PartyInfo, verifies each XML signature against certificates checked by the
 * community PSE's path validator, and updates the parties with routing IDs, certificates, trust
 * entries and ebXML delivery exchange points. Finally it replaces any stored agreement with the
 * same id in one transaction, writes the raw bytes to the CPA file store and, unless turned off,
 * clones the agreement to peers; on failure it rolls back, removes a remote party it created and
 * restores the previous CPA file.
 */
package com.elronor.webservices.collaboration.profiles.cppa.util;

import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Contact;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyHelper;
import com.elronor.collaboration.RemoteParty;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.peernetwork.PeerNetwork;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.collaboration.transport.http.HttpExchangePoint;
import com.elronor.collaboration.transport.http.HttpsExchangePoint;
import com.elronor.collaboration.transport.smtp.SmtpExchangePoint;
import com.elronor.crossworks.CertificateValidationException;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.ValidatedCertificate;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.CertificatePathValidator;
import com.elronor.crossworks.certmgmt.CertificateStore;
import com.elronor.crossworks.certmgmt.ManagedX509CertSelector;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.PSEId;
import com.elronor.crossworks.message.CrossworksMessageException;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.ExceptionUtil;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.util.VirtualDataOutputStream;
import com.elronor.webservices.collaboration.ebxml.Ebxml;
import com.elronor.webservices.collaboration.ebxml.EbxmlMessageSecurity;
import com.elronor.webservices.collaboration.ebxml.EbxmlReliableMessaging;
import com.elronor.webservices.collaboration.profiles.cppa.Cpa;
import com.elronor.webservices.collaboration.profiles.cppa.CpaException;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.CPAParser;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.CPPAException;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.CPPAParserException;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.CanReceive;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.Certificate;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.CollaborationProtocolAgreement;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.CollaborationRole;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.DeliveryChannel;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.DocExchange;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.EbXMLReceiverBinding;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.EbXMLSenderBinding;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.Endpoint;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyId;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyInfo;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.ReceiverDigitalEnvelope;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.SenderNonRepudiation;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.ServiceBinding;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.ThisPartyActionBinding;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.Transport;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.TransportClientSecurity;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.TransportReceiver;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.TransportSender;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.TransportServerSecurity;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.types.StatusValueType;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.xmldsig.Signature;
import com.elronor.webservices.soap.security.VerifiedSignatureResults;
import com.elronor.webservices.soap.security.xmldsig.KeyInfoNotPresentException;
import com.elronor.webservices.soap.security.xmldsig.ReferenceValidity;
import com.ibm.xml.dsig.KeyInfo;
import com.ibm.xml.dsig.KeyInfo.X509Data;
import com.ibm.xml.dsig.SignatureContext;
import com.ibm.xml.dsig.Validity;
import com.ibm.xml.dsig.XSignature;
import com.ibm.xml.dsig.XSignatureException;
import com.ibm.xml.dsig.util.AdHocIDResolver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One instance handles one agreement: a constructor parses and validates it, then one importCPA
 * call does the work. Most fields are filled by importCPA and its helpers in a fixed order and
 * read by later steps, so the private helpers assume that order.
 */
public class CPPAImporter {
    private static final Logger logger = Logger.getLogger(CPPAImporter.class);

    /**
     * Parsed agreement model, set by every constructor; all later lookups of party infos,
     * signatures and the CPA id go through it.
     */
    private CollaborationProtocolAgreement cpa;
    /**
     * Persistent entity built in createPersistableCpa inside the import transaction; importCPA
     * reads its id and cloneable flag after commit for peer cloning.
     */
    private Cpa persistableCpa;
    private PartyInfo localPartyInfo;
    private PartyInfo remotePartyInfo;
    private Party localParty;
    private Party remoteParty;
    /**
     * True only after this import has created and persisted a new remote party, so cleanup never
     * removes a partner that already existed.
     */
    private boolean createdRemoteParty;
    /**
     * Self-registration details for the remote party; when non-null they drive the contact update,
     * creation of a new party and the pending-party link on the local community.
     */
    private SelfRegistrationInfo selfRegPartyInfo;
    /**
     * Community PSE: supplies the certificate path validator for signature checks, holds the
     * private keys that local certificates must match and receives trust anchors from remote
     * chains.
     */
    private PSE pse;
    /**
     * PSE of the local community's transports; SSL certificates of the remote party are trusted
     * here, and importing such a certificate fails if it is null.
     */
    private PSE transportPse;
    /**
     * Exact bytes of the agreement as received; written to the CPA file store and handed to the
     * peer network, so it must be filled before importCPA runs.
     */
    private transient VirtualData virtualData;
    private boolean wasSigned;
    /**
     * Copied onto the persisted Cpa entity; defaults to true unless setCloneable is called before
     * importCPA.
     */
    private boolean cloneable = true;
    /**
     * Decides whether importCPA clones the agreement to peers after a successful commit; defaults
     * to true.
     */
    private boolean cloneToPeers = true;

    /**
     * Timing counters reset by initPerfTimes and printed by logPerfTimes at debug level; within
     * this class they only ever hold zero.
     */
    private long parseTime = 0;
    private long xsignTime = 0;
    private long outputTime = 0;
    private long totalTime = 0;

    /**
     * Construct an CPPAImporter object. This constructor takes a path to a
     * CPPA-compliant XML file as an argument.
     *
     * @param cpaPath
     *            a string containing a URL or a File path referencing
     *            a CPPA.
     * @exception CPPAImporterException
     *                etc.
     * @exception CPPAParserException
     *                thrown if an error occurs while parsing a CPPA.
     */
    public CPPAImporter(String cpaPath) throws CPPAImporterException, CPPAParserException {

        // Blank covers null, empty and whitespace-only strings, all rejected before any I/O.
        if (StringUtils.isBlank(cpaPath)) {
            throw new CPPAImporterException("cpaPath is null");
        }
        try {
            // The source stream is read once into memory and into virtualData, and the parser gets
            // a fresh in-memory stream, so the raw copy and the parsed model come from the same
            // bytes.
            InputStream newInputStream = copyInputStreamToVirtualData(getInputStream(cpaPath));
            parseCPA(newInputStream);
        } catch (IOException e) {
            throw new CPPAImporterException(e);
        }

    }

    /**
     * Copies an input stream to a VirtualData object which is stored in the
     * CPPAImporter instance.
     *
     * @param inputStream
     * @exception CPPAImporterException
     *                thrown if an IOException occurs when reading the stream
     * @return a new input stream that is identical to the passed input stream
     */
    private InputStream copyInputStreamToVirtualData(InputStream inputStream) throws CPPAImporterException {
        VirtualData copyVirtualData = new VirtualData();
        VirtualDataOutputStream outputStream = new VirtualDataOutputStream(copyVirtualData);

        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();

        // Replaces any earlier raw copy; each constructor calls this method exactly once, so
        // virtualData always matches the parsed agreement.
        this.virtualData = new VirtualData();
        VirtualDataOutputStream outputStreamBackup = new VirtualDataOutputStream(this.virtualData);

        try {
            // Reads in chunks of up to 2048 bytes; a 5000-byte document takes three reads of 2048,
            // 2048 and 904 bytes before read returns -1.
            final int bufferSize = 2048;
            byte[] buffer = new byte[bufferSize];
            int bytesRead;

            // Each chunk goes both to the in-memory buffer that feeds the parser and to the backup
            // that is later stored as the CPA file.
            while (-1 != (bytesRead = inputStream.read(buffer))) {
                byteOutputStream.write(buffer, 0, bytesRead);
                outputStreamBackup.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            throw new CPPAImporterException(e.getMessage(), e);
        } finally {
            // The caller's stream is closed even when reading fails; close errors are only logged
            // at debug level so they never hide a read error or a good result.
            try {
                inputStream.close();
            } catch (IOException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("input IO Exception during CPPA Import", e);
                }
            }
            try {
                outputStream.close();
                outputStreamBackup.close();
            } catch (IOException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("output IO Exception during CPPA Import", e);
                }
            }
        }
        // The whole document is held in memory here; the returned stream is what parseCPA reads.
        return new ByteArrayInputStream(byteOutputStream.toByteArray());
    }

    /**
     * Construct an CPPAImporter object. This constructor takes a URL to an
     * CPPA-compliant XML file as an argument.
     *
     * @param cpa
     *            URL of CPPA XML file
     * @exception CPPAImporterException
     *                thrown if URL is null or if error occurs while importing
     *                the CPPA. A detail message within the exception will
     *                further explain the error.
     * @exception CPPAParserException
     *                thrown if an error occurs while parsing a CPPA.
     */
    public CPPAImporter(URL cpa) throws CPPAImporterException, CPPAParserException {

        if (cpa == null) {
            throw new CPPAImporterException("cpa is null");
        }

        try {
            // A failure to open the URL surfaces as IOException and is wrapped like a read
            // failure.
            InputStream newInputStream = copyInputStreamToVirtualData(cpa.openStream());
            parseCPA(newInputStream);
        } catch (IOException e) {
            throw new CPPAImporterException(e);
        }
    }

    /**
     * Construct an CPPAImporter object. This constructor takes an InputStream
     * to an CPPA-compliant XML file as an argument.
     *
     * @param cpa
     *            InputStream object referencing CPPA XML
     * @exception CPPAImporterException
     *                thrown if InputStream is null or if error occurs while
     *                importing the CPPA. A detail message within the exception
     *                will further explain the error.
     * @exception CPPAParserException
     *                thrown if an error occurs while parsing a CPPA.
     */
    public CPPAImporter(InputStream cpa) throws CPPAImporterException, CPPAParserException {

        if (cpa == null) {
            throw new CPPAImporterException("cpa is null");
        }

        // Stream read errors are wrapped by copyInputStreamToVirtualData itself, so no catch is
        // needed here.
        InputStream newInputStream = copyInputStreamToVirtualData(cpa);
        parseCPA(newInputStream);
    }

    /**
     * Construct an CPPAImporter object. This constructor takes a
     * CollaborationProtocolAgreement object as an argument.
     *
     * @param cpa
     *            a CollaborationProtocolAgreement object.
     * @exception CPPAImporterException
     *                etc.
     */
    public CPPAImporter(CollaborationProtocolAgreement cpa) throws CPPAImporterException {

        if (cpa == null) {
            throw new CPPAImporterException("cpa is null");
        }

        // The object is used as already parsed; it is serialized only to fill virtualData, and the
        // returned stream is discarded.
        this.cpa = cpa;
        // load the CPA and validate it
        try {
            // writeTo serializes the model to XML; those bytes, not the original document text,
            // become the stored CPA file and the copy sent to peers.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            cpa.writeTo(outputStream);
            copyInputStreamToVirtualData(new ByteArrayInputStream(outputStream.toByteArray()));
        } catch (CPPAException e) {
            throw new CPPAImporterException("CPA writing error.", e);
        }

        // Runs the same status and date checks as the parsing constructors.
        validateCPA();
    }

    /**
     * Return the parsed CPPA electronic form.
     *
     * @return parsed CPPA electronic form
     */
    public CollaborationProtocolAgreement getCpa() {
        return this.cpa;
    }

    /**
     * Determine the party names that are represented within an CPPA.
     *
     * @return a two element array containing the party names of the local and
     *         remote parties that are contained in the CPPA electronic form.
     */
    public String[] getPartyNames() {
        // Reads the first two PartyInfo entries in iteration order; an agreement with fewer than
        // two would make the second next() throw NoSuchElementException.
        String[] names = new String[2];

        Iterator it = this.cpa.getPartyInfos().iterator();
        names[0] = ((PartyInfo) it.next()).getPartyName();
        names[1] = ((PartyInfo) it.next()).getPartyName();

        return names;
    }

    /**
     * Import an CPA into the Gateway. This method will fail if a matching local
     * Community is not found in the Gateway.
     *
     * @param localPartyName
     *            the name of the local Community as found in the CPPA to import
     * @exception CPPAImporterException
     *                thrown if a CPPA cannot be imported.
     */
    public void importCPA(String localPartyName) throws CPPAImporterException {
        try {
            // The name must refer to a local community; the cast fails with ClassCastException if
            // the party manager returns a different Party subtype.
            LocalParty party = (LocalParty) PartyManagerFactory.getPartyManager().getPartyByName(localPartyName);
            if (party == null) {
                throw new CPPAImporterException(" Community " + localPartyName + " is not available");
            }

            // The community's own PSE is passed on, so certificate validation and trust updates
            // use that community's store.
            importCPA(localPartyName, null, party.getPse());
        } catch (PartyManagerException e) {
            throw new CPPAImporterException("Error retrieving PSE for community " + localPartyName, e);
        }
    }

    /**
     * Import an CPA into the Gateway with a PSE. If the operation of importing
     * the CPA fails, the remote party created will be removed.
     *
     * @param localPartyName
     *            the name of the local Community as found in the CPPA to import
     * @param pse
     *            the local PSE to use for validating Certificates for this CPA
     * @exception CPPAImporterException
     *                thrown if a CPPA cannot be imported.
     */
    public void importCPA(String localPartyName, PSE pse) throws CPPAImporterException {
        importCPA(localPartyName, null, pse);
    }

    /**
     * Import an CPA into the Gateway. This method will fail if a matching local
     * Community is not found in the Gateway. If the operation of importing the
     * CPA fails, the remote party created will be removed.
     *
     * @param localPartyName
     *            the name of the local Community as found in the CPPA to import
     * @param selfRegInfo
     *            the self-registration information for the remote party as
     *            provided in the original self-registration request.
     * @exception CPPAImporterException
     *                thrown if a CPPA cannot be imported.
     */
    public void importCPA(String localPartyName, SelfRegistrationInfo selfRegInfo) throws CPPAImporterException {
        importCPA(localPartyName, selfRegInfo, null);
    }

    /**
     * Import an CPA into the Gateway. This method will fail if a matching local
     * Community is not found in the Gateway. If the operation of importing the
     * CPA fails, the remote party created will be removed.
     *
     * @param localPartyName
     *            the name of the local Community as found in the CPPA to import
     * @param selfRegInfo
     *            the self-registration information for the remote party as
     *            provided in the original self-registration request.
     * @param pse
     *            the local PSE to use for validating Certificates for this CPA
     * @exception CPPAImporterException
     *                thrown if a CPPA cannot be imported.
     */
    public void importCPA(String localPartyName, SelfRegistrationInfo selfRegInfo, PSE pse)
            throws CPPAImporterException {

        // Checked first so no field is changed for a blank name.
        if (StringUtils.isBlank(localPartyName)) {
            throw new CPPAImporterException("localPartyName cannot be null or empty");
        }
        // A null PSE is allowed here; importParties then falls back to the local party's PSE.
        this.pse = pse;
        // The local PartyInfo is found by name in the agreement, so the name must match a
        // PartyName in the CPA exactly.
        this.localPartyInfo = this.cpa.getPartyInfo(localPartyName);
        if (this.localPartyInfo == null) {
            throw new CPPAImporterException("PartyInfo " + localPartyName + " is not present in CPA " + this.cpa.getCpaId());
        }

        // The remote side is whichever of the two party names is not the local one.
        this.remotePartyInfo = this.cpa.getPartyInfo(getRemotePartyName(this.localPartyInfo));
        this.selfRegPartyInfo = selfRegInfo;

        // Signatures are checked before any database change, so a badly signed agreement leaves
        // parties and stored CPAs untouched.
        validateSignature();

        // Party updates commit in their own transactions before the main transaction below, so
        // apart from removing a newly created remote party they are not undone when the later
        // steps fail.
        importParties();

        // get the backup virtual data

    	String cpaFileBackupFilePath = null;
    	// The file of any stored agreement with the same id is loaded into memory before it is
    	// replaced, so it can be written back if the import fails; if loading fails, no backup is
    	// kept and restore is skipped.
    	VirtualData cpaFileBackup = null;
    	try {
    	    Cpa cpaBackup = Cpa.getCpa(this.cpa.getCpaId());
    	    if (cpaBackup != null && CPPAFile.exists(cpaBackup.getFilePath())) {
    	        cpaFileBackupFilePath = cpaBackup.getFilePath();
    	        cpaFileBackup = CPPAFile.getFileVirtualData(cpaBackup);
    	    }
    	} catch (CpaException | IOException e) {
    	    cpaFileBackup = null;
    	    cpaFileBackupFilePath = null;
    	}

        // Removal, creation and file path recording share this one transaction so a failure leaves
        // the old record in place.
        EntityManager manager = getEntityManager();
        String newCpaFilePath = null;

        try {
            // Order matters: the old record with this id is removed and flushed before the new
            // entity with the same id is persisted; the second flush writes the file path set by
            // executeCpaFileCreation before commit.
            manager.getTransaction().begin();
            executeCpaRemovalTransaction();
            manager.flush();
            executeCpaCreationTransaction();
           	newCpaFilePath = executeCpaFileCreation();
           	manager.flush();
            manager.getTransaction().commit();
        } catch (CPPAImporterException e) {
        	// The transaction may already be inactive, for example after commit itself failed, so
        	// rollback is attempted only when it is still active.
        	if (manager.getTransaction().isActive()) {
        		manager.getTransaction().rollback();
        	}
            // Cleanup runs in this order: drop a remote party created by this import, delete a
            // file written by this attempt, then put the previous file back.
            undoRemotePartyCreate();
            removeNewCpaFile(newCpaFilePath);
            restoreCpaFile(cpaFileBackup, cpaFileBackupFilePath);
            throw e;
        } catch (Exception e) {
        	if (manager.getTransaction().isActive()) {
        		manager.getTransaction().rollback();
        	}

            undoRemotePartyCreate();
            removeNewCpaFile(newCpaFilePath);
            restoreCpaFile(cpaFileBackup, cpaFileBackupFilePath);
            // Failures that are not already CPPAImporterException are logged with their full cause
            // chain and wrapped; CPPAImporterException is rethrown unchanged by the branch above.
            logger.error("importCPA caught Exception: " + ExceptionUtil.getRecursiveMessage(e));
            throw new CPPAImporterException("importCPA caught Exception: " + e.getMessage(), e);
        }

        // Cloning happens only after a successful commit, using the raw bytes and the id of the
        // entity just stored.
        if (this.cloneToPeers) {
            PeerNetwork.cloneCpa(this.virtualData, this.persistableCpa.getCpaId(), this.persistableCpa.isCloneable(),
                    localPartyName, null);
        }

    }
    
    /**
     * A null path means the failure happened before the new file was written, so there is nothing
     * to delete.
     */
    private void removeNewCpaFile(String filePath) {
    	if (filePath == null) {
    		return;
    	}
    	CPPAFile.removeCpaFile(filePath);
    }
    
    /**
     * A null backup means no earlier file existed or it could not be read; nothing is restored
     * then.
     */
    private void restoreCpaFile(VirtualData data, String filePath) {
    	if (data == null) {
    		return;
    	}
    	// Restore errors are logged and swallowed so the caller still rethrows the original import
    	// failure.
    	try {
    		CPPAFile.writeCpaFile(data, filePath);
    	} catch (Exception e) {
    		logger.error("Error restoring CPA file " + filePath + ": " + e.getMessage(), e);
    	}
    }

    /**
     * Return the localParty of the imported CPA.
     *
     * @return the localParty
     */
    public Party getLocalParty() {
        return this.localParty;
    }

    /**
     * Return the remoteParty of the imported CPA.
     *
     * @return the remoteParty
     */
    public Party getRemoteParty() {
        return this.remoteParty;
    }

    /**
     * Returns whether the imported CPA was signed.
     *
     * @return true if the CPA was signed.
     */
    public boolean wasSigned() {
        return this.wasSigned;
    }

    /**
     * Sets the wasSigned property.
     *
     * @param value
     *            The wasSigned property.
     */
    protected void setWasSigned(boolean value) {
        this.wasSigned = value;
        if (logger.isDebugEnabled()) {
            logger.debug("Set setWasSigned: " + value);
        }
    }

    public void setCloneable(boolean cloneable) {
        this.cloneable = cloneable;
    }

    public void setCloneToPeers(boolean cloneToPeers) {
        this.cloneToPeers = cloneToPeers;
    }

    /**
     * A string with a URL scheme, such as "file:/tmp/cpa.xml", is opened as a URL; a plain path
     * such as "/tmp/cpa.xml" has no scheme, throws MalformedURLException and is opened as a local
     * file instead.
     */
    private InputStream getInputStream(String cpaPath) throws IOException {
        InputStream stream = null;
        try {
            URL url = new URL(cpaPath);
            stream = url.openStream();
        } catch (MalformedURLException e) {
            stream = new FileInputStream(new File(cpaPath));
        }
        return stream;
    }

    private void executeCpaRemovalTransaction() throws CPPAImporterException {
        try {
            // Deletes any stored agreement with the same id inside the caller's open transaction;
            // the NoTransaction variant leaves begin and commit to importCPA.
            Cpa.removeCpaNoTransaction(this.cpa.getCpaId());
        } catch (Exception e) {
            throw new CPPAImporterException("importCPA rolling back transaction, caught Exception: " + e.getMessage(),
                    e);
        }
    }

    private String executeCpaFileCreation() throws CPPAImporterException {
    	try {
            // Stores the raw bytes kept in virtualData and records the resulting path on the
            // still-managed entity, so the caller's flush persists it.
            String filePath = CPPAFile.createCpaFile(new VirtualDataInputStream(this.virtualData));
            this.persistableCpa.setFilePath(filePath);
            return filePath;
        } catch (IOException e) {
            throw new CPPAImporterException("Error storing the CPA to the filesystem. " + e.getMessage(), e);
        }
    }

    private void executeCpaCreationTransaction() throws CPPAImporterException {
        try {
            createPersistableCpa();

        } catch (RuntimeException e) {
            // RuntimeException from persistence is logged before wrapping; other exceptions are
            // wrapped without logging.
            String error = "A JDO RuntimeException was caught while trying to commit transaction: " + e.getMessage()
                    + ", transaction was automatically rolled back";
            logger.error(error);
            throw new CPPAImporterException(error, e);
        } catch (Exception e) {
            throw new CPPAImporterException("importCPA rolling back transaction, caught Exception: " + e.getMessage(),
                    e);
        }
    }

    private void createPersistableCpa() throws CPPAImporterException {
        try {
            // The entity is built from the parsed model and the local party name and takes the
            // cloneable flag before it is persisted in the caller's transaction.
            this.persistableCpa = new Cpa(this.cpa, this.localPartyInfo.getPartyName());
            this.persistableCpa.setCloneable(this.cloneable);
            getEntityManager().persist(this.persistableCpa);
        } catch (Exception e) {
            throw new CPPAImporterException("createCpa caught Exception", e);
        }
    }

    private String getRemotePartyName(PartyInfo localParty) {
        String rp = null;
        // For names {"Buyer", "Seller"} and local "Seller" the result is "Buyer"; any local name
        // that does not equal the first name yields the first name.
        String[] parties = getPartyNames();

        String name = localParty.getPartyName();
        if (name.equals(parties[0])) {
            rp = parties[1];
        } else {
            rp = parties[0];
        }

        return rp;
    }

    private CollaborationProtocolAgreement parseCPA(InputStream cpa) throws CPPAParserException, CPPAImporterException {
        // The parser reads the in-memory copy, so the stream passed here is never the caller's
        // original stream.
        CPAParser parser = new CPAParser(cpa);
        this.cpa = parser.getCPA();
        validateCPA();
        return this.cpa;
    }

    private void validateCPA() throws CPPAImporterException {

        StatusValueType status = this.cpa.getStatus();
        // Only the proposed status is rejected; agreed, signed and any other value pass this
        // check.
        if (status.equals(StatusValueType.STATUS_PROPOSED)) {
            throw new CPPAImporterException("CPA " + this.cpa.getCpaId() + " has a Status value of "
                    + StatusValueType.STATUS_PROPOSED + ", must either " + StatusValueType.STATUS_AGREED + " or "
                    + StatusValueType.STATUS_SIGNED);
        }

        // if the CPA is still valid or is in the future, import without error.
        // future CPAs are imported with a warning because messages traded with
        // them prior to their start are rejected. If the CPA is not in the
        // future and has expired, throw an exception.
        Date start = this.cpa.getStart();
        Date end = this.cpa.getEnd();
        long currentTime = System.currentTimeMillis();

        // A start date in the future is only logged, so such an agreement still imports.
        if (start.getTime() > currentTime && logger.isInfoEnabled()) {
            logger.info(new StringBuilder()
                    .append("The CPA with id ")
                    .append(this.cpa.getCpaId())
                    .append(" starts in the future. It is possible to import a")
                    .append("future CPA but ebXML messages traded with this CPA will be rejected.")
                    .toString());
        }

        // The end date is compared with the current time; an end one millisecond in the past
        // already fails the import.
        if (currentTime > end.getTime()) {
            throw new CPPAImporterException("CPA has expired, End date: " + end.toString());
        }

    }

    private void importParties() throws CPPAImporterException {

        try {
            // The local party must already exist in the gateway; this import never creates it.
            this.localParty = CPPAUtil.getLocalParty(this.localPartyInfo);
            if (this.localParty == null) {
                throw new CPPAImporterException("LocalParty " + this.localPartyInfo
                        + " must be created before importing a CPA");
            }

            // An explicit PSE from the caller wins; otherwise the local party's PSE is loaded, and
            // it may stay null when the party has none.
            if (this.pse == null) {
                PSEId pseId = ((LocalParty) this.localParty).getPseId();
                if (pseId != null) {
                    this.pse = PSE.getInstance(pseId);
                }
            }

            // The transport PSE is loaded independently of the community PSE and stays null when
            // the local party has no transports PSE id.
            PSEId tpseId = ((LocalParty) this.localParty).getTransportsPseId();
            if (tpseId != null) {
                this.transportPse = PSE.getInstance(tpseId);
            }

            // A missing remote party is created from the agreement and the self-registration info
            // and persisted at once; the flag is set only after persist succeeds, so a failed
            // persist is not treated as a created party.
            this.remoteParty = CPPAUtil.getRemoteParty(this.remotePartyInfo);
            if (this.remoteParty == null) {
                this.remoteParty = CPPAUtil.createRemoteParty(this.remotePartyInfo, this.selfRegPartyInfo);
                this.remoteParty.persist();
                this.createdRemoteParty = true;
            } else {
                // An existing remote party only has its contact replaced, and only when
                // self-registration info was given.
                updateContactInfo();
            }

            // Routing IDs, certificates and exchange points are updated for both parties whether
            // the remote party is new or existing.
            updateParties();

        } catch (CPPAImporterException e) {
            // Each failure path removes the remote party this call created before rethrowing, so a
            // partial import does not leave a new partner behind.
            logger.error("importLocalParty caught CPPAImporterException: " + e.getMessage());
            undoRemotePartyCreate();
            throw e;
        } catch (Exception e) {
            logger.error("importLocalParty caught exception: " + e.getMessage());
            undoRemotePartyCreate();
            throw new CPPAImporterException("importLocalParty caught Exception: " + ExceptionUtil.getFirstCause(e), e);
        }
    }

    private void updateContactInfo() {
        // Runs its own begin and commit, separate from the later party updates.
        if (this.selfRegPartyInfo != null) {
            getEntityManager().getTransaction().begin();
            this.remoteParty.setContact(new Contact(this.selfRegPartyInfo.getContactName(), this.selfRegPartyInfo
                    .getContactEmail(), this.selfRegPartyInfo.getContactPhone()));
            getEntityManager().getTransaction().commit();
        }
    }

    private void undoRemotePartyCreate() {
        try {
            // Both conditions are required: the party must have been created by this import and
            // must still be persistent.
            if (this.createdRemoteParty && PersistenceUtil.isPersistent(this.remoteParty)) {
                PartyHelper.removeParty(this.remoteParty);
            }
        } catch (PartyManagerException e) {
            logger.warn("Error removing new partner while importing CPA: " + this.remoteParty.getPartyName() + "; " + e,
                    e);
        }
    }

    private void updateParties() throws CPPAImporterException {

        EntityManager dsm = getEntityManager();
        // Steps run in a fixed order: routing IDs, local key check, remote certificate import,
        // exchange points, then the pending-party link for self-registration.
        dsm.getTransaction().begin();

        try {

            // update routingids
            updateRoutingIds(this.localParty, this.localPartyInfo);
            // Routing IDs are added for both sides from their PartyId elements; existing matching
            // IDs are left alone.
            updateRoutingIds(this.remoteParty, this.remotePartyInfo);

            // update certificates
            verifyLocalPartyCertificates();
            // Local certificates are only checked for private keys, while remote ones are imported
            // and trusted.
            updateRemotePartyCertificates();

            // update exchanges points
            updateRemotePartyExchangePoints();

            // associate party if needed
            if (this.selfRegPartyInfo != null) {
                ((LocalParty) this.localParty).addPendingParty(this.remoteParty);
            }

            dsm.getTransaction().commit();

        } catch (Exception e) {
            // Rollback is attempted only if the transaction is still active, since the inner steps
            // begin and commit their own transactions.
            if (dsm.getTransaction().isActive()) {
                dsm.getTransaction().rollback();
            }
            logger.error("updateParties caught Exception: " + e.getMessage(), e);
            throw new CPPAImporterException("updateParties caught Exception: " + e.getMessage(), e);
        }
    }

    private void updateRemotePartyCertificates() throws CertificateEncodingException, CodingException,
    CertificateManagementException, CertStoreException {
        Iterator certificates = this.remotePartyInfo.getCertificates().iterator();

        while (certificates.hasNext()) {
            Certificate cert = (Certificate) certificates.next();
            X509Data[] x509data = cert.getKeyInfo().getX509Data();

            // Certificates whose KeyInfo carries no X509Data are skipped.
            if (x509data == null || x509data.length <= 0) {
                continue;
            }

            // The Crossworks certificate store receives every certificate found under the remote
            // party's KeyInfo elements.
            CertificateStore certStore = Crossworks.getInstance().getCertificateStore();

            for (X509Data aX509data : x509data) {
                X509Certificate[] jCerts = aX509data.getCertificates();

                if (jCerts == null) {
                    continue;
                }
                for (int j = 0; j < jCerts.length; j++) {
                    X509Certificate jCert = jCerts[j];
                    // Each certificate is re-encoded into the Crossworks X509 type and added to
                    // the store; the returned managed certificate gives the id stored on the
                    // party.
                    ManagedX509Certificate managedCert = certStore.addCertificate(
                            new com.elronor.crossworks.x509.X509Certificate(jCert.getEncoded()));
                    if (logger.isDebugEnabled()) {
                        logger.debug("Importing Certificate: " + jCert.getSubjectDN().getName() + " for RemoteParty: "
                                + this.remoteParty.getPartyName());
                    }

                    CertificateId certId = managedCert.getId();
                    // Each certificate id is added to the remote party in its own short
                    // transaction.
                    getEntityManager().getTransaction().begin();
                    this.remoteParty.addCertificateId(certId);
                    getEntityManager().getTransaction().commit();
                    // add as trusted if this is the last certificate of the chain
                    if ((jCerts.length == 1 || j == jCerts.length - 1) && this.pse != null) {
                        // For a chain of three certificates all three are stored and linked to the
                        // party, but only the one at index 2 becomes trusted in the community PSE,
                        // and only when a PSE is set.
                        this.pse.addTrustedCertificate(certId);
                    }

                    // add the cert to the transport's PSE if it's signing cert
                    // of the SSL cert of the transport protocol
                    if (isSSLClientCert(cert) || isSSLServerCert(cert)) {
                        // A certificate referenced by any remote transport as its SSL client or
                        // server certificate is also trusted in the transport PSE.
                        trustSSLCertificate(certId);
                    }
                }
            }
        }

    }

    private void trustSSLCertificate(CertificateId certId) throws CertificateManagementException {
        // Throws rather than skipping, so a remote SSL certificate cannot be imported when the
        // local community has no transports PSE.
        if (this.transportPse == null) {
            throw new CertificateManagementException("Cannot add trusted Certificate " + certId
                    + " because TransportPSE for Community " + this.localParty.getPartyName() + " is null");
        }
        this.transportPse.addTrustedCertificate(certId);
    }

    private void verifyLocalPartyCertificates() throws CertificateEncodingException, CodingException,
    CertificateManagementException {

        // Guarantees a non-null PSE whenever the local PartyInfo lists at least one certificate,
        // so the lookups below can use it.
        validatePSE();

        Iterator certificates = this.localPartyInfo.getCertificates().iterator();

        while (certificates.hasNext()) {
            Certificate cert = (Certificate) certificates.next();
            // A local certificate counts as SSL when a local transport names it as its server
            // certificate.
            boolean isSSLCert = isSSLCert(cert);
            if (logger.isDebugEnabled()) {
                logger.debug("CPA Certificate " + cert.getCertId() + " is SSL certificate = " + isSSLCert);
            }

            // don't process cert if its SSL and not NON-SSL
            if (isSSLCert && !isNonSSLCert(cert)) {
                // A certificate used only as an SSL server certificate is skipped; one also used
                // for signing or encryption is still checked.
                continue;
            }

            X509Data[] x509data = cert.getKeyInfo().getX509Data();

            if (x509data == null || x509data.length <= 0) {
                continue;
            }

            // Only the first certificate of the first X509Data is checked, taken to be the
            // certificate whose private key must be present.
            X509Certificate[] jCerts = x509data[0].getCertificates();
            if (jCerts == null || jCerts.length <= 0) {
                continue;
            }

            // we don't need to import the certs, we just need to check for
            // the corresponding private keys
            X509Certificate jCert = jCerts[0];
            // The certificate is looked up in the managed store by issuer and serial number, not
            // added to it.
            ManagedX509Certificate managedCert = getManagedX509Certificate(jCert);
            if (logger.isDebugEnabled()) {
                logger.debug("CPA importer validating Certificate: " + jCert.getSubjectDN().getName()
                        + " for LocalParty: " + this.localParty.getPartyName());
            }

            CertificateId certId = managedCert.getId();
            // The community PSE must hold a personal certificate, with its private key, for this
            // id; otherwise the import fails.
            if (this.pse.getPersonalCertificate(certId) == null) {
                throw new CertificateManagementException("CPA Certificate: " + jCert.getSubjectDN().getName()
                        + " for LocalParty: " + this.localParty.getPartyName()
                        + " does not have an associated private key");
            }
            if (logger.isDebugEnabled()) {
                logger.debug("CPA importer validated that Certificate: " + jCert.getSubjectDN().getName()
                        + " for LocalParty: " + this.localParty.getPartyName() + " has a corresponding private key");
            }

        }

    }

    private boolean isNonSSLCert(Certificate cert) {
        // A certificate is non-SSL if any document exchange of the local party names it for
        // signing or encryption.
        Iterator docExchanges = this.localPartyInfo.getDocExchanges().iterator();

        while (docExchanges.hasNext()) {
            DocExchange docExchange = (DocExchange) docExchanges.next();
            EbXMLSenderBinding senderBinding = docExchange.getEbXMLSenderBinding();
            if (senderBinding != null) {
                SenderNonRepudiation snr = senderBinding.getSenderNonRepudiation();
                // Matches the sender non-repudiation signing reference against the certificate's
                // id.
                if (snr != null && snr.getSigningCertificateRef() != null) {
                    String certRef = snr.getSigningCertificateRef();
                    if (StringUtils.isNotBlank(certRef) && certRef.equals(cert.getCertId())) {
                        return true;
                    }
                }
            }

            EbXMLReceiverBinding receiverBinding = docExchange.getEbXMLReceiverBinding();
            if (receiverBinding != null) {
                ReceiverDigitalEnvelope rde = receiverBinding.getReceiverDigitalEnvelope();
                if (rde != null && rde.getEncryptionCertificateRef() != null) {
                    String certRef = rde.getEncryptionCertificateRef();
                    // Matches the receiver digital envelope encryption reference against the
                    // certificate's id.
                    if (StringUtils.isNotBlank(certRef) && certRef.equals(cert.getCertId())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private boolean isSSLCert(Certificate cert) {
        // Only transport receivers' server security is examined; client certificates of local
        // transports are not.
        Iterator transports = this.localPartyInfo.getTransports().iterator();

        while (transports.hasNext()) {
            Transport transport = (Transport) transports.next();
            TransportReceiver tr = transport.getTransportReceiver();
            if (tr != null) {
                TransportServerSecurity tss = tr.getTransportServerSecurity();
                if (tss != null) {
                    String certRef = tss.getServerCertificateRef();
                    if (StringUtils.isNotBlank(certRef) && certRef.equals(cert.getCertId())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private void validatePSE() throws CertificateManagementException {

        int numCerts = this.localPartyInfo.getCertificates().size();

        // For example, two local certificates and no PSE throws; zero certificates pass even
        // without a PSE.
        if (this.pse == null && numCerts > 0) {
            throw new CertificateManagementException("CPA contains " + numCerts + " for Community "
                    + this.localPartyInfo.getPartyName() + ", but the Community PSE is null");
        }

    }

    private ManagedX509Certificate getManagedX509Certificate(X509Certificate cert) throws CertificateEncodingException,
    CodingException, CertificateManagementException {
        // The encoded certificate is decoded into the Crossworks type only to read issuer and
        // serial number for the lookup.
        com.elronor.crossworks.x509.X509Certificate theCert = new com.elronor.crossworks.x509.X509Certificate(
                cert.getEncoded());
        return ManagedX509Certificate.getInstance(theCert.getIssuer(), theCert.getSerialNumber());

    }

    private boolean isSSLClientCert(Certificate cert) {
        // Searches the remote party's transports for a sender whose client security names this
        // certificate id; the first match ends the loop.
        Iterator transports = this.remotePartyInfo.getTransports().iterator();
        TransportSender ts;
        TransportClientSecurity tcs;
        boolean isSSL = false;

        while (transports.hasNext()) {
            ts = ((Transport) transports.next()).getTransportSender();
            if (ts == null) {
                continue;
            }
            tcs = ts.getTransportClientSecurity();

            if (tcs != null) {
                // The certificate id is the receiver of equals, so a null client reference simply
                // does not match.
                if (cert.getCertId().equals(tcs.getClientCertificateRef())) {
                    isSSL = true;
                    break;
                }
            }
        }

        return isSSL;
    }

    private boolean isSSLServerCert(Certificate cert) {
        Iterator transports = this.remotePartyInfo.getTransports().iterator();
        TransportReceiver tr;
        TransportServerSecurity tss;
        boolean isSSL = false;

        while (transports.hasNext()) {
            tr = ((Transport) transports.next()).getTransportReceiver();
            if (tr == null) {
                continue;
            }
            tss = tr.getTransportServerSecurity();

            if (tss != null) {
                // Same matching as the client case but against the remote receivers' server
                // certificate reference.
                if (cert.getCertId().equals(tss.getServerCertificateRef())) {
                    isSSL = true;
                    break;
                }
            }
        }

        return isSSL;
    }

    private void updateRemotePartyExchangePoints() throws CPPAImporterException, CpaException {
        // Every channel the remote party can receive on must lead to a transport with a receiver,
        // or the import stops before any exchange point changes.
        validateTransportReceivers(this.remotePartyInfo);
        ArrayList<BusinessProtocol> markedRemove = new ArrayList<>();

        // Receivers of the agreement currently stored with this id; the old record has not been
        // removed yet, since the main import transaction runs after importParties.
        Collection currTrs = getCurrentRemotePartyTransportReceivers(Cpa.getCpa(this.cpa.getCpaId()));
        // Receivers of the new agreement, one per endpoint URI; entries are removed from this
        // collection below, leaving only URLs that need new exchange points.
        Collection newTrs = getAllTransportReceivers(this.remotePartyInfo);

        Iterator businessProtocols = this.remoteParty.getBusinessProtocols().iterator();

        while (businessProtocols.hasNext()) {
            BusinessProtocol bp = (BusinessProtocol) businessProtocols.next();
            // Only ebXML business protocols are compared with the agreement's receivers; other
            // protocol types are left as they are.
            if (bp.getType().equals("ebXML")) {
                // For example, with old URLs A and B, new URLs A and C and existing protocols for
                // A and B: B is marked for removal unless another agreement uses it, A is kept and
                // dropped from the new list, and a protocol is created for C.
                if (markToRemove(bp, currTrs, newTrs)) {
                    markedRemove.add(bp);
                }
                // A fresh iterator is used each time, so removal here changes the underlying
                // new-receiver collection.
                removeTransportReceiverIfPresent(bp.getExchangePoint(), newTrs.iterator());
            }
        }

        // Removal happens after the loop so the party's protocol collection is not changed while
        // it is being iterated.
        removeBusinessProtocols(markedRemove);
        addDeliveryExchangePoints(newTrs.iterator());

    }

    private void removeBusinessProtocols(List<BusinessProtocol> businessProtocols) {
        Iterator it = businessProtocols.iterator();
        BusinessProtocol bp;

        while (it.hasNext()) {
            bp = (BusinessProtocol) it.next();

            // Each protocol is detached from the party and deleted in its own transaction.
            getEntityManager().getTransaction().begin();
            this.remoteParty.removeBusinessProtocol(bp);
            bp.remove();
            getEntityManager().getTransaction().commit();
        }
    }

    private void removeTransportReceiverIfPresent(ExchangePoint ep, Iterator transportReceivers) {
        // A protocol without an exchange point cannot match any receiver URL.
        if (ep == null) {
            return;
        }
        while (transportReceivers.hasNext()) {
            TransportReceiver tr = (TransportReceiver) transportReceivers.next();
            // Only the first endpoint of each receiver is compared, the same one used when
            // exchange points are created.
            Endpoint endpoint = (Endpoint) tr.getEndpoints().iterator().next();
            if (endpoint.getUri().equals(ep.getUrl())) {
                // Removes from the backing map of getAllTransportReceivers; URIs are unique there,
                // so at most one entry matches and the loop stops.
                transportReceivers.remove();
                break;
            }

        }
    }

    private boolean markToRemove(BusinessProtocol bp, Collection currentTrs, Collection newTrs) throws CpaException {

        // Looks for an old receiver whose first endpoint equals the protocol's URL; only such
        // protocols can be marked.
        for (Object obj : currentTrs) {
            com.elronor.webservices.collaboration.profiles.cppa.TransportReceiver tr = (com.elronor.webservices.collaboration.profiles.cppa.TransportReceiver) obj;
            com.elronor.webservices.collaboration.profiles.cppa.Endpoint endpoint = (com.elronor.webservices.collaboration.profiles.cppa.Endpoint) tr
            .getEndpoints().iterator().next();

            ExchangePoint ep = bp.getExchangePoint();
            // Protocols with no exchange point or a blank URL are never marked.
            if (ep == null || StringUtils.isBlank(ep.getUrl())) {
                continue;
            }

            String url = ep.getUrl();
            if (url.equals(endpoint.getUri())) {
                // Marked only when the new agreement drops the URL and no other stored agreement
                // with this remote party still uses it.
                if (!containsEndpoint(ep.getUrl(), newTrs) && !isReferencedByAnotherCpa(url)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Marking BusinessProtocol of type " + bp.getType()
                                + " with ExchangePoint URL: " + ep.getUrl() + " for removal");
                    }

                    return true;
                }
            }
        }

        return false;
    }

    private boolean isReferencedByAnotherCpa(String url) throws CpaException {
        Iterator it = Cpa.getCpas((RemoteParty) this.remoteParty).iterator();

        while (it.hasNext()) {
            Cpa cpa = (Cpa) it.next();
            // The agreement being replaced shares this id and is skipped, otherwise its own old
            // URLs would always count as referenced.
            if (cpa.getCpaId().equals(this.cpa.getCpaId())) {
                continue;
            }
            com.elronor.webservices.collaboration.profiles.cppa.PartyInfo partyInfo = cpa
                    .getRemotePartyInfo();

            // Any transport in another agreement's remote PartyInfo with this URL keeps the
            // protocol alive.
            if (partyInfo.getTransportForURL(url) != null) {
                return true;
            }
        }

        return false;
    }

    private boolean containsEndpoint(String url, Collection newTrs) {
        for (Object obj : newTrs) {
            TransportReceiver tr = (TransportReceiver) obj;
            Endpoint endpoint = (Endpoint) tr.getEndpoints().iterator().next();
            // A blank URL never matches.
            if (StringUtils.isNotBlank(url) && url.equals(endpoint.getUri())) {
                return true;
            }
        }
        return false;
    }

    private EntityManager getEntityManager() {
        return CPPAUtil.getEntityManager();
    }

    private void addDeliveryExchangePoints(Iterator transportReceivers) throws CPPAImporterException {

        while (transportReceivers.hasNext()) {
            // Each remaining receiver gets its own exchange point and ebXML protocol.
            Ebxml ebxml = new Ebxml();
            ExchangePoint ep = createDeliveryExchangePoint((TransportReceiver) transportReceivers.next());

            ep.persist();
            if (logger.isDebugEnabled()) {
                logger.debug("Adding Delivery ExchangePoint: " + ep.getUrl() + " for RemoteParty: "
                        + this.remoteParty.getPartyName());
            }

            // New protocols start with default message security and reliable messaging settings
            // and are enabled.
            ebxml.setMessageSecurity(new EbxmlMessageSecurity());
            ebxml.setReliableMessaging(new EbxmlReliableMessaging());
            ebxml.setExchangePoint(ep);
            ebxml.setEnabled(true);

            EntityManager dsm = getEntityManager();
            dsm.getTransaction().begin();
            this.remoteParty.addBusinessProtocol(ebxml);
            dsm.getTransaction().commit();
        }

    }

    private ExchangePoint createDeliveryExchangePoint(TransportReceiver transportReceiver)
            throws CPPAImporterException {
        ExchangePoint ep;

        String protocol = transportReceiver.getTransportProtocol();
        // Lower-cased so "HTTP", "Http" and "http" map the same way.
        protocol = protocol.toLowerCase();

        if (protocol.equals("http")) {
            TransportServerSecurity tss = transportReceiver.getTransportServerSecurity();
            if (tss != null) {
                String tsProtocol = tss.getTransportSecurityProtocol();
                // Plain http with server security protocol "SSL" in any case becomes an HTTPS
                // exchange point; any other security protocol keeps it HTTP.
                if (tsProtocol.equalsIgnoreCase("ssl")) {
                    ep = new HttpsExchangePoint();
                } else {
                    ep = new HttpExchangePoint();
                }
            } else {
                ep = new HttpExchangePoint();
            }
        } else if (protocol.equals("https")) {
            // Any protocol other than http, https or smtp, such as "ftp", is rejected and aborts
            // the party update.
            ep = new HttpsExchangePoint();
        } else if (protocol.equals("smtp")) {
            ep = new SmtpExchangePoint();
        } else {
            throw new CPPAImporterException("Protocol " + protocol + " is not supported for ebXML");
        }

        // New exchange points have backup turned on and a fresh ExchangePointSecurity.
        ep.setDoBackup(true);

        ep.setExchangePointSecurity(new ExchangePointSecurity());

        // Only the receiver's first endpoint URI becomes the exchange point URL.
        Endpoint endpoint = (Endpoint) transportReceiver.getEndpoints().iterator().next();

        ep.setUrl(endpoint.getUri());

        ep.setEnabled(true);
        ep.setIsNew(true);

        // The manager assigns the exchange point name after the URL is set.
        ExchangePointManager.getInstance().populateExchangePointName(ep);

        return ep;
    }

    private void validateTransportReceivers(PartyInfo partyInfo) throws CPPAImporterException {

        Iterator collabRoles = partyInfo.getCollaborationRoles().iterator();
        CollaborationRole role;
        ThisPartyActionBinding tpab;
        ServiceBinding binding;

        while (collabRoles.hasNext()) {
            role = (CollaborationRole) collabRoles.next();

            binding = role.getServiceBinding();
            // Every CanReceive of every collaboration role is checked.
            Iterator canReceives = binding.getCanReceives().iterator();
            CanReceive canReceive;
            while (canReceives.hasNext()) {
                canReceive = (CanReceive) canReceives.next();
                tpab = canReceive.getThisPartyActionBinding();

                // Only the first channel id of each action binding is validated.
                String channelId = (String) tpab.getChannelIds().iterator().next();
                validateTransportReceiver(channelId, partyInfo);
            }
        }
    }

    private Collection getAllTransportReceivers(PartyInfo partyInfo) {
        // Receivers are keyed by first endpoint URI; when two transports share a URI, such as two
        // both at one HTTP address, the first one seen is kept.
        Map<String, TransportReceiver> trs = new HashMap<>();
        Transport transport;
        TransportReceiver receiver;
        Endpoint endpoint;

        Iterator it = partyInfo.getTransports().iterator();
        while (it.hasNext()) {
            transport = (Transport) it.next();
            receiver = transport.getTransportReceiver();
            if (receiver == null) {
                continue;
            }

            // Transports without a receiver are skipped above; here a null first endpoint is
            // skipped too.
            endpoint = (Endpoint) receiver.getEndpoints().iterator().next();
            if (endpoint != null) {
                if (!trs.containsKey(endpoint.getUri())) {
                    trs.put(endpoint.getUri(), receiver);
                }
            }
        }

        return trs.values();
    }

    private Collection getCurrentRemotePartyTransportReceivers(Cpa currentCpa) {

        // No stored agreement with this id, as on a first import, means there are no current
        // receivers.
        if (currentCpa == null) {
            return Collections.emptyList();
        }

        Map<String, com.elronor.webservices.collaboration.profiles.cppa.TransportReceiver> trs = new HashMap<>();
        com.elronor.webservices.collaboration.profiles.cppa.TransportReceiver receiver;
        com.elronor.webservices.collaboration.profiles.cppa.Endpoint endpoint;

        Iterator it = currentCpa.getRemotePartyInfo().getTransports().iterator();
        while (it.hasNext()) {
            com.elronor.webservices.collaboration.profiles.cppa.Transport transport = (com.elronor.webservices.collaboration.profiles.cppa.Transport) it
            .next();
            receiver = transport
            .getTransportReceiver();
            if (receiver == null) {
                continue;
            }

            endpoint = (com.elronor.webservices.collaboration.profiles.cppa.Endpoint) receiver
            .getEndpoints().iterator().next();
            if (endpoint != null) {
                // Same first-wins deduplication by URI as getAllTransportReceivers, but on the
                // persisted agreement's model types.
                if (!trs.containsKey(endpoint.getUri())) {
                    trs.put(endpoint.getUri(), receiver);
                }
            }
        }

        return trs.values();

    }

    private void validateTransportReceiver(String channelId, PartyInfo partyInfo) throws CPPAImporterException {

        // Follows channel to transport to receiver; a missing link at any step throws with the id
        // that failed.
        DeliveryChannel dc = partyInfo.getDeliveryChannel(channelId);
        if (dc == null) {
            throw new CPPAImporterException("DeliveryChannel " + channelId + " not present in CPA "
                    + this.cpa.getCpaId());
        }

        String transportId = dc.getTransportId();
        Transport transport = partyInfo.getTransport(transportId);
        if (transport == null) {
            throw new CPPAImporterException("Transport " + transportId + " not present in CPA " + this.cpa.getCpaId());
        }

        TransportReceiver tr = transport.getTransportReceiver();
        if (tr == null) {
            throw new CPPAImporterException("No TransportReceiver present for Transport " + transportId + " in CPA "
                    + this.cpa.getCpaId());
        }
    }

    private void updateRoutingIds(Party party, PartyInfo partyInfo) throws CPPAImporterException {

        RoutingId rid;
        PartyId partyId;

        Iterator partyIds = partyInfo.getPartyIds().iterator();
        while (partyIds.hasNext()) {
            partyId = (PartyId) partyIds.next();

            // A PartyId already present as a routing ID with the same id and type is not added
            // again.
            rid = getRoutingId(party, partyId);
            if (rid == null) {
                String type = partyId.getType();
                // A null PartyId type is stored as an empty type, matching how getRoutingId
                // compares types.
                if (type == null) {
                    type = "";
                }

                rid = new RoutingId(type, partyId.getId());

                if (logger.isDebugEnabled()) {
                    logger.debug("Adding RoutingId (" + rid.getType() + ", " + rid.getId() + ")" + " for Party "
                            + partyInfo.getPartyName());
                }

                // addRoutingId returning false means the id is already in use, for example under
                // another type or by another party, and the import fails.
                if (!party.addRoutingId(rid)) {
                    throw new CPPAImporterException(new StringBuilder()
                    .append("Error creating routing ID for party: ").append(party.getPartyName())
                    .append(". There is already a routing ID named ").append(rid.getId())
                    .append(" in the system. It either has a different ebXML party ID type,")
                    .append(" and/or it is assigned to another party. Remove the existing ID and retry the CPA import.")
                    .toString());
                }
            }
        }
    }

    private RoutingId getRoutingId(Party party, PartyId partyId) {
        RoutingId theId = null;
        RoutingId rid;

        Iterator idIter = party.getRoutingIds().iterator();
        while (idIter.hasNext()) {
            rid = (RoutingId) idIter.next();

            // Null types on either side are treated as empty, so a PartyId with no type matches
            // RoutingId("", "123") when both ids are "123".
            String type = partyId.getType();
            if (type == null) {
                type = "";
            }

            String ridType = rid.getType();
            if (ridType == null) {
                ridType = "";
            }

            // Both id and type must match exactly; the first matching routing ID is returned, or
            // null when none matches.
            if (partyId.getId().equals(rid.getId()) && type.equals(ridType)) {
                theId = rid;
                break;
            }
        }

        return theId;
    }

    /**
     * Validates the CPA's XML signature.
     *
     * @exception CPPASignatureValidationException
     *                thrown if the CPA is signed but not signed properly
     */
    protected void validateSignature() throws CPPASignatureValidationException {
        try {
            // Signatures are verified against the owner document so their references resolve to
            // elements in the same DOM.
            Document cpaDocument = this.cpa.getElement().getOwnerDocument();
            Iterator sigIter = this.cpa.getSignatures().iterator();

            while (sigIter.hasNext()) {
                Signature sig = (Signature) sigIter.next();
                validateSignature(cpaDocument, sig.getElement());
            }
        } catch (CPPANotSignedException e) {
            // A CPPANotSignedException stops checking the remaining signatures and the import goes
            // on as unsigned; an agreement with no signature elements never reaches this catch and
            // is not marked signed either.
            logger.debug("CPA " + this.cpa.getCpaId() + " is not signed");
        }
    }

    /**
     * Validates an XML signature element.
     *
     * @param cpaDocument
     *            The XML document containing the signature element.
     * @param signature
     *            The XML signature element to validate.
     * @exception CPPASignatureValidationException
     *                thrown if the CPA is signed but not signed properly
     */
    protected VerifiedSignatureResults validateSignature(Document cpaDocument, Element signature)
            throws CPPASignatureValidationException, CPPANotSignedException {

        try {

            // A null element counts as unsigned, not as a failed signature.
            if (signature == null) {
                throw new CPPANotSignedException("No Signature Element contained in document");
            }

            // Fails early when no Crossworks certificate store exists, since certificates may have
            // to be looked up there.
            checkForCertificateStore();

            // Resets the counters before each signature is verified.
            initPerfTimes();

            StringBuffer results = new StringBuffer();
            // The signed flag is set before verification, so it stays true even when verification
            // then fails.
            setWasSigned(true);
            // attempt to extract the cert from the CPA
            X509Certificate publicKey;

            try {
                // The signing certificate comes from the signature's KeyInfo and is path-validated
                // with the PSE's validator before its key is used.
                publicKey = getSigningKey(signature, results);
            } catch (KeyInfoNotPresentException e) {
                throw new CPPASignatureValidationException("KeyInfo not present in CPA, cannot validate signature",
                        "ds:Signature/ds:KeyInfo", e.getMessage(), e);
            }

            // The context resolves ID references against this document, so references to elements
            // of the CPA can be found.
            SignatureContext sigContext = createSignatureContext(cpaDocument);

            long startTime = System.currentTimeMillis();
            // Verify the signature
            Validity validity = sigContext.verify(signature, publicKey.getPublicKey());

            // Elapsed verification time in milliseconds, added to the report by
            // processVerificationResults.
            long elapsedTime = System.currentTimeMillis() - startTime;

            ReferenceValidity refValidity = processVerificationResults(validity, results, elapsedTime);

            String statement = results.toString();

            // Core validity covers both the SignedInfo signature and every reference digest.
            if (!validity.getCoreValidity()) {
                // When a reference failed, the exception names its URI and message; with zero
                // references or only a SignedInfo failure both are null.
                if (!refValidity.isValid() && refValidity.getNumberOfReferences() > 0) {
                    throw new CPPASignatureValidationException(statement, refValidity.getReferenceURI(),
                            refValidity.getMessage());
                } else {
                    throw new CPPASignatureValidationException(statement, null, null);
                }
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug(statement);
                }

                // Success returns the validated certificate together with the text report built
                // above.
                return new VerifiedSignatureResults(new ValidatedCertificate(true, publicKey), statement);
            }
        } catch (CrossworksMessageException e) {
            throw new CPPASignatureValidationException("verify caught Exception: " + e.getMessage(), e);
        } catch (CertificateValidationException e) {
            throw new CPPASignatureValidationException("verify caught Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Extracts the Certificate from the KeyInfo and validates the Certificate
     *
     * @param signature
     *            The XML signature element to validate.
     * @param results
     *            Validated certificates information
     */
    protected X509Certificate getSigningKey(Element signature, StringBuffer results)
            throws CPPASignatureValidationException, CertificateValidationException, KeyInfoNotPresentException {

        if (logger.isDebugEnabled()) {
            logger.debug("getSigningKey parsing ds:KeyInfo element to extract Certificate");
        }

        // A null certificate means no usable certificate was found in or through the KeyInfo.
        X509Certificate publicKey = parseKeyInfo(signature, results);
        if (publicKey == null) {
            throw new KeyInfoNotPresentException("IgnoreKeyInfo is true");
        }
        return publicKey;
    }

    /**
     * Parses the KeyInfo element and extracts one of the X509Certificates
     * inside the KeyInfo element. If the KeyInfo element is missing or does
     * not contain any X509Data elements then KeyInfoNotPresentException is
     * thrown.
     *
     * @param signature
     *            The ds:Signature element.
     * @param results
     *            Validated certificates information
     */
    public X509Certificate parseKeyInfo(Element signature, StringBuffer results)
            throws CPPASignatureValidationException, KeyInfoNotPresentException {

        // the cert is present in the KeyInfo of the signature, extract the
        // cert and verify the signature using it.
        Element keyInfoElement = KeyInfo.searchForKeyInfo(signature);

        // A missing KeyInfo becomes KeyInfoNotPresentException, which validateSignature turns into
        // a validation failure.
        if (keyInfoElement == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("parseKeyInfo determined that there is no KeyInfo element present in the message");
            }
            throw new KeyInfoNotPresentException("KeyInfo element not present in message");
        }

        try {
            KeyInfo keyInfo = new KeyInfo(keyInfoElement);
            X509Data[] x5data = keyInfo.getX509Data();
            // A KeyInfo without X509Data, such as one holding only a key name, is treated like a
            // missing KeyInfo.
            if (x5data == null || x5data.length == 0) {
                throw new KeyInfoNotPresentException("KeyInfo element does not contain any X509Data elements");
            }
            // XSignatureException from reading the KeyInfo is wrapped as a validation failure.
            return getCertificateFromKeyInfo(keyInfo, results);
        } catch (XSignatureException e) {
            throw new CPPASignatureValidationException("parseKeyInfo caught Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Extracts the Certificate from the KeyInfo and validates the Certificate
     *
     * @param keyInfo
     *            The KeyInfo element of the certicate.
     * @param results
     *            Validated certificates information
     */
    public X509Certificate getCertificateFromKeyInfo(KeyInfo keyInfo, StringBuffer results)
            throws CPPASignatureValidationException {

        X509Certificate[] certs = null;
        X509Certificate key = null;
        X509Data[] x5data = keyInfo.getX509Data();
        if (x5data != null && x5data.length > 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("The signature has one or more X509Data elements.");
            }
            // The key is reassigned for every X509Data element, so the certificate returned is the
            // one from the last element, and null if that element yields none.
            for (X509Data aX5data : x5data) {
                results.append("X509Data:\n");

                // check the X509Certificates first, if it is there, obtain the
                // key from it
                // and validate the certificate path using the default
                // CertificatePathValidator
                certs = aX5data.getCertificates();

                // With no embedded certificates, the store is searched first by issuer and serial
                // number, then by subject name.
                if (certs == null || certs.length == 0) {

                    // check the issuerDNs/serialNumbers to see if a
                    // certificate can be retrieved from the Certificate Store
                    // if the name and/or serial number are valid, the cert
                    // path will be validated.
                    Collection certsCollection = getCertsByIssuerNameSerialNum(aX5data);
                    // if the cert is not available through the issuer and
                    // serial
                    // number, check the subject name of the cert against that
                    // in the KeyInfo
                    if (certsCollection.size() == 0) {
                        // The subject search runs only when the issuer and serial search found
                        // nothing.
                        certsCollection = getCertsBySubjectName(aX5data);
                    }

                    // convert to an array
                    int size = certsCollection.size();
                    certs = new X509Certificate[size];
                    Object[] objs = certsCollection.toArray();
                    for (int l = 0; l < size; l++) {
                        certs[l] = (X509Certificate) objs[l];
                    }
                }
                // Each element's certificates are validated and reported before the next element
                // is processed.
                key = getValidatedSigningCert(certs, results);
            }
        }
        return key;
    }

    /**
     * If available, validates the signing certificate.
     *
     * @param certs
     *            The signing certificate that will be validated (if present).
     * @param results
     *            Validated certificates information
     */
    protected X509Certificate getValidatedSigningCert(X509Certificate[] certs, StringBuffer results)
            throws CPPASignatureValidationException {
        X509Certificate signingCert = null;
        try {

            X509Certificate cert = null;

            boolean alreadyValidated = false;
            // The validator is fetched before the empty check, so a missing PSE fails even when
            // there are no certificates.
            CertificatePathValidator validator = defaultCertPathValidator();
            if (certs == null || certs.length == 0) {
                // no certificates to validate
            } else {
                // The path of certs is validated and we don't need to validate
                // it again
                int index = 0;
                // With more than one certificate the array is validated as a path and only the
                // last one is reported and returned; for three certificates the loop runs once for
                // index 2.
                if (certs.length > 1) {
                    validator.validate(certs);
                    index = certs.length - 1;
                    alreadyValidated = true;
                }
                results.append("\tIt has ").append(certs.length).append(" certificate(s).\n");

                // With a single certificate the loop validates and reports that certificate alone.
                for (int j = index; j < certs.length; j++) {
                    cert = certs[j];

                    results.append("\tCertificate Information:\n");
                    results.append("\t\tVersion: ").append(cert.getVersion()).append("\n");
                    String validity;
                    if (!alreadyValidated) {
                        validator.validate(cert);
                    }
                    validity = "OK";

                    results.append("\t\tValidity: ").append(validity);
                    results.append("\n");
                    results.append("\t\tSubjectDN: ").append(cert.getSubjectDN());
                    results.append("\n");
                    results.append("\t\tIssuerDN: ").append(cert.getIssuerDN());
                    results.append("\n");
                    results.append("\t\tSerial#: ").append(cert.getSerialNumber());
                    results.append("\n");
                    signingCert = cert;
                }
            }
            // Null when no certificates were given; otherwise the last element of the array.
            return signingCert;
        } catch (CertificateValidationException e) {
            throw new CPPASignatureValidationException("getValidatedSigningCert caught Exception: " + e.getMessage(), e);
        } catch (CrossworksMessageException e) {
            throw new CPPASignatureValidationException("getValidatedSigningCert caught Exception: " + e.getMessage(), e);
        } catch (CertificateManagementException e) {
            throw new CPPASignatureValidationException("getValidatedSigningCert caught Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Get the certificates from the certificate store using the issuerDNs and
     * serial numbers.
     *
     * @param x5data
     *            an X509Data object that comes from the KeyInfo of some other
     *            object (a signature, an encryption, even another X509Data)
     * @return certs from the certificate store that have matching issuerDNs and
     *         serial numbers
     */
    protected Collection getCertsByIssuerNameSerialNum(X509Data x5data) throws CPPASignatureValidationException {
        Collection certsCollection = new LinkedList();
        ManagedX509CertSelector certSelector;

        try {

            // Issuer names and serial numbers are paired by index.
            String[] names = x5data.getIssuerNames();
            BigInteger[] serialNumbers = x5data.getSerialNumbers();
            BigInteger serialNum = null;

            CertificateStore certStore = Crossworks.getInstance().getCertificateStore();

            if (names != null && serialNumbers != null) {

                for (int j = 0; j < names.length; j++) {
                    // When there are fewer serials than names, later names reuse the last serial
                    // read: with three names and one serial, names 1 and 2 are both paired with
                    // serial 0.
                    if (j < serialNumbers.length) {
                        serialNum = serialNumbers[j];
                    }
                    // A pair is searched only if at least one part is present; the first search
                    // that finds certificates ends the loop.
                    if (names[j] != null || serialNum != null) {

                        certSelector = new ManagedX509CertSelector();
                        certSelector.setIssuer(names[j]);
                        certSelector.setSerialNumber(serialNum);
                        // Each search replaces the collection, so the result is from the last
                        // search run, which may be empty.
                        certsCollection = certStore.getCertificates(certSelector);
                        if (certsCollection != null && certsCollection.size() > 0) {
                            break;
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new CPPASignatureValidationException(
                    "getCertsByIssuerNameSerialNum caught Exception: " + e.getMessage(), e);
        } catch (CertStoreException e) {
            throw new CPPASignatureValidationException(
                    "getCertsByIssuerNameSerialNum caught Exception: " + e.getMessage(), e);
        }
        return certsCollection;

    }

    /**
     * Get the certificates from the certificate store using the subjectDNs.
     *
     * @param x5data
     *            an X509Data object that comes from the KeyInfo of some other
     *            object (a signature, an encryption, even another X509Data)
     * @return certs from the certificate store found for the subject names
     */
    protected Collection getCertsBySubjectName(X509Data x5data) throws CPPASignatureValidationException {
        Collection certsCollection = new LinkedList();
        ManagedX509CertSelector certSelector;

        try {

            // Subject names are tried in order and the first non-empty result is returned.
            String[] subNames = x5data.getSubjectNames();

            if (subNames != null) {

                for (String subName : subNames) {
                    if (subName != null) {

                        certSelector = new ManagedX509CertSelector();
                        certSelector.setSubject(subName);
                        certsCollection = Crossworks.getInstance().getCertificateStore()
                                .getCertificates(certSelector);
                        // An empty result keeps the loop going; the last result is returned if
                        // none matched.
                        if (certsCollection.size() > 0) {
                            break;
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new CPPASignatureValidationException("getCertsBySubjectName caught Exception: " + e.getMessage(), e);
        } catch (CertStoreException e) {
            throw new CPPASignatureValidationException("getCertsBySubjectName caught Exception: " + e.getMessage(), e);
        }
        return certsCollection;

    }

    /**
     * Validate a certificate using the default certificate path validator.
     *
     * @param cert
     *            an X509Certificate to validate.
     * @return a String containing a statement of the result of the
     *         certification path validation
     */
    protected String validateCertificate(X509Certificate cert) throws CertificateValidationException {

        // Validates a single certificate with the PSE's validator and returns a report in the same
        // format as getValidatedSigningCert.
        try {
            StringBuilder buf = new StringBuilder();
            CertificatePathValidator validator = defaultCertPathValidator();

            validator.validate(cert);

            buf.append("\tCertificate Information:\n");
            buf.append("\t\tVersion: ").append(cert.getVersion()).append("\n");
            String validity = "OK";
            buf.append("\t\tValidity: ").append(validity);
            buf.append("\n");
            buf.append("\t\tSubjectDN: ").append(cert.getSubjectDN());
            buf.append("\n");
            buf.append("\t\tIssuerDN: ").append(cert.getIssuerDN());
            buf.append("\n");
            buf.append("\t\tSerial#: ").append(cert.getSerialNumber());
            buf.append("\n");

            String results = buf.toString();

            if (logger.isDebugEnabled()) {
                logger.debug(results);
            }

            return results;
        } catch (CertificateValidationException e) {
            // Validation failures pass through unchanged; any other exception, such as a missing
            // PSE, is wrapped as CertificateValidationException.
            throw e;
        } catch (Exception e) {
            throw new CertificateValidationException("validateCertificate caught Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the certificate path validator of the PSE used for this import.
     *
     * @exception CertificateManagementException
     *                if no PSE is set.
     */
    protected CertificatePathValidator defaultCertPathValidator() throws CrossworksMessageException,
    CertificateManagementException {

        CertificatePathValidator defaultValidator = null;

        // Signature validation therefore needs a PSE, either passed to importCPA or taken from the
        // local party.
        if (this.pse == null) {
            throw new CertificateManagementException(
                    "No PSE specified to set trusted certificates in default certificate path validator");
        }

        defaultValidator = this.pse.getCertificatePathValidator();

        return defaultValidator;
    }

    /**
     * Checks to see if a certificate store is present in the Crossworks
     * session.
     *
     * @exception CrossworksMessageException
     *                if the certificate store does not exist in the Crossworks
     *                session.
     */
    private void checkForCertificateStore() throws CrossworksMessageException {

        // Checks only that a store exists, not what it contains.
        if (Crossworks.getInstance().getCertificateStore() == null) {
            throw new CrossworksMessageException("No certificate store exists signature verification");
        }
    }

    /**
     * Create the SignatureContext used in signature verification.
     *
     * @param document
     *            The document that the signature is in.
     */
    protected SignatureContext createSignatureContext(Document document) {
        SignatureContext sigContext = new SignatureContext();
        // AdHocIDResolver finds elements by their ID attributes in this document, which is how
        // same-document references in the CPA are resolved.
        sigContext.setIDResolver(new AdHocIDResolver(document));
        return sigContext;
    }

    /**
     * Initializes the timing data for performance statistics.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD", justification = "these statics are in IBM code and appear to be OK")
    protected void initPerfTimes() {
        this.parseTime = 0;
        this.xsignTime = 0;
        this.outputTime = 0;
        this.totalTime = 0;
        // The XSignature counters are static, so this resets them for every verification in the
        // JVM, not just this importer.
        XSignature.signTime = 0;
        XSignature.canonicalizeTime = 0;
        XSignature.resetDigestTime();
    }

    /**
     * Process verification results and extract signature validity information.
     *
     * @param validity
     *            A com.ibm.xml.dsig.Validity object containing signature
     *            validity data.
     * @param results
     *            StringBuffer object that gets the processing results appended
     *            to it.
     * @param elapsedTime
     *            elapsed time to verify signature, in thousandths of seconds.
     */
    protected ReferenceValidity processVerificationResults(Validity validity, StringBuffer results, long elapsedTime) {
        ReferenceValidity refValidity;
        // The report starts with timing, then core and SignedInfo validity marked OK or NG.
        results.append("\nTime to verify: ").append(elapsedTime).append(" [msec]");
        results.append("\n");
        results.append(validity.getCoreValidity() ? "Core Validity: OK" : "Core Validity: NG");
        results.append("\n");
        results.append(validity.getSignedInfoValidity() ? "Signature Validity: OK"
                : "Signature Validity: NG (" + validity.getSignedInfoMessage() + ")");
        results.append("\n");
        int refs = validity.getNumberOfReferences();

        boolean refValidity1 = false;
        String refUri = null;
        String refMessage = null;

        // References are reported in order; the loop variables keep the details of the last one
        // examined.
        for (int i = 0; i < refs; i++) {
            refValidity1 = validity.getReferenceValidity(i);
            refUri = validity.getReferenceURI(i);
            refMessage = validity.getReferenceMessage(i);
            results.append("Reference[").append(i).append("] type: ").append(validity.getReferenceType(i));
            results.append("\n");
            results.append("Reference[").append(i).append("] message: ").append(refMessage);
            results.append("\n");
            results.append("Reference[").append(i).append("] URI: ").append(refUri);
            results.append("\n");
            results.append(refValidity1 ? "Reference[" + i + "] Validity: OK" : "Reference[" + i + "] Validity: NG");
            // The loop stops at the first failed reference, so later references are not reported.
            if (!refValidity1) { // quit processing references as soon as one
                // fails
                break;
            }

        }
        // For three references where reference 1 fails, the result holds false, reference 1's URI
        // and message, and a count of 3; with zero references it holds false, nulls and 0, which
        // validateSignature tells apart by the count.
        refValidity = new ReferenceValidity(refValidity1, refUri, refMessage, refs);
        return refValidity;
    }

    /**
     * Logging for performance measurements debugging only.
     */
    protected void logPerfTimes() {
        // Prints the instance timing counters and the static XSignature counters only at debug
        // level.
        if (logger.isDebugEnabled()) {

            logger.debug("Total: " + this.totalTime + "ms");
            logger.debug(new StringBuilder().append("\n  XML Parsing:       ").append(this.parseTime)
                    .append("ms\n").append("  XSignature.sign(): ").append(this.xsignTime).append("ms\n")
                    .append("  Digest for Ref:    ").append(XSignature.getDigestTime()).append("ms\n")
                    .append("  Canonicalize:      ").append(XSignature.canonicalizeTime).append("ms\n")
                    .append("  Java JCA/JCE:      ").append(XSignature.signTime).append("ms\n")
                    .append("  Serializing DOM:   ").append(this.outputTime).append("ms\n").toString());
        }
    }

}
