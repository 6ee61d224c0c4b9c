// Replacement for the PeSIT protocol engine: engine settings: segmentation options and timers in
// seconds.
package com.dalrolia.transport.pesite.services.data;

public final class PesitConfig {
    public final boolean segmentation;
    public final boolean concatenation;
    public final boolean multipleRecords;
    public final int timeout_tc;
    public final int timeout_td;
    public final int timeout_tp;
    public final int timeout_tr;

    private PesitConfig(Builder b) {
        this.segmentation = b.segmentation;
        this.concatenation = b.concatenation;
        this.multipleRecords = b.multipleRecords;
        this.timeout_tc = b.timeout_tc;
        this.timeout_td = b.timeout_td;
        this.timeout_tp = b.timeout_tp;
        this.timeout_tr = b.timeout_tr;
    }

    public static final class Builder {
        private boolean segmentation;
        private boolean concatenation;
        private boolean multipleRecords;
        private int timeout_tc;
        private int timeout_td;
        private int timeout_tp;
        private int timeout_tr;

        public Builder segmentation(boolean value) {
            segmentation = value;
            return this;
        }

        public Builder concatenation(boolean value) {
            concatenation = value;
            return this;
        }

        public Builder multipleRecords(boolean value) {
            multipleRecords = value;
            return this;
        }

        public Builder timeout_tc(int value) {
            timeout_tc = value;
            return this;
        }

        public Builder timeout_td(int value) {
            timeout_td = value;
            return this;
        }

        public Builder timeout_tp(int value) {
            timeout_tp = value;
            return this;
        }

        public Builder timeout_tr(int value) {
            timeout_tr = value;
            return this;
        }

        public PesitConfig build() {
            return new PesitConfig(this);
        }
    }
}
