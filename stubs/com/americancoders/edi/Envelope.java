// Replacement for the unserved EDI library's envelope: an X12 or EDIFACT interchange read into its groups,
// transaction sets (messages) and segments, with control-count validation and an XML rendering.
package com.americancoders.edi;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Envelope {

    /** Format number of the XML rendering (the only one this replacement writes). */
    public static final int XML_FORMAT = 4;

    /** A header segment that opens a loop, the trailer that closes it and what the trailer counts. */
    public static class LoopType {
        final String header, trailer, xmlName;
        final int controlIndex;
        final boolean countsSegments;

        /**
         * @param controlIndex   index of the control number among the header's elements (the trailer holds it second)
         * @param countsSegments the trailer's first element counts segments (with header and trailer), else inner loops
         */
        public LoopType(String header, String trailer, String xmlName, int controlIndex, boolean countsSegments) {
            this.header = header;
            this.trailer = trailer;
            this.xmlName = xmlName;
            this.controlIndex = controlIndex;
            this.countsSegments = countsSegments;
        }
    }

    /** A segment: its tag and its elements, each a list of one or more components. */
    public static class Segment {
        final String tag;
        final List<List<String>> elements;

        public Segment(String tag, List<List<String>> elements) {
            this.tag = tag;
            this.elements = elements;
        }

        public String getTag() {
            return tag;
        }

        String element(int i) {
            return i < elements.size() ? String.join("", elements.get(i)).trim() : "";
        }
    }

    private static class Loop {
        final LoopType type;
        final Segment header;
        final List<Object> children = new ArrayList<Object>();
        Segment trailer;

        Loop(LoopType type, Segment header) {
            this.type = type;
            this.header = header;
        }
    }

    private final String syntax;
    private final Loop root = new Loop(null, null);

    /** Reads the segments into loops; a loop left open or a trailer out of place is an error. */
    public Envelope(String syntax, List<Segment> segments, LoopType... types) {
        this.syntax = syntax;
        Map<String, LoopType> byHeader = new LinkedHashMap<String, LoopType>();
        Map<String, LoopType> byTrailer = new LinkedHashMap<String, LoopType>();
        for (LoopType t : types) {
            byHeader.put(t.header, t);
            byTrailer.put(t.trailer, t);
        }
        List<Loop> open = new ArrayList<Loop>();
        open.add(root);
        for (Segment s : segments) {
            Loop top = open.get(open.size() - 1);
            if (byHeader.containsKey(s.tag)) {
                Loop loop = new Loop(byHeader.get(s.tag), s);
                top.children.add(loop);
                open.add(loop);
            } else if (byTrailer.containsKey(s.tag)) {
                if (top.type == null || !top.type.trailer.equals(s.tag)) {
                    throw new OBOEException("Segment " + s.tag + " does not close an open " + syntax + " loop");
                }
                top.trailer = s;
                open.remove(open.size() - 1);
            } else if (top == root) {
                throw new OBOEException("Segment " + s.tag + " stands outside the " + syntax + " interchange");
            } else {
                top.children.add(s);
            }
        }
        if (open.size() > 1) {
            throw new OBOEException("Missing " + open.get(open.size() - 1).type.trailer + " segment");
        }
        if (root.children.isEmpty()) {
            throw new OBOEException("No " + syntax + " interchange found");
        }
    }

    /** Checks every trailer's count and control number against its loop. */
    public void validate() {
        validate(root);
    }

    private void validate(Loop loop) {
        int loops = 0, segments = 0;
        for (Object child : loop.children) {
            if (child instanceof Loop) {
                loops++;
                validate((Loop) child);
            } else {
                segments++;
            }
        }
        if (loop.type == null) {
            return;
        }
        int expected = loop.type.countsSegments ? segments + 2 : loops;
        String count = loop.trailer.element(0);
        if (!count.equals(String.valueOf(expected)) && !count.replaceFirst("^0+(?=.)", "").equals(String.valueOf(expected))) {
            throw new OBOEException(loop.trailer.tag + " count " + count + " does not match " + expected);
        }
        String control = loop.header.element(loop.type.controlIndex);
        if (!control.equals(loop.trailer.element(1))) {
            throw new OBOEException(loop.trailer.tag + " control number " + loop.trailer.element(1)
                + " does not match " + loop.header.tag + " control number " + control);
        }
    }

    /** The envelope in the given format; this replacement writes only XML_FORMAT. */
    public String getFormattedText(int format) {
        if (format != XML_FORMAT) {
            throw new OBOEException("Unsupported output format " + format);
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>\n<Envelope type=\"" + syntax + "\">\n");
        for (Object child : root.children) {
            write(sb, (Loop) child, 1);
        }
        return sb.append("</Envelope>\n").toString();
    }

    private static void write(StringBuilder sb, Loop loop, int depth) {
        indent(sb, depth).append('<').append(loop.type.xmlName).append(">\n");
        write(sb, loop.header, depth + 1);
        for (Object child : loop.children) {
            if (child instanceof Loop) {
                write(sb, (Loop) child, depth + 1);
            } else {
                write(sb, (Segment) child, depth + 1);
            }
        }
        write(sb, loop.trailer, depth + 1);
        indent(sb, depth).append("</").append(loop.type.xmlName).append(">\n");
    }

    private static void write(StringBuilder sb, Segment s, int depth) {
        indent(sb, depth).append('<').append(s.tag).append(">\n");
        for (int i = 0; i < s.elements.size(); i++) {
            List<String> components = s.elements.get(i);
            String name = s.tag + (i < 9 ? "0" : "") + (i + 1);
            if (components.size() == 1) {
                if (components.get(0).length() > 0) {
                    indent(sb, depth + 1).append('<').append(name).append('>').append(escape(components.get(0)))
                        .append("</").append(name).append(">\n");
                }
                continue;
            }
            indent(sb, depth + 1).append('<').append(name).append('>');
            for (int j = 0; j < components.size(); j++) {
                String sub = name + (j < 9 ? "0" : "") + (j + 1);
                if (components.get(j).length() > 0) {
                    sb.append('<').append(sub).append('>').append(escape(components.get(j))).append("</").append(sub).append('>');
                }
            }
            sb.append("</").append(name).append(">\n");
        }
        indent(sb, depth).append("</").append(s.tag).append(">\n");
    }

    /** The whole text of a document, for the document handlers. */
    public static String readAll(Reader reader) {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[8192];
        try {
            for (int n; (n = reader.read(buf)) > 0; ) {
                sb.append(buf, 0, n);
            }
        } catch (IOException e) {
            throw new OBOEException("Unable to read the document: " + e.getMessage());
        }
        return sb.toString();
    }

    private static StringBuilder indent(StringBuilder sb, int depth) {
        for (int i = 0; i < depth; i++) {
            sb.append("  ");
        }
        return sb;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
