package com.elronor.collaboration.messagingprofile;

import b2bx.server.B2BXException;

import com.dalrolia.b2bi.cluster.IntegratorHostController;
import com.dalrolia.b2bi.exchangepoint.ApplicationExtension;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.agreements.Agreement;
import com.elronor.collaboration.agreements.AgreementStandard;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ImportMode;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.collaboration.profile.ProfileIoUtil;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.collaboration.transport.b2bi.B2BiExchangePoint;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.StringConstant;
import com.elronor.xml.Dom4jUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.Namespace;

/**
 * <p>General Application Connection Manager class.
 * <p>This class is a facade for persistance layer interactions relating to
 * {@link com.elronor.collaboration.messagingprofile.ApplicationConnection}
 * persistence.
 */
@SuppressWarnings("unused")
public final class ApplicationConnectionManager {

    private static final Logger logger = Logger.getLogger(ApplicationConnectionManager.class);

    /**
     * Set only by getProfileIoUtil.
     */
    private static ProfileIoUtil util;

    public static final String TYPE_WEB_SERVICES = "Web Services Connection";

    /**
     * Defeat instantiating this static class
     */
    private ApplicationConnectionManager() {}

    /**
     * Retrieves an ApplicationConnection by specifying its name.
     * @param name the name of the ApplicationConnection
     * @return the ApplicationConnection, or null if not found
     */

    public static ApplicationConnection getApplicationConnectionByName(String name) {
        LegacyQuery<ApplicationConnection> query = createCurrentEntityManagerQuery(ApplicationConnection.class);
        query.appendEQ("name", name);
        return query.findOnly();
    }

    /**
     * Retrieves a value indicating whether the provided application connection name is already defined
     * @param name the name to check for existence
     * @return a value indicating whether an Application Connection already exists with this name
     */

    public static boolean isApplicationConnectionNameAlreadyDefined(String name) {
        return getApplicationConnectionByName(name) != null;
    }

    /**
     * Retrieves a value indicating whether the provided new application connection name is already defined
     * by an Application Connection other than the one with the current name
     * @param currentName the current name of the Application Connection
     * @param newName the name to check for existence
     * @return a value indicating whether another Application Connection already exists with the new name
     */

    public static boolean isApplicationConnectionNameAlreadyDefined(String currentName, String newName) {
        // Matches a connection named newName unless that name equals currentName. Renaming a
        // connection to its own name therefore reports false.
        LegacyQuery<ApplicationConnection> query = PersistenceUtil.createLegacyQuery(getEntityManager(),
                ApplicationConnection.class);
        query.appendEQ("name", newName);
        query.appendAnd();
        query.appendNE("name", currentName);
        return query.findOnly() != null;
    }

    /**
     * Retrieves the set of application connection id's of the specified type(s).
     *
     * @param types the application types the id's should be retrieved for
     * @param sortBy the name of the value to sort the ids
     * @param isDescending the flag to indicate if the sorting is descending
     * @return the collection of application connection object id's
     */

    public static List<String> getApplicationConnectionById(Iterable<String> types, String sortBy, boolean isDescending) {
        Collection<ApplicationConnection> applicationConnections = getApplicationConnectionsOfTypesSortedBy(types,
                sortBy);
        List<String> applicationConnectionOIDs = new LinkedList<String>();
        // A null query result yields an empty list, not null.
        if (applicationConnections != null) {
            for (ApplicationConnection applicationConnection : applicationConnections) {
                applicationConnectionOIDs.add(applicationConnection.getObjectIdAsString());
            }
        }

        // Descending order is produced by reversing the ascending result, for example [a, b, c]
        // becomes [c, b, a].
        if (isDescending) {
            Collections.reverse(applicationConnectionOIDs);
        }

        return applicationConnectionOIDs;
    }

    public static Collection<ApplicationConnection> getApplicationConnectionsOfTypesSortedBy(Iterable<String> types,
                                                                                             String sortBy) {
        LegacyQuery<ApplicationConnection> query = createCurrentEntityManagerQuery(ApplicationConnection.class);
        // A blank sortBy falls back to ordering by name.
        query.appendAscendingOrder(StringUtils.isBlank(sortBy) ? "name" : sortBy);
        // Types are joined with OR, for example ["A", "B"] gives type = A OR type = B. An empty
        // iterable adds no type condition, so all connections are returned.
        Iterator<String> typesIterator = types.iterator();
        while (typesIterator.hasNext()) {
            query.appendEQ("type", typesIterator.next());
            if (typesIterator.hasNext()) {
                query.appendOr();
            }
        }
        return query.execute();
    }

    /**
     * Retrieves an ApplicationConnection by specifying its id.
     * @param id the id of the ApplicationConnection
     * @return the ApplicationConnection, or null if not found
     */
    public static ApplicationConnection getApplicationConnectionById(long id) {
        // This is a primary-key lookup; the entity manager returns null when no row has this id.
        return getEntityManager().find(ApplicationConnection.class, id);
    }

