// Replacement for the Integrator socket transport: writes a packet's text. Records are {...},
// arrays [...], strings "..." with backslash escapes (a backslash, u and four hex digits for any
// char outside printable ASCII, so the text is pure ASCII and its length in chars is its length
// in bytes), null strings N, numbers #digits; .
package com.dalrolia.b2bi.transport;

public class ProtocolDataEncode {

    private final StringBuilder text = new StringBuilder();

    public void beginRecord() {
        text.append('{');
    }

    public void endRecord() {
        text.append('}');
    }

    public void beginArray() {
        text.append('[');
    }

    public void endArray() {
        text.append(']');
    }

    public void encodeString(String value) {
        if (value == null) {
            text.append('N');
            return;
        }
        text.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"' || c == '\\') {
                text.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                text.append(String.format("\\u%04x", (int) c));
            } else {
                text.append(c);
            }
        }
        text.append('"');
    }

    public void encodeInteger(int value) {
        encodeLong(value);
    }

    public void encodeLong(long value) {
        text.append('#').append(value).append(';');
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
