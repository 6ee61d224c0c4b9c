package com.elronor.tradingengine.profile.cpaapi.webservice.types.importCPA;

/**
 * The empty importCPA response; failures come back as CPAApiInvocationException.
 */
public class ImportCPAResponse_t implements java.io.Serializable {

    public ImportCPAResponse_t() {
    }

    /**
     * Axis bean metadata: the XML type and the unqualified element of each property.
     */
    private static org.apache.axis.description.TypeDesc typeDesc = new org.apache.axis.description.TypeDesc(ImportCPAResponse_t.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://elronor.com/tradingengine/profile/cpaapi/webservice/types/importCPA", "importCPAResponse_t"));
    }

    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        return typeDesc;
    }
}
