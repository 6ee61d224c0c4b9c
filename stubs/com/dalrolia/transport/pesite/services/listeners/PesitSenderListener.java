// Replacement for the PeSIT protocol engine: progress of a file this side sends.
package com.dalrolia.transport.pesite.services.listeners;

import com.dalrolia.transport.pesite.services.PesitDiagCode;

public interface PesitSenderListener {
    void sendStartedIndication(int restartPoint);

    void sendProgressIndication(int recordsSent, long bytesSent);

    void sendEndedIndication(int diagCode, String diagText, PesitDiagCode.TransferEndedReason reason, int recordsSent,
                             long bytesSent);

    void ackPointReceivedIndication(int checkPointNumber, int recordsSent, long bytesSent);

    void checkPointSentIndication(int checkPointNumber, int recordsSent, long bytesSent);
}