    /**
     * Retrieves the full list of ApplicationConnections
     * @return the full list of ApplicationConnections
     */
    public static Collection<ApplicationConnection> getAllApplicationConnections() {
        LegacyQuery<ApplicationConnection> query = PersistenceUtil.createLegacyQuery(getEntityManager(),
                ApplicationConnection.class);
        return query.execute();
    }

    /**
     * Get the Elements that are using Application Connection.
     * @param applConnValue the value to look for in the Processing Step Argument test.
     * @return the Processing Step Arguments that has the Application Connection name-value.
     */
    public static Collection<ProcessingStepArgument> getApplicationConnectionByValue(String applConnValue) {
        LegacyQuery<ProcessingStepArgument> query = PersistenceUtil.createLegacyQuery(getEntityManager(),
                ProcessingStepArgument.class);
        query.appendEQ("value", applConnValue);
        return query.execute();
    }

    /**
     * Get the parametersets that has the Application Connection.
     * @param applConnValue the value to look for in the Processing Step Parameter Set
     * @return the Processing Step Parameter Sets that has the Application Connection name-value.
     */
    public static Collection<ProcessingStepParameterSet> getParameterSetByProcStepOid( String applConnValue ) {
        Collection<ProcessingStepParameterSet> processingStepParameterSets = new ArrayList<ProcessingStepParameterSet>( );
        // One parameter set is added per matching argument, so a set with two arguments holding
        // the value appears twice.
        for (ProcessingStepArgument processingStepArg : getApplicationConnectionByValue(applConnValue)) {
            processingStepParameterSets.add(processingStepArg.getOwningProcessingStepParameterSet());
        }
        return processingStepParameterSets;
    }

    /**
     * Get the Processing Step components that has the Application Connection.
     * @param applConnValue the value to look in the Processing Step Component
     * @return the Processing Step Components that has the Application Connection name-value.
     */
    public static Collection<ProcessingStepComponent> getProcessingStepComponentByProcStepParameterSet( String applConnValue )
    {
        Collection<ProcessingStepComponent> processingStepComponents = new ArrayList<ProcessingStepComponent>( );
        for (ProcessingStepParameterSet processingStepParameterSet : getParameterSetByProcStepOid(applConnValue)) {
            // The owning type string decides which cast below is valid; each getter keeps only its
            // own type.
            if ("ProcessingStepComponent".equals(processingStepParameterSet.getOwningType())) {
                processingStepComponents.add((ProcessingStepComponent) processingStepParameterSet.getOwningComponent());
            }
        }
        return processingStepComponents;
    }

    /**
     * Get the Document Services that has the Application Connection.
     * @param appConnName the value to look in the Document Services
     * @return the Document Service that has the Application Connection name-value.
     */
    public static Collection<DocumentService> getDocumentServicesUsingApplicationConnection( String appConnName )
    {
        Collection<DocumentService> processingStepComponents = new ArrayList<DocumentService>( );
        for (ProcessingStepParameterSet processingStepParameterSet : getParameterSetByProcStepOid(appConnName)) {
            if ("DocumentService".equals(processingStepParameterSet.getOwningType())) {
                processingStepComponents.add((DocumentService) processingStepParameterSet.getOwningComponent());
            }
        }
        return processingStepComponents;
    }

    /**
     * Get the Document Service Outputs that has the Application Connection.
     * @param appConnName the value to look in the Document Service Outputs
     * @return the Document Service Outputs that has the Application Connection name-value.
     */
    public static Collection<DocumentServiceOutputProcessingStep>
    getDocumentServiceOutputsUsingApplicationConnection(String appConnName) {
        Collection<DocumentServiceOutputProcessingStep> processingStepComponents =
                new ArrayList<DocumentServiceOutputProcessingStep>( );
        for (ProcessingStepParameterSet processingStepParameterSet : getParameterSetByProcStepOid(appConnName)) {
            if ("DocumentServiceOutputProcessingStep".equals(processingStepParameterSet.getOwningType())) {
                processingStepComponents.add(
                        (DocumentServiceOutputProcessingStep) processingStepParameterSet.getOwningComponent()
                );
            }
        }
        return processingStepComponents;
    }

    public static void deleteApplicationConnectionFromIntegrator(ApplicationConnection applicationConnection)
            throws B2BXException {
        /* delete applications from integrator */
        try {
            // The delete broadcast carries the connection's current type, name, tags and values. A
            // failure is logged and rethrown to the caller.
            IntegratorHostController.getInstance().broadcastApplicationUpdateToIntegrator(
                    IntegratorHostController.ApplicationAction.delete,
                    applicationConnection.getType(),
                    applicationConnection.getName(),
                    applicationConnection.getTags(),
                    applicationConnection.getValues()
            );
        } catch (B2BXException b2bxEx) {
            logger.error("Error trying to get a remove application connection " +
                    applicationConnection.getName() + " from integrator", b2bxEx);
            throw b2bxEx;
        }
    }

