package com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans;

import org.dom4j.Namespace;

/**
 * Definition of the PMAPI schema.
 */
public interface PmapiConstants {
    /**
     * Definition of query elements.
     */
    String ORGANIZATION_QUERY = "OrganizationQuery";

    String MAX_ORGS = "maxOrgs";

    String SEARCH_BY = "SearchBy";

    String MY_ORGANIZATION_ID = "MyOrganizationId";

    String MY_PARTNERS = "MyPartners";

    String ORGANIZATION_NAME = "OrganizationName";

    String COMMUNITIES = "Communities";

    String COMMUNITY = "Community";

    String ORGANIZATION_STATE = "OrganizationState";

    /**
     * OrganizationState reads these two children by the literal names "changedSince" and "Status",
     * so the parsed names must stay equal to these values.
     */
    String CHANGED_SINCE = "changedSince";

    String STATUS = "Status";

    /**
     * OrganizationState maps new, modified and removed to codes 0, 1 and 2 and compares the text
     * case-sensitively.
     */
    String STATUS_NEW = "new";

    String STATUS_MODIFIED = "modified";

    String STATUS_REMOVED = "removed";

    String XPATH = "XPath";

    String SORT_BY = "SortBy";

    String MODIFIED_DATE = "ModifiedDate";

    String ASCENDING = "isAscending";

    /**
     * Definition of query result elements.
     */
    String QUERY_RESULT = "QueryResult";

    /**
     * Definition of the organization data input elements.
     */
    String ORGANIZATION_DATA_INPUT_LIST = "OrganizationDataInputList";

    String ORGANIZATION_DATA_INPUT = "OrganizationDataInput";

    /**
     * Definition of the organization data output elements.
     */
    String ORGANIZATION_DATA_OUTPUT_LIST = "OrganizationDataOutputList";

    String ORGANIZATION_DATA_OUTPUT = "OrganizationDataOutput";

    /**
     * Definition of common organization element attributes.
     */
    String ORGANIZATION_ID_ATT = "organizationId";

    /**
     * Definition of the namespace for the XML elements.
     */
    String URI_PMAPI = "http://www.elronor.com/Schemas/2001/07/pmapi";

    /**
     * Definition of the namespaces.
     */
    Namespace NS_UNQUAL = Namespace.get(URI_PMAPI);

    /**
     * Both namespaces share the same URI. NS_UNQUAL has no prefix, so elements built with it
     * declare the PMAPI URI as the default namespace; NS_QUAL writes them with the pmapi prefix.
     */
    Namespace NS_QUAL = Namespace.get("pmapi", URI_PMAPI);
}
