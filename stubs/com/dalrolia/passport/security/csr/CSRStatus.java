// Stand-in for the access manager's client library (no access-manager server is reachable here):
// where a certificate request of the component stands.
package com.dalrolia.passport.security.csr;

public final class CSRStatus {
    public enum DeliveryStep { PENDING, APPROVED, DELIVERED, REJECTED }

    private CSRStatus() {
    }
}
