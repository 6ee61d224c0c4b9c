/*
 * Parses XML input streams into DOM documents and creates empty DOM documents, reusing
 * DocumentBuilder objects from pools kept per combination of namespace awareness and validation.
 * One lazily created instance owns a map from a text key to an inner pool, and each pool holds one
 * configured DocumentBuilderFactory plus a list of idle builders. Callers borrow a builder, parse
 * or create, and hand it back in a finally block, where it is kept only while the pool is below
 * the tuned maximum. Requests that name a schema source skip the map and get a fresh factory and
 * builder on each call. Each new pool registers a gauge reporting how many builders it has
 * created.
 */
package com.elronor.xml.util;

import com.dalrolia.cluster.util.metrics.Metrics;
import com.dalrolia.util.StringUtil;
import com.codahale.metrics.Gauge;
import com.elronor.util.TuningParameters;
import com.elronor.util.file.FileRegistry;
import com.elronor.xml.sax.Log4jErrorHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;

public class XMLDomDocumentFactory
{
	private static final Logger logger = Logger.getLogger(XMLDomDocumentFactory.class.getName());

	/**
	 * Property and feature identifiers that getDocumentBuilderFactory passes to the factory; the
	 * last five are only applied when validating.
	 */
	private static final String JAXP_SCHEMA_LANGUAGE 				= "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
	private static final String W3C_XML_SCHEMA 	    					= "http://www.w3.org/2001/XMLSchema";
	private static final String NAMESPACES_FEATURE_ID				= "http://xml.org/sax/features/namespaces";
	private static final String VALIDATION_FEATURE_ID 				= "http://xml.org/sax/features/validation";
	private static final String SCHEMA_VALIDATION_FEATURE_ID 		= "http://apache.org/xml/features/validation/schema";
	private static final String SCHEMA_FULL_CHECKING_FEATURE_ID 	= "http://apache.org/xml/features/validation/schema-full-checking";
	private static final String URI_VALIDATION_FEATURE_ID 			= "http://apache.org/xml/features/standard-uri-conformant";
	private static final String JAXP_SCHEMA_SOURCE 					= "http://java.sun.com/xml/jaxp/properties/schemaSource";
	private static final String METRIC_NAME                         = "XmlDomDocumentFactory";
	private static XMLDomDocumentFactory instance = null;

	/**
	 * Maps keys like "NameSpace:true;Validate:false" to their pools; it also serves as the lock
	 * for lookup and insertion.
	 */
	private final HashMap<String, CycloneXmlDocumentBuilderCache> documentBuilderCache;

	/**
	 * Upper limit on idle builders each pool keeps, read once at construction from tuning
	 * parameters, with 25 as the default.
	 */
	private int maxDocumentBuilderCache;

	/**
	 * Static synchronized, so concurrent first calls still create just one instance.
	 */
	public static synchronized XMLDomDocumentFactory getInstance()
	{
		if (instance == null)
		{
			instance = new XMLDomDocumentFactory();
		}
		return instance;
	}
	
	private XMLDomDocumentFactory()
	{
		//We will need the fileRegistry for schema validation.
		initFileReg();
		documentBuilderCache = new HashMap<String, CycloneXmlDocumentBuilderCache>();
		maxDocumentBuilderCache = TuningParameters.getInstance()
				.getInteger("maxXMLDocumentBuilderCache", 25);
	}

	/**
	 * The shorter overloads fill in defaults: no namespace awareness, no validation, no schema
	 * source and a new Log4jErrorHandler per call.
	 */
	public Document getXmlDocument(InputStream xmlDoc)
	throws ParserConfigurationException, SAXException, IOException
	{
		return getXmlDocument(xmlDoc,false,false,null,new Log4jErrorHandler());
	}

	public Document getXmlDocument(InputStream xmlDoc, boolean namespace)
	throws ParserConfigurationException, SAXException, IOException
	{
		return getXmlDocument(xmlDoc,namespace,false,null,new Log4jErrorHandler());
	}

	public Document getXmlDocument(InputStream xmlDoc, boolean namespace, boolean validate)
	throws ParserConfigurationException, SAXException, IOException
	{
		return getXmlDocument(xmlDoc,namespace,validate,null,new Log4jErrorHandler());
	}

	public Document getXmlDocument(InputStream xmlDoc, boolean namespace, boolean validate, ErrorHandler errorHandler)
	throws ParserConfigurationException, SAXException, IOException
	{
		return getXmlDocument(xmlDoc,namespace,validate,null, errorHandler);
	}

