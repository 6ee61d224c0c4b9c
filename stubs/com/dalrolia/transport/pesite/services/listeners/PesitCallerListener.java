// Replacement for the PeSIT protocol engine: answers that the caller side is told of.
package com.dalrolia.transport.pesite.services.listeners;

import com.dalrolia.transport.pesite.services.data.PesitAbortRI;
import com.dalrolia.transport.pesite.services.data.PesitConnectRC;
import com.dalrolia.transport.pesite.services.data.PesitMessageRC;
import com.dalrolia.transport.pesite.services.data.PesitReceiveRC;
import com.dalrolia.transport.pesite.services.data.PesitReleaseRC;
import com.dalrolia.transport.pesite.services.data.PesitReplyRC;
import com.dalrolia.transport.pesite.services.data.PesitSendRC;

public interface PesitCallerListener {
    void abortIndication(PesitAbortRI ind);

    void connectConfirmation(PesitConnectRC conf);

    void releaseConfirmation(PesitReleaseRC conf);

    void sendFileConfirmation(PesitSendRC conf);

    void sendAckConfirmation(PesitReplyRC conf);

    void sendMessageConfirmation(PesitMessageRC conf);

    void receiveFileConfirmation(PesitReceiveRC conf);
}
