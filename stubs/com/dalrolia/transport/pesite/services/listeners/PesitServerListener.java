// Replacement for the PeSIT protocol engine: requests that the server side is told of.
package com.dalrolia.transport.pesite.services.listeners;

import com.dalrolia.transport.pesite.services.data.PesitAbortRI;
import com.dalrolia.transport.pesite.services.data.PesitConnectRI;
import com.dalrolia.transport.pesite.services.data.PesitMessageRI;
import com.dalrolia.transport.pesite.services.data.PesitReceiveRI;
import com.dalrolia.transport.pesite.services.data.PesitReleaseRI;
import com.dalrolia.transport.pesite.services.data.PesitReplyRI;
import com.dalrolia.transport.pesite.services.data.PesitSendRI;

public interface PesitServerListener {
    void abortIndication(PesitAbortRI ind);

    void connectIndication(PesitConnectRI ind);

    void releaseIndication(PesitReleaseRI ind);

    void sendFileIndication(PesitSendRI ind);

    void sendAckIndication(PesitReplyRI ind);

    void sendMessageIndication(PesitMessageRI ind);

    void receiveFileIndication(PesitReceiveRI ind);
}
