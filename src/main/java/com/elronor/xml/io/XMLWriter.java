package com.elronor.xml.io;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.dom4j.io.OutputFormat;

/**
 * Writes dom4j documents and elements as XML text in the given output format.
 */
public class XMLWriter extends org.dom4j.io.XMLWriter
{
    public XMLWriter(Writer writer, OutputFormat format)
    {
        super(writer, format);
    }

    public XMLWriter(OutputStream out, OutputFormat format) throws UnsupportedEncodingException
    {
        super(out, format);
    }
}