	public Document getXmlDocument(InputStream xmlDoc, boolean namespace, boolean validate, String validationSource, ErrorHandler errorHandler)
	throws ParserConfigurationException, SAXException, IOException
	{
		// A named schema source gets a throwaway pool, so its builder is never returned or reused
		// and no gauge is registered for it.
		if(!StringUtil.isNullEmptyOrBlank(validationSource))
		{
			final DocumentBuilder builder = new CycloneXmlDocumentBuilderCache(namespace,validate,validationSource).getDocumentBuilder(errorHandler);
			return builder.parse(xmlDoc);
		}
		else
		{
			CycloneXmlDocumentBuilderCache cache = null;
			DocumentBuilder builder = null;

			synchronized(documentBuilderCache)
			{
				// Lookup and creation happen under one lock so two threads cannot both create and
				// register a pool for the same key.
				cache = documentBuilderCache.get(getToStringRepresentation(namespace,validate,validationSource));
				if(cache == null)
				{
					final CycloneXmlDocumentBuilderCache newCache = 
				        	new CycloneXmlDocumentBuilderCache(namespace,validate,validationSource);
					// The gauge reads cacheSize, which counts builders created by this pool, not
					// the builders currently idle in it.
					Metrics.getInstance().register(Metrics.getName("XmlDomDocumentFactory", new String[]{
				        "CacheSize", newCache.getToStringRepresentation()}), new Gauge<Integer>()
					{
			        	public Integer getValue()
			        	{
			        		return Integer.valueOf(newCache.getCacheSize());
			        	}
					});

					documentBuilderCache.put(getToStringRepresentation(namespace,validate,validationSource),newCache);
					cache = newCache;
				}
			}

			// The builder goes back to the pool even when parse throws; if borrowing itself fails,
			// builder stays null and nothing is returned.
			try
			{
				builder = cache.getDocumentBuilder(errorHandler);
				return builder.parse(xmlDoc);
			}
			finally
			{
				if(builder !=null)
				{
					cache.returnDocumentBuilder(builder);
				}
			}
		}
	}

	/**
	 * Borrows a builder from the same pools getXmlDocument uses, with no schema source, and only
	 * calls newDocument on it.
	 */
	public Document createXmlDocument(boolean namespace, boolean validate)
	throws ParserConfigurationException
	{
		CycloneXmlDocumentBuilderCache cache = null;
		DocumentBuilder builder = null;

		synchronized(documentBuilderCache)
		{
			cache = documentBuilderCache.get(getToStringRepresentation(namespace,validate,null));
			if(cache == null)
			{
				final CycloneXmlDocumentBuilderCache newCache = 
			        	new CycloneXmlDocumentBuilderCache(namespace,validate,null);
				Metrics.getInstance().register(Metrics.getName("XmlDomDocumentFactory", new String[]{
					"CacheSize", newCache.getToStringRepresentation()}),new Gauge<Integer>()
				{
					public Integer getValue()
					{
						return Integer.valueOf(newCache.getCacheSize());
					}
				});
				documentBuilderCache.put(getToStringRepresentation(namespace,validate,null),newCache);
				cache = newCache;
			}
		}
		try
		{
			builder = cache.getDocumentBuilder(new Log4jErrorHandler());
			return builder.newDocument();
		}
		finally
		{
			if(builder !=null)
			{
				cache.returnDocumentBuilder(builder);
			}
		}
	}

	public int getMaxDocumentBuilderCache() 
	{
		return maxDocumentBuilderCache;
	}

	/**
	 * Produces the map key; for namespace true, validate false and source "a.xsd" it gives
	 * "NameSpace:true;Validate:falseValidationSource:a.xsd".
	 */
	private String getToStringRepresentation(boolean namespace, boolean validate, String validationSource)
	{
		final StringBuilder stringRep = new StringBuilder(30);
		stringRep.append("NameSpace:");
		stringRep.append(namespace);
		stringRep.append(";Validate:");
		stringRep.append(validate);
		if(!StringUtil.isNullEmptyOrBlank(validationSource))
		{
			stringRep.append("ValidationSource:");
			stringRep.append(validationSource);
		}
		return stringRep.toString();
	}

	/**This method initializes the FileRegistry, which is needed for schema validation.
	 */
	private void initFileReg() 
	{
		try
		{
			// The second argument and the default registry name are passed through as given;
			// schema sources are later read from this registry by name.
			FileRegistry.getInstance().initialize(FileRegistry.DEFAULT_FILE_REGISTRY, true);
		}
		catch(FileRegistry.InitializationException ie)
		{
			logger.error("Error initializing FileRegistry; schema validation may not find its files", ie);
		}
	}
	
