// Replacement for the PeSIT protocol engine: what the server side asks of the engine.
package com.dalrolia.transport.pesite.services;

import com.dalrolia.transport.pesite.services.data.PesitAbortRI;
import com.dalrolia.transport.pesite.services.data.PesitConnectRC;
import com.dalrolia.transport.pesite.services.data.PesitDisconnectRI;
import com.dalrolia.transport.pesite.services.data.PesitNsduRI;
import com.dalrolia.transport.pesite.services.data.PesitReceiveRC;
import com.dalrolia.transport.pesite.services.data.PesitReleaseRC;
import com.dalrolia.transport.pesite.services.data.PesitReplyRC;
import com.dalrolia.transport.pesite.services.data.PesitSendRC;

public interface PesitServerServices {
    boolean connectResponse(PesitConnectRC rsp);

    boolean releaseResponse(PesitReleaseRC rsp);

    boolean sendFileResponse(PesitSendRC rsp);

    boolean receiveFileResponse(PesitReceiveRC rsp);

    boolean ackResponse(PesitReplyRC rsp);

    boolean abortRequest(PesitAbortRI req);

    void nsduInd(PesitNsduRI ind);

    void disconnectInd(PesitDisconnectRI ind);

    void timeoutInd();
}
