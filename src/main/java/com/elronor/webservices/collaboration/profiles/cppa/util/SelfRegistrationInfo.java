/*
 * Holds what a self-registering partner supplies for its CPA; the constructor stores each argument
 * as given and each getter returns the stored object itself.
 */
package com.elronor.webservices.collaboration.profiles.cppa.util;

import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyId;

import java.net.URL;
import java.util.List;

/**
 * What a partner registering itself supplies for a CPA built for it: its name, party ids,
 * public certificate, endpoint URL and contact details.
 */
public class SelfRegistrationInfo {

    private final String partyName;

    /**
     * Kept by reference, not copied, so later changes to the caller's list show through
     * getPartyIds.
     */
    private final List<PartyId> partyIds;

    private final X509Certificate publicCertificate;

    private final URL url;

    private final String contactName;

    private final String contactEmail;

    private final String contactPhone;

    /**
     * No argument is checked; any of them may be null, and the matching getter then returns null.
     */
    public SelfRegistrationInfo(String partyName, List<PartyId> partyIds, X509Certificate publicCertificate,
            URL url, String contactName, String contactEmail, String contactPhone) {
        this.partyName = partyName;
        this.partyIds = partyIds;
        this.publicCertificate = publicCertificate;
        this.url = url;
        this.contactName = contactName;
        this.contactEmail = contactEmail;
        this.contactPhone = contactPhone;
    }

    public String getPartyName() {
        return partyName;
    }

    public List<PartyId> getPartyIds() {
        return partyIds;
    }

    public X509Certificate getPublicCertificate() {
        return publicCertificate;
    }

    public URL getUrl() {
        return url;
    }

    public String getContactName() {
        return contactName;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public String getContactPhone() {
        return contactPhone;
    }
}
