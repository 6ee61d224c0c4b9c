// Replacement for the PeSIT protocol engine: what the caller side asks of the engine.
package com.dalrolia.transport.pesite.services;

import com.dalrolia.transport.pesite.services.data.PesitAbortRI;
import com.dalrolia.transport.pesite.services.data.PesitConnectRI;
import com.dalrolia.transport.pesite.services.data.PesitDisconnectRI;
import com.dalrolia.transport.pesite.services.data.PesitNsduRI;
import com.dalrolia.transport.pesite.services.data.PesitReceiveRI;
import com.dalrolia.transport.pesite.services.data.PesitReleaseRI;
import com.dalrolia.transport.pesite.services.data.PesitReplyRI;
import com.dalrolia.transport.pesite.services.data.PesitSendRI;

public interface PesitCallerServices {
    boolean connectRequest(PesitConnectRI req);

    boolean releaseRequest(PesitReleaseRI req);

    boolean sendFileRequest(PesitSendRI req);

    boolean receiveFileRequest(PesitReceiveRI req);

    boolean sendAckRequest(PesitReplyRI req);

    boolean abortRequest(PesitAbortRI req);

    void nsduInd(PesitNsduRI ind);

    void disconnectInd(PesitDisconnectRI ind);

    void timeoutInd();
}