    public static void addApplicationConnectionToIntegrator(ApplicationConnection applicationConnection)
            throws B2BXException {
        /* add applications to integrator */
        try {
            // The add broadcast carries the same fields as the delete. A failure is logged and
            // rethrown.
            IntegratorHostController.getInstance().broadcastApplicationUpdateToIntegrator(
                    IntegratorHostController.ApplicationAction.add,
                    applicationConnection.getType(),
                    applicationConnection.getName(),
                    applicationConnection.getTags(),
                    applicationConnection.getValues()
            );
        } catch (B2BXException b2bxEx) {
            logger.error("Error trying to get a add application connection " +
                    applicationConnection.getName() + " to integrator", b2bxEx);
            throw b2bxEx;
        }
    }

    /**
     * Get the Agreement Standards that has the Application Connection.
     * @param appConnName the value to look in the Agreement Standards
     * @return the Agreement Standards that has the Application Connection name-value.
     */
    public static Collection<AgreementStandard> getAgreementStandardsUsingApplicationConnection(String appConnName) {
        Collection<AgreementStandard> agreementStandards = new ArrayList<AgreementStandard>();
        for (ProcessingStepParameterSet processingStepParameterSet : getParameterSetByProcStepOid(appConnName)) {
            if ("AgreementStandard".equals(processingStepParameterSet.getOwningType())) {
                agreementStandards.add((AgreementStandard) processingStepParameterSet.getOwningComponent());
            }
        }
        return agreementStandards;
    }

    /**
     * Get the Agreements that has the Application Connection.
     * @param appConnName the value to look in the Agreement
     * @return the Agreements that has the Application Connection name-value.
     */
    public static Collection<Agreement> getAgreementsUsingApplicationConnection(String appConnName) {
        Collection<Agreement> agreements = new ArrayList<Agreement>();
        for (AgreementStandard agreementStandard : getAgreementStandardsUsingApplicationConnection(appConnName)) {
            LegacyQuery<Agreement> query = PersistenceUtil.createLegacyQuery(getEntityManager(), Agreement.class);
            query.appendEQ("agreementStandard", agreementStandard);
            // One entry is added per matching agreement standard, whatever findOnly returns, so
            // the size equals the number of standards found.
            agreements.add(query.findOnly());
        }
        return agreements;
    }

    /**
     * Get the Application Extensions that has the Application Connection.
     * @param appConnName the value to look in the Application Extension
     * @return the Application Extensions that has the Application Connection name-value.
     */
    public static Collection<ApplicationExtension> getAppExtensionsUsingApplicationConnection(String appConnName) {
        Collection<ApplicationExtension> appExtensions = new ArrayList<ApplicationExtension>();
        for (ProcessingStepParameterSet processingStepParameterSet : getParameterSetByProcStepOid(appConnName)) {
            if ("ApplicationExtension".equals(processingStepParameterSet.getOwningType())) {
                appExtensions.add((ApplicationExtension) processingStepParameterSet.getOwningComponent());
            }
        }
        return appExtensions;
    }

    /**
     * Get the B2BiExchangePoints that has the Application Connection.
     * @param appConnName the value to look in the B2Bi Exchange Point
     * @return the B2BiExchangePoints that has the Application Connection name-value.
     */
    public static Collection<B2BiExchangePoint> getB2BiExchangePointsUsingApplicationConnection(String appConnName) {
        Collection<B2BiExchangePoint> exchangePoints = new ArrayList<B2BiExchangePoint>();
        for (ApplicationExtension appExt : getAppExtensionsUsingApplicationConnection(appConnName)) {
            LegacyQuery<B2BiExchangePoint> query = PersistenceUtil.createLegacyQuery(getEntityManager(), B2BiExchangePoint.class);
            query.appendEQ("applicationExtension", appExt);
            // One entry is added per matching application extension, whatever findOnly returns.
            exchangePoints.add(query.findOnly());
        }
        return exchangePoints;
    }

    /**
     * Get the Element that are using Application Connection.
     * @param applConnValue the value to look for in the Processing Step
     * @return  the ProcessingSteps that has the Application Connection name-value.
     */
    public static Collection<ProcessingStep> getProcessingStepByComponentOid( String applConnValue ) {
        Collection<ProcessingStep> processingSteps = new ArrayList<ProcessingStep>( );
        for (ProcessingStepComponent procStepComponent : getProcessingStepComponentByProcStepParameterSet(applConnValue)) {
            LegacyQuery<ProcessingStep> query = PersistenceUtil.createLegacyQuery(getEntityManager(), ProcessingStep.class);
            query.appendEQ("component", procStepComponent );
            ProcessingStep processingStep = query.findOnly( );
            // One entry is added per processing step component, whatever findOnly returns.
            processingSteps.add( processingStep );
        }
        return processingSteps;
    }

