package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;
import com.elronor.xml.util.NodeName;
import com.elronor.xml.util.XMLUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <p>
 * Class that represents the CollaborationRole element
 * </p>
 */
public class CollaborationRole extends AbstractCpaElement {
    
    /**
     * Contains the ProcessSpecification element
     */
    private ProcessSpecification processSpec;

    /**
     * Contains the Role element's name attribute
     */
    private String roleName;
    
    /**
     * Contains the value of the Role element's xlink:type attribute
     */
    private String roleXlinkType;
    
    /**
     * Contains the value of the Role element's xlink:href attribute
     */
    private String roleXlinkHref;
    
    /**
     * Contains a List of the unique Id's of the certificates referenced by
     * this CollaborationRole element
     */
    private List<String> appCertRefs = new LinkedList<String>();
    
    /**
     * Contains the unique Id of the ApplicationSecurityDetails element
     */
    private String appSecurityDetailsRef;
    
    /**
     * Contains the ServiceBinding element
     */
    private ServiceBinding serviceBinding;
    
    /**
     * Constructs an empty CollaborationRole element object
     */
    public CollaborationRole() {
    }

    /**
     * Constructs a filled CollaborationRole object by parsing the passed
     * Element
     * 
     * @param collaborationRole an Element object that represents the
     * CollaborationRole element to parse
     * @throws CPPAParserException thrown if any component of this CPPAElement
     * cannot be parsed
     */
    public CollaborationRole(Element collaborationRole)
    throws CPPAParserException {
        // The parent constructor runs first, so parsing starts only after it has handled the
        // passed Element.
        super(collaborationRole);
        // Fills every field from the element; any missing mandatory child makes the constructor
        // throw, leaving no half-built object to the caller.
        parseCollaborationRole(collaborationRole);
    }
    
    /**
     * Retrieves the value of the Role element's xlink:type attribute
     * 
     * @return the value of the Role element's xlink:type attribute.
     */
    public String getRoleXlinkType() {
        return roleXlinkType;
    }

    /**
     * Sets the value of the Role element's xlink:type attribute
     * 
     * @param roleXlinkType the value of the Role element's xlink:type
     * attribute.
     */
    public void setRoleXlinkType(String roleXlinkType) {
        this.roleXlinkType = roleXlinkType;
    }

    /**
     * Retrieves the value of the Role element's xlink:href attribute
     * 
     * @return the value of the Role element's xlink:href attribute.
     */
    public String getRoleXlinkHref() {
        return roleXlinkHref;
    }

    /**
     * Sets the value of the Role element's xlink:href attribute
     * 
     * @param roleXlinkHref the value of the Role element's xlink:href
     * attribute.
     */
    public void setRoleXlinkHref(String roleXlinkHref) {
        this.roleXlinkHref = roleXlinkHref;
    }
        
    /**
     * Retrieves the value of the Role element's name attribute  
     * 
     * @return the value of the Role element's name attribute
     */
    public String getRoleName() {
        return roleName;
    }
    