	/**
	 * Non-static inner class, so returnDocumentBuilder reads the outer maxDocumentBuilderCache and
	 * logger directly.
	 */
	private class CycloneXmlDocumentBuilderCache
	{
		boolean namespace;
		boolean validate;
		String validationSource;
		/**
		 * Idle builders, used as a FIFO queue; it is also the lock for borrow and return within
		 * this pool.
		 */
		final LinkedList<DocumentBuilder> documentBuilderCache;
		DocumentBuilderFactory factory;
		/**
		 * Incremented each time a new builder is made and never decremented, even when a returned
		 * builder is discarded.
		 */
		int cacheSize;
		
		private CycloneXmlDocumentBuilderCache(boolean namespace, boolean validate, String validationSource)
		{
			this.documentBuilderCache = new LinkedList<DocumentBuilder>();
			this.cacheSize = 0;
			this.namespace = namespace;
			this.validate = validate;
			this.validationSource = validationSource;
			this.factory = getDocumentBuilderFactory(namespace,validate,validationSource);
		}
		
		/**
		 * Creates a new builder when none are idle, otherwise takes the oldest one; the error
		 * handler is set again on every borrow so a reused builder does not keep the previous
		 * caller's handler.
		 */
		private DocumentBuilder getDocumentBuilder(ErrorHandler errorHandler) throws ParserConfigurationException
		{
			synchronized(documentBuilderCache)
			{
				if(documentBuilderCache.size() == 0)
				{					
					final DocumentBuilder builder = factory.newDocumentBuilder();
					builder.setErrorHandler(errorHandler);
					cacheSize++;
					return builder;
				}
				else
				{
					final DocumentBuilder builder = documentBuilderCache.removeFirst();
					builder.setErrorHandler(errorHandler);
					return builder;
				}
			}
		}
		
		/**
		 * With the default limit of 25, a builder returned while 25 are already idle is dropped
		 * and a warning is logged; below that it is appended for reuse.
		 */
		private void returnDocumentBuilder(DocumentBuilder builder)
		{
			synchronized(documentBuilderCache)
			{
				//Keep the builder for reuse unless the cache is already full.
				if(documentBuilderCache.size() >= maxDocumentBuilderCache)
				{
					logger.warn("Cyclone Xml DocumentBuilder Cache is Full. Discarding DocumentBuilder");
				}
				else
				{
					documentBuilderCache.add(builder);
				}
			}
		}

		private int getCacheSize()
		{
			return cacheSize;
		}
		
		/**
		 * Builds the same text as the outer getToStringRepresentation and is used as part of this
		 * pool's gauge name.
		 */
		private String getToStringRepresentation()
		{
			final StringBuilder stringRep = new StringBuilder(30);
			stringRep.append("NameSpace:");
			stringRep.append(namespace);
			stringRep.append(";Validate:");
			stringRep.append(validate);
			if(!StringUtil.isNullEmptyOrBlank(validationSource))
			{
				stringRep.append("ValidationSource:");
				stringRep.append(validationSource);
			}
			return stringRep.toString();
		}
		
		/**
		 * Each pool configures its factory once here, and every builder in the pool comes from
		 * that factory.
		 */
		private DocumentBuilderFactory getDocumentBuilderFactory(boolean namespace, boolean validate, String validationSource) 
		{
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try
			{
				factory.setNamespaceAware(namespace);
				factory.setValidating(validate);
				// Set on every factory regardless of the namespace flag, next to secure
				// processing.
				factory.setAttribute(NAMESPACES_FEATURE_ID,Boolean.TRUE);
				factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
				// Schema settings apply only when validate is true; a schema source without
				// validation is ignored here.
				if(validate)
				{
					factory.setAttribute(JAXP_SCHEMA_LANGUAGE,W3C_XML_SCHEMA);
					factory.setAttribute(VALIDATION_FEATURE_ID,Boolean.TRUE);
					factory.setAttribute(SCHEMA_VALIDATION_FEATURE_ID,Boolean.TRUE);
					factory.setAttribute(SCHEMA_FULL_CHECKING_FEATURE_ID,Boolean.FALSE);
					factory.setAttribute(URI_VALIDATION_FEATURE_ID,Boolean.FALSE);
					if(!StringUtil.isNullEmptyOrBlank(validationSource))
					{
						// The schema is opened from the FileRegistry by name and handed to the
						// factory as an InputStream.
						final InputStream validationSchema = FileRegistry.getInstance().getFileAsStream(validationSource);
						factory.setAttribute(JAXP_SCHEMA_SOURCE,validationSchema);
					}
				}
			}
			catch(Exception e)
			{
				// Any failure, including an unknown attribute or an unreadable schema, surfaces as
				// an unchecked IllegalStateException from the pool constructor.
				throw new IllegalStateException("Error in setting DocumentBuilderFactory validation settings", e);
			}
			return factory;
		}	
	}
}
