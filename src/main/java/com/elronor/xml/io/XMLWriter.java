package com.elronor.xml.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.io.OutputFormat;

/**
 * Writes dom4j documents and elements as XML text in the given output format, and can write an
 * element without namespace declarations.
 */
public class XMLWriter extends org.dom4j.io.XMLWriter
{
    private boolean omitNamespaceDecls;

    public XMLWriter(Writer writer, OutputFormat format)
    {
        super(writer, format);
    }

    public XMLWriter(OutputStream out, OutputFormat format) throws UnsupportedEncodingException
    {
        super(out, format);
    }

    /**
     * Writes the element; with omitNamespaceDecls true no xmlns attributes are written, so the
     * text relies on its reader to know the prefixes.
     */
    public void write(Element element, boolean omitNamespaceDecls) throws IOException
    {
        this.omitNamespaceDecls = omitNamespaceDecls;
        try
        {
            write(element);
        }
        finally
        {
            this.omitNamespaceDecls = false;
        }
    }

    @Override
    protected void writeNamespace(Namespace namespace) throws IOException
    {
        if (!omitNamespaceDecls)
        {
            super.writeNamespace(namespace);
        }
    }

    @Override
    protected void writeNamespace(String prefix, String uri) throws IOException
    {
        if (!omitNamespaceDecls)
        {
            super.writeNamespace(prefix, uri);
        }
    }
}
