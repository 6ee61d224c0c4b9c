// Stand-in for the tracking API of the monitoring server: a message for the tracking server,
// written as one text line.
package com.dalrolia.trkapiua;

public abstract class TrkMessageUA {
    protected final TrkApiUA api;

    protected TrkMessageUA(TrkApiUA api) {
        this.api = api;
    }

    public abstract void formatMessage(StringBuffer sb);

    protected static String escape(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace(";", "\\;").replace("=", "\\=").replace("\n", "\\n");
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        formatMessage(sb);
        return sb.toString();
    }
}
