/*
 * Writes one test document per partner of a local community into a file-system application pickup
 * directory. execute runs three steps in a fixed order, and each fills fields the next one reads.
 * harvestParameters resolves the sender party, its routing id, and the document type, control id
 * and size. buildGeneratorParams builds a DocParams for the type. setIntegrationPickupDirectory
 * picks the target directory. The receivers are the default routing ids of the sender's authorized
 * remote parties. The single DocParams is reused for every receiver, with only the receiver
 * changed before each write. A community with no usable partners still yields success.
 */
package com.elronor.provisioning.runtime.chores;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RemoteParty;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.jobengine.AbstractChore;
import com.elronor.jobengine.ErrorStatus;
import com.elronor.jobengine.FinalStatus;
import com.elronor.jobengine.SuccessStatus;
import com.elronor.provisioning.runtime.chores.docgen.DocParams;
import com.elronor.provisioning.runtime.chores.docgen.EDIDocParams;
import com.elronor.provisioning.runtime.chores.docgen.XMLDocParams;
import com.elronor.util.file.FileUtil;
import com.elronor.util.io.IoUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Generates test documents and places them in the file system application pickup directory.
 * 
 */
public class GenerateTestDocumentChore
    extends AbstractChore {

    /**
     * The defaults are kept as strings and go through the same validation as supplied values.
     */
    public static final String DEFAULT_DOCUMENT_TYPE = "EDI";
    public static final String DEFAULT_DOCUMENT_CONTROLID = "1";
    public static final String DEFAULT_DOCUMENT_SIZE_IN_KBYTES = "5";

    private LocalParty sender;
    private String senderPartyName;
    private String senderRoutingId;
    private String documentType;
    private String documentControlId;
    private String documentSizeInKbytes;
    private File integrationPickupDirectory;
    /**
     * Created by buildGeneratorParams and shared by every generated document; generateTestDocument
     * changes only its receiver.
     */
    private DocParams docParams;

    private static final Logger logger =
        Logger.getLogger("com.elronor.provisioning.runtime.chores.GenerateTestDocumentChore");

    /**
     * Main chore method.
     */
    public FinalStatus execute() {
        FinalStatus status = harvestParameters();
        if (status.isError()) return status;

        // Must follow harvestParameters, because it reads documentType, documentControlId,
        // senderRoutingId and documentSizeInKbytes.
        status = buildGeneratorParams();
        if (status.isError()) return status;

        status = setIntegrationPickupDirectory();
        if (status.isError()) return status;

        // Relies on the sender that harvestParameters stored.
        String[] receivers = getReceiverRoutingIds();
        if (receivers.length == 0) {
        	logger.warn("Community " + senderPartyName
                + " does not have any partners to which to send test documents");
            return new SuccessStatus();
        }
        // The first failing receiver stops the loop, and documents already written for earlier
        // receivers stay in place.
        for (int i = 0; i < receivers.length; i++) {
            status = generateTestDocument(receivers[i]);
            if (status.isError()) {
                return status;
            }
        }

        return new SuccessStatus();
    }

    /**
     * Generate a test document for a specific receiver.
     * 
     * @param receiverRoutingId
     *            Document receiver.
     * @return Generation status.
     */
    protected FinalStatus generateTestDocument(final String receiverRoutingId) {
        // Setting the receiver on the shared params before asking for the file name lets the name
        // and content reflect this receiver.
        docParams.setReceiver(receiverRoutingId);

        File target =
            new File(integrationPickupDirectory, FileUtil.beautifyName(docParams.getFileName()));

        logger.debug("Generating test document from " + senderRoutingId + " to " + receiverRoutingId + ": "
            + target);
        OutputStream os = null;
        try {
            // FileOutputStream truncates an existing file of the same name, so a repeated name
            // replaces the earlier document.
            os = new FileOutputStream(target);
            docParams.getDoc().writeTo(os);

        } catch (Exception e) {
            String error = "Error generating test document " + target;
            logger.error(error, e);
            // Any exception, whether from opening the file or from writing the document, is
            // reported with the target path.
            return new ErrorStatus(error + ": " + e);
        } finally {
            IoUtil.close(os);
        }
        logger.debug("Generated test document " + target);

        return new SuccessStatus();
    }

    /**
     * Find an enabled file system application pickup to be used.
     * 
     * @return Any search errors.
     */
    protected FinalStatus setIntegrationPickupDirectory() {
        Collection exchangePoints;
        try {
            exchangePoints =
                ExchangePointManager.getInstance().getIntegrationConsumerExchangePoints();
        } catch (ExchangePointManagerException e) {
            String error = "Unable to determine application pickup directory";
            logger.error(error, e);
            return new ErrorStatus(error + ": " + e);
        }

        // Only the first enabled FileSystemExchangePoint in iteration order is used; disabled
        // points and other transport types are skipped.
        Iterator i = exchangePoints.iterator();
        while (i.hasNext()) {
            ExchangePoint exchangePoint = (ExchangePoint) i.next();
            if ((exchangePoint instanceof FileSystemExchangePoint) && exchangePoint.isEnabled()) {
                integrationPickupDirectory =
                    new File(((FileSystemExchangePoint) exchangePoint).getPath());
                // A path that exists as a plain file cannot hold documents, so it is rejected
                // before any write.
                if (integrationPickupDirectory.isFile()) {
                    String error =
                        "File system application pickup " + integrationPickupDirectory + " is a file";
                    logger.error(error);
                    return new ErrorStatus(error);
                }
                if (! integrationPickupDirectory.exists()) {
                        logger.info("Creating file system application pickup directory: "
                            + integrationPickupDirectory);
                        // A failed mkdirs is only a warning and success is still returned; the
                        // write in generateTestDocument then fails with an ErrorStatus.
                        if (! integrationPickupDirectory.mkdirs()) {
                        	logger.warn("Unable to create system application pickup directory: "
                                + integrationPickupDirectory);
                        }
                }
                logger.debug("File system application pickup directory: "
                    + integrationPickupDirectory);
                return new SuccessStatus();
            }
        }

        // If no application pickup is found, this is an error.
        String error =
            "Unable to find a file system application pickup in which to place test documents";
        logger.error(error);
        return new ErrorStatus(error);
    }

    /**
     * Get the array of receivers.
     * 
     * @return Array of receivers.
     */
    protected String[] getReceiverRoutingIds() {
    	ArrayList receiverRoutingIds = new ArrayList();
        // Only RemoteParty entries with a default routing id contribute. Duplicate ids are not
        // removed, so each entry gets its own generation.
        Collection receiverParties = sender.getAuthorizedParties();
        for (Iterator i = receiverParties.iterator(); i.hasNext();) {
            Party party = (Party) i.next();
            if (party instanceof RemoteParty) {
                RoutingId routingId = party.getDefaultRoutingId();
                if (routingId == null) {
                	logger.warn("Partner " + party.getPartyName() + " for community "
                        + senderPartyName + " does not have a routing id");
                } else {
                    receiverRoutingIds.add(party.getDefaultRoutingId().getId());
                }
                // Logged for every remote party, including those just skipped for lacking a
                // routing id.
                logger.debug("Found partner " + party.getPartyName() + " for community "
                    + senderPartyName);
            } else {
            	logger.warn("Partner " + party.getPartyName() + " for community " + senderPartyName
                    + " is not a RemoteParty");
            }
        }

        // Returns an empty array when nothing qualifies, which execute treats as a successful
        // no-op.
        return (String[])receiverRoutingIds.toArray(new String[receiverRoutingIds.size()]);
    }

    /**
     * Harvest and validate parameters.
     * 
     * @return Any validation errors.
     */
    protected FinalStatus harvestParameters() {
        String communityName = getValueFromParametersOrContext("LocalParty_Name");
        if (StringUtil.isNullEmptyOrBlank(communityName)) {
            String error = "Required LocalParty_Name context or parameter not found";
            logger.error(error);
            return new ErrorStatus(error);
        }

        // One message is reused for a missing party, a non-local party and a lookup exception.
        String error = "Unable to find community named " + communityName;

        try {
            Party party = PartyManagerFactory.getPartyManager().getPartyByName(communityName);
            // The party must be local, because it is cast to LocalParty next and its authorized
            // parties become the receivers.
            if ((party == null) || (! party.isLocal())) {
                logger.error(error);
                return new ErrorStatus(error);
            }
            this.sender = (LocalParty) party;
            this.senderPartyName = sender.getPartyName();
            logger.debug("Document sender: " + senderPartyName);
        } catch (PartyManagerException e) {
            logger.error(error, e);
            return new ErrorStatus(error + ": " + e);
        }

        // The sender's routing id is required because buildGeneratorParams sets it as the document
        // sender.
        RoutingId routingId = sender.getDefaultRoutingId();
        if (routingId == null) {
            error = "No routing id specified for community " + senderPartyName;
            logger.error(error);
            return new ErrorStatus(error);
        } else {
            this.senderRoutingId = routingId.getId();
        }

        String temp = getValueFromParametersOrContext("TestDocument_Type");
        if (StringUtil.isNullEmptyOrBlank(temp)) {
            temp = DEFAULT_DOCUMENT_TYPE;
            logger.info("No TestDocument_Type value, defaulting to "
                + temp);
        }
        this.documentType = temp;
        logger.debug("Test document type: " + documentType);

        temp = getValueFromParametersOrContext("TestDocument_Control_ID");
        if (StringUtil.isNullEmptyOrBlank(temp)) {
            temp = DEFAULT_DOCUMENT_CONTROLID;
            logger.info("No TestDocument_Control_ID value, defaulting to "
                + temp);
        }
        // The control id must parse to at least 0: "0" passes, while "-1" or "abc" return an
        // error.
        FinalStatus status = validateInteger(temp, 0, "TestDocument_Control_ID");
        if (status.isError()) return status;
        this.documentControlId = temp;
        logger.debug("Test document control id: " + temp);

        temp = getValueFromParametersOrContext("TestDocument_Size_In_Kbytes");
        if (StringUtil.isNullEmptyOrBlank(temp)) {
            temp = DEFAULT_DOCUMENT_SIZE_IN_KBYTES;
            logger.info("No TestDocument_Size_In_Kbytes value, defaulting to "
                + temp);
        }
        // The size must be at least 1 kilobyte: "0" is rejected and the default "5" passes. The
        // value is kept as a string after validation.
        status = validateInteger(temp, 1, "TestDocument_Size_In_Kbytes");
        if (status.isError()) return status;
        this.documentSizeInKbytes = temp;
        logger.debug("Test document size: " + documentSizeInKbytes);

        return new SuccessStatus();
    }

    /**
     * Validate an integer parameter.
     * 
     * @param value
     *            String integer value
     * @param minValue
     *            Minimum value
     * @param name
     *            Parameter name
     * @return Any validation error.
     */
    protected FinalStatus validateInteger(final String value, final int minValue, final String name) {
        String error = "Invalid value for " + name + ": " + value;
        try {
            // parseInt does not trim, so " 5" fails. A value outside the int range, such as
            // "3000000000", also throws NumberFormatException and becomes an error.
            int i = Integer.parseInt(value);
            if (i < minValue) {
                logger.error(error);
                return new ErrorStatus(error);
            }
        } catch (NumberFormatException e) {
            logger.error(error, e);
            return new ErrorStatus(error + ": " + e);
        }

        return new SuccessStatus();
    }

    /**
     * Build generator parameters depending on document type.
     * 
     * @return Any configuration error.
     */
    protected FinalStatus buildGeneratorParams() {
        // The type match ignores case, so "xml" selects XML. The control id is passed only to EDI
        // params; XML generation does not use it.
        if ("EDI".equalsIgnoreCase(documentType)) {
            this.docParams = new EDIDocParams();
            ((EDIDocParams) docParams).setStartingControlId(documentControlId);
        } else if ("XML".equalsIgnoreCase(documentType)) {
            this.docParams = new XMLDocParams();
        } else {
            String error = "Unrecognized test document type: \"" + documentType + '"';
            logger.error(error);
            return new ErrorStatus(error);
        }
        // Sender and size apply to both document types, so they are set once after the type
        // branch.
        docParams.setSender(senderRoutingId);
        docParams.setSizeInKbytes(documentSizeInKbytes);

        return new SuccessStatus();
    }
}
