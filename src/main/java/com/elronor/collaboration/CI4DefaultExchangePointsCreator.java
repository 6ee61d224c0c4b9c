/*
 * Sets up six file-system exchange points under one root directory. Three are inbound: each is
 * wrapped in a raw message delivery on the local party and gets integration delivery criteria on
 * the content MIME type. Three are outbound: each is persisted first and then routed through the
 * shared action tree, under its "SenderReceiver" node. Every creator checks whether a point with
 * the same path already exists and skips the path if so, so a repeated run leaves existing
 * directories alone. Each outbound creator takes the tree for update and must end by either
 * updating or releasing it. If the tree edit fails, the creator removes the point it has just
 * persisted.
 */
package com.elronor.collaboration;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.rules.ActionManager;
import com.elronor.collaboration.rules.ActionNode;
import com.elronor.collaboration.rules.CompareOperator;
import com.elronor.collaboration.rules.Conjunctor;
import com.elronor.collaboration.rules.LogicalOperator;
import com.elronor.collaboration.rules.MetadataOperand;
import com.elronor.collaboration.rules.Operation;
import com.elronor.collaboration.rules.ValueOperand;
import com.elronor.collaboration.rules.actions.ParseEdiAction;
import com.elronor.collaboration.rules.actions.ParseXMLAction;
import com.elronor.collaboration.transport.ConsumptionMetadata;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.collaboration.transport.IntegrationDelivery;
import com.elronor.collaboration.transport.IntegrationDeliveryCriteria;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.UnitOfTime;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class CI4DefaultExchangePointsCreator {

    /**
     * XPath expressions used by the XML outbound point to read the locationID attribute of the To
     * and From route elements, giving the receiver and sender routing ids.
     */
    private static final String BIZTALK_TO_XPATH = "/BizTalk/Route/To/@locationID";
    private static final String BIZTALK_FROM_XPATH = "/BizTalk/Route/From/@locationID";

    private static final Logger logger = Logger
      .getLogger(CI4DefaultExchangePointsCreator.class);

    /**
     * Creates the inbound and outbound points in a fixed order: EDI in, XML in, EDI out, XML out,
     * binary in, binary out. If a later step throws, the points created before it stay in place.
     */
    public void createDefaultIntegrationExchanges(PartyId localPartyId,
            File rootDirectory) throws ExchangePointManagerException,
            PartyManagerException {
        try {
            // The path is made canonical so that it matches stored paths in the exact string
            // comparison of containsExchangePoint. For example, "root/../root" and "root" become
            // the same path. If canonicalisation fails, the absolute path is used instead.
            rootDirectory = rootDirectory.getCanonicalFile();
        } catch (IOException ex) {
            rootDirectory = rootDirectory.getAbsoluteFile();
        }
        // The party is cast to LocalParty, so an id that resolves to another kind of party fails
        // here with a ClassCastException before anything is created.
        LocalParty party = (LocalParty) PartyManagerFactory
                .getPartyManager().getPartyById(localPartyId);
        // One EDI inbound point accepts all three EDI MIME types, because the criteria built for
        // it OR the three comparisons together.
        createIntegrationProductionExchange(party,
                new File(rootDirectory, "ediin"), new String[] {
                        "application/EDI-X12",
                        "application/EDIFACT",
                        "application/EDI-consent" });
        createIntegrationProductionExchange(party, new File(rootDirectory,
                "xmlin"), new String[] { "application/xml" });
        // The EDI and XML outbound points are created without a MIME type, so no ContentMimeType
        // metadata is attached to their consumption properties.
        createEdiConsumptionExchange(new File(rootDirectory, "ediout"));
        createXmlConsumptionExchange(new File(rootDirectory, "xmlout"));
        createBinaryProductionExchange(party, new File(rootDirectory,
                "binaryin"));
        createBinaryConsumptionExchange(new File(rootDirectory, "binaryout"));
    }

    private void createBinaryProductionExchange(LocalParty localParty, File path) {
        // A null result means a point with this path already exists, so the metadata hierarchy is
        // set only on a point created now.
        FileSystemExchangePoint exchangePoint = createIntegrationProductionExchange(
                localParty, path,
                new String[] { "application/octet-stream" });
        if (exchangePoint != null) {
            final EntityManager manager = PersistenceUtil
                    .currentEntityManager();
            // The hierarchy is saved in its own transaction, after the delivery and party have
            // already been committed by the creation step.
            manager.getTransaction().begin();
            List<String> metadataList = new ArrayList<String>();
            // The list order sets the hierarchy order: sender routing id first, then receiver
            // routing id.
            metadataList.add("SenderRoutingId");
            metadataList.add("ReceiverRoutingId");
            exchangePoint.setMetadataHierarchy(metadataList);
            manager.persist(exchangePoint);
            manager.getTransaction().commit();
        }
    }

    private FileSystemExchangePoint createIntegrationProductionExchange(
            LocalParty localParty, File path, String[] mimeTypes) {
        // Only the exchange points linked to this party's business protocols are collected, so the
        // duplicate check here is per party. The outbound creator checks against all integration
        // exchange points instead.
        List<ExchangePoint> exchangePoints = new ArrayList<ExchangePoint>();
        Collection<BusinessProtocol> bizs = localParty.getBusinessProtocols();
        for (BusinessProtocol biz : bizs) {
            if (biz.getExchangePoint() != null)
                exchangePoints.add(biz.getExchangePoint());
        }

        // Only a path that is not yet in use gets a point. Otherwise the method returns null and
        // creates nothing.
        if (!containsExchangePoint(exchangePoints, path)) {
            final FileSystemExchangePoint fs = new FileSystemExchangePoint();
            ExchangePointManager.getInstance()
                    .populateExchangePointName(fs);
            fs.setPath(path.getPath());
            // Inbound points use 3 retries and at most 10 concurrent connections, the same values
            // the outbound creator uses.
            fs.setRetries(3);
            fs.setMaxConcurrentConnections(10);
            fs.setIntegration(true);
            fs.setDoBackup(true);
            // Keeping the file name is set only on inbound points; the outbound creator never sets
            // it.
            fs.setPreserveFilename(true);
            fs.setEnabled(true);
            final RawMessageDelivery biz = new RawMessageDelivery();
            biz.setExchangePoint(fs);
            biz.setEnabled(true);
            biz.setIntegration(true);
            // The delivery is persisted on its own first. It is then added to the party inside a
            // separate transaction that persists the party.
            biz.persist();

            final EntityManager manager = PersistenceUtil
                    .currentEntityManager();
            manager.getTransaction().begin();

            localParty.addBusinessProtocol(biz);
            manager.persist(localParty);
            manager.getTransaction().commit();

            // The conditions are ORed, so a message matches when its ContentMimeType equals any
            // listed type. For "xmlin" there is a single comparison against "application/xml". A
            // null array leaves the OR with no operands.
            final LogicalOperator criteria = new LogicalOperator(
                    Conjunctor.OR);
            if (mimeTypes != null) {
                for (String mimeType : mimeTypes) {
                    criteria.addOperand(new CompareOperator(
                            Operation.EQUALS, new MetadataOperand(
                                    "ContentMimeType"),
                            new ValueOperand(mimeType)));
                }
            }

            final IntegrationDelivery integrationDelivery = new IntegrationDelivery(
                    localParty, biz);
            // The criteria are normalised before being stored against the delivery that links this
            // party and its new raw message delivery.
            IntegrationDeliveryCriteria.create(integrationDelivery,
                    IntegrationDeliveryCriteria
                            .normalizeSelectionCriteria(criteria));
            return fs;
        }
        return null;
    }

    private void createBinaryConsumptionExchange(File path)
            throws ExchangePointManagerException {
        FileSystemExchangePoint exchangePoint = createIntegrationConsumptionExchange(
                path, "application/octet-stream");
        if (exchangePoint != null) {
            final EntityManager manager = PersistenceUtil
                    .currentEntityManager();
            manager.getTransaction().begin();
            List<String> metadataList = new ArrayList<String>();
            metadataList.add("SenderRoutingId");
            metadataList.add("ReceiverRoutingId");
            exchangePoint.setMetadataHierarchy(metadataList);
            manager.persist(exchangePoint);
            manager.getTransaction().commit();
            // The tree is taken only after the metadata hierarchy is committed. Every path from
            // here either updates the tree or releases it in the catch block.
            ActionNode tree = ActionManager.getInstance()
                    .getActionTreeForUpdate();
            try {
                ActionNode addressNode = (ActionNode) tree
                        .findFirstNode("SenderReceiver");
                // The new node is named by the point's id. Its selection criteria match messages
                // whose ConsumptionExchangePointId metadata equals that same id, so only traffic
                // from this point enters the subtree.
                ActionNode transportNode = new ActionNode(exchangePoint
                        .getIdAsString());
                addressNode.addChildNode(transportNode);
                transportNode.setSelectionCriteria(new CompareOperator(
                        Operation.EQUALS, new MetadataOperand(
                                "ConsumptionExchangePointId"),
                        new ValueOperand(exchangePoint.getIdAsString())));
                // The binary "sender" and "receiver" children carry no parse actions, unlike the
                // EDI and XML variants.
                transportNode.addChildNode(new ActionNode("sender"));
                transportNode.addChildNode(new ActionNode("receiver"));
                // Saves the edited tree. This is the only place the binary point's routing becomes
                // visible.
                ActionManager.getInstance().updateActionTree(tree);
            } catch (Exception e) {
                // On failure the tree is released instead of updated, so the partial edit is
                // dropped. The new point is removed again and the exception is rethrown.
                logger.warn(
                        "Exception thrown modifying the collaboration tree ",
                        e);
                ActionManager.getInstance().releaseActionTree(tree);
                exchangePoint.remove();
                throw new ExchangePointManagerException(
                        "Could not route the new exchange point", e);
            }
        }
    }

    private void createEdiConsumptionExchange(File path)
            throws ExchangePointManagerException {
        // Passing null skips the ContentMimeType metadata. Routing for this point comes only from
        // the action tree built below.
        FileSystemExchangePoint exchangePoint = createIntegrationConsumptionExchange(
                path, null);
        if (exchangePoint != null) {
            // The tree is taken for update after the point is persisted. The catch block is the
            // only path that releases it without saving.
            ActionNode tree = ActionManager.getInstance()
                    .getActionTreeForUpdate();
            try {
                ActionNode addressNode = (ActionNode) tree
                        .findFirstNode("SenderReceiver");
                ActionNode transportNode = new ActionNode(exchangePoint
                        .getIdAsString());
                addressNode.addChildNode(transportNode);
                transportNode
                        .setSelectionCriteria(new CompareOperator(
                                Operation.EQUALS,
                                new MetadataOperand(
                                        "ConsumptionExchangePointId"),
                                new ValueOperand(exchangePoint.getIdAsString())));
                // Each child node gets its own ParseEdiAction. The "sender" node parses only the
                // sender routing id and the "receiver" node parses only the receiver routing id.
                ActionNode parseNode = new ActionNode("sender");
                ParseEdiAction ediAction = new ParseEdiAction();
                ediAction.enableSenderRoutingIdParsing();
                ediAction.disableReceiverRoutingIdParsing();
                parseNode.addAction(ediAction);
                transportNode.addChildNode(parseNode);
                parseNode = new ActionNode("receiver");
                ediAction = new ParseEdiAction();
                ediAction.disableSenderRoutingIdParsing();
                ediAction.enableReceiverRoutingIdParsing();
                parseNode.addAction(ediAction);
                transportNode.addChildNode(parseNode);
                ActionManager.getInstance().updateActionTree(tree);
            } catch (Exception e) {
                // The original exception is kept as the cause of the wrapped
                // ExchangePointManagerException that the caller receives.
                logger.warn(
                        "Exception caught modifying the collaboration tree ",
                        e);
                ActionManager.getInstance().releaseActionTree(tree);
                exchangePoint.remove();
                throw new ExchangePointManagerException(
                        "Could not route the new exchange point", e);
            }
        }
    }

    private void createXmlConsumptionExchange(File path)
            throws ExchangePointManagerException {
        FileSystemExchangePoint exchangePoint = createIntegrationConsumptionExchange(
                path, null);
        if (exchangePoint != null) {
            ActionNode tree = ActionManager.getInstance()
                    .getActionTreeForUpdate();
            try {
                ActionNode addressNode = (ActionNode) tree
                        .findFirstNode("SenderReceiver");
                ActionNode transportNode = new ActionNode(exchangePoint
                        .getIdAsString());
                addressNode.addChildNode(transportNode);
                transportNode.setSelectionCriteria(new CompareOperator(
                        Operation.EQUALS, new MetadataOperand(
                                "ConsumptionExchangePointId"),
                        new ValueOperand(exchangePoint.getIdAsString())));
                ActionNode sender = new ActionNode("sender");
                transportNode.addChildNode(sender);
                // The sender node fills SenderRoutingId from the From locationID, and the receiver
                // node fills ReceiverRoutingId from the To locationID.
                sender.addAction(new ParseXMLAction(
                        "SenderRoutingId",
                        BIZTALK_FROM_XPATH));
                ActionNode receiver = new ActionNode("receiver");
                transportNode.addChildNode(receiver);
                receiver.addAction(new ParseXMLAction(
                        "ReceiverRoutingId",
                        BIZTALK_TO_XPATH));
                // Saves the tree with the new node and both of its parse actions in one update.
                ActionManager.getInstance().updateActionTree(tree);
            } catch (Exception e) {
                logger.warn(
                        "Exception caught modifying the collaboration tree ",
                        e);
                ActionManager.getInstance().releaseActionTree(tree);
                exchangePoint.remove();
                throw new ExchangePointManagerException(
                        "Could not route the new exchange point", e);
            }
        }
    }

    /**
     * Returns true on the first file-system point whose stored path string equals the given path
     * exactly. Points of any other transport type are skipped, and an empty collection gives
     * false. For example, "/data/ediin" does not match "/data/./ediin", which is why the public
     * entry canonicalises the root first.
     */
    private boolean containsExchangePoint(Collection list, File path) {
        boolean found = false;
        Iterator it = list.iterator();
        // The loop stops as soon as a match is found, so the rest of the collection is not
        // examined.
        while (it.hasNext() && !found) {
            ExchangePoint exchangePoint = (ExchangePoint) it.next();
            if (FileSystemExchangePoint.TRANSPORT_TYPE.equals(exchangePoint
                    .getTransportType())) {
                FileSystemExchangePoint fs = (FileSystemExchangePoint) exchangePoint;
                if (fs.getPath().equals(path.getPath()))
                    found = true;
            }
        }
        return found;
    }

    private FileSystemExchangePoint createIntegrationConsumptionExchange(
            File path, String mimeType) throws ExchangePointManagerException {
        // All integration exchange points are checked, not only those of one party, so an outbound
        // path used anywhere is never created twice.
        Collection exchangePoints = ExchangePointManager.getInstance()
                .getIntegrationExchangePoints();
        if (!containsExchangePoint(exchangePoints, path)) {
            final FileSystemExchangePoint fs = new FileSystemExchangePoint();
            ExchangePointManager.getInstance()
                    .populateExchangePointName(fs);
            fs.setPath(path.getPath());
            fs.setRetries(3);
            fs.setMaxConcurrentConnections(10);
            fs.setIntegration(true);
            fs.setDoBackup(true);
            fs.setEnabled(true);
            // Outbound points consume as RAW version 1.0, poll every 60 seconds and move at most
            // 10 transfers per polling interval.
            ConsumptionProperties props = new ConsumptionProperties();
            props.setBusinessProtocolType("RAW");
            props.setBusinessProtocolVersion("1.0");
            props.setMaxXfersPerPollingInterval(10);
            props.setPollingInterval(UnitOfTime.createSeconds(60));
            // A null, empty or blank MIME type adds no metadata. Only the binary variant passes
            // one, "application/octet-stream".
            if (!StringUtil.isNullEmptyOrBlank(mimeType)) {
                final ConsumptionMetadata metadata = new ConsumptionMetadata(
                        "ContentMimeType", mimeType);
                props.addMetadataItem(metadata);
            }
            fs.setConsumptionProps(props);

            // The point is persisted before the caller edits the action tree. The caller removes
            // it again if that edit fails.
            fs.persist();
            return fs;
        }
        // Null tells the caller that the path already existed and that no routing should be added.
        return null;
    }
}
