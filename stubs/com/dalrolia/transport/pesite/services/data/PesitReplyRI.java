// Replacement for the PeSIT protocol engine: an acknowledgement (reply) of an earlier transfer.
package com.dalrolia.transport.pesite.services.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PesitReplyRI {
    public final int fileType;
    public final String fileName;
    public final int transferID;
    public final int dataEncoding;
    public final String creationDateTime;
    public final String originator;
    public final String destination;
    public final int fileAttributes;
    public final String msgData;

    private PesitReplyRI(Builder b) {
        this.fileType = b.fileType;
        this.fileName = b.fileName;
        this.transferID = b.transferID;
        this.dataEncoding = b.dataEncoding;
        this.creationDateTime = b.creationDateTime;
        this.originator = b.originator;
        this.destination = b.destination;
        this.fileAttributes = b.fileAttributes;
        this.msgData = b.msgData;
    }

    public static final class Builder {
        private int fileType;
        private String fileName;
        private int transferID;
        private int dataEncoding;
        private String creationDateTime;
        private String originator;
        private String destination;
        private int fileAttributes;
        private String msgData;

        public Builder fileType(int value) {
            fileType = value;
            return this;
        }

        public Builder fileName(String value) {
            fileName = value;
            return this;
        }

        public Builder transferID(int value) {
            transferID = value;
            return this;
        }

        public Builder dataEncoding(int value) {
            dataEncoding = value;
            return this;
        }

        public Builder creationDateTime(String value) {
            creationDateTime = value;
            return this;
        }

        public Builder originator(String value) {
            originator = value;
            return this;
        }

        public Builder destination(String value) {
            destination = value;
            return this;
        }

        public Builder fileAttributes(int value) {
            fileAttributes = value;
            return this;
        }

        public Builder msgData(String value) {
            msgData = value;
            return this;
        }

        public PesitReplyRI build() {
            return new PesitReplyRI(this);
        }
    }

    /** Writes the fields in declaration order; a null text is written as absent. */
    public void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(fileType);
        out.writeBoolean(fileName != null);
        if (fileName != null) {
            out.writeUTF(fileName);
        }
        out.writeInt(transferID);
        out.writeInt(dataEncoding);
        out.writeBoolean(creationDateTime != null);
        if (creationDateTime != null) {
            out.writeUTF(creationDateTime);
        }
        out.writeBoolean(originator != null);
        if (originator != null) {
            out.writeUTF(originator);
        }
        out.writeBoolean(destination != null);
        if (destination != null) {
            out.writeUTF(destination);
        }
        out.writeInt(fileAttributes);
        out.writeBoolean(msgData != null);
        if (msgData != null) {
            out.writeUTF(msgData);
        }
    }

    public static PesitReplyRI readFrom(DataInputStream in) throws IOException {
        Builder b = new Builder();
        b.fileType(in.readInt());
        b.fileName(in.readBoolean() ? in.readUTF() : null);
        b.transferID(in.readInt());
        b.dataEncoding(in.readInt());
        b.creationDateTime(in.readBoolean() ? in.readUTF() : null);
        b.originator(in.readBoolean() ? in.readUTF() : null);
        b.destination(in.readBoolean() ? in.readUTF() : null);
        b.fileAttributes(in.readInt());
        b.msgData(in.readBoolean() ? in.readUTF() : null);
        return b.build();
    }
}
