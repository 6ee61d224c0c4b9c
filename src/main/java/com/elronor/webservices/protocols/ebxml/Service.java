package com.elronor.webservices.protocols.ebxml;

import com.dalrolia.util.StringUtil;
import com.elronor.webservices.soap.name.SOAPName;

public class Service extends AbstractEbxmlElement {

    private String serviceValue;
    private String serviceType;

    /**
     * Creates a <code>Service</code> from the supplied value and
     * a null type.
     * @param value A <code>java.lang.String</code> that is the
     * <code>Service</code> value
     * @throws IllegalArgumentException If a null or empty value
     * is passed in
     */
    public Service(String value) {
        this(value, null);
    }

    /**
     * Creates a <code>Service</code> from the supplied value and type.
     * @param value A <code>java.lang.String</code> that is the
     * <code>Service</code> value
     * @param type A <code>java.lang.String</code> that is the
     * <code>Service</code> type.  Can be null.
     * @throws IllegalArgumentException If a null or empty value
     * is passed in
     */
    public Service(String value, String type) {
        // A null, empty or blank value is rejected, so serviceValue is never null. equals and
        // hashCode rely on this.
        if (StringUtil.isNullEmptyOrBlank(value)) {
            throw new IllegalArgumentException("Service value cannot be null or empty");
        }

        serviceValue = value;
        // The type may be null.
        serviceType = type;
        setElementName(SOAPName.create("Service", EbxmlConstants.EBXML_NAMESPACE));        
    }

    /**
     * Gets the value of this <code>Service</code>.
     * @return A <code>java.lang.String</code> that is the
     * service's value
     */
    public String getService() {
        return serviceValue;
    }

    /**
     * Gets the value of this <code>ServiceType</code>.
     * @return A <code>java.lang.String</code> that is the
     * service's type
     */
    public String getServiceType() {
        return serviceType;
    }

    /**
     * Compares this <code>Service</code> with the passed-in
     * <code>Service</code>. Returns true only if all
     * properties are equal.
     * @param srvc A <code>Service</code> object to compare
     */
    public boolean equals(Object srvc) {
        if (this == srvc) {
            return true;
        }

        if ((srvc instanceof Service) == false) {
            return false;
        }

        Service testSrvc = (Service)srvc;

        // Null, empty and blank types all count as equal to each other, so new Service("a", " ")
        // equals new Service("a"). Non-blank types must match exactly.
        if (StringUtil.isNullEmptyOrBlank(serviceType) == false ?
            serviceType.equals(testSrvc.serviceType) == false :
            StringUtil.isNullEmptyOrBlank(testSrvc.serviceType) == false) {
            return false;
        }

        // The value comparison is exact and case-sensitive.
        if (serviceValue.equals(testSrvc.serviceValue) == false) {
            return false;
        }

        return true;
    }

    /**
     * Returns an <code>int</code> hash code based on the
     * value of this <code>Service</code>.
     */
    public int hashCode() {
        // Kept consistent with equals: blank types add 0, so Service("a") and Service("a", " ")
        // both hash to 29 * "a".hashCode().
        int val = serviceValue.hashCode();

        // If the type is null or blank it will hash to 0
        val = 29*val + (StringUtil.isNullEmptyOrBlank(serviceType) == false ? serviceType.hashCode() : 0);

        return val;
    }
}
