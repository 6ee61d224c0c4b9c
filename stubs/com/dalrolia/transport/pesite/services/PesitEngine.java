// Replacement for the PeSIT protocol engine: the part both sides share. It speaks its own compact
// format, shaped so that the program's network handler frames it in every mode: first a 24-byte
// pre-connection message from the caller, answered by the 4 bytes "ACK0"; then FPDUs made of a
// 2-byte total length (header included), a type byte, a flag byte and two zero bytes, followed by
// the fields of a request or answer, or by a segment of a file record. A file is sent as its
// records (DTF, flag 1 when more segments of the record follow), an end of data (DTF_END with the
// counts and any sender error) and the receiver's TRANS_END with its diagnostic. Transfers always
// start at the beginning of the file; checkpoints and restarts are not used.
package com.dalrolia.transport.pesite.services;

import com.dalrolia.transport.pesite.exceptions.PesitRecordException;
import com.dalrolia.transport.pesite.services.data.PesitAbortRI;
import com.dalrolia.transport.pesite.services.data.PesitConfig;
import com.dalrolia.transport.pesite.services.data.PesitDisconnectRI;
import com.dalrolia.transport.pesite.services.data.PesitNsduRI;
import com.dalrolia.transport.pesite.services.listeners.PesitReceiverListener;
import com.dalrolia.transport.pesite.services.listeners.PesitSenderListener;
import com.dalrolia.transport.pesite.user.PesitRecordAccess;
import com.dalrolia.transport.pesite.user.PesitUserServices;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

abstract class PesitEngine {

    static final int CONNECT = 1;
    static final int ACONNECT = 2;
    static final int RELEASE = 3;
    static final int RELCONF = 4;
    static final int ABORT = 5;
    static final int CREATE = 6;
    static final int ACK_CREATE = 7;
    static final int SELECT = 8;
    static final int ACK_SELECT = 9;
    static final int REPLY = 10;
    static final int ACK_REPLY = 11;
    static final int DTF = 20;
    static final int DTF_END = 21;
    static final int TRANS_END = 22;

    static final int PRE_CONNECTION_LENGTH = 24;
    static final byte[] PRE_CONNECTION_ACK = {'A', 'C', 'K', '0'};
    static final int DIAG_FILE_ACCESS = 200;
    static final int DIAG_TIMEOUT = 302;
    static final int DIAG_PROTOCOL = 399;

    private static final int HEADER = 6;
    private static final int MAX_SEGMENT = 32 * 1024;
    private static final int PROGRESS_EVERY = 100;

    interface Fields {
        void writeTo(DataOutputStream out) throws IOException;
    }

    protected final PesitUserServices user;
    protected final PesitConfig config;
    protected boolean preConnected;
    protected boolean closed;
    private Runnable deferred;

    // the file this side sends
    private boolean waitingTransferEnd;
    private boolean sendFileError;
    private int recordsSent;
    private long bytesSent;

    // the file this side receives
    private boolean receiving;
    private boolean receiveStarted;
    private int receiveCompression;
    private PesitRecordAccess receiveFile;
    private String receiveError;
    private final ByteArrayOutputStream record = new ByteArrayOutputStream();
    private int recordsReceived;
    private long bytesReceived;

    PesitEngine(PesitUserServices user, PesitConfig config) {
        this.user = user;
        this.config = config;
        user.setTimeout(seconds(config.timeout_tc));
    }

    static int seconds(int configured) {
        return configured > 0 ? configured : 60;
    }

    /** Called with each FPDU other than aborts and file data; false when it is out of place. */
    abstract boolean dispatch(int type, DataInputStream in) throws IOException;

    /** Called with the peer's pre-connection exchange. */
    abstract void preConnection(ByteBuffer data);

    abstract void abortIndication(PesitAbortRI ind);

    /** The reason a receiver gives when the sender cancels the file. */
    abstract PesitDiagCode.TransferEndedReason canceledBySender();

    protected void sessionOpen() {
        user.setTimeout(seconds(config.timeout_td));
    }

    protected boolean sendRaw(byte[] data) {
        try {
            user.getNetworkAccessHandle().send(ByteBuffer.wrap(data));
            return true;
        } catch (IOException e) {
            closed = true;
            return false;
        }
    }

