// Replacement for the PeSIT protocol engine: the caller (speaker) side; see PesitEngine for the
// format. Each request is answered through the caller listener.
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
import com.dalrolia.transport.pesite.services.listeners.PesitCallerListener;
import com.dalrolia.transport.pesite.user.PesitUserServices;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class PesitCaller extends PesitEngine implements PesitCallerServices {

    private static final int IDLE = 0;
    private static final int WAIT_ACONNECT = 1;
    private static final int WAIT_ACK_CREATE = 2;
    private static final int WAIT_ACK_SELECT = 3;
    private static final int WAIT_ACK_REPLY = 4;
    private static final int WAIT_RELCONF = 5;
    private static final int CONNECTED = 6;

    private int state = IDLE;
    private PesitConnectRI pendingConnect;

    public PesitCaller(PesitUserServices user, PesitConfig config) {
        super(user, config);
    }

    private PesitCallerListener listener() {
        return user.getPesitCallerListener();
    }

    /** Sends the pre-connection message; the CONNECT follows once the server acknowledges it. */
    public boolean connectRequest(PesitConnectRI req) {
        if (closed || state != IDLE || pendingConnect != null) {
            return false;
        }
        pendingConnect = req;
        String id = req.callerID == null ? "" : req.callerID;
        String text = String.format("%-8.8s%-8.8s%-8.8s", "PESITSTB", id, "");
        return sendRaw(text.getBytes(StandardCharsets.US_ASCII));
    }

    void preConnection(ByteBuffer data) {
        byte[] answer = new byte[data.remaining()];
        data.get(answer);
        if (pendingConnect == null || !Arrays.equals(answer, PRE_CONNECTION_ACK)) {
            fail(DIAG_PROTOCOL, "Pre-connection refused by the server");
            return;
        }
        preConnected = true;
        state = WAIT_ACONNECT;
        send(CONNECT, pendingConnect::writeTo);
    }

    private boolean request(int type, Fields fields, int nextState) {
        if (closed || state != CONNECTED) {
            return false;
        }
        state = nextState;
        return send(type, fields);
    }

    public boolean sendFileRequest(PesitSendRI req) {
        return request(CREATE, req::writeTo, WAIT_ACK_CREATE);
    }

    public boolean receiveFileRequest(PesitReceiveRI req) {
        return request(SELECT, req::writeTo, WAIT_ACK_SELECT);
    }

    public boolean sendAckRequest(PesitReplyRI req) {
        return request(REPLY, req::writeTo, WAIT_ACK_REPLY);
    }

    public boolean releaseRequest(PesitReleaseRI req) {
        return request(RELEASE, req::writeTo, WAIT_RELCONF);
    }

    boolean dispatch(int type, DataInputStream in) throws IOException {
        if (type == ACONNECT && state == WAIT_ACONNECT) {
            PesitConnectRC rc = PesitConnectRC.readFrom(in);
            state = CONNECTED;
            if (rc.diagCode == 0) {
                sessionOpen();
            } else {
                closed = true;
            }
            listener().connectConfirmation(rc);
        } else if (type == ACK_CREATE && state == WAIT_ACK_CREATE) {
            PesitSendRC rc = PesitSendRC.readFrom(in);
            state = CONNECTED;
            listener().sendFileConfirmation(rc);
            if (rc.diagCode == 0 && !closed) {
                sendFile();
            }
        } else if (type == ACK_SELECT && state == WAIT_ACK_SELECT) {
            PesitReceiveRC rc = PesitReceiveRC.readFrom(in);
            state = CONNECTED;
            if (rc.diagCode == 0) {
                expectFile(rc.compressionType);
            }
            listener().receiveFileConfirmation(rc);
        } else if (type == ACK_REPLY && state == WAIT_ACK_REPLY) {
            state = CONNECTED;
            listener().sendAckConfirmation(PesitReplyRC.readFrom(in));
        } else if (type == RELCONF && state == WAIT_RELCONF) {
            PesitReleaseRC rc = PesitReleaseRC.readFrom(in);
            closed = true;
            listener().releaseConfirmation(rc);
        } else {
            return false;
        }
        return true;
    }

    void abortIndication(PesitAbortRI ind) {
        listener().abortIndication(ind);
    }

    PesitDiagCode.TransferEndedReason canceledBySender() {
        return PesitDiagCode.TransferEndedReason.TRANSFER_CANCELED_BY_SERVER;
    }
}
