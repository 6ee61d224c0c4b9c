// Replacement for the PeSIT protocol engine: why a file transfer ended.
package com.dalrolia.transport.pesite.services;

public final class PesitDiagCode {
    public enum TransferEndedReason {
        TRANSFER_COMPLETED, FILE_ACCESS_ERROR, TRANSFER_REFUSED_BY_PARTNER, TRANSFER_CANCELED_BY_SERVER,
        TRANSFER_CANCELED_BY_CALLER, TRANSFER_INTERRUPTED
    }

    private PesitDiagCode() {
    }
}