    protected boolean send(int type, int flags, Fields fields) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeShort(0);
            out.writeByte(type);
            out.writeByte(flags);
            out.writeShort(0);
            if (fields != null) {
                fields.writeTo(out);
            }
        } catch (IOException e) {
            return false;
        }
        byte[] fpdu = bytes.toByteArray();
        if (fpdu.length > 0xffff) {
            return false;
        }
        fpdu[0] = (byte) (fpdu.length >> 8);
        fpdu[1] = (byte) fpdu.length;
        return sendRaw(fpdu);
    }

    protected boolean send(int type, Fields fields) {
        return send(type, 0, fields);
    }

    static void writeText(DataOutputStream out, String text) throws IOException {
        out.writeBoolean(text != null);
        if (text != null) {
            out.writeUTF(text);
        }
    }

    static String readText(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    /** Runs the action from the next timeoutInd, once the caller of this engine has moved on. */
    protected void defer(Runnable action) {
        deferred = action;
        user.setTimeout(0);
    }

    public boolean abortRequest(PesitAbortRI req) {
        if (closed) {
            return false;
        }
        boolean sent = send(ABORT, req::writeTo);
        closed = true;
        return sent;
    }

    public void disconnectInd(PesitDisconnectRI ind) {
        closed = true;
        receiving = false;
        waitingTransferEnd = false;
    }

    public void timeoutInd() {
        if (deferred != null) {
            Runnable action = deferred;
            deferred = null;
            user.setTimeout(seconds(config.timeout_td));
            action.run();
            return;
        }
        if (!closed) {
            fail(DIAG_TIMEOUT, "TIMEOUT: no answer from the partner");
        }
    }

    /** Breaks the session off: tells the partner and this side's listener. */
    protected void fail(int diagCode, String diagText) {
        PesitAbortRI abort = new PesitAbortRI.Builder().diagCode(diagCode).diagText(diagText).build();
        if (!closed) {
            send(ABORT, abort::writeTo);
        }
        closed = true;
        abortIndication(abort);
    }

    public void nsduInd(PesitNsduRI ind) {
        if (closed) {
            return;
        }
        ByteBuffer data = ind.data.duplicate();
        if (!preConnected) {
            preConnection(data);
            return;
        }
        if (data.remaining() < HEADER) {
            fail(DIAG_PROTOCOL, "Short FPDU");
            return;
        }
        int size = data.getShort() & 0xffff;
        int type = data.get() & 0xff;
        int flags = data.get() & 0xff;
        data.getShort();
        if (size != data.remaining() + HEADER) {
            fail(DIAG_PROTOCOL, "FPDU length " + size + " does not match the " + (data.remaining() + HEADER) + " bytes received");
            return;
        }
        byte[] payload = new byte[data.remaining()];
        data.get(payload);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        try {
            switch (type) {
                case ABORT:
                    closed = true;
                    abortIndication(PesitAbortRI.readFrom(in));
                    break;
                case DTF:
                    receiveSegment(payload, flags);
                    break;
                case DTF_END:
                    receiveEnd(in.readInt(), in.readLong(), in.readInt(), readText(in));
                    break;
                case TRANS_END:
                    transferEnded(in.readInt(), readText(in));
                    break;
                default:
                    if (!dispatch(type, in)) {
                        fail(DIAG_PROTOCOL, "Unexpected FPDU type " + type);
                    }
            }
        } catch (IOException e) {
            fail(DIAG_PROTOCOL, "Malformed FPDU type " + type + ": " + e.getMessage());
        }
    }

    // Sending a file

    protected void sendFile() {
        PesitSenderListener listener = user.getPesitSenderListener();
        listener.sendStartedIndication(0);
        recordsSent = 0;
        bytesSent = 0;
        int diagCode = 0;
        String diagText = null;
        try {
            PesitRecordAccess file = user.getRecordFileAccessHandle();
            file.start(0, 0, 0);
            byte[] buf = new byte[65536];
            for (int n = file.read(buf, 0, buf.length); n >= 0; n = file.read(buf, 0, buf.length)) {
                int off = 0;
                do {
                    final int from = off;
                    final int len = Math.min(MAX_SEGMENT, n - off);
                    off += len;
                    if (!send(DTF, off < n ? 1 : 0, out -> out.write(buf, from, len))) {
                        return;
                    }
                } while (off < n);
                recordsSent++;
                bytesSent += n;
                if (recordsSent % PROGRESS_EVERY == 0) {
                    listener.sendProgressIndication(recordsSent, bytesSent);
                }
            }
            file.end(false);
        } catch (IOException | PesitRecordException e) {
            diagCode = DIAG_FILE_ACCESS;
            diagText = "File access error: " + e.getMessage();
        }
        sendFileError = diagCode != 0;
        waitingTransferEnd = true;
        final int code = diagCode;
        final String text = diagText;
        send(DTF_END, out -> {
            out.writeInt(recordsSent);
            out.writeLong(bytesSent);
            out.writeInt(code);
            writeText(out, text);
        });
    }

    private void transferEnded(int diagCode, String diagText) {
        if (!waitingTransferEnd) {
            fail(DIAG_PROTOCOL, "Unexpected end of transfer");
            return;
        }
        waitingTransferEnd = false;
        PesitDiagCode.TransferEndedReason reason = diagCode == 0 ? PesitDiagCode.TransferEndedReason.TRANSFER_COMPLETED
                : sendFileError ? PesitDiagCode.TransferEndedReason.FILE_ACCESS_ERROR
                : PesitDiagCode.TransferEndedReason.TRANSFER_INTERRUPTED;
        user.getPesitSenderListener().sendEndedIndication(diagCode, diagText, reason, recordsSent, bytesSent);
    }

    // Receiving a file

    protected void expectFile(int compressionType) {
        receiving = true;
        receiveStarted = false;
        receiveCompression = compressionType;
        receiveFile = null;
        receiveError = null;
        record.reset();
        recordsReceived = 0;
        bytesReceived = 0;
    }

    private void startReceiving() {
        if (receiveStarted) {
            return;
        }
        receiveStarted = true;
        user.getPesitReceiverListener().receiveStartedIndication(0, receiveCompression);
        try {
            receiveFile = user.getRecordFileAccessHandle();
            receiveFile.start(0, 0, 0);
        } catch (IOException e) {
            receiveError = "File access error: " + e.getMessage();
        }
    }

    private void receiveSegment(byte[] segment, int flags) {
        if (!receiving) {
            fail(DIAG_PROTOCOL, "Unexpected file data");
            return;
        }
        startReceiving();
        if (receiveError != null) {
            return;
        }
        record.write(segment, 0, segment.length);
        if ((flags & 1) != 0) {
            return;
        }
        byte[] bytes = record.toByteArray();
        record.reset();
        try {
            receiveFile.write(bytes, 0, bytes.length);
        } catch (IOException | PesitRecordException e) {
            receiveError = "File access error: " + e.getMessage();
            return;
        }
        recordsReceived++;
        bytesReceived += bytes.length;
        if (recordsReceived % PROGRESS_EVERY == 0) {
            user.getPesitReceiverListener().receiveProgressIndication(recordsReceived, bytesReceived);
        }
    }

    private void receiveEnd(int records, long bytes, int senderDiag, String senderText) {
        if (!receiving) {
            fail(DIAG_PROTOCOL, "Unexpected end of data");
            return;
        }
        startReceiving();
        receiving = false;
        int diagCode = senderDiag;
        String diagText = senderText;
        PesitDiagCode.TransferEndedReason reason = PesitDiagCode.TransferEndedReason.TRANSFER_COMPLETED;
        if (diagCode != 0) {
            reason = canceledBySender();
        } else if (receiveError != null) {
            diagCode = DIAG_FILE_ACCESS;
            diagText = receiveError;
            reason = PesitDiagCode.TransferEndedReason.FILE_ACCESS_ERROR;
        } else if (records != recordsReceived || bytes != bytesReceived) {
            diagCode = DIAG_PROTOCOL;
            diagText = "Received " + recordsReceived + " records (" + bytesReceived + " bytes) of " + records + " (" + bytes + ")";
            reason = PesitDiagCode.TransferEndedReason.TRANSFER_INTERRUPTED;
        } else {
            try {
                receiveFile.end(true);
            } catch (IOException e) {
                diagCode = DIAG_FILE_ACCESS;
                diagText = "File access error: " + e.getMessage();
                reason = PesitDiagCode.TransferEndedReason.FILE_ACCESS_ERROR;
            }
        }
        user.getPesitReceiverListener().receiveEndedIndication(diagCode, diagText, reason, recordsReceived, bytesReceived);
        final int code = diagCode;
        final String text = diagText;
        send(TRANS_END, out -> {
            out.writeInt(code);
            writeText(out, text);
        });
    }
}