    /**
     * Check if the Application Connection is being used for any Elements.
     * @param appConnName the value to look for the Application Connection being in use.
     * @return true or false depending on if the Application Connection is being in use.
     */
    public static boolean isApplicationConnectionInUse( final String appConnName ) {
        // All five lookups run before the result is combined, and each one runs the argument query
        // by value again. The connection is in use if any of the collections is non-empty.
        Collection<ProcessingStep> processingSteps = getProcessingStepByComponentOid(appConnName);
        Collection<DocumentService> docServices = getDocumentServicesUsingApplicationConnection(appConnName);
        Collection<DocumentServiceOutputProcessingStep> dsoProcessingSteps =
                getDocumentServiceOutputsUsingApplicationConnection(appConnName);
        Collection<B2BiExchangePoint> exchangePoints = getB2BiExchangePointsUsingApplicationConnection(appConnName);
        Collection<Agreement> agreements = getAgreementsUsingApplicationConnection(appConnName);
        return !processingSteps.isEmpty() || !docServices.isEmpty() || !dsoProcessingSteps.isEmpty()
                || !exchangePoints.isEmpty() || !agreements.isEmpty();
    }


    /**
     * Checks that the parameters parties and exchange points are still valid for the specified type of Application Connection.
     * @param aApplicationConnection  the application connection parameters must be evaluated
     * @return a value indicating whether the application connection if valid or not
     */
    public static boolean isApplicationConnectionComplete(ApplicationConnection aApplicationConnection) {
        // Only Web Services connections are checked, and their type is matched ignoring case; any
        // other type is always complete. Parameter names are also matched ignoring case here,
        // while export and import match them exactly.
        if (TYPE_WEB_SERVICES.equalsIgnoreCase(aApplicationConnection.getType())) {
            for (ApplicationConnection.ApplicationConnectionParameter applicationParameter : aApplicationConnection.getParameters()) {
                try {
                    if ("SenderPartyId".equalsIgnoreCase(applicationParameter.getName())) {
                        Party party = PartyManagerFactory.getPartyManager().getPartyById(new PartyId(applicationParameter.getValue()));
                        if (party == null) {
                            return false;
                        }
                    }
                    if ("ReceiverPartyId".equalsIgnoreCase(applicationParameter.getName())) {
                        Party party = PartyManagerFactory.getPartyManager().getPartyById(new PartyId(applicationParameter.getValue()));
                        if (party == null) {
                            return false;
                        }
                    }
                    if ("DeliveryExchangeId".equalsIgnoreCase(applicationParameter.getName())) {
                        ExchangePoint exchangepoint = ExchangePointManager.getInstance().getExchangePoint(applicationParameter.getValue());
                        if (exchangepoint == null) {
                            return false;
                        }
                    }
                } catch (PartyManagerException e) {
                    // A lookup exception is only logged and the loop continues, so a parameter
                    // whose party or exchange point cannot be looked up still counts as valid.
                    logger.error("Error trying to get a party having id = " + applicationParameter.getValue(), e);
                } catch (ExchangePointManagerException e) {
                    logger.error("Unable to get exchange point with id " + applicationParameter.getValue(), e);
                }
            }
        }
        return true;
    }

    public static Collection<ApplicationConnection.ApplicationConnectionParameter> getWebServiceConnectionsUsingExchangePoint(ExchangePoint ep) {
        return getWebServiceConnectionsUsingExchangePoint(ep.getObjectIdAsString());
    }

    /**
     * Delivery exchange parameters store the exchange point object id string, the form import
     * converts friendly names into. This finds the parameters that point at epId.
     */
    public static Collection<ApplicationConnection.ApplicationConnectionParameter> getWebServiceConnectionsUsingExchangePoint(String epId) {
        //Get current entity manager
        final EntityManager em = PersistenceUtil.currentEntityManager();
        LegacyQuery<ApplicationConnection.ApplicationConnectionParameter> query =
                PersistenceUtil.createLegacyQuery(em, ApplicationConnection.ApplicationConnectionParameter.class);

        query.appendEQ("name", "DeliveryExchangeId");
        query.appendAnd();
        query.appendEQ("value", epId);
        return query.execute();
    }

    public static Collection<ApplicationConnection.ApplicationConnectionParameter>
    getPartiesUsingWebServicesConnection(Party party) {
        final EntityManager em = PersistenceUtil.currentEntityManager();
        LegacyQuery<ApplicationConnection.ApplicationConnectionParameter> query =
                PersistenceUtil.createLegacyQuery(em, ApplicationConnection.ApplicationConnectionParameter.class);
        // Party parameters store the party object id string, and the party can appear under either
        // the sender or the receiver parameter name.
        query.appendEQ("name", "SenderPartyId");
        query.appendAnd();
        query.appendEQ("value",party.getObjectIdAsString());
        query.appendOr();
        query.appendEQ("name", "ReceiverPartyId");
        query.appendAnd();
        query.appendEQ("value",party.getObjectIdAsString());
        return query.execute();
    }

