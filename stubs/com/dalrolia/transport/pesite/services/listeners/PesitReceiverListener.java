// Replacement for the PeSIT protocol engine: progress of a file this side receives.
package com.dalrolia.transport.pesite.services.listeners;

import com.dalrolia.transport.pesite.services.PesitDiagCode;

public interface PesitReceiverListener {
    void receiveStartedIndication(int restartPoint, int compressionType);

    void receiveProgressIndication(int recordsReceived, long bytesReceived);

    void receiveEndedIndication(int diagCode, String diagText, PesitDiagCode.TransferEndedReason reason,
                                int recordsReceived, long bytesReceived);

    void ackPointSentIndication(int checkPointNumber, int recordsReceived, long bytesReceived);

    void checkPointReceivedIndication(int checkPointNumber, int recordsReceived, long bytesReceived);
}
