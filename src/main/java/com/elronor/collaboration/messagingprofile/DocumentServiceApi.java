/*
 * Looks up, removes and creates document services stored through JPA, and turns them into dom4j
 * XML profiles and back. Lookups run on the entity manager current for the calling context and
 * filter by name, type, document format or exchange point. Export writes one element per service,
 * including its outputs and the processing steps of each output, and then adds the referenced
 * processing steps and all application connections. Import runs in one transaction: first
 * application connections, then processing steps, which come back as a name-to-step map, then
 * services, which find their steps through that map. The methods near the end build metadata
 * services and profiles for remote partners and work out which output format a service output
 * produces.
 */
package com.elronor.collaboration.messagingprofile;

import b2bx.server.B2BXException;

import com.dalrolia.haboob.util.CollectionUtil;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.collaboration.MessagingExtension;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PropertyField;
import com.elronor.collaboration.agreements.Agreement;
import com.elronor.collaboration.agreements.AgreementStandard;
import com.elronor.collaboration.agreements.AgreementsApi;
import com.elronor.collaboration.agreements.DocumentAgreement;
import com.elronor.collaboration.agreements.DocumentAgreementApi;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.profile.B2biConnections;
import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ImportMode;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.collaboration.profile.ProfileHelper;
import com.elronor.collaboration.profile.ProfileIoUtil;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Access to document services (partner and metadata services), their outputs and processing steps,
 * and the export/import of document services as XML profiles.
 */
public final class DocumentServiceApi {
    private static Logger logger = Logger.getLogger(DocumentServiceApi.class);
    /**
     * Created by getInstance on first use and then shared, including by the static import helpers
     * that look services up through getInstance.
     */
    private static DocumentServiceApi instance;
    /**
     * XML helper used both to build profile elements on export and to read child text and
     * attributes on import. The constructor also gives it to the helper field.
     */
    private ProfileIoUtil util = new ProfileIoUtil(new ImportExportDetails(), false);
    /**
     * Shared ProfileHelper, used here only to export processing steps. Other places in this class
     * create a new ProfileHelper for parameter sets.
     */
    private ProfileHelper helper = new ProfileHelper();
    
    /**
     * Type string given to each processing step that setProcessingStepConfigurations adds to the
     * first output of a generated metadata service.
     */
    public static final String DOCUMENT_PROCESSING = "Document";
    /**
     * Entity property used both for exact-name matches and for ascending ordering.
     * getDocumentServiceOIDS also compares its sortBy argument to this string, ignoring case.
     */
    private static final String NAME = "name";
    /**
     * Property filtered on in getAllEnabledDocumentServices.
     */
    private static final String ENABLED = "enabled";
    /**
     * The two type strings that export, import and getDocumentServiceOIDS compare getType()
     * against.
     */
    private static final String[] SERVICE_TYPES = {"Partner","Metadata"};

    /**
     * Returns the instance.
     */
    public static DocumentServiceApi getInstance() {
        // The instance is created on the first call. Every later call returns that same object.
        if (instance == null) {
            instance = new DocumentServiceApi();
        }
        return instance;
    }
    
    /**
     * Private, so the only instance comes from getInstance.
     */
    private DocumentServiceApi() {
        // Gives the helper the same ProfileIoUtil this class uses, so exported processing-step
        // elements are built by that object.
        helper.setUtil(util);
    }

    /**
     * Gets a collection of all configured DocumentService beans.
     * The collection will be in order of document service name.
     * @return A collection of DocumentService beans.
     */
    public Collection<DocumentService> getAllDocumentServices() {
        // Every lookup uses the current entity manager, so the returned entities are managed by
        // whatever manager the calling context has open.
        EntityManager entityManager = getEntityManager();
        LegacyQuery<DocumentService> query = PersistenceUtil.createLegacyQuery(entityManager, DocumentService.class);
        // The ordering is added to the query, so the database sorts the rows and nothing is sorted
        // in memory.
        query.appendAscendingOrder(NAME);
        return query.execute();
    }