    public static ApplicationConnection.ApplicationConnectionParameter getApplicationConnectionParameter(String paramId) {
        final EntityManager em = PersistenceUtil.currentEntityManager();
        LegacyQuery<ApplicationConnection.ApplicationConnectionParameter> query =
                PersistenceUtil.createLegacyQuery(em, ApplicationConnection.ApplicationConnectionParameter.class);
        // paramId must be a decimal long; otherwise Long.valueOf throws NumberFormatException
        // before any query runs.
        query.appendEQ("jpaId", Long.valueOf(paramId));
        return query.findOnly();
    }

    public static Element getAllProcessingConnectionsProfile() {
        Collection<ApplicationConnection> processingConnections = getAllApplicationConnections();
        // With no connections, null is returned instead of an empty profile root.
        if (processingConnections.size() == 0) {
            return null;
        }
        Element rootElement = createRootElement();
        // The root is in the NS_PcProfile namespace and the connection list below it in
        // NS_DocService, because isCOPExport is false here.
        rootElement.add(exportApplicationConnectionElement(processingConnections, false));
        return rootElement;
    }

    public static Element exportApplicationConnectionElement(Collection<ApplicationConnection> applicationConnections,
                                                             boolean isCOPExport) {
        // isCOPExport picks the namespace for every element written, NS_COP or NS_DocService, so
        // one export never mixes the two.
        Element applicationConnectionsElement = isCOPExport ?
                createCopElement(ProfileConstant.APPLICATION_CONNECTIONS) :
                createDocumentServiceElement(ProfileConstant.APPLICATION_CONNECTIONS);
        for (ApplicationConnection applicationConnection : applicationConnections) {
            Element applicationConnectionElement = isCOPExport ?
                    createCopElement(ProfileConstant.APPLICATION_CONNECTION) :
                    createDocumentServiceElement(ProfileConstant.APPLICATION_CONNECTION);
            applicationConnectionElement.addAttribute(ProfileConstant.NAME.getValue(),
                    applicationConnection.getName());
            applicationConnectionElement.addAttribute(ProfileConstant.TYPE.getValue(),
                    applicationConnection.getType());
            applicationConnectionElement.addAttribute(ProfileConstant.APPLICATION_CONNECTION_DISPLAY_NAME.getValue(),
                    applicationConnection.getDisplayName());

            Element parametersElement = isCOPExport ?
                    createCopElement(ProfileConstant.APPLICATION_CONNECTION_PARAMETERS) :
                    createDocumentServiceElement(ProfileConstant.APPLICATION_CONNECTION_PARAMETERS);
            for (ApplicationConnection.ApplicationConnectionParameter applicationParameter : applicationConnection.getParameters()) {
                Element applicationParameterElement = exportApplicationConnectionParameters(applicationParameter, isCOPExport);
                parametersElement.add(applicationParameterElement);
            }
            applicationConnectionElement.add(parametersElement);

            applicationConnectionsElement.add(applicationConnectionElement);
        }
        return applicationConnectionsElement;
    }

    private static Element exportApplicationConnectionParameters(ApplicationConnection.ApplicationConnectionParameter param,
                                                                 boolean isCOPExport) {
        Element applicationParameterElement = isCOPExport ?
                createCopElement(ProfileConstant.APPLICATION_CONNECTION_PARAMETER) :
                createDocumentServiceElement(ProfileConstant.APPLICATION_CONNECTION_PARAMETER);
        // The oid is used only in the log messages below.
        String oid = param.getObjectIdAsString(); //for troubleshooting
        String name = param.getName();
        String value = null;
        try {
            // Export writes party names and exchange point friendly names in place of the stored
            // object ids. importApplicationConnectionParameter maps them back by name, so profiles
            // can move between systems whose ids differ. If a lookup finds nothing or throws, the
            // raw stored value is written instead.
            if ( "SenderPartyId".equals(name) || "ReceiverPartyId".equals(name) ) {
                Party party = PartyManagerFactory.getPartyManager().getPartyById(new PartyId(param.getValue()));
                if (party != null) {
                    value = party.getPartyName();
                } else {
                    logger.error("Unable to find party using name/value [" + name + "/" + param.getValue() +
                            "] for oid [" + oid + "]");
                }
            } else if ("DeliveryExchangeId".equals(name)) {
                ExchangePoint exchange = ExchangePointManager.getInstance().getExchangePoint(param.getValue());
                if (exchange != null) {
                    value = exchange.getFriendlyName();
                } else {
                    logger.error("Unable to find exchange point using name/value [" + name + "/" + param.getValue() +
                            "] for oid [" + oid + "]");
                }
            }
        } catch (PartyManagerException e) {
            logger.error("Error finding party using name/value [" + name + "/" + param.getValue() +
                    "] for oid [" + oid + "]", e);
        } catch (ExchangePointManagerException e) {
            logger.error("Error finding exchange point using name/value [" + name + "/" + param.getValue() +
                    "] for oid [" + oid + "]", e);
        }

        if (StringUtils.isBlank(value)) {
            value = param.getValue();
        }

        applicationParameterElement.addAttribute(ProfileConstant.NAME.getValue(), name);
        // Encryption runs after the name lookup and overwrites its result with the encrypted clear
        // value. A parameter that must be encrypted is therefore never exported as a party or
        // exchange name. The isencrypted attribute tells import to decrypt.
        if (param.isShouldEncrypt()) {
            value = getProfileIoUtil().encryptPassword(param.getClearValue());
            applicationParameterElement.addAttribute(
                    ProfileConstant.APPLICATION_CONNECTION_PARAMETER_ISENCRYPTED.getValue(),
                    Boolean.toString(true));
        }
        // The value is written as element text, not as a VALUE attribute. Import reads the VALUE
        // attribute first and falls back to this text.
        applicationParameterElement.addText(value);
        return applicationParameterElement;
    }

