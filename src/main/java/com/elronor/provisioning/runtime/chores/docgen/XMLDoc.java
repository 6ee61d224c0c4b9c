/*
 * Writes a BizTalk-style XML envelope whose To and From locations come from the receiver and
 * sender params, followed by numbered filler records until the output reaches the requested size
 * in kilobytes. writeTo drives everything in order. convertXmlId and replace escape the ids,
 * getTagWithValue fills each {0} placeholder through MessageFormat, and getDesiredSize turns
 * sizeInKbytes into bytes.
 */
package com.elronor.provisioning.runtime.chores.docgen;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;

public class XMLDoc extends Doc
{
    private static final String XML_DECL = "<?xml version=\"1.0\"?>\n";
    private static final String DOC_ROOT_BEGIN =
        "<BizTalk xmlns=\"urn:schemas-biztalk-org:BizTalk/biztalk-0.81.xml\">\n";
    private static final String DOC_ROOT_END = "</BizTalk>\n";
    private static final String ROUTE_BEGIN = "<Route>\n";
    private static final String ROUTE_END = "</Route>\n";
    private static final String TO =
        "<To locationID=\"{0}\" locationType=\"DUNS\" process=\"DocGen\" " +
        "route=\"\" handle=\"00\"/>\n";
    private static final String FROM =
        "<From locationID=\"{0}\" locationType=\"DUNS\" process=\"DocGen\" " +
        "route=\"\" handle=\"00\"/>\n";
    private static final String BODY_BEGIN = "<Body>\n";
    private static final String BODY_END = "</Body>\n";
    private static final String FILLER_BEGIN = "<FILLER>\n";
    private static final String FILLER_END = "</FILLER>\n";
    /**
     * Each filler pass is tagged with its zero-based pass number.
     */
    private static final String FILLER_ID = "<ID>{0}</ID>\n";
    private static final String FILLER_1 = 
        "<Title>Reilly's Luck</Title>\n" +
        "<Quantity>1</Quantity>\n" +
        "<UnitPrice>$5.00</UnitPrice>\n";
    private static final String FILLER_2 =
        "<Title>Rapid Development</Title>\n" +
        "<Quantity>1</Quantity>\n" +
        "<UnitPrice>$20.00</UnitPrice>\n";
    private static final String FILLER_3 =
        "<Title>The newest XML Buzz</Title>\n" +
        "<Quantity>1</Quantity>\n" +
        "<UnitPrice>$50.00</UnitPrice>\n";
    private static final String FILLER_4 =
        "<Title>Software Engineering</Title>\n" +
        "<Quantity>1</Quantity>\n" +
        "<UnitPrice>$75.00</UnitPrice>\n";

    private XMLDocParams params;

    public XMLDoc(XMLDocParams params) { this.params = params; }

    /**
     * Strings are converted with getBytes(), so text goes out in the platform default charset.
     */
    public void writeTo(OutputStream out) throws IOException
    {
        DataOutputStream dout = new DataOutputStream(out);
        dout.write(XML_DECL.getBytes());
        dout.write(DOC_ROOT_BEGIN.getBytes());
        dout.write(ROUTE_BEGIN.getBytes());
        // The receiver fills To and the sender fills From; each is escaped first so it stays legal
        // inside a double-quoted attribute.
        dout.write(
            getTagWithValue(TO, convertXmlId(params.receiver)).getBytes());
        dout.write(
            getTagWithValue(FROM, convertXmlId(params.sender)).getBytes());
        dout.write(ROUTE_END.getBytes());
        dout.write(BODY_BEGIN.getBytes());
        dout.write(FILLER_BEGIN.getBytes());
        int id = 0;
        int desiredSize = getDesiredSize(); // one or more KB
        // dout.size() counts every byte written through this wrapper, header included, and the
        // loop stops after the first pass that reaches the target. Records are never split, so
        // output may exceed the target by up to one pass.
        while (dout.size() < desiredSize)
        {
            String filler = getTagWithValue(FILLER_ID, id);
            dout.write(filler.getBytes());
            dout.write(FILLER_1.getBytes());
            dout.write(FILLER_2.getBytes());
            dout.write(FILLER_3.getBytes());
            dout.write(FILLER_4.getBytes());
            id++;
        }
        // The closing tags are written after the loop, so they add to the size beyond the target.
        out.write(FILLER_END.getBytes());
        out.write(BODY_END.getBytes());
        out.write(DOC_ROOT_END.getBytes());
    }
    
    private String convertXmlId(String id)
    {
        // '&' is escaped first because doing it later would turn the '&' of entities already
        // inserted into "&#38;" again. Example: "A&B<C" becomes "A&#38;B&#60;C".
        String newId = replace(id, '&', "&#38;");
        newId = replace(newId, '<', "&#60;");
        newId = replace(newId, '>', "&#62;");
        newId = replace(newId, '\'', "&#39;");
        newId = replace(newId, '"', "&#34;");
        
        return newId;
    }
    
    /**
     * Returns a copy of id with every occurrence of the single char from replaced by to; id itself
     * is left unchanged, and a null id throws from the StringBuilder constructor.
     */
    private String replace(String id, char from, String to)
    {
        StringBuilder oldBuf = new StringBuilder(id);
        StringBuilder newBuf = new StringBuilder();
        for (int i = 0; i < oldBuf.length(); i++)
        {
            char c = oldBuf.charAt(i);
            if (c == from)
                newBuf.append(to);
            else
                newBuf.append(c);
        }
        
        return newBuf.toString();
    }

    /**
     * MessageFormat formats a numeric value with the default locale's number format.
     */
    private String getTagWithValue(String format, Object value)
    {
        return MessageFormat.format(format, value);
    }
    
    /**
     * Same rule as the EDI output: "1" gives 1024 bytes, and anything non-numeric or below one
     * throws NumberFormatException.
     */
    private int getDesiredSize()
    {
        int size;
        try { size = Integer.parseInt(params.sizeInKbytes); }
        catch (NumberFormatException e) { throw new NumberFormatException("Bad document size"); }
        if (size < 1) throw new NumberFormatException("Bad document size");
        size = size * 1024;
        return size;
    }
}
