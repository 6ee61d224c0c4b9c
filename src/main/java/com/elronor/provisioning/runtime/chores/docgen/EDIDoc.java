/*
 * Produces an EDI-style text document of roughly a requested size, either by rewriting a template
 * file or by building one from fixed segments. writeTo picks the path from
 * params.inputFileTemplate. Both paths build the sender/receiver block and the nine-digit control
 * id from the same params, so those ids in the output come from EDIDocParams rather than from the
 * template. In the generated path, fields are joined with '*' and segments with '&', and a block
 * of filler line items repeats until the byte count reaches the target. The instance keeps one
 * piece of state, envelopeType, which flips on each generated write.
 */
package com.elronor.provisioning.runtime.chores.docgen;

import com.elronor.util.io.IoUtil;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class EDIDoc extends Doc
{
    /**
     * Minimum width of the identifier part of the sender and receiver; shorter ids are
     * right-padded with spaces, and longer ones are kept whole.
     */
    private static final int SENDER_ID_MIN_LENGTH = 15;
    private static final int RECEIVER_ID_MIN_LENGTH = 15;
    private static final int CONTROL_ID_LENGTH = 9;
    /**
     * SENDER_ID_FIELD_INDEX and CONTROL_ID_FIELD_INDEX are counts of '*' separators, not absolute
     * positions: substituteValues copies five fields before the sender block, skips four, then
     * copies four more before the control id.
     */
    private static final int SENDER_ID_FIELD_INDEX = 5;
    private static final int CONTROL_ID_FIELD_INDEX = 4;
    private static final char SEPERATOR = '*';
    private static final String ISA_PREFIX =
        "ISA*00*          *01*XXXXXX    *";
    private static final String ISA_DATE =
        "*961106*2106";
    private static final String GS_PREFIX = "*U*00302*";
    private static final String GS_SUFFIX =
        "*0*P*>&GS*DX*2162523233*2102468507*961106*2106*666*X*003020UC";
    private static final String ST_HEADER_A = "S&ST*894*6300001";
    private static final String ST_HEADER_B = "S&ST*878*6300001";
    private static final String FILLER_SEGMENT_1 =
        "&G82*D*4046252*007924756*0185*004180022*001180*961111&LS*100&G";
    private static final String FILLER_SEGMENT_2 =
        "83*1*72.000*EA*001810006587****.4750**GREETING CARD" +
        "&G83*2*120.000*EA*00181003301";
    private static final String FILLER_SEGMENT_3 =
        "1****1.0000**CARDS&G83*3*120.000*EA*001810033691****1.7500**CARDS" +
        "&G83*4*24.000*E";
    private static final String FILLER_SEGMENT_4 =
        "A*001810033751****.8750**CARDS&G83*5*204.000*EA*001810041405****" +
        "1.4750**CARDS&G8";
    private static final String FILLER_SEGMENT_5 =
        "3*6*8.000*EA*001810044612****1.9750**CARDS&G83*7*60.000*EA*" +
        "001810045218****1.125";
    private static final String FILLER_SEGMENT_6 =
        "0**CARDS&G83*8*12.000*EA*001810057869****.6250**CARDS&G83*9*126.000*" +
        "EA*001810059";
    private static final String FILLER_SEGMENT_7 =
        "319****1.4250**CARDS&G83*10*12.000*EA*001810038620****1.9750**" +
        "TY-WALLPAPER&G83*1";
    private static final String FILLER_SEGMENT_8 =
        "1*18.000*EA*001810058072****1.7500**TY-BEAR HOLDING HEAR&G83*12*" +
        "54.000*EA*001810";
    private static final String FILLER_SEGMENT_9 =
        "028746****.9750**CARDS&G83*13*12.000*EA*001810059988****1.7500**" +
        "TY-CUTE BEAR REL";
    private static final String FILLER_SEGMENT_10 =
        "EASI&G83*14*12.000*EA*001810029756****.4450**GE-WHITE ROSES PHOTO" +
        "&G83*15*12.000*";

    /**
     * The same object is read on every write, so changes made to it between writes show up in the
     * next document.
     */
    private EDIDocParams params;
    private int envelopeType = 0;  // either 0 or 1; used for round-robin'ing
                                   // between S&ST*894 and S&ST*878

    public EDIDoc(EDIDocParams params) { this.params = params; }

    /**
     * Wraps out in a DataOutputStream so its size() counts only bytes written by this call, which
     * drives the filler loop; the stream is not closed here, so closing is left to the caller.
     */
    public void writeTo(OutputStream out) throws IOException
    {
        DataOutputStream dout = new DataOutputStream(out);
        // A template file takes precedence: it is read whole, its ids are replaced, and no filler
        // or size target applies.
        if (params.inputFileTemplate != null)
        {
            byte[] bytes = substituteValues(readTemplate());
            dout.write(bytes);
        }
        else
        {
            // writeBytes keeps only the low eight bits of each char, so the constants must stay
            // single-byte text.
            dout.writeBytes(ISA_PREFIX);
            dout.writeBytes(createSenderReceiverIDs());
            dout.writeBytes(ISA_DATE);
            dout.writeBytes(GS_PREFIX);
            String controlIdString = createControlIdString();
            dout.writeBytes(controlIdString);
            dout.writeBytes(GS_SUFFIX);
            // Alternates the transaction header between generated writes on this instance: the
            // first gets ST_HEADER_A, the second ST_HEADER_B, and so on. The template path does
            // not flip it.
            if (envelopeType == 0)
                dout.writeBytes(ST_HEADER_A);
            else
                dout.writeBytes(ST_HEADER_B);
            envelopeType = 1 - envelopeType;
            dout.writeBytes(FILLER_SEGMENT_1);
            // The loop test runs before each pass, so output can overshoot the target by up to one
            // full pass of filler; for sizeInKbytes "2", writing stops after the first pass that
            // takes the count to 2048 bytes or more.
            int desiredSize = getDesiredSize();
            while (dout.size() < desiredSize)
            {
                dout.writeBytes(FILLER_SEGMENT_2);
                dout.writeBytes(FILLER_SEGMENT_3);
                dout.writeBytes(FILLER_SEGMENT_4);
                dout.writeBytes(FILLER_SEGMENT_5);
                dout.writeBytes(FILLER_SEGMENT_6);
                dout.writeBytes(FILLER_SEGMENT_7);
                dout.writeBytes(FILLER_SEGMENT_8);
                dout.writeBytes(FILLER_SEGMENT_9);
                dout.writeBytes(FILLER_SEGMENT_10);
            }
            // The trailer counts are fixed text, but the closing control id is the same string
            // written in the header, so both ends match.
            dout.writeBytes("&SE*2591*6300001");
            dout.writeBytes("&GE*1*666");
            dout.writeBytes("&IEA*01*" + controlIdString + '&');
        }
    }
    
    /**
     * Reads the template into one array sized by available(); the stream is closed in finally even
     * when opening or reading throws.
     */
    private byte[] readTemplate() throws IOException
    {
        FileInputStream fis = null;
        byte[] fileBytes = null;
        try
        {
            fis = new FileInputStream(params.inputFileTemplate);
            fileBytes = new byte[fis.available()];
            fis.read(fileBytes);
        }
        finally
        {
            IoUtil.close(fis);
        }
        return fileBytes;
    }
    
    /**
     * Replaces the sender/receiver block and control id in the template's leading fields. Example:
     * "ISA*a*b*c*d*01*OLDS*02*OLDR*e*f*g*h*000000009*rest" with sender "01ME" and control id "42"
     * becomes "ISA*a*b*c*d*" plus the new sender/receiver block plus "*e*f*g*h*000000042*rest".
     * Bytes are decoded and re-encoded with the platform default charset.
     */
    private byte[] substituteValues(byte[] bytes)
    {
        String senderReceiver = createSenderReceiverIDs();
        String controlId = createControlIdString();
        String oldBuf = new String(bytes);
        StringBuilder newBuf = new StringBuilder();
        // Copy everything up to and including the fifth '*' unchanged
        for (int i=0; i<SENDER_ID_FIELD_INDEX; i++)
        {
            int index = oldBuf.indexOf('*');
            newBuf.append(oldBuf.substring(0, index+1));
            oldBuf = oldBuf.substring(index+1);
        }
        // The sender and receiver come next, and we're substituting
        // in this from our parameters.
        newBuf.append(senderReceiver).append('*');
        // Skip the template's own sender and receiver fields.
        for (int i=0; i<4; i++)
        {
            int index = oldBuf.indexOf('*');
            oldBuf = oldBuf.substring(index+1);
        }
        // For the next four fields, we simply grab the substrings.
        for (int i=0; i<CONTROL_ID_FIELD_INDEX; i++)
        {
            int index = oldBuf.indexOf('*');
            newBuf.append(oldBuf.substring(0, index+1));
            oldBuf = oldBuf.substring(index+1);
        }
        // The next field is the control id. Again, we substitute in our
        // value for this parameter.
        newBuf.append(controlId);
        // Grab the final portion of the template, too
        int index = oldBuf.indexOf('*');
        oldBuf = oldBuf.substring(index+1);
        newBuf.append('*').append(oldBuf);
        
        return newBuf.toString().getBytes();
    }
    
    /**
     * For example, "42" becomes "000000042"; an id of nine or more characters comes back as is,
     * since the loop bound is then zero or negative. A null startingControlId makes s.length()
     * throw.
     */
    private String createControlIdString()
    {
        // Left-pad the control id with zeros to 9 chars.
        String s = params.startingControlId;
        StringBuilder n = new StringBuilder();
        for (int i=0; i<CONTROL_ID_LENGTH-s.length(); i++)
        {
            n.append("0");
        }
        n.append(s);
        return n.toString();
    }
    
    /**
     * Builds "qualifier*id" for the sender, then the same for the receiver, joined by '*'. The
     * first two chars of each param are the qualifier, and the rest is space-padded to 15.
     * Example: sender "01ABC" gives "01*ABC" plus 12 spaces. Each id needs at least two chars or
     * substring throws. The result has no leading or trailing '*'; ISA_PREFIX and ISA_DATE supply
     * those.
     */
    private String createSenderReceiverIDs()
    {
        StringBuilder s = new StringBuilder();
        // The first two chars are the id qualifier
        s.append(params.sender.substring(0, 2));
        s.append("*");
        // Start appending the real tpaid
        s.append(params.sender.substring(2, params.sender.length()));
        // Now appending the padding
        for (int i=0; i<SENDER_ID_MIN_LENGTH-(params.sender.length()-2); i++)
        {
            s.append(" ");
        }
        // Repeat the above treatment for the receiver
        s.append("*");
        s.append(params.receiver.substring(0, 2));
        s.append("*");
        s.append(params.receiver.substring(2, params.receiver.length()));
        for (int i=0; i<RECEIVER_ID_MIN_LENGTH-(params.receiver.length()-2); i++)
        {
            s.append(" ");
        }
        return s.toString();
    }

    /**
     * Turns sizeInKbytes into a byte count, so "3" gives 3072. Non-numeric text and values below
     * one are both reported as NumberFormatException, so callers see one exception type for any
     * bad size.
     */
    private int getDesiredSize()
    {
        int size = 1;
        try
        {
            size = Integer.parseInt(params.sizeInKbytes);
        }
        catch (NumberFormatException e) { throw new NumberFormatException("Bad document size"); }
        if (size < 1) throw new NumberFormatException("bad document size");
        size = size * 1024;
        return size;
    }
}