    /**
     * Gets a collection of all configured PartnerDocumentService beans.
     * The collection will be in order of name.
     * @return A collection of PartnerDocumentService beans.
     */
    public Collection<DocumentService> getAllPartnerDocumentServices() {
        EntityManager entityManager = getEntityManager();
        // The query is raw-typed here. asCheckedCollection turns the raw result into the
        // DocumentService collection the signature declares.
        LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, PartnerDocumentService.class);
        query.appendAscendingOrder(NAME);
        return CollectionUtil.asCheckedCollection(query.execute());
    }
    
    /**
     * Gets a collection of all configured PartnerDocumentService
     * beans that have a particular document format.  The collection will be
     * in order of name.
     * @return A collection of PartnerDocumentService beans.
     */
    public  Collection<DocumentService> getAllPartnerDocumentServices(String docFormat) {
        EntityManager entityManager = getEntityManager();
        LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, PartnerDocumentService.class);
        // Adds an equality filter on the documentFormat property before ordering by name.
        query.appendEQ("documentFormat", docFormat);
        query.appendAscendingOrder(NAME);
        return CollectionUtil.asCheckedCollection(query.execute());
    }
    
    /**
     * Gets a collection of all configured PartnerDocumentService
     * beans that have a particular document format and only one output, which
     * delivers to the partner or returns to the sender. The collection will be
     * in order of name.
     * @return A collection of PartnerDocumentService beans.
     */
    public  Collection<DocumentService> getAllPartnerDocumentServicesWithOneOutput(String docFormat) {
        // Filled from the name-ordered query, so the result keeps name order.
        Collection<DocumentService> oneOutputDSCollection = new ArrayList<DocumentService>();
        EntityManager entityManager = getEntityManager();
        LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, PartnerDocumentService.class);
        query.appendEQ("documentFormat", docFormat);
        query.appendAscendingOrder(NAME);
        Collection<DocumentService> documentServiceCollection = CollectionUtil.asCheckedCollection(query.execute());
        for (DocumentService documentService : documentServiceCollection) {
            // Only services with exactly one output qualify. Example: outputs [deliverToPartner]
            // qualify; outputs [deliverToPartner, returnToSender] do not, because the count is
            // two.
            if (documentService.getDocumentServiceOutputs().size() == 1) {
                DocumentServiceOutput documentServiceOutput = documentService
                        .getDocumentServiceOutputs().get(0);
                // The single output must use deliverToPartner or returnToSender. Any other method,
                // such as deliverToApplication, leaves the service out.
                if (documentServiceOutput.getDeliveryMethod().equals(
                        "deliverToPartner")
                        || documentServiceOutput.getDeliveryMethod().equals(
                                "returnToSender")) {
                    oneOutputDSCollection.add(documentService);
                }
            }
        }
        return oneOutputDSCollection;
    }
    
    /**
     * Gets a collection of all configured MetaDataDocumentService
     * beans.  The collection will be in order of name.
     * @return A collection of MetaDataDocumentService beans.
     */
    public Collection<DocumentService> getAllMetadataDocumentServices() {
        EntityManager entityManager = getEntityManager();
        // Same as the partner query but on the metadata subclass, with no format filter.
        LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, MetadataDocumentService.class);
        query.appendAscendingOrder(NAME);
        return CollectionUtil.asCheckedCollection(query.execute());
    }

    /**
     * Retrieve a document service bean given its oid.
     * @param oid The jpaId of the bean to retrieve.
     * @return A DocumentService or null if not found.
     */
    public DocumentService getDocumentServiceByOid(long oid) {
        EntityManager entityManager = getEntityManager();
        // JPA find returns null when no entity of this class has the given id.
        return entityManager.find(DocumentService.class, oid);
    }
    
    /**
     * Retrieve a document service by name.
     * @param name name of the document service to find (case sensitive).
     * @return The DocumentService bean for the given name.
     */
    public DocumentService getDocumentServiceByName(String name) {
        EntityManager entityManager = getEntityManager();
        LegacyQuery<DocumentService> query = PersistenceUtil.createLegacyQuery(entityManager, DocumentService.class);
        query.appendEQ(NAME, name);
        // Case-sensitive name match. getDocumentServiceByToLowerName is the lowercased alternative
        // used for uniqueness checks during import.
        return query.findOnly();
    }

    /**
     * Gets the DocumentServiceOutput(s) associated with the named ExchangePoint.
     * @param exchangePoint An ExchangePoint bean.
     * @return A collection of DocumentServiceOutput beans. 	
     */
    public Collection<DocumentServiceOutput>
            getDocumentServicesOutputAssociatedWithExchangePoint(ExchangePoint exchangePoint) {
        // Matches outputs whose exchangePoint property equals the given entity.
        LegacyQuery<DocumentServiceOutput> query = PersistenceUtil.createLegacyQuery(getEntityManager(),
                DocumentServiceOutput.class);
        query.appendEQ("exchangePoint", exchangePoint);
        return query.execute();
    }

    /**
     * Gets the DocumentService(s) associated with the named ExchangePoint.
     * @param exchangePoint An ExchangePoint bean.
     * @return A collection of DocumentService beans.
     */
    @SuppressWarnings("unchecked")
    public Collection<DocumentService>
            getDocumentServicesAssociatedWithExchangePoint(ExchangePoint exchangePoint) {
        Collection<DocumentServiceOutput> documentServicesOutputs = getDocumentServicesOutputAssociatedWithExchangePoint(exchangePoint);
        // Guards a null query result so callers always get a collection back.
        if (documentServicesOutputs == null) {
            return Collections.emptyList();
        }
        // One entry per output, in query order. A service that has two outputs on the same
        // exchange point appears twice, because entries are not deduplicated.
        Collection<DocumentService> documentServices = new ArrayList<DocumentService>(documentServicesOutputs.size());
        for (DocumentServiceOutput documentServicesOutput:documentServicesOutputs) {
            // The service is reached through each output's owning-service reference.
            documentServices.add(documentServicesOutput.getOwningDocumentService());
        }
        return documentServices;
    }

    /**
     * Gets the name of the documentservice for the named ExchangePoint (aka: Application).
     * @param exchangePointName Case sensitive name of the Application/ExchangeePoint.
     * @return Name of the document service.
     */
    public String getDocumentServicesNameForExchangePoint(String exchangePointName) {
        ExchangePoint ep =
            ExchangePointManager.getInstance().getExchangePointByFriendlyName(exchangePointName);
        // Returns an empty string, not null, both when no exchange point has that friendly name
        // and when it has no service.
        if ((ep == null) || (ep.getDocumentService() == null)) {
            return "";
        }
        return (ep.getDocumentService()).getName();
    }

    /**
     * Gets the DocumentService for the named ExchangePoint (aka: Application).
     * @param exchangePointName Case sensitive Application/ExchangePoint name.
     * @return Document service.
     */
    public DocumentService getDocumentServiceForExchangePoint(String exchangePointName) {
        ExchangePoint ep =
            ExchangePointManager.getInstance().getExchangePointByFriendlyName(exchangePointName);
        DocumentService ds = null;
        // Stays null when the friendly name matches no exchange point.
        if (ep != null)	ds = ep.getDocumentService();
        return ds;
    }

    /**
     * Gets the DocumentService(s) for the named ExchangePoint (aka: Application).
     * @param exchangePointName Case sensitive Application/ExchangePoint name.
     * @return A collection of DocumentService beans.
     */
    public Collection<DocumentService>
            getDocumentServicesForExchangePoint(String exchangePointName) {
        ExchangePoint ep =
            ExchangePointManager.getInstance().getExchangePointByFriendlyName(exchangePointName);
        // Unknown friendly name gives an empty list, not null.
        if (ep == null) {
            return Collections.emptyList();
        }
        // Goes through the outputs that point at the exchange point, not through the exchange
        // point's own service reference that getDocumentServiceForExchangePoint reads. The two
        // methods can therefore return different services.
        return getDocumentServicesAssociatedWithExchangePoint(ep);
    }

    /**
     * Removes a DocumentService by name.
     * @param name Name of DocumentService to be removed.
     * @return true if DocumentService was removed.
     */
    public boolean removeDocumentServiceByName(String name) {
        EntityManager entityManager = getEntityManager();
        LegacyQuery<DocumentService> query = PersistenceUtil.createLegacyQuery(entityManager, DocumentService.class);
        query.appendEQ(NAME, name);
        // Exact, case-sensitive match, so "Orders" does not remove "ORDERS".
        DocumentService ds = query.findOnly();
        if (null != ds) {
            // Opens and commits its own transaction around the removal. When no match is found, it
            // returns false without starting one.
            entityManager.getTransaction().begin();
            entityManager.remove(ds);
            entityManager.getTransaction().commit();
            return true;
        }
        return false;
    }

    /**
     * Retrieve a document service output processing step by its jpaId
     * @return A DocumentServiceOutputProcessingStep
     */
    public DocumentServiceOutputProcessingStep getDocumentServiceOutputProcessingStepByOid(long oid) {
        EntityManager entityManager = getEntityManager();
        // Null when no processing step entity has that id.
        return entityManager.find(DocumentServiceOutputProcessingStep.class, oid);
    }

    /**
     * Retrieve a document service output by its name
     * @return A DocumentServiceOutput
     */
    public DocumentServiceOutput getDocumentServiceOutputByName(String name) {
        EntityManager entityManager = getEntityManager();
        LegacyQuery<DocumentServiceOutput> query = PersistenceUtil.createLegacyQuery(entityManager, DocumentServiceOutput.class);
        query.appendEQ(NAME, name);
        // Output names are matched exactly, across every service's outputs.
        return query.findOnly();
    }

    /**
     * Retrieve a collection of all document profiles used by the given document service.
     * @param docService Given name of a document service.
     * @return A collection of document profiles.
     */
    public Collection<DocumentProfile> getDocumentProfilesUsedByDocumentService(DocumentService docService) {
        EntityManager entityManager = getEntityManager();
        LegacyQuery<DocumentProfile> query = PersistenceUtil.createLegacyQuery(entityManager, DocumentProfile.class);
        // Profiles whose documentService property is this service, ordered by their document
        // property.
        query.appendEQ("documentService", docService);
        query.appendAscendingOrder("document");
        return query.execute();
    }

    /**
     * Checks to see if the given Document Service is in use.
     * A Document Service is in use if it is associated with metadata profiles,
     * document agreements, exchange points, or agreements standards.
     * @param docService Given document service bean.
     * @return True if the given Document Service is in use.
     */
    public boolean isDocumentServiceInUse(DocumentService docService) {
        // All four lookups run before the check. The service is in use when any of the four
        // collections is non-empty; for example, one exchange point and no profiles, agreements or
        // standards is enough.
        Collection<MetadataProfile> metadataProfiles =
            MetadataProfileApi.getInstance().getMetadataProfilesUsedByDocumentService(docService);
        Collection<DocumentAgreement> docAgreements =
            DocumentAgreementApi.getInstance().getDocumentAgreementsUsingDocumentService(docService);
        Collection<ExchangePoint> exchangePoints =
            ExchangePointManager.getInstance().getExchangePointsAssociatedWithDocService(docService);
        Collection<AgreementStandard> agreementStandards =
            AgreementsApi.getInstance().getAgreementStandardsUsingDocumentService(docService);
        return (!metadataProfiles.isEmpty() ||
                !docAgreements.isEmpty() ||
                !exchangePoints.isEmpty() ||
                !agreementStandards.isEmpty());
    }

    /**
     * Uses the caller's entity manager, not the current one. Returns services of any type whose
     * processingStep property is set.
     */
    @SuppressWarnings("unchecked")
    public Collection<DocumentService> getAllServicesWithMappingComponent(EntityManager entityManager) {
        LegacyQuery<DocumentService> query = PersistenceUtil.createLegacyQuery(entityManager, DocumentService.class);
        query.appendIsNotNull("processingStep");
        return query.execute();
    }
    
    /**
     * Exports every service in name order, or returns null when there are none, so callers must
     * handle null. After the service elements come the processing steps referenced by any service
     * and all application connections. A failure in either of those two parts is logged and only
     * that part is left out.
     */
    public Element getAllDocumentServicesProfile() {
        Collection<DocumentService> docServices = getAllDocumentServices();
        if (docServices.size() == 0) {
            return null;
        }
        Element rootElement = createRootElement();
        for (DocumentService docService:docServices) {
            rootElement.add(createDocumentServiceElement(docService));
        }
        addProcessingStepsElement(rootElement, docServices);
        addApplicationConnections(rootElement);
        return rootElement;
    }
    
    /**
     * Throws B2BiException when no service has exactly this name. Otherwise it builds the same
     * layout as the full export for one service. Application connections are still exported in
     * full, not only the one this service uses.
     */
    public Element getDocumentServiceProfile(String name) throws B2BiException {
        DocumentService docService = getDocumentServiceByName(name);
        if (docService == null) {
            throw new B2BiException("No service with name: " + name + " could be found");
        }
        Element rootElement = createRootElement();
        rootElement.add(createDocumentServiceElement(docService));
        addProcessingStepElement(rootElement, docService);
        addApplicationConnections(rootElement);
        return rootElement;
    }
    
    public void importDocumentServiceProfile(Element rootElement, ImportExportDetails details,
                                             ImportMode importMode) throws B2BiException {
        // Checks the root element name before any transaction starts, so a wrong file fails
        // without touching the database.
        if (!rootElement.getName().equals(ProfileConstant.DOCUMENT_SERVICES_PROFILE.getValue())) {
            throw new B2BiException("XML file does not have the expected format for a service profile; "
                    + "expected root element to be " + ProfileConstant.DOCUMENT_SERVICES_PROFILE.getValue()
                    + " but instead found " + rootElement.getName());
        }

        // Order matters. Application connections come first so services can find their exchange
        // points by friendly name. Processing steps come next because the map they return is the
        // only way services and outputs find their steps. Services come last.
        try {
            getEntityManager().getTransaction().begin();
            importApplicationConnections(rootElement, details, importMode);
            Map<String,ProcessingStep> procSteps = importProcessingSteps(rootElement, details, importMode);
            importDocumentServices(rootElement, procSteps, details, importMode);
            getEntityManager().getTransaction().commit();
        } catch (Throwable t) {
            details.warn("Error importing services.", t);
            // Calls rollback only while the transaction is still active, for example not after a
            // commit that has already ended it.
            if(getEntityManager().getTransaction().isActive()) {
                getEntityManager().getTransaction().rollback();
            }
            throw new B2BiException("Error importing services.", t);
        } 
    }
    
    private Element createRootElement() {
        return util.createDocumentServiceElement(ProfileConstant.DOCUMENT_SERVICES_PROFILE);
    }
    
    /**
     * Writes the common fields first, then the type-specific ones. A type other than Partner or
     * Metadata gets only the common part.
     */
    private Element createDocumentServiceElement(DocumentService docService) {
        Element docServiceElement = util.createDocumentServiceElement(ProfileConstant.DOCUMENT_SERVICE);
        addCommonDocumentServiceElements(docService, docServiceElement);
        if (docService.getType().equals("Partner")) {
            addPartnerDocumentServiceElements((PartnerDocumentService)docService, docServiceElement);
        } else if (docService.getType().equals("Metadata")) {
            addMetadataDocumentServiceElements((MetadataDocumentService)docService, docServiceElement);
        }        
        return docServiceElement;
    }
    
    private void addCommonDocumentServiceElements(DocumentService docService, Element docServiceElement) {
        // Type and enabled are written as attributes. Import dispatches on type and treats only
        // the exact text "true" as enabled.
        docServiceElement.addAttribute(ProfileConstant.TYPE.getValue(), docService.getType());
        docServiceElement.addAttribute(ProfileConstant.ENABLED.getValue(),
                                                        String.valueOf(docService.isEnabled()));
        docServiceElement.add(util.createDocumentServiceElement(ProfileConstant.NAME_ELEMENT,
                                                                docService.getName()));
        // The element is always written, with empty text when there is no processing step. On
        // import the empty name finds nothing in the step map, so the service's processing step
        // becomes null.
        docServiceElement.add(util.createDocumentServiceElement(ProfileConstant.PROCESSING_STEP,
                                                                (docService.getProcessingStep() != null ?
                                                                 docService.getProcessingStep().getName() : "")));
        // Written only when an exchange point is set. importDocumentServiceCommon treats a missing
        // or blank value as "no application".
        if (docService.getExchangePoint() != null) {
            docServiceElement.add(util.createDocumentServiceElement(ProfileConstant.EXCHANGE_POINT,
                                                                    docService.getExchangePoint().getFriendlyName()));
        }        
        // Adds the service's attribute values using the named attribute template.
        // importDocumentServiceCommon reads them back with getAttributesValueList.
        docServiceElement.add(util.createAttributesValueElement("DefaultDocumentServiceAttributeTemplate", docService));
        // Parameter sets are nested under the service element. importDocumentServiceCommon
        // restores them with importParameterSets on the same element.
        new ProfileHelper().buildParameterSetsElement(false, docServiceElement, docService.getParameterSets());
    }
    
    private void addPartnerDocumentServiceElements(PartnerDocumentService docService, Element docServiceElement) {
        // Partner-only fields are written in this order: format, standard, type, post-detection
        // component, e-invoicing, then outputs.
        docServiceElement.add(util.createDocumentServiceElement(ProfileConstant.DOCUMENT_FORMAT,
                                                                docService.getDocumentFormat()));
        docServiceElement.add(util.createDocumentServiceElement(ProfileConstant.DOCUMENT_STANDARD,
                                                                docService.getStandard()));
        docServiceElement.add(util.createDocumentServiceElement(ProfileConstant.DOCUMENT_TYPE,
                                                                docService.getDocumentType()));
        addPostDetectionElements(docService, docServiceElement);
        addEInvoiceElements(docService, docServiceElement);
        addOutputElements(docService, docServiceElement);
    }
    
    private void addPostDetectionElements(PartnerDocumentService docService, Element docServiceElement) {
        // Written with empty text when there is no post-detection component. Its parameter sets
        // are nested inside this element, which is where setPostDetectionComponent reads them on
        // import.
        Element postDetectionElement = util.createDocumentServiceElement(ProfileConstant.POST_DETECTION_COMPONENT,
                                                       (docService.getPostDetectionComponent() != null ?
                                                        docService.getPostDetectionComponent().getName() : ""));
        docServiceElement.add(postDetectionElement);
        new ProfileHelper().buildParameterSetsElement(false, postDetectionElement,
                                                      docService.getPostDetectionParameterSets());
    }
    
    private void addEInvoiceElements(PartnerDocumentService docService, Element docServiceElement) {
        // E-invoicing data is exported only when the b2beInvoicing license is enabled. Import is
        // gated the same way.
        if (!LicenseManager.getInstance().isEnabled("b2beInvoicing")) {
            return;
        }
        
        Element eInvoicingElement = util.createDocumentServiceElement(ProfileConstant.E_INVOICE_ROOT);
        // The validate flag is an attribute on the e-invoicing element. On import, when it is
        // false the child values are not read.
        eInvoicingElement.addAttribute(ProfileConstant.E_INVOICE_VALIDATE_INPUT_ATT.getValue(), 
                                       String.valueOf(docService.isValidateInputEInvoice()));
        addEInvoicingElements(docService, eInvoicingElement);        
        docServiceElement.add(eInvoicingElement);
    }
    
    /**
     * Shared by services and outputs through ISupportEInvoicing. Writes the five e-invoicing
     * values in the order setEInvoicingElements reads them back.
     */
    private void addEInvoicingElements(ISupportEInvoicing supportEInvoicing, Element eInvoicingElement) {
        eInvoicingElement.add(util.createDocumentServiceElement(ProfileConstant.E_INVOICE_DOC_TYPE, 
                                                                supportEInvoicing.getDocTypeEInvoice()));
        eInvoicingElement.add(util.createDocumentServiceElement(ProfileConstant.E_INVOICE_SIG_TYPE, 
                                                                supportEInvoicing.getSigTypeEInvoice()));
        eInvoicingElement.add(util.createDocumentServiceElement(ProfileConstant.E_INVOICE_JOB_TYPE, 
                                                                supportEInvoicing.getJobTypeEInvoice()));
        eInvoicingElement.add(util.createDocumentServiceElement(ProfileConstant.E_INVOICE_AGREEMENT_ID, 
                                                                supportEInvoicing.getAgreementIdEInvoice()));
        eInvoicingElement.add(util.createDocumentServiceElement(ProfileConstant.E_INVOICE_CLIENT_DATA, 
                                                                supportEInvoicing.getClientDataEInvoice()));
    }
    
    /**
     * Metadata services add only their outputs. They have no format, standard, post-detection or
     * service-level e-invoicing.
     */
    private void addMetadataDocumentServiceElements(MetadataDocumentService docService, Element docServiceElement) {
        addOutputElements(docService, docServiceElement);
    }
    
    private void addOutputElements(DocumentService docService, Element docServiceElement) {
        // The outputs element is added even when the service has no outputs.
        Element outputs = util.createDocumentServiceElement(ProfileConstant.OUTPUTS);
        for (DocumentServiceOutput output:docService.getDocumentServiceOutputs()) {
            Element outputElement = util.createDocumentServiceElement(ProfileConstant.OUTPUT);
            addBaseOutputElements(output, outputElement);
            addProcessingStepElements(output, outputElement);
            // The DocumentServiceOutput overload is chosen here, which adds e-invoicing only for
            // outputs owned by a partner service.
            addEInvoiceElements(output, outputElement);
            outputs.add(outputElement);
        }
        docServiceElement.add(outputs);        
    }
    
    private void addEInvoiceElements(DocumentServiceOutput output, Element outputElement) {
        // Needs both the license and a Partner owner. Outputs of metadata services never get the
        // e-invoicing element.
        if (LicenseManager.getInstance().isEnabled("b2beInvoicing")
         && "Partner".equals(output.getOwningDocumentService().getType())) {
            Element eInvoicingElement = util.createDocumentServiceElement(ProfileConstant.E_INVOICE_ROOT);
            eInvoicingElement.addAttribute(ProfileConstant.E_INVOICE_SIGN_OUTPUT_ATT.getValue(),
                                           String.valueOf(output.isSignOutputEInvoice()));
            addEInvoicingElements(output, eInvoicingElement);
            outputElement.add(eInvoicingElement);
        }
    }
    
    private void addBaseOutputElements(DocumentServiceOutput output, Element outputElement) {
        outputElement.add(util.createDocumentServiceElement(ProfileConstant.NAME_ELEMENT, output.getName()));
        outputElement.add(util.createDocumentServiceElement(ProfileConstant.OUTPUT_TYPE, output.getOutputType()));

        String deliveryMethod = output.getDeliveryMethod();
        Element deliveryMethodElement = util.createDocumentServiceElement(ProfileConstant.DELIVERY_METHOD, deliveryMethod);
        // The application name attribute is written only for deliverToApplication with a linked
        // exchange point. On import, setApplication likewise looks it up only for that delivery
        // method.
        if ("deliverToApplication".equals(deliveryMethod) && (output.getExchangePoint() != null)) {
            deliveryMethodElement.addAttribute(ProfileConstant.APPLICATION_ATT.getValue(), output.getExchangePoint().getFriendlyName());            
        }
        outputElement.add(deliveryMethodElement);
    }
    
          
    private void addProcessingStepElements(DocumentServiceOutput output, Element outputElement) {        
        // The three groups are written in this order: document, post-enveloping, post-transfer.
        // Each step becomes its own element named after its group, and addProcessingStepsToOutput
        // reads them back by those names.
        Element processingSteps = util.createProcessingStepElement(ProfileConstant.PROCESSING_STEPS);
        addStepsElement(processingSteps, output.getDocumentProcessingSteps(), ProfileConstant.DOCUMENT_ELEMENT);
        addStepsElement(processingSteps, output.getPostEnvelopingProcessingSteps(), ProfileConstant.POST_ENVELOPING);
        addStepsElement(processingSteps, output.getPostTransferProcessingSteps(), ProfileConstant.POST_TRANSFER);
        outputElement.add(processingSteps);        
    }
    
    private void addStepsElement(Element processingSteps, List<DocumentServiceOutputProcessingStep> steps,
                                 ProfileConstant processingStepName) {
        for (DocumentServiceOutputProcessingStep step:steps) {
            Element processingStep = util.createProcessingStepElement(processingStepName);
            // The step's type is written as an attribute and read back into the new
            // DocumentServiceOutputProcessingStep on import.
            processingStep.addAttribute(ProfileConstant.TYPE.getValue(),
                                                              step.getType());
            // The step name attribute is left out when the output step has no processing step.
            // Import resolves steps by this name through the imported step map.
            if (step.getStep() != null) {
                processingStep.addAttribute(ProfileConstant.STEP_ATT.getValue(),
                                                                  step.getStep().getName());
            }            
            // The step's parameter sets are nested in its element, and importParameterSets reads
            // them from the same element.
            new ProfileHelper().buildParameterSetsElement(false, processingStep, step.getParameterSets());
            processingSteps.add(processingStep);
        }
    }
    
    private void addProcessingStepElement(Element rootElement, DocumentService docService) {
        // Wraps the single service in a list so it can reuse the collection-based export.
        List<DocumentService> docServices = new ArrayList<DocumentService>();
        docServices.add(docService);
        addProcessingStepsElement(rootElement, docServices);
    }

    
    private void addProcessingStepsElement(Element rootElement, Collection<DocumentService> docServices) {
        try {
            // Collected in a HashSet, so a step referenced by several services or outputs is
            // exported once.
            Set<ProcessingStep> processingStepNames = findReferencedProcessingSteps(docServices);
            rootElement.add(helper.exportProcessingStepElement(processingStepNames, false));
        }
        catch (Exception e) {
            logger.error("Error adding processing steps elements to profile.  Those elements will not " +
                         "be included in the profile.", e);
        }
    }

    private void addApplicationConnections(Element rootElement) {
        try {
            Collection<ApplicationConnection> applicationConnections = ApplicationConnectionManager.getAllApplicationConnections();
            // Nothing is added when there are no connections. Otherwise every connection is
            // exported, whether or not the exported services use it.
            if ((applicationConnections == null) || (applicationConnections.size() == 0)) return;
            rootElement.add(ApplicationConnectionManager.exportApplicationConnectionElement(applicationConnections, false));
        }
        catch (Exception e) {
            logger.error("Error adding Application Connection elements to profile.  Those elements will not " +
                         "be included in the profile.", e);
        }
    }
    private Set<ProcessingStep> findReferencedProcessingSteps(Collection<DocumentService> docServices) {
        // Gathers the service-level step of each service plus the step of every output processing
        // step that getAllProcessingSteps returns.
        Set<ProcessingStep> processingStep = new HashSet<ProcessingStep>();
        for (DocumentService docService:docServices) {
            if (docService.getProcessingStep() != null) processingStep.add(docService.getProcessingStep());
            for (DocumentServiceOutput output:docService.getDocumentServiceOutputs()) {
                for (DocumentServiceOutputProcessingStep step:output.getAllProcessingSteps()) {
                    processingStep.add(step.getStep());
                }
            }
        }
        return processingStep;
    }

    private void importApplicationConnections(Element rootElement, ImportExportDetails details, 
                                              ImportMode importMode) throws B2BXException {
        Element applicationConnections =
            rootElement.element(ProfileConstant.APPLICATION_CONNECTIONS.getValue());
        if (applicationConnections == null) {
            return;
        }
        // A failed connection import is reported but does not stop the import. The services are still imported, and
        // any that reference a missing application get a warning and a null exchange point.
        try {
            ApplicationConnectionManager.importApplicationConnections(applicationConnections, details, importMode);
        }
        catch (B2BXException e) {
            // the services are imported without the application connections
            logger.error("Error importing application connections.", e);
            details.warn("Error importing application connections.", e);
        }
    }

    private Map<String,ProcessingStep> importProcessingSteps(Element rootElement,
                                                             ImportExportDetails details, 
                                                             ImportMode importMode) {
        Element processingSteps = rootElement.element(ProfileConstant.PROCESSING_STEPS.getValue());
        // With no processing-steps element the map is empty. Every service then gets a null
        // processing step, and every output step is skipped as unknown.
        if (processingSteps == null) return Collections.emptyMap();
        // The returned map is keyed by step name. Both importDocumentServiceCommon and the three
        // output-step methods look names up in it.
        return ProcessingStepsApi.addProcessingStepsElements(processingSteps, details, importMode);
    }
    
    private void importDocumentServices(Element rootElement, Map<String,ProcessingStep> procSteps,
                                        ImportExportDetails details, ImportMode importMode) {
        // Handles each service element in document order. The raw dom4j element list is cast to
        // the element type.
        for (Element docServiceElement:(java.util.List<Element>) rootElement.elements(ProfileConstant.DOCUMENT_SERVICE.getValue())) {
            // The name is read before dispatching on type, so the warning in the catch block can
            // name the service.
            String name = util.getChildElementTextTrim(docServiceElement, ProfileConstant.NAME_ELEMENT, true);
            DocumentService docService;
            // Agreement links are recorded before the import can remove an existing service with
            // this name, because the removal loses which document agreements pointed at it.
            B2biConnections b2biConnections = storeDocServiceConnections(name);
            try {
                // The type attribute is compared case-sensitively. "partner" is not "Partner" and
                // lands in the unsupported branch.
                String type = docServiceElement.attributeValue(ProfileConstant.TYPE.getValue());
                if ("Partner".equals(type)) {
                    docService = importPartnerDocumentService(docServiceElement, procSteps, details, importMode);
                }
                else if ("Metadata".equals(type)) {
                    docService = importMetadataDocumentService(docServiceElement, procSteps, details, importMode);
                }
                else {
                    throw new B2BiException(
                        "Unable to import service.  Type " + type + " is not supported.");
                }
                // Null means handleDuplicates skipped the service in IGNORE mode. Links are
                // restored only for a service that was actually imported.
                if (docService != null) {
                   restoreDocServiceConnections(b2biConnections, docService);
	            }
            }
            catch (B2BiException e) {
                if (!ImportMode.IGNORE.equals(importMode)) {
                    details.warn("Problem importing " + name + " service.", e);
                }
            }
        }
    }
    
    /**
     * Static, so it reaches the lookup through getInstance. The lookup is by exact, case-sensitive
     * name.
     */
    private static B2biConnections storeDocServiceConnections(String name) {
        B2biConnections b2biConnections = new B2biConnections();
    	DocumentService docService = DocumentServiceApi.getInstance().getDocumentServiceByName(name);
        Collection<DocumentAgreement> docAgreements =
            DocumentAgreementApi.getInstance().getDocumentAgreementsUsingDocumentService(docService);
        for(DocumentAgreement docAgreement : docAgreements) {
        	// Each document agreement is recorded under the name of the agreement that owns its
        	// standard, together with its document value. restoreDocServiceConnections can then
        	// find it again by name after the service entity is replaced.
        	AgreementStandard standard =  docAgreement.getOwningAgreementStandard();
	        b2biConnections.setIsDocAgreementService(
                standard.getOwningAgreement().getName(), docAgreement.getDocument());
        }
        return b2biConnections;
	}

    private static void restoreDocServiceConnections(B2biConnections b2biConnections,
                                              DocumentService docService) {
        // Agreement names that no longer resolve are skipped without a message.
        for (String agreementName : b2biConnections.getAgreementConnections()) {
            Agreement agreement = AgreementsApi.getInstance().getAgreementByName(agreementName);
            if (agreement != null) {
                for(String docAgreementName :
                    b2biConnections.getDocAgreementConnections(agreementName)) {
                    // Matches document agreements by recorded document within the agreement's
                    // current standard, then points each one at the newly imported service.
                    for(DocumentAgreement docAgreement :
                        DocumentAgreementApi.getInstance().getDocumentAgreementByDocument(
                            docAgreementName, agreement.getAgreementStandard())) {
                        // The guard avoids building the message string when info logging is off.
                        if (logger.isInfoEnabled()) {
                             logger.info("Agreement [" + agreementName +
                                         "] was restored; added the service [" +
                                         docService.getName() +
                                         "] for doc agreement [" +
                                         docAgreementName + "].");
                        }
                        docAgreement.setDocumentService(docService);
                    }
                }
            }
        }
    }

        /**
         * handleDuplicates supplies a fresh entity, or null to skip. The common fields are filled
         * first because later steps, such as checkOutputCount in setPostDetectionComponent, use
         * the service name set there. The entity is persisted last, inside the caller's
         * transaction.
         */
        @SuppressWarnings("unchecked")
    private DocumentService importPartnerDocumentService(Element docServiceElement,
                                                         Map<String,ProcessingStep> procSteps,
                                                         ImportExportDetails details,
                                                         ImportMode importMode) throws B2BiException {
        DocumentService docService =
            handleDuplicates(docServiceElement, new PartnerDocumentService(), importMode, details);
        if (docService != null) {
            importDocumentServiceCommon(docService, docServiceElement, procSteps, details);
            setPartnerDocumentServiceConfig(docServiceElement, (PartnerDocumentService)docService, details);
            setPartnerDocumentServiceEInvoicing(docServiceElement, (PartnerDocumentService)docService);
            importDocumentServiceOutputs(docServiceElement, docService, procSteps, details);
            docService.persist();
        }
        return docService;
    }

    private void setPartnerDocumentServiceEInvoicing(Element docServiceElement,
                                                     PartnerDocumentService docService) {
        // Without the license, any e-invoicing element in the profile is ignored.
        if (!LicenseManager.getInstance().isEnabled("b2beInvoicing")) {
            return;
        }
        
        Element eInvoicingElement =
            docServiceElement.element(ProfileConstant.E_INVOICE_ROOT.getValue());
        if (eInvoicingElement == null) {
            return;
        }
        
        // Boolean.parseBoolean is true only for "true" in any case. A missing attribute, "yes" or
        // "1" gives false.
        boolean validateInput = Boolean.parseBoolean(eInvoicingElement.
                                            attributeValue(ProfileConstant.E_INVOICE_VALIDATE_INPUT_ATT.getValue()));
        docService.setValidateInputEInvoice(validateInput);
        // When validation is off, the child values are not read, so they stay at the entity's
        // defaults.
        if (!docService.isValidateInputEInvoice()) {
            return;
        }
        setEInvoicingElements(docService, eInvoicingElement);        
    }

    /**
     * Reads the five e-invoicing values in the order addEInvoicingElements writes them. Document
     * and signature types use the true flag; the other three use false.
     */
    private void setEInvoicingElements(ISupportEInvoicing supportEInvoicing,
                                       Element eInvoicingElement) {
        supportEInvoicing.setDocTypeEInvoice
            (util.getChildElementTextTrim(eInvoicingElement, ProfileConstant.E_INVOICE_DOC_TYPE, true));
        supportEInvoicing.setSigTypeEInvoice
            (util.getChildElementTextTrim(eInvoicingElement, ProfileConstant.E_INVOICE_SIG_TYPE, true));
        supportEInvoicing.setJobTypeEInvoice
            (util.getChildElementTextTrim(eInvoicingElement, ProfileConstant.E_INVOICE_JOB_TYPE, false));
        supportEInvoicing.setAgreementIdEInvoice
            (util.getChildElementTextTrim(eInvoicingElement, ProfileConstant.E_INVOICE_AGREEMENT_ID, false));
        supportEInvoicing.setClientDataEInvoice
            (util.getChildElementTextTrim(eInvoicingElement, ProfileConstant.E_INVOICE_CLIENT_DATA, false));
    }

    /**
     * Metadata import has no partner configuration or e-invoicing step: it fills the common fields
     * and outputs, then persists.
     */
    @SuppressWarnings("unchecked")
    private DocumentService importMetadataDocumentService(Element docServiceElement,
                                                          Map<String,ProcessingStep> procSteps,
                                                          ImportExportDetails details, 
                                                          ImportMode importMode)
                                                                       throws B2BiException {
        DocumentService docService =
            handleDuplicates(docServiceElement, new MetadataDocumentService(), importMode, details);
        if (docService != null) {
            importDocumentServiceCommon(docService, docServiceElement, procSteps, details);
            importDocumentServiceOutputs(docServiceElement, docService, procSteps, details);
            docService.persist();
        }
        return docService;
    }

	/**
	 * Returns the given new entity to fill in, or null to skip it. In IGNORE mode a name clash
	 * skips the service with an info message. In any other mode the existing service is removed,
	 * metadata profiles that referenced it are pointed at the new entity, and the new one is
	 * returned.
	 */
	private DocumentService handleDuplicates(Element docServiceElement, DocumentService docService, 
                                             ImportMode importMode, ImportExportDetails details) {
        String name =
            util.getChildElementTextTrim(docServiceElement, ProfileConstant.NAME_ELEMENT, true);
        try {
            // "name"-unique-check is performed first
            checkNameIsUnique(name);
        }
        catch (B2BiException e) {
            if (ImportMode.IGNORE.equals(importMode)) {
                details.info("Ignoring DocumentService [" + name + "], it already exists.");
                return null;
            }
            else {
                // The old id must be read before the removal, because the removed entity can no
                // longer be used to find the metadata profiles that pointed at it. Like the
                // uniqueness check, this lookup ignores case, so "ORDERS" replaces "Orders".
                DocumentService oldDocService = getDocumentServiceByToLowerName(name);
                // -1 marks "no old service found", which makes updateDocumentServiceReferences
                // return at once.
                long oldDocServiceId = oldDocService != null ? oldDocService.getJpaId() : -1L;
                details.info("Found a duplicate service, replacing it with the imported one.");
                // Removes by the stored name because removal matches case-sensitively. Example:
                // existing "Orders", imported "ORDERS", so "Orders" is removed.
                if (removeDocumentServiceByName(oldDocService.getName())) {
                    // Profiles are repointed only after a successful removal. A failed removal is
                    // just reported.
                    updateDocumentServiceReferences(oldDocServiceId, docService);
                } else {
                    details.warn("Failure removing duplicate service [" + name + "]");
                }
                // Flushes the removal and the repointed profiles to the database before the
                // replacement is filled in and persisted later in the same transaction.
                PersistenceUtil.currentEntityManager().flush();
            }
        }
        
        return docService;
    }

    @SuppressWarnings("unchecked")
    private void importDocumentServiceCommon(DocumentService docService,
                                              Element docServiceElement,
                                              Map<String,ProcessingStep> procSteps,
                                              ImportExportDetails details)
                                                                  throws B2BiException {
        // Enabled only for the exact string "true". "TRUE" or a missing attribute disables the
        // service, unlike the parseBoolean used for the e-invoicing flags.
        boolean enabled = "true".equals(docServiceElement.attributeValue(ProfileConstant.ENABLED.getValue()));
        String name = util.getChildElementTextTrim(docServiceElement, ProfileConstant.NAME_ELEMENT, true);
        String processingStep =
            util.getChildElementTextTrim(docServiceElement, ProfileConstant.PROCESSING_STEP, true);
        String exchangePointName =
            util.getChildElementTextTrim(docServiceElement, ProfileConstant.EXCHANGE_POINT, false);
        
        docService.setEnabled(enabled);
        docService.setName(name);
        // Looked up only in the imported step map. A step that exists in the database but is not
        // in this profile gives null, and so does an empty name.
        docService.setProcessingStep(procSteps.get(processingStep));
        if (StringUtils.isNotBlank(exchangePointName)) {
            ExchangePoint ep = ExchangePointManager.getInstance().getExchangePointByFriendlyName(exchangePointName);
            // The message is built before the null check but is only logged as a warning when the
            // exchange point is missing.
            String msg = "Service (" + name + ") uses an application (" + exchangePointName +
                         ") that could not be found. Make sure the application has been imported previously.";
            if (ep == null) {
                details.warn(msg);
            }
            // Set even when the lookup failed, so the service ends up with a null exchange point
            // rather than failing.
            docService.setExchangePoint(ep);
        }
        Map<PropertyField,List<String>> values = util.getAttributesValueList(docServiceElement);
        // Each attribute value list from the profile is added to the service under its property
        // field.
        for (Map.Entry<PropertyField, List<String>> couple : values.entrySet()) {
            docService.addAttribute(couple.getKey(), couple.getValue());
        }
        
        // Parameter sets are replaced by those read from the service element.
        docService.setParameterSets(new ProfileHelper().importParameterSets(docServiceElement, docService));
            
        details.info("Successfully imported service [" + name + "]");
    }

	private void updateDocumentServiceReferences(long oldDocServiceId, DocumentService docService) {
        // -1 means no old service existed, so there is nothing to repoint.
        if(oldDocServiceId == -1L) {
            return;	
        }
        EntityManager em = PersistenceUtil.currentEntityManager();
        // Finds metadata profiles by the removed service's id. The entity itself is already
        // removed, so only its id can identify them.
        TypedQuery<MetadataProfile> metadataProfileQuery = em.createQuery(
             "SELECT mp FROM MetadataProfile mp WHERE mp.ds.jpaId = :docServiceId",
             MetadataProfile.class);

        metadataProfileQuery.setParameter("docServiceId", Long.valueOf(oldDocServiceId));

        for (MetadataProfile mp : metadataProfileQuery.getResultList()) {
            // The profiles are managed entities, so the changed service reference is written when
            // the transaction flushes or commits.
            mp.setDs(docService);
        }
	}

	/**
	 * Case-insensitive lookup through the nameLowercased property. Example: "Orders" and "ORDERS"
	 * both query "orders". A null name queries for null.
	 */
	public DocumentService getDocumentServiceByToLowerName(String name) {
        EntityManager entityManager = PersistenceUtil.currentEntityManager();
        LegacyQuery<DocumentService> query = PersistenceUtil.createLegacyQuery(
                entityManager,
                DocumentService.class);
        query.appendEQ("nameLowercased", (name != null ? name.toLowerCase() : null));
        return query.findOnly();
    }
    
    /**
     * Throws when any service shares the name ignoring case, so "orders" clashes with an existing
     * "Orders".
     */
    public void checkNameIsUnique(String name) throws B2BiException {
        DocumentService existingDocService = getDocumentServiceByToLowerName(name);     
        if (existingDocService != null) {
            throw new B2BiException(
            		  "Name must be unique.  A service named: " + name + " already exists.");
        }
    }

    private void setPartnerDocumentServiceConfig(Element docServiceElement,
                                                 PartnerDocumentService docService,
                                                 ImportExportDetails details) {
        // Format is read with the true flag; standard and type with false. The post-detection
        // component is set last.
        String documentFormat =
            util.getChildElementTextTrim(docServiceElement, ProfileConstant.DOCUMENT_FORMAT, true);
        String documentStandard =
            util.getChildElementTextTrim(docServiceElement, ProfileConstant.DOCUMENT_STANDARD, false);
        String documentType =
            util.getChildElementTextTrim(docServiceElement, ProfileConstant.DOCUMENT_TYPE, false);
        docService.setDocumentFormat(documentFormat);
        docService.setStandard(documentStandard);
        docService.setDocumentType(documentType);
        setPostDetectionComponent(docServiceElement, docService, details);
    }

    private void setPostDetectionComponent(Element docServiceElement,
                                           PartnerDocumentService docService,
                                           ImportExportDetails details) {
        String postDetectionStep =
            util.getChildElementTextTrim(docServiceElement, ProfileConstant.POST_DETECTION_COMPONENT, false);
        // Unlike the other steps, this one is looked up by name through ProcessingStepsApi, not
        // through the imported step map. Steps already in the database, or created earlier in this
        // import, can be found.
        ProcessingStep postDetectionComponent =
            ProcessingStepsApi.getProcessingStepByName(postDetectionStep);
		// Set even when null, which clears any component. The parameter sets and output check
		// below are then skipped.
		docService.setPostDetectionComponent(postDetectionComponent);
        if (postDetectionComponent == null) {
            return;
        }
        // The post-detection parameter sets are read from inside the post-detection element, where
        // addPostDetectionElements nested them.
        docService.setPostDetectionParameterSets(new ProfileHelper().importParameterSets(
            docServiceElement.element(ProfileConstant.POST_DETECTION_COMPONENT.getValue()), docService));
        // Uses the service name, which importDocumentServiceCommon has already set.
        ProcessingStepsApi.checkOutputCount(docService.getName(), postDetectionComponent, details);
    }

	private void importDocumentServiceOutputs(Element docServiceElement,
                                              DocumentService docService,
                                              Map<String,ProcessingStep> procSteps,
                                              ImportExportDetails details)
				throws B2BiException {
        Element outputs = docServiceElement.element(ProfileConstant.OUTPUTS.getValue());
        // Without an outputs element the method returns early, so the service's delivery method is
        // not changed to continueToNextStep.
        if (outputs == null) return;
        for (Element outputElement:(java.util.List<Element>) outputs.elements(ProfileConstant.OUTPUT.getValue())) {
            String name = util.getChildElementTextTrim(outputElement, ProfileConstant.NAME_ELEMENT, true);
            String outputType = util.getChildElementTextTrim(outputElement,
                                                                             ProfileConstant.OUTPUT_TYPE,
                                                                             true);
            Element deliveryMethodElement = outputElement.element(ProfileConstant.DELIVERY_METHOD.getValue());
            // The delivery method is the trimmed text of the element. The optional application
            // name sits in its attribute.
            String deliveryMethod = deliveryMethodElement.getText().trim();
            DocumentServiceOutput output = new DocumentServiceOutput(name, deliveryMethod, docService);
            output.setOutputType(outputType);
            String applicationName = deliveryMethodElement.attributeValue(ProfileConstant.APPLICATION_ATT.getValue());
            // The application is resolved only for deliverToApplication. Other methods leave the
            // exchange point unset.
            setApplication(output, deliveryMethod, applicationName);
            // Processing steps and e-invoicing are attached before the output is added to its
            // service.
            addProcessingStepsToOutput(output, outputElement, procSteps, details);
            setDocumentServiceOutputEInvoicing(outputElement, output);
            docService.addDocumentServiceOutput(output);
        }
        // Every service imported with an outputs element gets continueToNextStep as its own
        // delivery method, whatever the profile says.
        docService.setDeliveryMethod("continueToNextStep");
    }

    private void setDocumentServiceOutputEInvoicing(Element docServiceElement,
                                                    DocumentServiceOutput output) {
        // Only outputs of partner services, and only with the license. The owning service was set
        // by the output constructor.
        if (LicenseManager.getInstance().isEnabled("b2beInvoicing") &&
            "Partner".equals(output.getOwningDocumentService().getType())) {
            Element eInvoicingElement =
                docServiceElement.element(ProfileConstant.E_INVOICE_ROOT.getValue());
            if (eInvoicingElement == null) {
                return;
            }
        
            // Read with parseBoolean. When it is false, the other e-invoicing values of the output
            // are not read.
            boolean signOutput = Boolean.parseBoolean(eInvoicingElement.
                                                      attributeValue(ProfileConstant.E_INVOICE_SIGN_OUTPUT_ATT.getValue()));
            output.setSignOutputEInvoice(signOutput);
            if (!output.isSignOutputEInvoice()) {
                return;
            }
            setEInvoicingElements(output, eInvoicingElement);
        }
        
	}
	
	@SuppressWarnings("unchecked")
	private void addProcessingStepsToOutput(DocumentServiceOutput output,
                                            Element outputElement,
                                            Map<String,ProcessingStep> procSteps,
                                            ImportExportDetails details) {
        // An output without a processing-steps element keeps no steps.
        Element pSteps = outputElement.element(ProfileConstant.PROCESSING_STEPS.getValue());
        if (pSteps == null) {
            return;
        }
        // The groups are read in the same order export writes them: document, post-enveloping,
        // post-transfer.
        addDocumentProcessingSteps(output, procSteps, pSteps, details);
        addPostEnvProcessingSteps(output, procSteps, pSteps, details);
        addPostTransProcessingSteps(output, procSteps, pSteps, details);
    }

	/**
	 * Post-transfer group. Each step name is resolved only through the imported map, unknown names
	 * are skipped with a debug message, and every added step gets an output count check against
	 * the service name.
	 */
	private void addPostTransProcessingSteps(DocumentServiceOutput output,
                                             Map<String,ProcessingStep> procSteps,
                                             Element pSteps,
                                             ImportExportDetails details) {
        for (Element stepElement:(java.util.List<Element>) pSteps.elements(ProfileConstant.POST_TRANSFER.getValue())) {
            String type = stepElement.attributeValue(ProfileConstant.TYPE.getValue());
            String name = stepElement.attributeValue(ProfileConstant.STEP_ATT.getValue());
            ProcessingStep step = procSteps.get(name);
            if (step == null) {
                if (logger.isDebugEnabled()) logger.debug("Skipping processing step " + name +
                                                          ". No processing step with that name could be found.");
                continue;
            }
            DocumentServiceOutputProcessingStep pStep = 
                new DocumentServiceOutputProcessingStep(type, step, output);
            // Parameter sets are read from the step's own element into the new output step.
            new ProfileHelper().importParameterSets(stepElement, pStep);
            output.addPostTransferProcessingSteps(pStep);
            ProcessingStepsApi.checkOutputCount(output.getOwningDocumentService().getName(),
                                                pStep.getStep(), details);
        }
    }

	/**
	 * Post-enveloping group, handled the same way as the other two but added through
	 * addPostEnvelopingProcessingSteps.
	 */
	private void addPostEnvProcessingSteps(DocumentServiceOutput output,
                                           Map<String,ProcessingStep> procSteps,
                                           Element pSteps,
                                           ImportExportDetails details) {
        for (Element stepElement:(java.util.List<Element>) pSteps.elements(ProfileConstant.POST_ENVELOPING.getValue())) {
            String type = stepElement.attributeValue(ProfileConstant.TYPE.getValue());
            String name = stepElement.attributeValue(ProfileConstant.STEP_ATT.getValue());
            ProcessingStep step = procSteps.get(name);
            if (step == null) {
                if (logger.isDebugEnabled()) logger.debug("Skipping processing step " + name +
                                                          ". No processing step with that name could be found.");
                continue;
            }
            DocumentServiceOutputProcessingStep pStep = 
                new DocumentServiceOutputProcessingStep(type, step, output);
            new ProfileHelper().importParameterSets(stepElement, pStep);
            output.addPostEnvelopingProcessingSteps(pStep);
            ProcessingStepsApi.checkOutputCount(output.getOwningDocumentService().getName(),
                                                pStep.getStep(), details);
        }
    }

	/**
	 * Document group, handled the same way but added through addDocumentProcessingStep.
	 */
	private void addDocumentProcessingSteps(DocumentServiceOutput output,
                                            Map<String,ProcessingStep> procSteps,
                                            Element pSteps,
                                            ImportExportDetails details) {
        for (Element stepElement:(java.util.List<Element>) pSteps.elements(ProfileConstant.DOCUMENT_ELEMENT.getValue())) {
            String type = stepElement.attributeValue(ProfileConstant.TYPE.getValue());
            String name = stepElement.attributeValue(ProfileConstant.STEP_ATT.getValue());
            ProcessingStep step = procSteps.get(name);
            if (step == null) {
                if (logger.isDebugEnabled()) logger.debug("Skipping processing step " + name +
                                                          ". No processing step with that name could be found.");
                continue;
            }
            DocumentServiceOutputProcessingStep pStep = 
                new DocumentServiceOutputProcessingStep(type, step, output);
            new ProfileHelper().importParameterSets(stepElement, pStep);
            output.addDocumentProcessingStep(pStep);
            ProcessingStepsApi.checkOutputCount(output.getOwningDocumentService().getName(),
                                                pStep.getStep(), details);
        }
    }
    
    /**
     * Only the exact string "Metadata" selects metadata services. Anything else, including
     * "metadata" or "Partner", returns partner services. A null type throws when equals is called
     * on it.
     */
    public Collection<DocumentService> getAllEnabledDocumentServices(String type) {
        EntityManager entityManager = PersistenceUtil.currentEntityManager();
        LegacyQuery query;
        if (type.equals("Metadata")) {
            query = PersistenceUtil.createLegacyQuery(entityManager, MetadataDocumentService.class);
        }
        else {
            query = PersistenceUtil.createLegacyQuery(entityManager, PartnerDocumentService.class);
        }
        // Keeps only enabled services, ordered by name.
        query.appendEQ(ENABLED, true);
        query.appendAscendingOrder(NAME);
        return CollectionUtil.asCheckedCollection(query.execute());
    }

    /**
     * Removes the document service from its exchange points when the delivery method
     * changes from continuing to the next step or delivering to an application
     * to any other delivery method.
     */
    public void removeOldServicesFromExchangePoints(DocumentService docService,
                                                    String oldDeliveryMethod,
                                                    String newDeliveryMethod) {
        // Delivery method unchanged, nothing to do
        if (oldDeliveryMethod == null || oldDeliveryMethod.equals(newDeliveryMethod)) {
            return;
        }

        // Only changes away from next step / application delivery are relevant
        if (!("continueToNextStep".equals(oldDeliveryMethod) ||
              "deliverToApplication".equals(oldDeliveryMethod))) {
            return;
        }

        // Moving between the two kept methods, for example continueToNextStep to
        // deliverToApplication, keeps the links. Only moving away from both, such as to
        // deliverToPartner, clears them.
        if ("continueToNextStep".equals(newDeliveryMethod) ||
            "deliverToApplication".equals(newDeliveryMethod)) {
            return;
        }

        Collection<ExchangePoint> exchangePoints =
            ExchangePointManager.getInstance().getExchangePointsAssociatedWithDocService(docService);
        for (ExchangePoint exchangePoint : exchangePoints) {
            // Clears the service reference on each linked exchange point. No transaction is begun
            // here.
            exchangePoint.setDocumentService(null);
        }
    }

    /**
     * For each remote party that has pre-processing steps, builds a metadata service and a
     * matching metadata profile. Each party's records are committed in their own transactions, so
     * parties handled before a failure keep theirs.
     */
    public void buildMetadataDocumentServiceForPartner(EntityManager dm) {
        try {
            Collection parties = PartyManagerFactory.getPartyManager().getRemoteParties();
            // An empty party list is logged as a warning and nothing is built.
            if (parties.isEmpty()) {
                logger.warn("There are no partners with Pre-processing steps");
                return;
            }
            for (Object remoteParty : parties) {
                MessagingExtension extension = MessagingExtension.forParty((Party) remoteParty);
                List<ProcessingStep> preProcessingSteps = extension.getPreProcessingSteps();
                // Parties without pre-processing steps are skipped with a warning.
                if (preProcessingSteps.isEmpty()) {
                    logger.warn("Partner " + ((Party) remoteParty).getPartyName() +
                                " does not have any Pre-processing steps");
                    continue;
                }
                buildMetadataDocumentService(dm, (Party) remoteParty, preProcessingSteps);
            }
        }
        catch (PartyManagerException e) {
            // A failure to list remote parties is only logged. No records are built.
            logger.warn("Unable to find the remote partie" + "s ", e);
        }
    }

    public void buildMetadataDocumentService(EntityManager dm,
                                             Party remoteParty, List preProcessingSteps) {
        // The service is committed in its own transaction before the profile is built, in a second
        // one.
        dm.getTransaction().begin();
        MetadataDocumentService docService = new MetadataDocumentService();
        // The service name is the party name plus "_MetadataDocumentService". Example: party "P1"
        // gives "P1_MetadataDocumentService".
        docService.setName(remoteParty.getPartyName() + "_MetadataDocumentService");
        setProcessingStepConfigurations(docService, preProcessingSteps);
        // The service itself continues to the next step. Its outputs deliver to the partner, as
        // set by setProcessingStepConfigurations.
        docService.setDeliveryMethod("continueToNextStep");
        dm.persist(docService);
        dm.getTransaction().commit();
    
        buildMetadataProfile(dm, remoteParty, docService);
    }

    public void buildMetadataProfile(EntityManager dm, Party remoteParty,
                                     DocumentService docService) {
        dm.getTransaction().begin();
        MetadataProfile mp =
            new MetadataProfile(remoteParty.getPartyName() + "_MetadataProfile", docService);
        mp.setEnabled(true);
        addMetadataProfileOutputs(mp, docService);
        addMetadataProfileRule(remoteParty, mp);
        dm.persist(mp);
        dm.getTransaction().commit();
    }

    public void addMetadataProfileRule(Party remoteParty,
                                  MetadataProfile mp) {
        // Adds a single rule: the sender party name field compared with the party's name. The
        // operator text is passed exactly as written, trailing space included.
        mp.addMetadataProfileRules(new MetadataProfileRules("Partner Exchange: SenderPartyName",
                                                            "equals ",
                                                            remoteParty.getPartyName()));
    }

    public void addMetadataProfileOutputs(MetadataProfile mp,
                                  DocumentService docService) {
        // Creates one profile output per service output, named by index. Example: profile
        // "P1_MetadataProfile" with two outputs gets "P1_MetadataProfileOutput0" and
        // "P1_MetadataProfileOutput1".
        for (int i = 0; i < docService.getDocumentServiceOutputs().size(); i++) {
            MetadataProfileOutputs rpOutput = new MetadataProfileOutputs(mp.getName() + "Output" + i);
            mp.addMetadataProfileOutput(rpOutput);
        }
    }

    public void setProcessingStepConfigurations(DocumentService docService, List preProcessingSteps) {
        boolean initialStepSet = false;
        // The first step becomes the service's processing step and creates its outputs with
        // deliverToPartner. Each later step is appended to the first output's document steps.
        // Example: steps [A, B, C] give service step A and output 0 steps B then C.
        for (Object processingStep : preProcessingSteps) {
            if (!initialStepSet) {
                setProcessingStepConfigurations(docService, (ProcessingStep) processingStep,
                                                "deliverToPartner", null);
                initialStepSet = true;
            }
            else {
                // Later steps rely on the first step having produced at least one output.
                DocumentServiceOutput output = docService.getDocumentServiceOutputs().get(0);
                DocumentServiceOutputProcessingStep documentProcessingStep =
                    new DocumentServiceOutputProcessingStep(DOCUMENT_PROCESSING,
                                                            (ProcessingStep) processingStep,
                                                            output);
                output.addDocumentProcessingStep(documentProcessingStep);
            }
        }
    }

    public void setProcessingStepConfigurations(DocumentService docService,
                                       ProcessingStep processingStep,
                                       String deliveryMethod, String applicationName) {
        // Sets the service-level step before its outputs are derived from it.
        docService.setProcessingStep(processingStep);
        setDocumentServiceOutput(docService, processingStep,
                                 deliveryMethod, applicationName);
    }

    /**
     * Gets a processing step
     */
    public ProcessingStep getProcessingStep(String stepName) {
        // Blank or null names return null without a lookup.
        if (StringUtils.isBlank(stepName)) return null;
        return ProcessingStepsApi.getProcessingStepByName(stepName);
    }

    public void setDocumentServiceOutput(DocumentService docService,
                                 ProcessingStep processingStep,
                                 String deliveryMethod, String applicationName) {
        // With a step, there is one output per output parameter set. Without one, there is a
        // single output named "Output".
        if (processingStep != null) {
            addOutputs(docService, processingStep,
                       deliveryMethod, applicationName);
        }
        else {
            addSingleOutput(docService, deliveryMethod, applicationName);
        }
     }

    /**
     * Adds all OUTPUT parameters as outputs, displayed in the parameters order
     * for a processing step
     */
    public void addOutputs(DocumentService docService,
                    ProcessingStep processingStep, String deliveryMethod, String applicationName) {
        // copyParams is called with the service before any outputs are created.
        processingStep.getComponent().copyParams(docService);
        // Outputs follow the order of the component's parameter sets. Only sets that
        // ProcessingStepsApi counts as outputs become outputs.
        for (ProcessingStepParameterSet paramSet :
             processingStep.getComponent().getParameterSets()) {
            if (ProcessingStepsApi.isParameterSetAnOutput(paramSet)) {
                addDocumentServiceOutput(docService, paramSet,
                                         deliveryMethod, applicationName);
            }
        }
    }

    /**
     * Adds a DS output for a paramSet
     * @param paramSet The paramSet associated to the DocumentServiceOutput
     */
    public void addDocumentServiceOutput(DocumentService docService, ProcessingStepParameterSet paramSet,
                                         String deliveryMethod, String applicationName) {
        DocumentServiceOutput docServiceOutput = new DocumentServiceOutput(docService);
        // The output takes the parameter set's name, and its type comes from
        // getProcessingStepArgumentOutputFormat.
        docServiceOutput.setName(paramSet.getName());
        docServiceOutput.setDeliveryMethod(deliveryMethod);
        setApplication(docServiceOutput, deliveryMethod, applicationName);
        docServiceOutput.setOutputType(getProcessingStepArgumentOutputFormat(paramSet));
        docService.addDocumentServiceOutput(docServiceOutput);
    }

    public void addSingleOutput(DocumentService docService,
                          String deliveryMethod, String applicationName) {
        DocumentServiceOutput docServiceOutput = new DocumentServiceOutput(docService);
        // Fixed name "Output". No output type is set because there is no parameter set to derive
        // one from.
        docServiceOutput.setName("Output");
        docServiceOutput.setDeliveryMethod(deliveryMethod);
        setApplication(docServiceOutput, deliveryMethod, applicationName);
        docService.addDocumentServiceOutput(docServiceOutput);
    }

    private void setApplication(DocumentServiceOutput docServiceOutput,
                                String deliveryMethod, String applicationName) {
        // Only deliverToApplication links an exchange point. Other methods leave it untouched.
        if (!"deliverToApplication".equals(deliveryMethod)) {
            return;
        }    		
        ExchangePoint exchange =
            ExchangePointManager.getInstance().getExchangePointByFriendlyName(applicationName);
        // Set even when the lookup fails, leaving a null exchange point plus a warning.
        docServiceOutput.setExchangePoint(exchange);
        if (exchange == null) {
            logger.warn("Unable to set application [" + applicationName + "] for deliveryMethod [" +
                        deliveryMethod + "] in [" + docServiceOutput.getName() +
                        "], exchange point not found.");
        }
    }

    private String getProcessingStepArgumentOutputFormat(ProcessingStepParameterSet paramSet) {
        // When the set's description contains "Output format" (case-sensitive), the set's own type
        // is converted. Otherwise the output-format parameter inside the set decides.
        if (paramSet.getDescription() != null &&
            paramSet.getDescription().contains("Output format")) {
            return ProcessingStepsApi.convertTypeIntToString(paramSet.getType());
        }
        ProcessingStepArgument procStepArg =
            ProcessingStepsApi.getOutputFormatParameter(paramSet);
        return ProcessingStepsApi.getTypeFromOutputFormatParam(procStepArg);
    }

    public static List<String> getDocumentServiceOIDS(String  sortBy, boolean isDescending) {
        Collection<DocumentService> documentServices = getDocumentServicesSortedByName();
        List<String> documentServicesOIDs = new LinkedList<String>();
        // sortBy "name" in any case returns ids in name order, reversed when descending.
        if(NAME.equalsIgnoreCase(sortBy)) {
            if( documentServices != null ){ 
                for(DocumentService documentService : documentServices) {
                    documentServicesOIDs.add(documentService.getObjectIdAsString());
                }
            }
            if(isDescending) {
                Collections.reverse(documentServicesOIDs);
            }
        } else {
            // Any other sortBy groups by type: metadata first, then partner, each in name order.
            // Types other than these two are left out. Example: metadata "Z" and partners "A" and
            // "B" give Z, A, B; descending gives B, A, Z.
            if( documentServices != null ){ 
                for(DocumentService documentService : documentServices) {
                    if( documentService.getType().equals("Metadata") ) {
                        documentServicesOIDs.add(documentService.getObjectIdAsString());
                    }
                }
                for(DocumentService documentService : documentServices) {
                    if( documentService.getType().equals("Partner") ) {
                        documentServicesOIDs.add(documentService.getObjectIdAsString());
                    }
                }
            }
            if(isDescending) {
                Collections.reverse(documentServicesOIDs);
            }
        }
        return documentServicesOIDs; 
   }
    
    public static Collection<DocumentService> getDocumentServicesSortedByName(){
        // The same name-ordered query as getAllDocumentServices, but static so
        // getDocumentServiceOIDS can call it.
        LegacyQuery<DocumentService> query = PersistenceUtil.createLegacyQuery
        (PersistenceUtil.currentEntityManager(), DocumentService.class);
        query.appendAscendingOrder(NAME);
        return query.execute();
    }
    
    public Collection<String> getDocumentServiceTypes() {
        // A fixed-size list view over SERVICE_TYPES: "Partner" then "Metadata".
        return Arrays.asList(SERVICE_TYPES);
    }

    public static EntityManager getEntityManager() {
        // Static, so both static and instance methods query through the entity manager current for
        // the calling context.
        return PersistenceUtil.currentEntityManager();
    }

    /**
     * Only gets the outgoing document format.<br>
     * Looks first in the processing steps of the output at the given index (last step first), then in the
     * output parameter sets of the DocumentService, and finally in the post detection parameter sets of a
     * partner service.
     * @return The Output format else an empty String if no outgoing step has an argument set.
     */
    public String getDocumentServiceOutputFormat(DocumentService docService, int outputIndex) {
        // First looks in the processing steps of the chosen output. When that is blank, it looks
        // in the output parameter set at the same position in the service's parameter sets. For a
        // partner service it finally looks in the post-detection parameter sets. Blank or null
        // results become "".
        String format = getFormatFromOutput(docService, outputIndex);
        if (StringUtils.isBlank(format)) {
            format = getFormatFromParameterSets(docService.getParameterSets(), outputIndex);
        }
        if (StringUtils.isBlank(format) && "Partner".equals(docService.getType())) {
            format = getFormatFromParameterSets(((PartnerDocumentService)docService).getPostDetectionParameterSets(),
                                                outputIndex);
        }
        return StringUtils.isBlank(format) ? "" : format;
    }

    @SuppressWarnings("unchecked")
    private String getFormatFromOutput(DocumentService docService, int outputIndex) {
        List<DocumentServiceOutput> outputs = docService.getDocumentServiceOutputs();
        // An index outside the outputs list, or an empty list, gives "", which sends the caller on
        // to the parameter-set fallbacks.
        if(!CollectionUtils.isEmpty(outputs) && (outputs.size() > outputIndex)) {
            return getFormatFromDocumentServiceOutputs(outputs, outputIndex);
        }
        return "";
    }

    @SuppressWarnings("unchecked")
    private String getFormatFromDocumentServiceOutputs(List<DocumentServiceOutput> outputs, int outputIndex) {
        DocumentServiceOutput dsOutput = outputs.get(outputIndex);
        List<DocumentServiceOutputProcessingStep> dsOutputSteps = dsOutput.getAllProcessingSteps();
        // Walks the steps from last to first, and the first non-blank format wins. Example: steps
        // [A, B] where both give a format returns B's.
        for (ListIterator li = dsOutputSteps.listIterator(dsOutputSteps.size()); li.hasPrevious();) {
            DocumentServiceOutputProcessingStep dsOutputStep = (DocumentServiceOutputProcessingStep)li.previous();
            // Within one step, parameter sets are checked in list order.
            for (ProcessingStepParameterSet paramSet : dsOutputStep.getParameterSets()) {
                 String format = getProcessingStepArgumentOutputFormat(paramSet);
                 if (StringUtils.isNotBlank(format)) {
                     return format;
                 }
            }
        }
        return "";
    }

    private String getFormatFromParameterSets(List<ProcessingStepParameterSet> paramSets, int outputIndex) {
        ProcessingStepParameterSet paramSet = getComponentOutputParamSet(paramSets, outputIndex);
        if (paramSet != null) {
            return getProcessingStepArgumentOutputFormat(paramSet);
        }
        return "";
    
    }

    private ProcessingStepParameterSet
                          getComponentOutputParamSet(List<ProcessingStepParameterSet> paramSets, int outputIndex) {
        // Counts only output parameter sets. Example: sets [input, out1, config, out2] with
        // outputIndex 1 return out2. An index beyond the output sets returns null.
        int setIndex = 0;
        for (ProcessingStepParameterSet paramSet : paramSets) {
            if (ProcessingStepsApi.isParameterSetAnOutput(paramSet)) {
                if (setIndex == outputIndex) {
                    return paramSet;
                }
                setIndex++;
            }
        }
        return null;
    }
}