    public static ImportExportDetails importProcessingConnectionsProfile(Element rootElement,
                                                                         ImportExportDetails details,
                                                                         ImportMode importMode) throws B2BiException {

        if (!rootElement.getName().equals(ProfileConstant.APPLICATION_CONNECTIONS.getValue())) {
            throw new B2BiException(
                    "XML file does not have the expected format for a processing connection; " +
                            "expected root element to be " + ProfileConstant.APPLICATION_CONNECTIONS.getValue() + " but instead found " +
                            rootElement.getName());
        }
        try {
            // The whole import runs in one transaction. Any Throwable is recorded as a warning in
            // details and the transaction is rolled back, so this method never rethrows import
            // failures. The rollback covers only entity manager changes; nothing here reverses
            // integrator broadcasts already sent for connections handled before the failure.
            getEntityManager().getTransaction().begin();
            addProcessingConnectionsElements(rootElement, details, importMode);
            getEntityManager().getTransaction().commit();
        } catch (Throwable t) {
            details.warn("Error import Processing Connections.", t);
            if (getEntityManager().getTransaction().isActive()) {
                getEntityManager().getTransaction().rollback();
            }
        }
        return details;
    }

    private static ImportExportDetails addProcessingConnectionsElements( Element rootElement,
                                                                         ImportExportDetails details,
                                                                         ImportMode importMode
                                                                       ) throws B2BXException {
        // The root checked above and this child share the name APPLICATION_CONNECTIONS, so the
        // expected shape is that element nested inside itself. This matches
        // getAllProcessingConnectionsProfile, which puts an APPLICATION_CONNECTIONS list under an
        // APPLICATION_CONNECTIONS root. Only local names are compared; namespaces are not checked.
        Element applicationConnections = rootElement.element(ProfileConstant.APPLICATION_CONNECTIONS.getValue());
        if (applicationConnections == null) {
            details.info("No application connections to import");
            return details;
        }
        return importApplicationConnections( applicationConnections, details, importMode );
    }

    public static ImportExportDetails importApplicationConnections(Element applicationConnections,
                                                                   ImportExportDetails details, ImportMode importMode)
            throws B2BXException {
        if (applicationConnections == null) {
            details.info("No application connections to import");
            return details;
        }
        for (Element applicationConnectionElement : (java.util.List<Element>) applicationConnections.elements(
                ProfileConstant.APPLICATION_CONNECTION.getValue())) {

            String applicationName = applicationConnectionElement.attributeValue(ProfileConstant.NAME.getValue());
            ApplicationConnection applicationConnection = getApplicationConnectionByName(applicationName);
            if (applicationConnection != null) {
                // IGNORE keeps the existing connection; every other mode replaces it. Replacing
                // first withdraws it from the integrator and removes it from the entity manager,
                // then a new entity with the same name is created below. References held by name,
                // such as processing step argument values, still match the new one.
                if (ImportMode.IGNORE.equals(importMode)) {
                    details.info("Ignoring application connection [" + applicationName + "], it already exists.");
                    continue;
                } else {
                    details.info("Application connection already exists, replacing it with the imported one.");
                    /**
                     * remove it from the integrator
                     */
                    try {
                        // deleteApplicationConnectionFromIntegrator has already logged the
                        // failure, so the replacement goes on even if the integrator still holds
                        // the old one.
                        deleteApplicationConnectionFromIntegrator(applicationConnection);
                    } catch (B2BXException e) {
                        //ignore this exception; the failure is already logged
                    }
                    /**
                     * remove the old one from the persistance layer
                     */
                    getEntityManager().remove(applicationConnection);
                }
            }

            String applicationType = applicationConnectionElement.attributeValue(ProfileConstant.TYPE.getValue());
            String displayName = applicationConnectionElement.attributeValue(ProfileConstant.APPLICATION_CONNECTION_DISPLAY_NAME.getValue());
            // The display name may be absent from the file, and then it is passed as null.
            applicationConnection = new ApplicationConnection(applicationName, displayName, applicationType);

            getEntityManager().persist(applicationConnection);

            // A parameters child is expected; export always writes one. Without it the loop below
            // throws NullPointerException, which importProcessingConnectionsProfile turns into a
            // warning and a rollback.
            Element parametersElement = applicationConnectionElement.element(
                                           ProfileConstant.APPLICATION_CONNECTION_PARAMETERS.getValue());
            for (Element applicationParameterElement : (java.util.List<Element>) parametersElement.elements(
                    ProfileConstant.APPLICATION_CONNECTION_PARAMETER.getValue())) {
                applicationConnection.addParameter(importApplicationConnectionParameter(applicationParameterElement));
            }

            /**
             * add a new one to the integrator
             */
            addApplicationConnectionToIntegrator(applicationConnection);

            details.info("Successfully imported application connection [" + applicationName + "]");
        }
        return details;
    }

