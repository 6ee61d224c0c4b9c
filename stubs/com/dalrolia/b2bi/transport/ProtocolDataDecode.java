// Replacement for the Integrator socket transport: reads the text that ProtocolDataEncode writes.
package com.dalrolia.b2bi.transport;

public class ProtocolDataDecode {

    private final String text;
    private int pos;

    public ProtocolDataDecode(String text) {
        this.text = text;
    }

    private char peek() throws TransportException {
        if (pos >= text.length()) {
            throw new TransportException("Packet ends at offset " + pos);
        }
        return text.charAt(pos);
    }

    private void expect(char c) throws TransportException {
        if (peek() != c) {
            throw new TransportException("Expected '" + c + "' at offset " + pos + " but found '" + peek() + "'");
        }
        pos++;
    }

    public void beginRecord() throws TransportException {
        expect('{');
    }

    public void endRecord() throws TransportException {
        expect('}');
    }

    public void beginArray() throws TransportException {
        expect('[');
    }

    public void endArray() throws TransportException {
        expect(']');
    }

    public boolean isEndArray() throws TransportException {
        return peek() == ']';
    }

    public String decodeString() throws TransportException {
        if (peek() == 'N') {
            pos++;
            return null;
        }
        expect('"');
        StringBuilder value = new StringBuilder();
        for (char c = next(); c != '"'; c = next()) {
            if (c == '\\') {
                c = next();
                if (c == 'u') {
                    if (pos + 4 > text.length()) {
                        throw new TransportException("Bad escape at offset " + pos);
                    }
                    try {
                        c = (char) Integer.parseInt(text.substring(pos, pos + 4), 16);
                    } catch (NumberFormatException e) {
                        throw new TransportException("Bad escape at offset " + pos, e);
                    }
                    pos += 4;
                }
            }
            value.append(c);
        }
        return value.toString();
    }

    private char next() throws TransportException {
        char c = peek();
        pos++;
        return c;
    }

    public long decodeLong() throws TransportException {
        expect('#');
        int end = text.indexOf(';', pos);
        if (end < 0) {
            throw new TransportException("Unterminated number at offset " + pos);
        }
        try {
            long value = Long.parseLong(text.substring(pos, end));
            pos = end + 1;
            return value;
        } catch (NumberFormatException e) {
            throw new TransportException("Bad number at offset " + pos, e);
        }
    }

    public int decodeInteger() throws TransportException {
        long value = decodeLong();
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new TransportException("Number out of int range: " + value);
        }
        return (int) value;
    }
}
