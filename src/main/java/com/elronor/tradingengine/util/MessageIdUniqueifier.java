/*
 * Rewrites the Message-ID header in a message's data, replacing the text between its first '<' and
 * first '>' with a new GUID, made with the configured prefix when one is set. process copies the
 * header lines that come before Message-ID into a new buffer, writes the changed header and then
 * copies the rest of the data. The new buffer replaces the message data only when every step
 * succeeded. If the header is missing or malformed, or an IOException occurs, the original data is
 * kept and the new buffer is freed.
 */
package com.elronor.tradingengine.util;

import com.dalrolia.util.StringUtil;
import com.elronor.api.inlineprocessing.Message;
import com.elronor.api.inlineprocessing.MessageProcessor;
import com.elronor.util.GUIDGenerator;
import com.elronor.util.VirtualData;

import java.io.IOException;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class MessageIdUniqueifier implements MessageProcessor
{
    private static final byte CR = 0x0D;

    private static final byte LF = 0x0A;

    private static final Logger logger = Logger.getLogger(MessageIdUniqueifier.class);

    /**
     * Set by setParameters; null or blank means GUIDs are made without a prefix.
     */
    private String prefix = null;

    @Override
    public void setParameters(String parameters)
    {
        if (StringUtil.isNullEmptyOrBlank(parameters))
        {
            return;
        }
        // Blank parameters leave the prefix unchanged. Tokens are split on spaces, commas and
        // semicolons, "prefix=" matches in any case, and a later token overrides an earlier one:
        // "a=1, Prefix=ABC" sets ABC.
        StringTokenizer tokenizer = new StringTokenizer(parameters, " ,;");
        while (tokenizer.hasMoreTokens())
        {
            String token = tokenizer.nextToken();
            if (token.toLowerCase().startsWith("prefix="))
            {
                this.prefix = token.substring(7);
            }
        }
        logger.debug("prefix=" + this.prefix);
    }

    @Override
    public void process(Message message)
    {
        VirtualData originalData = message.getData();
        VirtualData newData = new VirtualData();
        String error = null;
        try
        {
            error = "Error finding Message-ID header";
            // Reads lines up to and including Message-ID and copies the earlier ones into newData,
            // so the original's read position ends just after the header line.
            String header = findMessageIdHeader(originalData, newData);
            if (header == null)
            {
                logger.warn("Unable to find Message-ID header, leaving message unmodified");
                // Resets the original's read marker to 0, because the search has already read
                // lines from it, then frees the unused copy.
                originalData.setReadPosMarker(0L);
                newData.free();
                return;
            }
            error = "Error changing Message-ID header";
            header = changeMessageIdHeader(header);
            if (header == null)
            {
                logger.warn("Unable to change Message-ID header, leaving message unmodified");
                originalData.setReadPosMarker(0L);
                newData.free();
                return;
            }
            error = "Error writing Message-ID header";
            writeMessageIdHeader(newData, header);
            error = "Error copying remainder of message";
            // Must follow the header write so that the remainder lands after the new header, in
            // the original order.
            copyRemainder(originalData, newData);
            message.setData(newData);
            originalData.free();
        }
        catch (IOException e)
        {
            logger.error(error + ", leaving message unmodified", e);
            originalData.setReadPosMarker(0L);
            newData.free();
            return;
        }
    }

    private String findMessageIdHeader(VirtualData originalData, VirtualData newData)
        throws IOException
    {
        while (true)
        {
            byte[] bytes = originalData.readByteLine();
            // Each line must end with CR and hold more than that CR. A line of CR alone, a line
            // without a trailing CR, or the end of data stops the search with null, so only lines
            // before the first empty line are examined.
            if (bytes == null || bytes.length == 0 || bytes[bytes.length - 1] != CR
                    || bytes.length == 1)
            {
                return null;
            }
            // Decoded without the trailing CR; the header is matched by a case-insensitive prefix
            // test.
            String line = new String(bytes, 0, bytes.length - 1, StringUtil.getEncodingName());
            if (line.toLowerCase().startsWith("message-id"))
            {
                return line;
            }
            else
            {
                // Earlier lines keep their CR and get an LF added, so they are written back ending
                // in CR LF.
                newData.write(bytes);
                newData.write(LF);
            }
        }
    }

    private String changeMessageIdHeader(String header)
    {
        logger.debug("Original header: " + header);
        // Uses the first '<' and the first '>'. For example, "Message-ID: <abc@host>" becomes
        // "Message-ID: <", the new id, then ">", keeping anything after '>'.
        int start = header.indexOf('<');
        int stop = header.indexOf('>');
        if (start == -1 || stop == -1 || stop < start)
        {
            return null;
        }
        String newMessageId;
        if (StringUtil.isNullEmptyOrBlank(this.prefix))
        {
            newMessageId = GUIDGenerator.getInstance().getGUID();
        }
        else
        {
            newMessageId = GUIDGenerator.getInstance().getGUID(this.prefix);
        }
        header = header.substring(0, start + 1) + newMessageId + header.substring(stop);
        logger.debug("New header: " + header);
        return header;
    }

    private void writeMessageIdHeader(VirtualData data, String header) throws IOException
    {
        data.write(StringUtil.encode(header));
        data.write(CR);
        data.write(LF);
    }

    private void copyRemainder(VirtualData source, VirtualData dest) throws IOException
    {
        byte[] buf = new byte[4096];
        int count;
        // Copies in 4096-byte chunks until read returns zero or less.
        while ((count = source.read(buf)) > 0)
        {
            dest.write(buf, count);
        }
    }
}
