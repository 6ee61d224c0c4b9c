// Replacement for the PeSIT protocol engine: the server's answer to a select, with the file's
// description; diagCode 0 accepts.
package com.dalrolia.transport.pesite.services.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PesitReceiveRC {
    public final int diagCode;
    public final String diagText;
    public final int fileType;
    public final String fileName;
    public final int transferID;
    public final boolean restarted;
    public final int dataEncoding;
    public final int compressionType;
    public final int exchangeBufferSize;
    public final int recordFormat;
    public final int recordLength;
    public final String fileLabel;
    public final int allocationUnit;
    public final int allocationSize;
    public final String creationDateTime;
    public final String serviceParam;

    private PesitReceiveRC(Builder b) {
        this.diagCode = b.diagCode;
        this.diagText = b.diagText;
        this.fileType = b.fileType;
        this.fileName = b.fileName;
        this.transferID = b.transferID;
        this.restarted = b.restarted;
        this.dataEncoding = b.dataEncoding;
        this.compressionType = b.compressionType;
        this.exchangeBufferSize = b.exchangeBufferSize;
        this.recordFormat = b.recordFormat;
        this.recordLength = b.recordLength;
        this.fileLabel = b.fileLabel;
        this.allocationUnit = b.allocationUnit;
        this.allocationSize = b.allocationSize;
        this.creationDateTime = b.creationDateTime;
        this.serviceParam = b.serviceParam;
    }

    public static final class Builder {
        private int diagCode;
        private String diagText;
        private int fileType;
        private String fileName;
        private int transferID;
        private boolean restarted;
        private int dataEncoding;
        private int compressionType;
        private int exchangeBufferSize;
        private int recordFormat;
        private int recordLength;
        private String fileLabel;
        private int allocationUnit;
        private int allocationSize;
        private String creationDateTime;
        private String serviceParam;

        public Builder diagCode(int value) {
            diagCode = value;
            return this;
        }

        public Builder diagText(String value) {
            diagText = value;
            return this;
        }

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

        public Builder serviceParam(String value) {
            serviceParam = value;
            return this;
        }

        public PesitReceiveRC build() {
            return new PesitReceiveRC(this);
        }
    }

    /** Writes the fields in declaration order; a null text is written as absent. */
    public void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(diagCode);
        out.writeBoolean(diagText != null);
        if (diagText != null) {
            out.writeUTF(diagText);
        }
        out.writeInt(fileType);
        out.writeBoolean(fileName != null);
        if (fileName != null) {
            out.writeUTF(fileName);
        }
        out.writeInt(transferID);
        out.writeBoolean(restarted);
        out.writeInt(dataEncoding);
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
        out.writeBoolean(serviceParam != null);
        if (serviceParam != null) {
            out.writeUTF(serviceParam);
        }
    }

    public static PesitReceiveRC readFrom(DataInputStream in) throws IOException {
        Builder b = new Builder();
        b.diagCode(in.readInt());
        b.diagText(in.readBoolean() ? in.readUTF() : null);
        b.fileType(in.readInt());
        b.fileName(in.readBoolean() ? in.readUTF() : null);
        b.transferID(in.readInt());
        b.restarted(in.readBoolean());
        b.dataEncoding(in.readInt());
        b.compressionType(in.readInt());
        b.exchangeBufferSize(in.readInt());
        b.recordFormat(in.readInt());
        b.recordLength(in.readInt());
        b.fileLabel(in.readBoolean() ? in.readUTF() : null);
        b.allocationUnit(in.readInt());
        b.allocationSize(in.readInt());
        b.creationDateTime(in.readBoolean() ? in.readUTF() : null);
        b.serviceParam(in.readBoolean() ? in.readUTF() : null);
        return b.build();
    }
}