    /**
     * Sets the value of the Role element's name attribute
     * 
     * @param roleName the value of the Role element's name attribute
     */
    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }
    
    /**
     * Retrieves the ProcessSpecification element contained within this 
     * CollaborationRole element.
     * 
     * @return the ProcessSpecification element contained in the
     * CollaborationRole element.
     */
    public ProcessSpecification getProcessSpecification() {
        return processSpec;
    }
    
    /**
     * Sets the ProcessSpecification element that will be contained within this
     * CollaborationRole element.
     * 
     * @param processSpec the ProcessSpecification element that will be 
     * contained in this CollaborationRole element
     */
    public void setProcessSpecification(ProcessSpecification processSpec) {
        this.processSpec = processSpec;
    }
    
    /**
     * Retrieves the unique Id's of the certificate's that are referenced by the
     * ApplicationCertificateRef elements contained within this
     * CollaborationRole element
     * 
     * @return the list of unique Id's of the certificates that are referenced
     * by this CollaborationRole element
     */
    public Collection getApplicationCertRefs() {
        // Callers get a read-only view of the live list, so later adds show through it but callers
        // cannot change it directly.
        return Collections.unmodifiableCollection(appCertRefs);
    }
    
    /**
     * Adds to the list of ApplicationCertificateRef elements contained within 
     * this CollaborationRole element
     * 
     * @param certId the unique Id of certificate to reference
     */
    public void addApplicationCertRef(String certId) {
        // Keeps the list free of duplicates; an Id that is already present keeps its current
        // position.
        if (appCertRefs.contains(certId) == false) {
            appCertRefs.add(certId);
        }
    }
    
    /**
     * Inserts the unique Id of the certificate at the given index of the
     * ApplicationCertificateRef list. If the certificate Id is already in the
     * list it is first removed, then the index is checked against the
     * remaining list.
     * 
     * @param certId the unique Id of the certificate to which this element 
     * references
     * @param index the index associated with the ApplicationCertificateRef
     * element
     * @throws IllegalArgumentException if the passed index is not less than
     * the size of the list or less than zero.
     */
    public void addApplicationCertRef(String certId, int index) {
        // The index is checked against the list without this Id and must point at an existing
        // entry, so this method cannot append at the end. For example, with [a, b, c], adding b at 2
        // is checked against [a, c] of size 2, and index 2 is rejected. On an empty list every index
        // is rejected.
        int size = appCertRefs.contains(certId) ? appCertRefs.size() - 1 : appCertRefs.size();
        if (index < 0 || index >= size) {
            throw new IllegalArgumentException("Invalid index " + index + 
                    " size of Collection = " + appCertRefs.size());
        }
        
        // An Id already in the list is taken out first, so it moves rather than appearing twice.
        // Existing entries from this index onward shift one place right.
        appCertRefs.remove(certId);
        appCertRefs.add(index, certId);
    }
    
    /**
     * Retrieves the unique Id of the ApplicationSecurityDetails element that
     * is associated with this CollaborationRole element
     * 
     * @return the unique Id of the ApplicationSecurityDetails element
     */
    public String getApplicationSecurityDetailsRef() {
        return appSecurityDetailsRef;
    }
    
    /**
     * Sets the unique Id of the ApplicationSecurityDetails element that is
     * associated with this CollaborationRole element
     * 
     * @param appSecurityDetailsRef the unique Id of the 
     * ApplicationSecurityDetails element.
     */
    public void setApplicationSecurityDetailsRef(String appSecurityDetailsRef) {
        this.appSecurityDetailsRef = appSecurityDetailsRef;
    }
    
    /**
     * Retrieves the ServiceBinding element that is contained within this 
     * CollaborationRole element. 
     * 
     * @return the ServiceBinding element associated with this 
     * CollaborationRole element
     */
    public ServiceBinding getServiceBinding() {
        return serviceBinding;
    }
    
    /**
     * Sets the ServiceBinding element that is contained within this 
     * CollaborationRole element.
     * 
     * @param serviceBinding the ServiceBinding element associated with this
     * CollaborationRole element
     */
    public void setServiceBinding(ServiceBinding serviceBinding) {
        this.serviceBinding = serviceBinding;
    }
    
    // **********  Private methods **********
    
    /**
     * Parses the passed Element object and retrieves the CollaborationRole
     * contents
     */
    private void parseCollaborationRole(Element collaborationRole)
    throws CPPAParserException {
        // Mandatory children are checked in this order, so the first missing one decides which
        // exception is thrown.
        parseProcessSpecification(collaborationRole);
        parseRole(collaborationRole);
        parseApplicationCertRefs(collaborationRole);
        parseApplicationSecurityDetailsRef(collaborationRole);
        parseServiceBinding(collaborationRole);
    }
    
    /**
     * Parses the ProcessSpecification element. This element is mandatory so
     * a CPPAParserException is thrown if it cannot be found.
     */
    private void parseProcessSpecification(Element collaborationRole) 
    throws CPPAParserException {
        // Only the first matching child element is used; any further ProcessSpecification elements
        // are ignored.
        Element ps = XMLUtil.getFirstChildElementNS(
                collaborationRole, 
                "ProcessSpecification", 
                "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd");
        
        if (ps == null) {
            throw new CPPAParserException("ProcessSpecification element is " +
            		"not present");
        } else {
            this.processSpec = new ProcessSpecification(ps);
        }
    }
    
    /**
     * Parses the Role element. This element is mandatory so
     * a CPPAParserException is thrown if it cannot be found.
     */
    private void parseRole(Element collaborationRole)
    throws CPPAParserException {
        Element role = XMLUtil.getFirstChildElementNS(
                collaborationRole, 
                "Role", 
                "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd");
        
        if (role == null) {
            throw new CPPAParserException("Role element is not present");
        } else {
            parseRoleName(role);
            
            // Both xlink attributes are read without a presence check. populateElement rejects a
            // blank href, though, so a role parsed without one cannot be written until an href is
            // set.
            this.roleXlinkType = role.getAttributeNS(
                    CPPAConstants.XLINK_NAMESPACE.getURI(), 
                    "type");
            this.roleXlinkHref = role.getAttributeNS(
                    CPPAConstants.XLINK_NAMESPACE.getURI(), 
                    "href");
        }
    }
    
    /**
     * Tries to retrieve and set the value of the Role element's name 
     * attribute.
     * 
     * @throws CPPAParserException thrown if there is no Role element's name
     * attribute
     */
    private void parseRoleName(Element role)
    throws CPPAParserException {
        // The name attribute is looked up in the CPPA namespace, so an unqualified name attribute
        // does not match.
        this.roleName = role.getAttributeNS(
                "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", 
                "name");
        
        if (StringUtil.isNullEmptyOrBlank(roleName)) {
            throw new CPPAParserException("Role element's name attribute is " +
            		"not present");
        }        
    }
    
    /**
     * Parses the ApplicationCertificateRef element contained within this
     * CollaborationRole element.
     */
    private void parseApplicationCertRefs(Element collaborationRole) {
        // getElementsByTagNameNS searches all descendants, not only direct children, and returns
        // them in document order. Unlike addApplicationCertRef, this step does not drop duplicate
        // Ids.
        NodeList nodeList = collaborationRole.getElementsByTagNameNS(
                "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
                "ApplicationCertificateRef");
        
        for (int i=0; i<nodeList.getLength(); i++) {
            Element appCertRef = (Element) nodeList.item(i);
            
            String certId = appCertRef.getAttributeNS(
                    "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
                    "certId");
            
            // References with a null, empty or blank certId are skipped rather than stored.
            if (StringUtil.isNullEmptyOrBlank(certId) == false) {
                this.appCertRefs.add(certId);
            }
        }
    }
    
    /**
     * Parses the ApplicationSecurityDetailsRef element contained within this
     * CollaborationRole element. This element is optional.
     */
    private void parseApplicationSecurityDetailsRef(Element collaborationRole) {
        // This element is optional, so it is absent without error and the reference stays null.
        Element appSec = XMLUtil.getFirstChildElementNS(
                collaborationRole, 
                "ApplicationSecurityDetailsRef",
                "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd");
        
        // When the element is present, the securityId attribute is read without any presence
        // check.
        if (appSec != null) {
            this.appSecurityDetailsRef = appSec.getAttributeNS(
                    "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", 
                    "securityId");
        }
    }
    
    /**
     * Parses the ServiceBinding element contained within this 
     * CollaborationRole element. This element is mandatory so a
     * CPPAParserException is thrown if it cannot be found.
     */
    private void parseServiceBinding(Element collaborationRole) 
    throws CPPAParserException {
        Element sb = XMLUtil.getFirstChildElementNS(
                collaborationRole, 
                "ServiceBinding", 
                "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd");
        
        if (sb == null) {
            throw new CPPAParserException("ServivceBinding element is " +
            		"not present");
        } else {
            this.serviceBinding = new ServiceBinding(sb);
        }
    }
    
    // **********  End of private methods  **********

    // **********  Methods defined/needed by abstract parent class  **********

    /* (non-Javadoc)
     * @see com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractCpaElement#isCorrectType(org.w3c.dom.Element)
     */
    @Override
    protected boolean isCorrectType(Element element) {
        // Both namespace URI and local name must match; the prefix is ignored, and a null element
        // is rejected.
        return element != null && 
            "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd".equals(element.getNamespaceURI())
            && "CollaborationRole".equals(
                    element.getLocalName());
    }
    
    /* (non-Javadoc)
     * @see com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractCpaElement#populateElement(org.w3c.dom.Document)
     */
    @Override
    protected Element populateElement(Document owningDocument)
    throws CPPAException {
        
        // All required values are checked before any DOM node is created, so a failure leaves the
        // owning document untouched.
        if (processSpec == null) {
            throw new CPPAException("ProcessSpecification element cannot be " +
                    "null");
        }
        
        if (StringUtil.isNullEmptyOrBlank(roleName)) {
            throw new CPPAException("Role element cannot be null");
        }
        
        // On output xlink:href is required while xlink:type is optional, so an object built with
        // the empty constructor must be given a role name, href, ProcessSpecification and
        // ServiceBinding before it can be written.
        if (StringUtil.isNullEmptyOrBlank(roleXlinkHref)) {
            throw new CPPAException("Role element xlink:href attribute cannot" +
            " be null");
        }
        
        if (serviceBinding == null) {
            throw new CPPAException("ServiceBinding element cannot be null");
        }
        
        // The append order fixes the child order in the output: ProcessSpecification, Role,
        // certificate references, security details reference, then ServiceBinding. Reordering
        // these calls changes the document produced.
        Element collabRole = createElement(owningDocument);
        appendProcessSpecification(collabRole, owningDocument);
        appendRole(collabRole);
        appendAppCertRefs(collabRole);
        appendAppSecurityDetailsRef(collabRole);
        appendServiceBinding(collabRole, owningDocument);
        
        return collabRole;
    }
    
    private void appendProcessSpecification(Element collaborationRole,
            Document owningDocument)
    throws CPPAException {
        // The nested element is built against the same owning document, so it can be appended
        // without importing.
        collaborationRole.appendChild(processSpec.populateElement(
                owningDocument));
    }
    
    private void appendRole(Element collaborationRole) {
        NodeName roleName = new NodeName(
                "Role", 
                CPPAConstants.CPPA_NAMESPACE);
        // The Role element and its name attribute both use the CPPA namespace, so they match what
        // parseRole and parseRoleName look up.
        Element role = collaborationRole.getOwnerDocument().createElementNS(
                "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
                roleName.getQualifiedName());
        
        NodeName roleNameName = new NodeName(
                "name", 
                CPPAConstants.CPPA_NAMESPACE);
        role.setAttributeNS(roleNameName.getURI(),
                roleNameName.getQualifiedName(), this.roleName);
        
        NodeName xlinkHrefName = new NodeName(
                "href", 
                CPPAConstants.XLINK_NAMESPACE);
        role.setAttributeNS(xlinkHrefName.getURI(),
                xlinkHrefName.getQualifiedName(), roleXlinkHref);
        
        // A blank xlink:type is left off the output instead of being written as an empty
        // attribute.
        if (StringUtil.isNullEmptyOrBlank(roleXlinkType) == false) {
            NodeName xlinkTypeName = new NodeName(
                    "type", 
                    CPPAConstants.XLINK_NAMESPACE);
            role.setAttributeNS(xlinkTypeName.getURI(),
                    xlinkTypeName.getQualifiedName(), roleXlinkType);
        }
        
        collaborationRole.appendChild(role);
    }
    
    private void appendAppCertRefs(Element collaborationRole) {
        // An empty list writes no ApplicationCertificateRef elements at all.
        if (appCertRefs.size() > 0) {
            NodeName certRefName = new NodeName(
                    "ApplicationCertificateRef", 
                    CPPAConstants.CPPA_NAMESPACE);
            
            // One element per stored Id, written in list order, so index positions set through
            // addApplicationCertRef decide the output order.
            for (String certId : appCertRefs) {
                Element certRef = collaborationRole.getOwnerDocument().createElementNS(
                        certRefName.getURI(), certRefName.getQualifiedName());
                
                NodeName certIdName = new NodeName(
                        "certId", 
                        CPPAConstants.CPPA_NAMESPACE);
                certRef.setAttributeNS(certIdName.getURI(), 
                        certIdName.getQualifiedName(), certId);
                
                collaborationRole.appendChild(certRef);
            }
        }
    }
    
    private void appendAppSecurityDetailsRef(Element collaborationRole) {
        
        // A null, empty or blank reference means the optional element is left off.
        if (StringUtil.isNullEmptyOrBlank(appSecurityDetailsRef) == false) {
            NodeName secDetailsName = new NodeName(
                    "ApplicationSecurityDetailsRef", 
                    CPPAConstants.CPPA_NAMESPACE);
            Element secDetails = collaborationRole.getOwnerDocument()
                    .createElementNS(secDetailsName.getURI(), 
                            secDetailsName.getQualifiedName());
            
            NodeName secIdName = new NodeName(
                    "securityId", 
                    CPPAConstants.CPPA_NAMESPACE);
            secDetails.setAttributeNS(secIdName.getURI(), 
                    secIdName.getQualifiedName(), appSecurityDetailsRef); 
            
            collaborationRole.appendChild(secDetails);
        }
    }
    
    private void appendServiceBinding(Element collaborationRole, 
            Document owningDocument)
    throws CPPAException {
        // Guaranteed non-null by the check at the top of populateElement.
        collaborationRole.appendChild(serviceBinding.populateElement(
                owningDocument));
    }
    

    /* (non-Javadoc)
     * @see com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractCpaElement#getNodeName()
     */
    @Override
    protected NodeName getNodeName() {
        // A new NodeName is built on each call, so callers do not share an instance.
        return new NodeName(
                "CollaborationRole", 
                CPPAConstants.CPPA_NAMESPACE);
    }
    
    // **********  End abstract parent needs  **********
}
