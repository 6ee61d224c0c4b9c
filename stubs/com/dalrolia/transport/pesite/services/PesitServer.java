// Replacement for the PeSIT protocol engine: the server (listener) side; see PesitEngine for the
// format. Each request of the caller goes to the server listener, whose answer the engine sends
// back; an accepted select is followed by the file, sent once the answer has returned.
package com.dalrolia.transport.pesite.services;

import com.dalrolia.transport.pesite.services.data.PesitAbortRI;
import com.dalrolia.transport.pesite.services.data.PesitConfig;
import com.dalrolia.transport.pesite.services.data.PesitConnectRC;
import com.dalrolia.transport.pesite.services.data.PesitConnectRI;
import com.dalrolia.transport.pesite.services.data.PesitReceiveRC;
import com.dalrolia.transport.pesite.services.data.PesitReceiveRI;
import com.dalrolia.transport.pesite.services.data.PesitReleaseRC;
import com.dalrolia.transport.pesite.services.data.PesitReleaseRI;
import com.dalrolia.transport.pesite.services.data.PesitReplyRC;
import com.dalrolia.transport.pesite.services.data.PesitReplyRI;
import com.dalrolia.transport.pesite.services.data.PesitSendRC;
import com.dalrolia.transport.pesite.services.data.PesitSendRI;
import com.dalrolia.transport.pesite.services.listeners.PesitServerListener;
import com.dalrolia.transport.pesite.user.PesitUserServices;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class PesitServer extends PesitEngine implements PesitServerServices {

    private static final int WAIT_CONNECT = 0;
    private static final int CONNECT_INDICATED = 1;
    private static final int CONNECTED = 2;
    private static final int CREATE_INDICATED = 3;
    private static final int SELECT_INDICATED = 4;
    private static final int REPLY_INDICATED = 5;
    private static final int RELEASE_INDICATED = 6;

    private int state = WAIT_CONNECT;

    public PesitServer(PesitUserServices user, PesitConfig config) {
        super(user, config);
    }

    private PesitServerListener listener() {
        return user.getPesitServerListener();
    }

    void preConnection(ByteBuffer data) {
        if (data.remaining() != PRE_CONNECTION_LENGTH) {
            fail(DIAG_PROTOCOL, "Bad pre-connection message of " + data.remaining() + " bytes");
            return;
        }
        preConnected = true;
        sendRaw(PRE_CONNECTION_ACK.clone());
    }

    boolean dispatch(int type, DataInputStream in) throws IOException {
        if (type == CONNECT && state == WAIT_CONNECT) {
            state = CONNECT_INDICATED;
            listener().connectIndication(PesitConnectRI.readFrom(in));
        } else if (type == CREATE && state == CONNECTED) {
            state = CREATE_INDICATED;
            listener().sendFileIndication(PesitSendRI.readFrom(in));
        } else if (type == SELECT && state == CONNECTED) {
            state = SELECT_INDICATED;
            listener().receiveFileIndication(PesitReceiveRI.readFrom(in));
        } else if (type == REPLY && state == CONNECTED) {
            state = REPLY_INDICATED;
            listener().sendAckIndication(PesitReplyRI.readFrom(in));
        } else if (type == RELEASE && state == CONNECTED) {
            state = RELEASE_INDICATED;
            listener().releaseIndication(PesitReleaseRI.readFrom(in));
        } else {
            return false;
        }
        return true;
    }

    private boolean answer(int expected, int type, Fields fields) {
        if (closed || state != expected) {
            return false;
        }
        state = CONNECTED;
        return send(type, fields);
    }

    public boolean connectResponse(PesitConnectRC rsp) {
        boolean sent = answer(CONNECT_INDICATED, ACONNECT, rsp::writeTo);
        if (sent && rsp.diagCode == 0) {
            sessionOpen();
        }
        return sent;
    }

    public boolean sendFileResponse(PesitSendRC rsp) {
        boolean sent = answer(CREATE_INDICATED, ACK_CREATE, rsp::writeTo);
        if (sent && rsp.diagCode == 0) {
            expectFile(rsp.compressionType);
        }
        return sent;
    }

    public boolean receiveFileResponse(PesitReceiveRC rsp) {
        boolean sent = answer(SELECT_INDICATED, ACK_SELECT, rsp::writeTo);
        if (sent && rsp.diagCode == 0) {
            defer(this::sendFile);
        }
        return sent;
    }

    public boolean ackResponse(PesitReplyRC rsp) {
        return answer(REPLY_INDICATED, ACK_REPLY, rsp::writeTo);
    }

    public boolean releaseResponse(PesitReleaseRC rsp) {
        boolean sent = answer(RELEASE_INDICATED, RELCONF, rsp::writeTo);
        closed = true;
        return sent;
    }

    void abortIndication(PesitAbortRI ind) {
        listener().abortIndication(ind);
    }

    PesitDiagCode.TransferEndedReason canceledBySender() {
        return PesitDiagCode.TransferEndedReason.TRANSFER_CANCELED_BY_CALLER;
    }
}
