// Replacement for the unserved EDI library's X12 reader: takes the separators from the fixed-width ISA segment
// and reads the interchange into an Envelope (ISA/IEA, GS/GE, ST/SE).
package com.americancoders.edi.x12;

import com.americancoders.edi.Envelope;
import com.americancoders.edi.OBOEException;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class X12DocumentHandler {

    private final Reader reader;

    public X12DocumentHandler(Reader reader) {
        this.reader = reader;
    }

    public Envelope getEnvelope() {
        String text = Envelope.readAll(reader).replaceFirst("^[\\s\\uFEFF]+", "");
        if (!text.startsWith("ISA") || text.length() < 106) {
            throw new OBOEException("Not an X12 interchange: no ISA segment");
        }
        char elementSeparator = text.charAt(3);
        String componentSeparator = String.valueOf(text.charAt(104));
        char terminator = text.charAt(105);
        List<Envelope.Segment> segments = new ArrayList<Envelope.Segment>();
        for (String raw : text.split(java.util.regex.Pattern.quote(String.valueOf(terminator)))) {
            String seg = raw.replaceAll("^[\\r\\n]+|[\\r\\n]+$", "");
            if (seg.trim().isEmpty()) {
                continue;
            }
            String[] fields = seg.split(java.util.regex.Pattern.quote(String.valueOf(elementSeparator)), -1);
            List<List<String>> elements = new ArrayList<List<String>>();
            for (int i = 1; i < fields.length; i++) {
                elements.add("ISA".equals(fields[0]) ? Arrays.asList(fields[i])
                    : Arrays.asList(fields[i].split(java.util.regex.Pattern.quote(componentSeparator), -1)));
            }
            segments.add(new Envelope.Segment(fields[0].trim(), elements));
        }
        return new Envelope("X12", segments,
            new Envelope.LoopType("ISA", "IEA", "Interchange", 12, false),
            new Envelope.LoopType("GS", "GE", "FunctionalGroup", 5, false),
            new Envelope.LoopType("ST", "SE", "TransactionSet", 1, true));
    }
}