    private static ApplicationConnection.ApplicationConnectionParameter importApplicationConnectionParameter(Element applicationParameterElement) {
        String valueToSubmit = null;
        String parameterName = applicationParameterElement.attributeValue(ProfileConstant.NAME.getValue());
        String parameterValue = applicationParameterElement.attributeValue(ProfileConstant.VALUE.getValue());
        // A VALUE attribute takes precedence; the element text, which export writes, is read only
        // when the attribute is absent.
        if (parameterValue == null) {
            parameterValue = applicationParameterElement.getText();
        }
        // Only the exact string "true" marks the value as encrypted.
        boolean isEncrypted = "true".equals(applicationParameterElement.attributeValue(ProfileConstant.
                APPLICATION_CONNECTION_PARAMETER_ISENCRYPTED.getValue()));
        try {
            if ("SenderPartyId".equals(parameterName) || "ReceiverPartyId".equals(parameterName)) {
                Party party = PartyManagerFactory.getPartyManager().getPartyByName(parameterValue);
                if (party != null) {
                    valueToSubmit = party.getObjectIdAsString();
                } else {
                    logger.error("Unable to find party using name/value [" + parameterName + "/" + parameterValue + "]");
                }
            } else if ("DeliveryExchangeId".equals(parameterName)) {
                ExchangePoint exchange = ExchangePointManager.getInstance().getExchangePointByFriendlyName(parameterValue);
                if (exchange != null) {
                    valueToSubmit = exchange.getObjectIdAsString();
                } else {
                    logger.error("Unable to find exchange point using name/value [" + parameterName + "/" + parameterValue + "]");
                }
            }
        } catch (PartyManagerException e) {
            logger.error("Error finding party using name/value [" + parameterName + "/" + parameterValue +
                    "]", e);
        }

        // Used when the name lookup fails, or for any other parameter name. The element value is
        // kept as is, or decrypted when marked encrypted and non-blank. A blank encrypted value is
        // stored without decryption.
        if (StringUtils.isBlank(valueToSubmit)) {
            valueToSubmit = (isEncrypted && !StringUtils.isBlank(parameterValue)) ?
                    getProfileIoUtil().decryptPassword(parameterValue): parameterValue;
        }
        ApplicationConnection.ApplicationConnectionParameter applicationParameter = new
                ApplicationConnection.ApplicationConnectionParameter(parameterName, valueToSubmit, isEncrypted);
        // The parameter is persisted on its own before the caller adds it to its connection.
        getEntityManager().persist(applicationParameter);
        return applicationParameter;
    }

    /**
     * Only arguments of type b2bx.server.LocalObjectParameter whose value equals the old name are
     * renamed. The new value is set on entities from the current entity manager; nothing is
     * committed here, so the caller's transaction must be open and committed.
     */
    public static void updateProcessingStepsArgs(String oldApplicationName, String newApplicationName) {
        final EntityManager em = PersistenceUtil.currentEntityManager();
        LegacyQuery<ProcessingStepArgument> query = PersistenceUtil.createLegacyQuery(em, ProcessingStepArgument.class);

        query.appendEQ("value", oldApplicationName);
        query.appendAnd();
        query.appendEQ("type", "b2bx.server.LocalObjectParameter");
        Collection<ProcessingStepArgument> processingStepArguments = query.execute();
        for (ProcessingStepArgument processingStepArgument : processingStepArguments) {
            processingStepArgument.setValue(newApplicationName);
        }
    }

    /**
     * Created on first use and then shared by every export and import. It gets its own new
     * ImportExportDetails, not the caller's.
     */
    private static ProfileIoUtil getProfileIoUtil() {
        if (null == util) {
            util = new ProfileIoUtil(new ImportExportDetails(), false);
        }
        return util;
    }

