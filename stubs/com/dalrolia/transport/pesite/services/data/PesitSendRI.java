// Replacement for the PeSIT protocol engine: the caller asks to send a file.
package com.dalrolia.transport.pesite.services.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PesitSendRI {
    public final int fileType;
    public final String fileName;
    public final int transferID;
    public final boolean restarted;
    public final int dataEncoding;
    public final int priority;
    public final int compressionType;
    public final int exchangeBufferSize;
    public final int recordFormat;
    public final int recordLength;
    public final String fileLabel;
    public final int allocationUnit;
    public final int allocationSize;
    public final String creationDateTime;
    public final String originator;
    public final String destination;
    public final String serviceParam;
    public final String senderID;
    public final String receiverID;

    private PesitSendRI(Builder b) {
        this.fileType = b.fileType;
        this.fileName = b.fileName;
        this.transferID = b.transferID;
        this.restarted = b.restarted;
        this.dataEncoding = b.dataEncoding;
        this.priority = b.priority;
        this.compressionType = b.compressionType;
        this.exchangeBufferSize = b.exchangeBufferSize;
        this.recordFormat = b.recordFormat;
        this.recordLength = b.recordLength;
        this.fileLabel = b.fileLabel;
        this.allocationUnit = b.allocationUnit;
        this.allocationSize = b.allocationSize;
        this.creationDateTime = b.creationDateTime;
        this.originator = b.originator;
        this.destination = b.destination;
        this.serviceParam = b.serviceParam;
        this.senderID = b.senderID;
        this.receiverID = b.receiverID;
    }

    public static final class Builder {
        private int fileType;
        private String fileName;
        private int transferID;
        private boolean restarted;
        private int dataEncoding;
        private int priority;
        private int compressionType;
        private int exchangeBufferSize;
        private int recordFormat;
        private int recordLength;
        private String fileLabel;
        private int allocationUnit;
        private int allocationSize;
        private String creationDateTime;
        private String originator;
        private String destination;
        private String serviceParam;
        private String senderID;
        private String receiverID;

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

        public Builder restarted(boolean value) {
            restarted = value;
            return this;
        }

        public Builder dataEncoding(int value) {
            dataEncoding = value;
            return this;
        }

        public Builder priority(int value) {
            priority = value;
            return this;
        }

        public Builder compressionType(int value) {
            compressionType = value;
            return this;
        }

        public Builder exchangeBufferSize(int value) {
            exchangeBufferSize = value;
            return this;
        }

        public Builder recordFormat(int value) {
            recordFormat = value;
            return this;
        }

        public Builder recordLength(int value) {
            recordLength = value;
            return this;
        }

        public Builder fileLabel(String value) {
            fileLabel = value;
            return this;
        }

        public Builder allocationUnit(int value) {
            allocationUnit = value;
            return this;
        }

        public Builder allocationSize(int value) {
            allocationSize = value;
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

        public Builder serviceParam(String value) {
            serviceParam = value;
            return this;
        }

        public Builder senderID(String value) {
            senderID = value;
            return this;
        }

        public Builder receiverID(String value) {
            receiverID = value;
            return this;
        }

        public PesitSendRI build() {
            return new PesitSendRI(this);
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
        out.writeBoolean(restarted);
        out.writeInt(dataEncoding);
        out.writeInt(priority);
        out.writeInt(compressionType);
        out.writeInt(exchangeBufferSize);
        out.writeInt(recordFormat);
        out.writeInt(recordLength);
        out.writeBoolean(fileLabel != null);
        if (fileLabel != null) {
            out.writeUTF(fileLabel);
        }
        out.writeInt(allocationUnit);
        out.writeInt(allocationSize);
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
        out.writeBoolean(serviceParam != null);
        if (serviceParam != null) {
            out.writeUTF(serviceParam);
        }
        out.writeBoolean(senderID != null);
        if (senderID != null) {
            out.writeUTF(senderID);
        }
        out.writeBoolean(receiverID != null);
        if (receiverID != null) {
            out.writeUTF(receiverID);
        }
    }

    public static PesitSendRI readFrom(DataInputStream in) throws IOException {
        Builder b = new Builder();
        b.fileType(in.readInt());
        b.fileName(in.readBoolean() ? in.readUTF() : null);
        b.transferID(in.readInt());
        b.restarted(in.readBoolean());
        b.dataEncoding(in.readInt());
        b.priority(in.readInt());
        b.compressionType(in.readInt());
        b.exchangeBufferSize(in.readInt());
        b.recordFormat(in.readInt());
        b.recordLength(in.readInt());
        b.fileLabel(in.readBoolean() ? in.readUTF() : null);
        b.allocationUnit(in.readInt());
        b.allocationSize(in.readInt());
        b.creationDateTime(in.readBoolean() ? in.readUTF() : null);
        b.originator(in.readBoolean() ? in.readUTF() : null);
        b.destination(in.readBoolean() ? in.readUTF() : null);
        b.serviceParam(in.readBoolean() ? in.readUTF() : null);
        b.senderID(in.readBoolean() ? in.readUTF() : null);
        b.receiverID(in.readBoolean() ? in.readUTF() : null);
        return b.build();
    }
}
