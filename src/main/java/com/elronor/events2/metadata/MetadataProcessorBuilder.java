package com.elronor.events2.metadata;

import com.elronor.events2.EventConfigurationBuilder;
import com.elronor.events2.EventConfigurationException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * A MetadataProcessorBuilder has the task of supplying a list of
 * {@link MetadataProcessorDescriptor MetadataProcessorDescriptors}
 * whenever a client calls any of the buildMetadataProcessorList methods. It does this by finding
 * the appropriate metadata processor descriptor list configuration in the document and constructing
 * a metadata processor descriptor list according to configuration in that section.
 * <p>Lists are cached such that a single metadata processor list
 * may be requested from this builder any number of times, but it will only be built
 * once for the life of this <code>MetadataProcessorBuilder</code>.
 */
public class MetadataProcessorBuilder extends EventConfigurationBuilder {
	
	/**
	 * Looked up on first use and then kept, so the root child is searched only once.
	 */
	private Element metadataProcessorsElement;
	
	/**
	 * Records which ids this builder has built. The lists themselves live in the static
	 * MetadataProcessorDescriptors registry, shared with every other builder.
	 */
	private Set builtListIds = new HashSet();
	
	private static final Logger logger = Logger.getLogger(MetadataProcessorBuilder.class.getName());
	
	/**
	 * Creates a new MetadataProcessorBuilder using the given
	 * document as its source of configuration.
	 * 
	 * @param document The configuration document
	 */
	public MetadataProcessorBuilder(Document document) {
		super(document);
	}

	
	/**
	 * Returns the list with the given id. The list will be built
	 * the first time it is requested and cached after that; if a
	 * list with this id has already been built, then it will be
	 * retrieved from the cache.
	 * 
	 * @param id  The ID of the desired metadata processor descriptor list
   * @return The list with the given ID.
	 * @throws EventConfigurationException if the list with the given id is not found in the
	 * configuration document
	 */
	public MetadataProcessorDescriptors buildMetadataProcessorList(String id)
			throws EventConfigurationException {
		
		if (isMetadataProcessorListBuilt(id)) {
			return MetadataProcessorDescriptors.getInstance(id);
		}
		
		Element listElement = getMetadataProcessorListElement(id);
		MetadataProcessorDescriptors list = buildMetadataProcessorList(listElement);
		// The id is recorded only after a successful build, so a build that threw is attempted
		// again on the next request.
		builtListIds.add(id);
		
		return list;
	}
	
	
	protected MetadataProcessorDescriptors buildMetadataProcessorList(Element element) throws EventConfigurationException {
		
		String id = getRequiredAttribute(element, "id");
		if (logger.isDebugEnabled()) {
			logger.debug("Building metadata processor list with id \"" + id + "\"");
		}
		
		// The registry returns the same object for an id. Clearing it first makes a rebuild
		// replace its descriptors instead of appending to them.
		MetadataProcessorDescriptors list = MetadataProcessorDescriptors.getInstance(id);
		list.clear();
		
		// Document order of these children becomes lookup order, because getProcessor uses the
		// first descriptor that matches.
		List metadataProcesorElements = element.selectNodes("MetadataProcessor");
		for (Iterator i = metadataProcesorElements.iterator(); i.hasNext(); ) {
			list.add(buildMetadataProcessor((Element)i.next()));
		}
		
		return list;
	}
	
	
	protected MetadataProcessorDescriptor buildMetadataProcessor(Element element) throws EventConfigurationException {

		String typeName = getRequiredAttribute(element, "type");
		String className = getRequiredAttribute(element, "class");
		
		// Any descriptor failure is reported as a configuration error, with the type and class
		// named in the message.
		try {
			return MetadataProcessorDescriptor.getInstance(typeName, className);
		}
		catch (MetadataProcessorException e) {
			String error = "Unable to build metadata processor descriptor for type(" + typeName +
					") and class(" + className + ')';
			logger.error(error, e);
			throw new EventConfigurationException(error, e);
		}
	}
	
	
	protected boolean isMetadataProcessorListBuilt(String id) {
		return builtListIds.contains(id);
	}
	
	
	protected Element getMetadataProcessorsElement() throws EventConfigurationException {
		if (metadataProcessorsElement == null) {
			metadataProcessorsElement = getRequiredRootElementChild("MetadataProcessors");
		}
		return metadataProcessorsElement;
	}

	
	protected Element getMetadataProcessorListElement(String id) throws EventConfigurationException {
		
		// The id goes inside double quotes. For example, id "main" gives
		// MetadataProcessorList[@id="main"].
		String xPath = "MetadataProcessorList[@id=\"" + id + "\"]";
		Element element = (Element)getMetadataProcessorsElement().selectSingleNode(xPath);
		if(element == null) {
			String msg = "No MetadataProcessorList element with id=\"" + id + "\" found in document";
			logger.error(msg);
			throw new EventConfigurationException(msg);
		}
		return element;
	}
}