    /**
     * The profile root uses the NS_PcProfile namespace, not the COP or document service namespace
     * of its children.
     */
    private static Element createRootElement() {
        return createElement(ProfileConstant.APPLICATION_CONNECTIONS);
    }

    /**
     * Creates an element with the given name. The namespace is
     * {@link ProfileConstant#NS_PcProfile}.
     *
     * @param name An element name.
     * @return An element with the given name.
     */
    protected static Element createElement(StringConstant name) {
        return Dom4jUtil.createElement(name, ProfileConstant.NS_PcProfile);
    }

    /**
     * Creates an element with the given name and namespace.
     *
     * @param name An element name.
     * @param namespace A namespace.
     * @return An element with the given name and namespace.
     */
    protected static Element createRootElement(StringConstant name, Namespace namespace) {
        // The root element gets no text, only a name and namespace.
        return createElement(name, null, namespace);
    }

    /**
     * Creates element with the given <code>name</code> and <code>value</code>.
     *
     * @param name An element name.
     * @param value An element value.
     * @return An element with the given name and value in {@link ProfileConstant#NS_COP} namespace.
     */
    protected static Element createCopElement(StringConstant name, Object value) {
        return createElement(name, convertObjectToString(value), ProfileConstant.NS_COP);
    }

    /**
     * Creates element with the given <code>name</code> and <code>value</code>.
     *
     * @param name An element name.
     * @param value An element value.
     * @return An element with the given name and value in {@link ProfileConstant#NS_COP} namespace.
     */
    protected static Element createCopElement(String name, Object value) {
        return createElement(name, convertObjectToString(value), ProfileConstant.NS_COP);
    }

    /**
     * Creates an element where the namespace is {@link ProfileConstant#NS_COP}.
     * @param name The element name.
     * @return An element in {@link ProfileConstant#NS_COP} namespace.
     */
    protected static Element createCopElement(StringConstant name) {
        return createElement(name, null, ProfileConstant.NS_COP);
    }

    /**
     * Creates an element where the namespace is {@link ProfileConstant#NS_COP}.
     *
     * @param name The element name.
     * @return An element in {@link ProfileConstant#NS_COP} namespace.
     */
    protected static Element createCopElement(String name) {
        return createElement(name, null, ProfileConstant.NS_COP);
    }

    /**
     * Creates an element with the given name. The namespace is
     * {@link ProfileConstant#NS_DocService}.
     *
     * @param name An element name.
     * @return An element with the given name.
     */
    public static Element createDocumentServiceElement(StringConstant name) {
        return createRootElement(name, ProfileConstant.NS_DocService);
    }

    /**
     * Creates element with the given <code>name</code> and <code>value</code>.
     *
     * @param name An element name.
     * @param value An element value.
     * @return An element with the given name and value in {@link ProfileConstant#NS_DocService} namespace.
     */
    public static Element createDocumentServiceElement(StringConstant name, Object value) {
        return createElement(name, convertObjectToString(value), ProfileConstant.NS_DocService);
    }

    /**
     * Creates element with the given <code>name</code>, <code>value</code>, and <code>namespace</code>.
     *
     * @param name An element name.
     * @param value An element value. May be <code>null</code>.
     * @param nameSpace The element namespace.
     * @return An element with the given name and value in the given namespace.
     */
    protected static Element createElement(StringConstant name, String value, Namespace nameSpace) {
        Element element = Dom4jUtil.createElement(name, nameSpace);
        // A null value leaves the element without text; an empty string still adds an empty text
        // node.
        if (value != null) {
            element.addText(value);
        }
        return element;
    }

    /**
     * Creates element with the given <code>name</code>, <code>value</code>, and <code>namespace</code>.
     *
     * @param name An element name.
     * @param value An element value. May be <code>null</code>.
     * @param nameSpace The element namespace.
     * @return An element with the given name and value in the given namespace.
     */
    protected static Element createElement(String name, String value, Namespace nameSpace) {
        Element element = Dom4jUtil.createElement(name, nameSpace);
        if (value != null) {
            element.addText(value);
        }
        return element;
    }

    /**
     * Converts an object to a String using the default
     * {@linkplain String#valueOf(Object) String} representation of the value.
     * A <code>null</code> value becomes an empty string.
     * @param value A value to convert to a string.
     * @return A string value.
     */
    private static String convertObjectToString(Object value) {
        // A null value becomes an empty string, so createCopElement(name, null) adds an empty text
        // node, while createCopElement(name) adds no text at all.
        return (value != null) ? String.valueOf(value) : "";
    }

    protected static EntityManager getEntityManager() {
        return PersistenceUtil.currentEntityManager();
    }

    private static <T> LegacyQuery<T> createCurrentEntityManagerQuery(Class<T> type) {
        EntityManager entityManager = PersistenceUtil.currentEntityManager();
        return PersistenceUtil.createLegacyQuery(entityManager, type);
    }
}
