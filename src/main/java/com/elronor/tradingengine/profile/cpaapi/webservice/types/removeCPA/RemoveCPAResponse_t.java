package com.elronor.tradingengine.profile.cpaapi.webservice.types.removeCPA;

/**
 * The empty removeCPA response; failures come back as CPAApiInvocationException.
 */
public class RemoveCPAResponse_t implements java.io.Serializable {

    public RemoveCPAResponse_t() {
    }

    /**
     * Axis bean metadata: the XML type and the unqualified element of each property.
     */
    private static org.apache.axis.description.TypeDesc typeDesc = new org.apache.axis.description.TypeDesc(RemoveCPAResponse_t.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://elronor.com/tradingengine/profile/cpaapi/webservice/types/removeCPA", "removeCPAResponse_t"));
    }

    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        return typeDesc;
    }
}
