package com.elronor.collaboration.profile;

import com.elronor.collaboration.metadatatemplate.MetadataTemplate;
import com.elronor.collaboration.metadatatemplate.MetadataTemplateManager;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class ExportMetadataTemplates
{

	/**
	 * The logger.
	 */
	private static Logger logger = Logger.getLogger("com.elronor.collaboration.profile.ExportMetadataTemplates");

	/** Doc Factory */
	private DocumentFactory docFactory;

	/**
	 * Creates a new instance of ExportMetadataTemplates.java
	 * 
	 */
	public ExportMetadataTemplates()
	{
		this.docFactory = DocumentFactory.getInstance();
	}

	/**
	 * Writes the given metadata templates as indented XML to the stream.
	 * 
	 * @param metadataTemplateList
	 * @param out 
	 * 
	 */
	public void exportMATConfiguration(List<MetadataTemplate> metadataTemplateList, OutputStream out)
	{
		// Exceptions raised while building the root element are not caught here and reach the
		// caller.
		Element rootElement = MetadataTemplateManager.getInstance().getMetadataTemplatesElement(metadataTemplateList);

		XMLWriter xmlWriter = null;

		try
		{
			OutputFormat outputFormat = new OutputFormat();
			outputFormat.setNewlines(true);
			outputFormat.setIndent("\t");

			xmlWriter = new XMLWriter(out, outputFormat);

			xmlWriter.write(docFactory.createDocument(rootElement));

			// Close runs only after a successful write. An IOException is logged and rethrown
			// as an unchecked exception, so the caller learns that the output is incomplete.
			xmlWriter.close();

		} catch (IOException e)
		{
			// The whole template list is rendered into the log message.
			String msg = "Error writing XML profile while exporting metadata templates: " + metadataTemplateList.toString();
			logger.error(msg, e);
			throw new RuntimeException(msg, e);
		}

	}

}
