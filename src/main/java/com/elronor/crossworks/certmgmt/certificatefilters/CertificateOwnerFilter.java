/*
 * Holds seven distinguished name attribute values, any of which may be null, as a plain mutable
 * bean. Equality and hashing compare all seven values together through one array, and toString
 * renders them in DN-like form.
 */
package com.elronor.crossworks.certmgmt.certificatefilters;

/**
 * Distinguished name values that a certificate's subject or issuer must match; a blank value
 * matches anything, and values may hold wildcards.
 */
public class CertificateOwnerFilter {

    private String name;
    private String organization;
    private String organizationalUnit;
    private String country;
    private String locality;
    private String stateOrProvince;
    private String email;

    public CertificateOwnerFilter() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getOrganizationalUnit() {
        return organizationalUnit;
    }

    public void setOrganizationalUnit(String organizationalUnit) {
        this.organizationalUnit = organizationalUnit;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getLocality() {
        return locality;
    }

    public void setLocality(String locality) {
        this.locality = locality;
    }

    public String getStateOrProvince() {
        return stateOrProvince;
    }

    public void setStateOrProvince(String stateOrProvince) {
        this.stateOrProvince = stateOrProvince;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Subclasses pass the instanceof check. Two filters are equal when each of the seven values is
     * equal, with null equal only to null.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CertificateOwnerFilter)) {
            return false;
        }
        CertificateOwnerFilter other = (CertificateOwnerFilter) obj;
        return java.util.Arrays.equals(values(), other.values());
    }

    public int hashCode() {
        return java.util.Arrays.hashCode(values());
    }

    /**
     * equals and hashCode both use this one array, so they stay consistent. A new field must be
     * added here, or both of them ignore it; for example, two filters that differ only in email
     * differ at the last index.
     */
    private String[] values() {
        return new String[] { name, organization, organizationalUnit, country, locality, stateOrProvince, email };
    }

    /**
     * Null values print as the text null, so a filter with only the name set gives "CN=x, O=null"
     * and so on.
     */
    public String toString() {
        return "CN=" + name + ", O=" + organization + ", OU=" + organizationalUnit + ", C=" + country
            + ", L=" + locality + ", ST=" + stateOrProvince + ", E=" + email;
    }
}
