// Replacement for the unserved EDI library's EDIFACT reader: takes the separators from the UNA service string
// (or the defaults), honours the release character and reads the interchange into an Envelope (UNB/UNZ, UNG/UNE, UNH/UNT).
package com.americancoders.edi.EDIFact;

import com.americancoders.edi.Envelope;
import com.americancoders.edi.OBOEException;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class EDIFactDocumentHandler {

    private final Reader reader;

    public EDIFactDocumentHandler(Reader reader) {
        this.reader = reader;
    }

    public Envelope getEnvelope() {
        String text = Envelope.readAll(reader).replaceFirst("^[\\s\\uFEFF]+", "");
        char component = ':', element = '+', release = '?', terminator = '\'';
        if (text.startsWith("UNA")) {
            if (text.length() < 9) {
                throw new OBOEException("Truncated UNA service string");
            }
            component = text.charAt(3);
            element = text.charAt(4);
            release = text.charAt(6);
            terminator = text.charAt(8);
            text = text.substring(9);
        }
        List<Envelope.Segment> segments = new ArrayList<Envelope.Segment>();
        List<List<String>> fields = new ArrayList<List<String>>();
        List<String> components = new ArrayList<String>();
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == release && i + 1 < text.length()) {
                value.append(text.charAt(++i));
            } else if (c == component) {
                components.add(value.toString());
                value.setLength(0);
            } else if (c == element || c == terminator) {
                components.add(value.toString());
                value.setLength(0);
                fields.add(components);
                components = new ArrayList<String>();
                if (c == terminator) {
                    String tag = fields.remove(0).get(0).trim();
                    segments.add(new Envelope.Segment(tag, fields));
                    fields = new ArrayList<List<String>>();
                }
            } else if ((c == '\r' || c == '\n') && fields.isEmpty() && components.isEmpty() && value.length() == 0) {
                continue;
            } else {
                value.append(c);
            }
        }
        if (value.toString().trim().length() > 0 || !fields.isEmpty()) {
            throw new OBOEException("Unterminated EDIFACT segment at the end of the document");
        }
        if (segments.isEmpty() || !"UNB".equals(segments.get(0).getTag())) {
            throw new OBOEException("Not an EDIFACT interchange: no UNB segment");
        }
        return new Envelope("EDIFACT", segments,
            new Envelope.LoopType("UNB", "UNZ", "Interchange", 4, false),
            new Envelope.LoopType("UNG", "UNE", "FunctionalGroup", 4, false),
            new Envelope.LoopType("UNH", "UNT", "Message", 0, true));
    }
}
