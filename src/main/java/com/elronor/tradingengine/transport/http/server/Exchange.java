package com.elronor.tradingengine.transport.http.server;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.dalrolia.util.StringUtil;
import com.elronor.businessprotocols.cxml.ServiceStatusResponse;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageHelper;
import com.elronor.collaboration.MessageValidationConfig;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.http.HttpServerExchangePoint;
import com.elronor.collaboration.transport.http.HttpsServerExchangePoint;
import com.elronor.jdbc.dbmaint.DocumentUtils;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.throttle.SystemThrottle;
import com.elronor.tradingengine.transport.TransportMessageManager;
import com.elronor.tradingengine.transport.connectioncache.ConnectionCache;
import com.elronor.tradingengine.transport.connectioncache.ConnectionUtil;
import com.elronor.tradingengine.transport.http.ContentRange;
import com.elronor.tradingengine.transport.http.HttpConstants;
import com.elronor.tradingengine.transport.http.HttpMessage;
import com.elronor.tradingengine.transport.http.HttpUtil;
import com.elronor.tradingengine.transport.system.messagedispatcher.MessageDispatchException;
import com.elronor.tradingengine.transport.system.messagedispatcher.MessageDispatcher;
import com.elronor.tradingengine.transport.system.production.sequencer.SequenceCoordinator;
import com.elronor.util.ByteFormat;
import com.elronor.util.ElapsedTime;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataOutputStream;
import com.elronor.util.file.FileRegistryHelper;
import com.elronor.util.http.HttpHeaderValidator;
import com.elronor.util.io.IoUtil;
import com.elronor.webservices.collaboration.ws.Webservices;
import com.elronor.xml.io.XMLWriter;
import com.fortify.annotations.FortifyValidate;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;

/**
 * Exchange Servlet
 * <p>
 * Accepts an HTTP POST and dispatches the received message to the trading
 * engine. HEAD requests answer restart queries, and GET requests serve WSDL/XSD
 * documents for web services exchanges and the service status response for
 * cXML exchanges.
 * </p>
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "SE_NO_SERIALVERSIONID",
	justification = "this class is not serializable")
public class Exchange extends HttpServlet implements HttpConstants
{
	private static final Logger logger = Logger.getLogger(Exchange.class);
	
	private static final String WSDL_NAMESPACE_URI = "http://schemas.xmlsoap.org/wsdl/";
	private static final String WSDL2_NAMESPACE_URI = "http://www.w3.org/ns/wsdl";
	private static final String XML_NAMESPACE_URI = "http://www.w3.org/2001/XMLSchema";
	private static final String SERVICE = "service";
	private static final String LOCATION = "location";
	private static final String ADDRESS = "address";
	private static final String PORT = "port";
	private static final String ENDPOINT = "endpoint";
	private static final String TYPES = "types";
	private static final String SCHEMA = "schema";
	private static final String IMPORT = "import";
	private static final String SCHEMA_LOCATION = "schemaLocation";
	private static final String WSDL_PARAM = "?wsdl=";
	private static final String WSDL2_PARAM = "?wsdl2=";
	private static final String XSD_PARAM = "?xsd=";

	private transient HttpHeaderValidator headerValidator;

	public Exchange()
	{
		this.headerValidator = new HttpHeaderValidator();
	}

	/**
	 * Initialize the servlet
	 *
	 * @exception ServletException
	 */
	@Override
	public void init() throws ServletException
	{
		super.init();
		if (logger.isDebugEnabled())
		{
			logger.debug("Initializing Exchange servlet");
		}
	}

	/**
	 * Collaboration messaging receive
	 * @param req
	 * @param rsp
	 */
	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse rsp)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("Processing HTTP " + req.getMethod() + " request from " + HttpUtil.getRemoteHost(req)
					+ ", request URL=" + getFullReqUrl(req));
		}
		if (isThrottled(req, rsp))
		{
			return;
		}

		OneOhTwoProcessingJob oneOhTwoProcessingJob = null;
		ExchangeConnection connection = null;
		HttpMessage httpMessage = null;
		boolean success = false;
		Throwable error = null;
		try
		{
			ExchangePoint exchangePoint = getExchangePointFromRequest(req);
			if (exchangePoint == null)
			{
				rsp.setStatus(404);
				return;
			}

			// easy to check and defer recoverable error
			if (!exchangePoint.isScheduledOn())
			{
				logger.warn("Exchange point schedule off; returning " + 503
						+ " (service unavailable) response to HTTP POST request from " + HttpUtil.getRemoteHost(req));
				rsp.setStatus(503);
				return;
			}

			// process restart headers if present.
			RestartPostHandler restartPostHandler =
					new RestartPostHandler(req, rsp, ((HttpServerExchangePoint) exchangePoint).getServerSettings());

			// create Http message object to pass to dispatcher
			httpMessage = new HttpMessage();
			if (!StringUtil.isNullEmptyOrBlank(req.getQueryString()))
			{
				httpMessage.setUrlSearchPart(req.getQueryString());
			}

			// create connection to push data back to caller
			String connectionId = createUniqueConnectionId();
			httpMessage.setConnectionId(connectionId);

			// create input stream and write data
			httpMessage.setData(getPost(req, restartPostHandler, exchangePoint, httpMessage));

			// Create the 102 thread for this request
			oneOhTwoProcessingJob = new OneOhTwoProcessingJob(req, rsp);
			OneOhTwoProcessingThreadPool.getInstance().start102ProcessingThread(oneOhTwoProcessingJob);

			// register connection to receive return data
			connection = new ExchangeConnection(connectionId, rsp, oneOhTwoProcessingJob);
			// Registered under the connection id set on the message, so it is in the cache before
			// the message is dispatched.
			ConnectionCache.getInstance().add(connection);

			// get message length for use in returning message
			long messageLength = httpMessage.getData().length();

			// dispatch to trading engine
			dispatchMessage(exchangePoint, httpMessage);

			// wait until the connection is released
			connection.block(messageLength);
			success = true;
			logger.debug("Exiting");
		}
		catch (InterruptedException ie)
		{
			if (logger.isInfoEnabled())
			{
				logger.info("Stopping");
			}
			error = ie;
		}
		catch (ContentRangeException e)
		{
			logger.error("Error processing HTTP POST request from " + HttpUtil.getRemoteHost(req) + "; returning "
					+ 416 + " (requested range not satisfiable) response", e);
			rsp.setStatus(416);
			rsp.addHeader("Content-Range", "bytes */" + e.getInstanceLength());
			error = e;
		}
		catch (Throwable t)
		{
			logger.error("Error processing HTTP POST request from " + HttpUtil.getRemoteHost(req) + "; returning "
					+ 500 + " (internal server error) response", t);
			rsp.setStatus(500);
			error = t;
		}
		finally
		{
			// The 102 job is stopped on every outcome, including success.
			if (oneOhTwoProcessingJob != null)
			{
				oneOhTwoProcessingJob.cease();
			}

			// if processing failed, reject or interrupt the message
			if (!success && httpMessage != null && httpMessage.getMessageRef() != null)
			{
				// The token for the message object id is held while the message is rejected or
				// interrupted and is handed back even if that fails.
				TokenManager.getInstance().getToken(String.valueOf(httpMessage.getMessageRef().getObjectId()));
				try
				{
					VirtualData data = httpMessage.getData();
					if (data != null)
					{
						data.free();
					}
					// A message that carries a restart id is interrupted rather than rejected.
					if(httpMessage.getRestartIdString() == null)
					{
					TransportMessageManager.rejectCollaborationMessage(httpMessage, 
							(error != null ? error.toString() : null));
					}
					else
					{
						TransportMessageManager.interruptCollaborationMessage(httpMessage, 
								(error != null ? error.toString() : null));
					}
				}
				finally
				{
					TokenManager.getInstance().returnToken(String.valueOf(httpMessage.getMessageRef().getObjectId()));
				}
			}
		}
		// Runs after normal completion and after every caught failure.
		ConnectionCache.getInstance().remove(connection);
	}

	/**
	 * Answer a restart query for the exchange point.
	 * @param req
	 * @param rsp
	 * @throws IOException 
	 */
	@Override
	public void doHead(HttpServletRequest req, HttpServletResponse rsp) throws IOException
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("Processing HTTP " + req.getMethod() + " request from " + HttpUtil.getRemoteHost(req)
					+ ", request URL=" + getFullReqUrl(req));
		}
		if (isThrottled(req, rsp))
		{
			return;
		}

		try
		{
			ExchangePoint exchangePoint = getExchangePointFromRequest(req);
			if (exchangePoint != null)
			{
				new RestartQueryHandler(req, rsp, ((HttpServerExchangePoint) exchangePoint).getServerSettings())
						.handle();
			}
			else
			{
				rsp.setStatus(404);
			}
			if (logger.isDebugEnabled())
			{
				logger.debug("Exiting");
			}
		}
		catch (Exception e)
		{
			rsp.setStatus(500);
			logger.error("Unexpected exception processing HTTP HEAD request from " + HttpUtil.getRemoteHost(req)
					+ "; returning " + 500 + " (internal server error) response", e);
		}
	}

	/**
	 * Serve WSDL/XSD documents or the cXML service status response.
	 * @param req
	 * @param rsp
	 * @throws IOException 
	 */
	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse rsp) throws IOException
	{
		// Retrieve the exchangePoint from the path and get associated BusinessProtocol type.
		// Make a determination of whether GET should be allowed for the particular protocol and then
		// branch to a method that will handle the GET (currently it's wsdl for webservices and
		// serviceStatusResponse for cxml) and disallow all other gets.
		ExchangePoint ep = getExchangePointFromRequest(req);
		if (!allowGet(ep))
		{
			disallowedMethodResponse(req, rsp);
			return;
		}

		BusinessProtocol bp = BusinessProtocol.getInstance(ep);
		// Lowercased so the "wsdl=", "wsdl2=" and "xsd=" prefix tests ignore case.
		String query = req.getQueryString() == null ? null : req.getQueryString().toLowerCase();

		// The bare "wsdl"/"wsdl2" queries are tested before the path forms; any GET on a cXML
		// exchange returns the status response whatever its query.
		if (isWsdlGet(bp, query))
		{
			handleWsdlQuery(ep, req, rsp);
		}
		else if (isWsdlPathGet(bp, query))
		{
			handleWsdlPathQuery(ep, req, rsp);
		}
		else if (isXsdPathGet(bp, query))
		{
			handleXsdPathQuery(ep, req, rsp);
		}
		else if (isCxmlGet(bp))
		{
			handleCxmlGet(req, rsp);
		}
		else
		{
			disallowedMethodResponse(req, rsp);
		}
	}

	/**
	 * Determine if GET will be allowed for a particular businessProtocol.
	 * @param ep
	 * @return whether GET should be allowed.
	 */
	private boolean allowGet(ExchangePoint ep)
	{
		// Also false for a null exchange point, so an unknown path gets the vague 500 response
		// instead of 404.
		if (!(ep instanceof HttpServerExchangePoint))
		{
			return false;
		}
		BusinessProtocol bp = BusinessProtocol.getInstance(ep);
		return (isWebServices(bp) || isCxml(bp));
	}

	/**
	 * Determine if the request is a wsdl request.
	 * @param bp
	 * @param query
	 * @return whether this is a wsdl request.
	 */
	private boolean isWsdlGet(BusinessProtocol bp, String query)
	{
		return (isWebServices(bp) && !StringUtil.isNullEmptyOrBlank(query))
				&& ("wsdl".equalsIgnoreCase(query) || "wsdl2".equalsIgnoreCase(query));
	}

	/**
	 * Determine if the request is a wsdl/wsdl2 with a path.
	 * @param bp
	 * @param query
	 * @return whether request is for wsdl with a path.
	 */
	private boolean isWsdlPathGet(BusinessProtocol bp, String query)
	{
		return (isWebServices(bp) && !StringUtil.isNullEmptyOrBlank(query))
				&& (query.startsWith("wsdl=") || query.startsWith("wsdl2="));
	}

	/**
	 * Determine if the request is for an xsd given a path.
	 * @param bp
	 * @param query
	 * @return whether request is for xsd with a path.
	 */
	private boolean isXsdPathGet(BusinessProtocol bp, String query)
	{
		return (isWebServices(bp) && !StringUtil.isNullEmptyOrBlank(query)) && query.startsWith("xsd=");
	}

	/**
	 * Determine if the request is cxml.
	 * @param bp
	 * @return whether request is cxml.
	 */
	private boolean isCxmlGet(BusinessProtocol bp)
	{
		return isCxml(bp);
	}

	/**
	 * Determine if the request concerns a cxml business protocol.
	 * @param bp
	 * @return whether request is for cxml.
	 */
	private boolean isCxml(BusinessProtocol bp)
	{
		return ("cXML".equalsIgnoreCase(bp.getType()));
	}

	/**
	 * Determine if the request concerns a webservices business protocol.
	 * @param bp
	 * @return whether request is for webservices.
	 */
	private boolean isWebServices(BusinessProtocol bp)
	{
		return ("webservices".equalsIgnoreCase(bp.getType()));
	}

	@Override
	public void doPut(HttpServletRequest req, HttpServletResponse rsp) throws IOException
	{
		disallowedMethodResponse(req, rsp);
	}

	@Override
	public void doDelete(HttpServletRequest req, HttpServletResponse rsp) throws IOException
	{
		disallowedMethodResponse(req, rsp);
	}

	@Override
	public void doTrace(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		// TRACE is always refused
		logger.warn("trace request from " + HttpUtil.getRemoteHost(req) + " disallowed");
		// Unlike the other refused methods, TRACE gets a real 405 through sendError.
		resp.sendError(405);
	}

	/**
	 * Only POST and HEAD consult the throttle; it is checked before the exchange point is looked
	 * up.
	 */
	private boolean isThrottled(HttpServletRequest req, HttpServletResponse rsp)
	{
		if (SystemThrottle.getInstance().isSystemMaxed())
		{
			logger.warn("System capacity exceeded; returning " + 503
					+ " (service unavailable) response to HTTP " + req.getMethod() + " request from "
					+ HttpUtil.getRemoteHost(req));
			rsp.setStatus(503);
			return true;
		}
		return false;
	}

	/*************************************/
	/*
	 * WSDL processing methods
	 */
	/*************************************/
	private void handleWsdlQuery(ExchangePoint ep, HttpServletRequest req, HttpServletResponse rsp)
	{
		// isWsdlGet only lets "wsdl" and "wsdl2" through, so false here means WSDL 2.0.
		boolean isWsdl = ("wsdl".equalsIgnoreCase(req.getQueryString()));
		// get the wsdl file from the businessProtocol

		Webservices bp = (Webservices) BusinessProtocol.getInstance(ep);
		String wsdlFileName = (isWsdl ? bp.getWsdlFile() : bp.getWsdl2File());
		if (StringUtil.isNullEmptyOrBlank(wsdlFileName))
		{
			notFoundResponse(req, rsp);
			return;
		}
		File wsdlDir = FileRegistryHelper.getInstance().getWsdlDir(false);
		File wsdlFile = new File(wsdlDir, wsdlFileName);
		if ((wsdlFile.exists()) && (wsdlFile.isFile()))
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Serving " + wsdlFile + " to " + HttpUtil.getRemoteHost(req));
			}
			Document document = DocumentUtils.loadDocument(wsdlFile);
			Element rootElement = document.getRootElement();
			// if the wsdl already has defined policies we cannot do our task.
			if (SecurityPolicyBuilder.containsAnyPolicy(document))
			{
				policyFoundResponse(req, rsp, wsdlFile);
				return;
			}
			boolean requireSigned = false;
			boolean requireEncrypted = false;
			boolean requireUsernameToken = false;
			// construct security policy defs based on whether signature or usernameToken needed.
			if (!ep.isIntegration() && ep.getOwningParty() != null)
			{
				MessageValidationConfig mvc =
						MessageValidationConfig.create(ep.getOwningParty().getId().toString());
				requireSigned = mvc.doSigningCheck();
				requireEncrypted = mvc.doEncryptionCheck();
				requireUsernameToken = mvc.doUsernameTokenCheck();
			}
			SecurityPolicyBuilder spb =
					SecurityPolicyBuilder.getInstance(isWsdl ? 1 : 2);
			// Namespaces are added before the policy definitions that use them.
			spb.addNamespaces(document, requireSigned || requireEncrypted || requireUsernameToken);
			spb.addSecurityPolicy(document, requireSigned, requireEncrypted, requireUsernameToken);
			Namespace wsdlNamespace =
					rootElement.getNamespaceForURI(isWsdl?WSDL_NAMESPACE_URI:WSDL2_NAMESPACE_URI);
			if (wsdlNamespace == null)
			{
				wsdlNamespaceNotFoundResponse(req, rsp, wsdlFile);
				return;
			}
			// for each location/schemaLocation in the import, types/schema found, translate it to a url
			// pointing to this exchange.
			String remoteUrl = ep.getRemoteUrl();
			// A null parent path leaves import locations as written, since this WSDL is read from
			// the root of the wsdl directory.
			transformAllImportsToURLs(rootElement, wsdlNamespace, remoteUrl, null, isWsdl);

			// get the service element
			Element serviceElement = rootElement.element(new QName(SERVICE, wsdlNamespace));
			if (serviceElement == null)
			{
				serviceElementNotFoundResponse(req, rsp, wsdlFile);
				return;
			}
			// in the service element there are links to the policies if necessary
			if (requireSigned || requireEncrypted || requireUsernameToken)
			{
				spb.addSecurityPolicyReference(serviceElement, wsdlNamespace);
			}
			if (isWsdl) // wsdl 1.1
			{
				// get child info for service element
				List portElements = serviceElement.elements(new QName(PORT, wsdlNamespace));
				// Every port child that has an address element is pointed at this exchange's
				// remote URL.
				for (Object o : portElements)
				{
					Element portElement = (Element) o;
					// get the soapAddress element under the port and change the
					// location attribute to point to this exchange.
					Element addressElement = portElement.element(ADDRESS);
					if (addressElement != null)
					{
						addressElement.addAttribute(LOCATION, remoteUrl);
					}
				}
			}
			else //wsdl2.0 
			{
				List endpointElements = serviceElement.elements(new QName(ENDPOINT, wsdlNamespace));
				for (Object o : endpointElements)
				{
					Element endpointElement = (Element) o;
					// In WSDL 2.0 the endpoint carries the address as an attribute, so it is set
					// on each endpoint directly.
					endpointElement.addAttribute(ADDRESS, remoteUrl);
				}
			}
			try
			{
				writeResponse(document, rsp);
			}
			catch (IOException e)
			{
				logger.error("Unable to serve " + wsdlFile + " to " + HttpUtil.getRemoteHost(req), e);
			}
			return;
		}
		notFoundResponse(req, rsp);
	}

	/**
	 * Handle request for wsdl path.
	 * @param ep
	 * @param req
	 * @param rsp
	 */
	private void handleWsdlPathQuery(ExchangePoint ep, HttpServletRequest req, HttpServletResponse rsp)
	{
		// The lowercased copy is used only to pick the form; the path itself is cut from the
		// original query string, so its case is kept.
		boolean isWsdl = req.getQueryString().toLowerCase().startsWith("wsdl=");		
		// The query string has no leading '?', so one is taken off the parameter length, e.g.
		// "?wsdl=" is 6 long and "wsdl=a/b.wsdl" yields "a/b.wsdl"; "?wsdl2=" gives 6 and strips
		// "wsdl2=".
		String wsdlFilePath = req.getQueryString().substring((isWsdl?WSDL_PARAM.length():WSDL2_PARAM.length())-1);
		// only handle the request if its pointing to a .wsdl file, not html or jsp or exe !
		if (!wsdlFilePath.toLowerCase().endsWith(".wsdl"))
		{
			notFoundResponse(req, rsp);
			return;
		}
		File wsdlFile = new File(FileRegistryHelper.getInstance()
				.getWsdlDir(false).getPath()
				+ File.separator
				+ wsdlFilePath);
		if ((wsdlFile.exists()) && (wsdlFile.isFile()))
		{
			try
			{
				// only serve files located inside the wsdl directory
				if (!wsdlFile.getCanonicalPath().startsWith(
						FileRegistryHelper.getInstance().getWsdlDir(false).getCanonicalPath() + File.separator))
				{
					notFoundResponse(req, rsp);
					return;
				}
			}
			catch (IOException e)
			{
				logger.warn("Error while handling query for wsdl document", e);
				notFoundResponse(req, rsp);
				return;
			}
			Document document = DocumentUtils.loadDocument(wsdlFile);
			Element rootElement = document.getRootElement();
			Namespace wsdlNamespace = rootElement.getNamespaceForURI(isWsdl ? WSDL_NAMESPACE_URI:WSDL2_NAMESPACE_URI);
			if (wsdlNamespace == null)
			{
				wsdlNamespaceNotFoundResponse(req, rsp, wsdlFile);
				return;
			}
			// for each location/schemaLocation in the import, types/schema found,
			// translate it to a url pointing to this exchange.
			transformAllImportsToURLs(rootElement, wsdlNamespace, ep.getRemoteUrl(), wsdlFilePath, isWsdl);
			try
			{
				writeResponse(document, rsp);
			}
			catch (IOException e)
			{
				logger.error("Unable to serve file to " + HttpUtil.getRemoteHost(req), e);
			}
			return;
		}
		notFoundResponse(req, rsp);
	}

	/**
	 * Serves as a proxy between the http request and a referenced schema
	 * (.xsd)
	 */
	private void handleXsdPathQuery(ExchangePoint ep, HttpServletRequest req, HttpServletResponse rsp)
	{
		// "?xsd=" is 5 long, so 4 characters are cut, e.g. "xsd=types/a.xsd" yields "types/a.xsd".
		String xsdFilePath = req.getQueryString().substring(XSD_PARAM.length() - 1);
		// only handle the request if its pointing to a .xsd, not html or jsp or exe
		// !
		if (!xsdFilePath.toLowerCase().endsWith(".xsd"))
		{
			notFoundResponse(req, rsp);
			return;
		}

		File xsdFile = new File(FileRegistryHelper.getInstance().getWsdlDir(false).getPath() + File.separator
				+ xsdFilePath);
		if ((xsdFile.exists()) && (xsdFile.isFile()))
		{
			try
			{
				// only serve files located inside the wsdl directory
				if (!xsdFile.getCanonicalPath().startsWith(
						FileRegistryHelper.getInstance().getWsdlDir(false).getCanonicalPath() + File.separator))
				{
					notFoundResponse(req, rsp);
					return;
				}
			}
			catch (IOException e)
			{
				logger.warn("Error while handling query for xsd document", e);
				notFoundResponse(req, rsp);
				return;
			}
			Document document = DocumentUtils.loadDocument(xsdFile);
			Element rootElement = document.getRootElement();
			Namespace xsdNamespace = rootElement.getNamespaceForURI(XML_NAMESPACE_URI);
			if (xsdNamespace == null)
			{
				wsdlNamespaceNotFoundResponse(req, rsp, xsdFile);
				return;
			}
			// for each location/schemaLocation in the import, types/schema found,
			// translate it to a url pointing to this exchange.
			transformSchemaImportsToURL(rootElement, ep.getRemoteUrl(), xsdFilePath);
			try
			{
				writeResponse(document, rsp);
			}
			catch (IOException e)
			{
				logger.error("Unable to serve file to " + HttpUtil.getRemoteHost(req), e);
			}
			return;
		}
		notFoundResponse(req, rsp);
	}

	/**
	 * Transforms the wsdl to ensure wsdl and xsd references point to the
	 * exchange.
	 */
	private void transformAllImportsToURLs(Element rootElement,
			Namespace namespace, String remoteUrl, String parentPath, boolean isWsdl1)
	{
		// modify the imports
		List wsdlImports = rootElement.elements(IMPORT);
		for (Object object : wsdlImports)
		{
			Element wsdImport = (Element) object;
			Attribute locationAttribute = wsdImport.attribute(LOCATION);
			String wsdlLocation = locationAttribute != null ? locationAttribute.getValue() : null;
			// replace wsdl location unless its already pointing to exchange
			if (wsdlLocation != null && !wsdlLocation.contains("://") && !wsdlLocation.contains(WSDL_PARAM))
			{
				wsdImport.addAttribute(LOCATION, remoteUrl + (isWsdl1 ? WSDL_PARAM : WSDL2_PARAM)
						+ buildRelativePath(parentPath, wsdlLocation));
			}
		}

		// modify the types of the wsdl (schemas)
		Element typesElement = rootElement.element(new QName(TYPES, namespace));
		// A document without a types element has no embedded schemas to rewrite.
		if (typesElement == null)
		{
			return;
		}
		List schemaElements = typesElement.elements(SCHEMA);
		for (Object object : schemaElements)
		{
			Element schemaElem = (Element) object;
			transformSchemaImportsToURL(schemaElem, remoteUrl, parentPath);
		}
	}

	/**
	 * @param schemaElem
	 * @param remoteUrl
	 * @param parentPath
	 */
	private void transformSchemaImportsToURL(Element schemaElem, String remoteUrl, String parentPath)
	{
		// change all import entries
		List importSchemaElements = schemaElem.elements(IMPORT);
		for (Object object : importSchemaElements)
		{
			Element importSchemaElem = (Element) object;
			Attribute locationAttribute = importSchemaElem.attribute(SCHEMA_LOCATION);
			String locationPath = locationAttribute != null ? locationAttribute.getValue() : null;

			// leave if null, is a valid url or is already modified to point to us
			if ((locationPath == null) || (locationPath.contains("://")) || (locationPath.contains(XSD_PARAM)))
			{
				continue;
			}
			// For example, parent "dir/a.xsd" and location "c.xsd" give
			// "<remoteUrl>?xsd=dir/c.xsd".
			importSchemaElem.addAttribute(SCHEMA_LOCATION, remoteUrl + XSD_PARAM
					+ buildRelativePath(parentPath, locationPath));
		}
	}

	/**
	 * @param parentPath
	 * @param localPath
	 * @return the built path
	 */
	private String buildRelativePath(String parentPath, String localPath)
	{
		if (parentPath == null)
		{
			return localPath;
		}
		// '/' is tried before '\\', and the separator itself is kept, so "dir/sub/a.wsdl" with
		// "b.xsd" gives "dir/sub/b.xsd"; a parent with no separator leaves the location as is.
		if (parentPath.lastIndexOf('/') != -1)
		{
			return parentPath.substring(0, parentPath.lastIndexOf('/') + 1)
					+ localPath;
		}
		else if (parentPath.lastIndexOf('\\') != -1)
		{
			return parentPath.substring(0, parentPath.lastIndexOf('\\') + 1)
					+ localPath;
			
		}
		return localPath;
	}
	/*************************************/
	/*
	 * CXML processing methods
	 */
	/*************************************/
	private void handleCxmlGet(HttpServletRequest req, HttpServletResponse rsp)
	{
		try
		{
			writeResponse(new ServiceStatusResponse().get(), rsp);
		}
		catch (IOException e)
		{
			logger.error("Unable to serve cXML Service Status Response to " + HttpUtil.getRemoteHost(req), e);
		}
	}
	/*************************************/
	/*
	 * Common GET processing utility methods
	 */
	/*************************************/
	/**
	 * @param doc
	 * @param rsp
	 * @throws IOException
	 */
	private void writeResponse(final Document doc, HttpServletResponse rsp) throws IOException
	{
		PrintWriter pw = null;
		try
		{
			// Status and content type are set before the writer is obtained; the writer is only
			// flushed, not closed.
			rsp.setStatus(200);
			rsp.setHeader("Content-Type", "text/xml");
			pw = rsp.getWriter();
			new XMLWriter(pw, OutputFormat.createPrettyPrint()).write(doc);
		}
		finally
		{
			if (pw != null)
			{
				pw.flush();
			}
		}
	}

	private void disallowedMethodResponse(HttpServletRequest req, HttpServletResponse rsp)
	{
		// Refused methods get a deliberately vague 500 rather than 405.
		int rspCode = 500;
		rsp.setStatus(rspCode);
		logger.warn("Disallowed HTTP request \"" + req.getMethod() + "\" received from " + HttpUtil.getRemoteHost(req)
				+ ", request URL=" + getFullReqUrl(req) + "; returning intentionally vague " + rspCode
				+ " (internal server error) response");
	}

	private void notFoundResponse(HttpServletRequest req, HttpServletResponse rsp)
	{
		int rspCode = 404;
		rsp.setStatus(rspCode);
		logger.warn("HTTP request \"" + req.getMethod() + "\" received from " + HttpUtil.getRemoteHost(req)
				+ ", request URL=" + getFullReqUrl(req) + "; returning " + rspCode + " (not found) response");
	}

	private void policyFoundResponse(HttpServletRequest req, HttpServletResponse rsp, File wsdlFile)
	{
		int rspCode = 500;
		rsp.setStatus(rspCode);
		logger.warn("WSDL template from " + wsdlFile + " for HTTP request \"" + req.getMethod() + "\" received from "
				+ HttpUtil.getRemoteHost(req) + ", request URL=" + getFullReqUrl(req)
				+ " already contains one or more policies; returning " + rspCode + " (internal server error) response");
	}

	private void wsdlNamespaceNotFoundResponse(HttpServletRequest req, HttpServletResponse rsp, File wsdlFile)
	{
		int rspCode = 500;
		rsp.setStatus(rspCode);
		logger.warn("WSDL template from " + wsdlFile + " for HTTP request \"" + req.getMethod() + "\" received from "
				+ HttpUtil.getRemoteHost(req) + ", request URL=" + getFullReqUrl(req)
				+ " does not contain expected WSDL namespace definition; returning " + rspCode
				+ " (internal server error) response");
	}

	private void serviceElementNotFoundResponse(HttpServletRequest req, HttpServletResponse rsp, File wsdlFile)
	{
		int rspCode = 500;
		rsp.setStatus(rspCode);
		logger.warn("WSDL template from " + wsdlFile + " for HTTP request \"" + req.getMethod() + "\" received from "
				+ HttpUtil.getRemoteHost(req) + ", request URL=" + getFullReqUrl(req)
				+ " does not contain expected WSDL service element; returning " + rspCode
				+ " (internal server error) response");
	}
	
	/**
	 * Dispatch message with Trading Engine.
	 * @param exchangePoint The exchangePoint
	 * @param httpMessage The HTTP message.
	 * @throws MessageDispatchException if there is a problem queueing the message.
	 */
	private void dispatchMessage(ExchangePoint exchangePoint, HttpMessage httpMessage) 
	throws MessageDispatchException
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("Exchange.dispatchMessage: Dispatching message to trading engine");
		}

		MessageDispatcher.getInstance().dispatch(exchangePoint, httpMessage);
	}

	/**
	 * Read the HTTP data of the request.
	 * @param req
	 * @param restartPostHandler
	 * @param exchangePoint
	 * @param httpMessage
	 * @return The HTTP data
	 * @throws IOException if there's a problem with the stream.
	 */
	private VirtualData getPost(HttpServletRequest req, RestartPostHandler restartPostHandler,
			ExchangePoint exchangePoint, HttpMessage httpMessage)
			throws IOException
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("Exchange.getPost: Entered");
		}

      // Sampled before handle() runs, so it tells whether the restart file was already on disk
      // before this request.
      boolean fileExisted = restartPostHandler.restartFile != null && restartPostHandler.restartFile.exists();
		restartPostHandler.handle();
		String direction = (exchangePoint.isIntegration() ? "Outbound" : "Inbound");
		String consumptionURL = exchangePoint.getUrl();
		String restartId = restartPostHandler.restartFile != null ? restartPostHandler.restartFile.getName() : null;
      boolean searchMessage = false;
		HashMap<String, String> attributes = new HashMap<String, String>();
		HashMap<String, String> searchParameters = new HashMap<String, String>();
		attributes.put("ConsumptionUrl", consumptionURL);
		// A restart id is only recorded when the post is restartable and a restart file exists;
		// otherwise the message gets no RestartId attribute.
		if (restartPostHandler.isRestartable() && restartId != null)
		{
         // only on restarts do we attempt to create message with restart id.
			attributes.put("RestartId", restartId);
			searchParameters.put("consumptionUrl", consumptionURL);
			searchParameters.put("restartId", restartId);
			httpMessage.setRestartIdString(restartId);
         // look for an existing message if this restart file was seen before
         if (fileExisted || !restartPostHandler.isNewRestartFile())
	      {
            searchMessage = true;
	      }
		}

      // Searching by consumption URL and restart id lets a resumed upload reuse the message
      // created by an earlier attempt; a first attempt always creates a new one.
      if (searchMessage)
      {
		   TransportMessageManager.searchOrCreateCollaborationMessage(
                httpMessage, direction, exchangePoint, attributes, searchParameters);
      }
      else
      {
         TransportMessageManager.createCollaborationMessage(
                 httpMessage, direction, exchangePoint, attributes);
      }
		
		// for sequences we need to add the sequence metadata to the message
		if (exchangePoint.isSequenced())
		{
			Message msg = httpMessage.getMessageRef().find(PersistenceUtil.currentEntityManager());
			// The sequence number is assigned only once per message, so a resumed upload keeps the
			// number it got first.
			if (!MessageHelper.hasMessageSequenceNumber(msg))
			{
				// For example, url "inbox" and object id 42 give the sequence id "inbox-42".
				String seqId = exchangePoint.getUrl() + "-" + exchangePoint.getObjectId();
				long seqNum = SequenceCoordinator.getInstance()
						.getNextSequenceNumber(seqId, msg.getIdentity().getObjectId());
				// need to set the metadata in a transaction
				PersistenceUtil.currentEntityManager().getTransaction().begin();
				msg.setMetadata("SequenceId", seqId);
				msg.setMetadata("SequenceNumber", Long.toString(seqNum));
				msg.setMetadata("SequenceTimeout",
						Integer.toString((int)exchangePoint.getSequenceTimeout().toSeconds()));
				PersistenceUtil.currentEntityManager().getTransaction().commit();
			}
		}

		
		VirtualData postData;
		if (restartPostHandler.isRestartable())
		{
			// write headers only for a new restart file, then append the body
			OutputStream os = restartPostHandler.getBufferedOutputStream();
			// A resumed restart file already holds the headers, so only the body is appended to
			// it.
			if (restartPostHandler.isNewRestartFile())
			{
				rewriteHeaders(req, os);
			}
			try
			{
				writeBodyToStream(req, os, restartPostHandler.getContentRange());
				postData = restartPostHandler.makeReady();
			}
			catch (IOException e)
			{
				IoUtil.close(os);
				throw e;
			}
		}		
		else
		{
			// stream headers and data to form data set
			postData = new VirtualData();
			OutputStream os = new VirtualDataOutputStream(postData);
			try
			{
				rewriteHeaders(req, os);
				writeBodyToStream(req, os, restartPostHandler.getContentRange());
				IoUtil.close(os);
			}
			catch (IOException e)
			{
				IoUtil.close(os);
				postData.free();
				throw e;
			}
		}

		// Rewinds the data so readers start at the rewritten request line, not where writing
		// stopped.
		postData.setReadPosMarker(0L);
		TransportMessageManager.setCollaborationMessageData(httpMessage, postData);
		if (logger.isDebugEnabled())
		{
			logger.debug("Exchange.getPost: Exiting");
		}
		return postData;
	}

	private void writeLnEncoded(OutputStream os, String line) throws IOException
	{
		// Each line ends in CRLF before it is encoded.
		os.write(StringUtil.encode(line + "\r\n"));
	}

	/**
	 * Populate each item from incoming request into the output data set
	 *
	 * @param req
	 *            HttpServletRequest
	 * @param os
	 *            OutputStream
	 * @exception IOException
	 */
	private void rewriteHeaders(HttpServletRequest req, OutputStream os) throws IOException
	{
		// The request line always says POST, and the query string is kept.
		String line = "POST " + getFullReqUrl(req) + " " + req.getProtocol();

		if (logger.isDebugEnabled())
		{
			logger.debug("Exchange.rewriteHeaders: Request=" + line);
		}

		writeLnEncoded(os, line);

		String headerName;
		String filteredHeaderName;
		Enumeration e = null;
		e = req.getHeaderNames();
		while (e.hasMoreElements())
		{
			headerName = (String) e.nextElement();
			// Content-Encoding is dropped from the stored headers.
			if (shouldIgnoreHeader(headerName))
			{
				continue;
			}
			filteredHeaderName = this.headerValidator.validateHeaderName(headerName);
			// The value is looked up by the validated name; a header with no value is written as
			// "name: ".
			line = filteredHeaderName + ": " + getHeaderValue(req, filteredHeaderName);

			if (logger.isDebugEnabled())
			{
				logger.debug("Exchange.rewriteHeaders: Header=" + line);
			}

			writeLnEncoded(os, line);
		}

		// the LnCrLf distinguishes bw the HTTP request headers and message body
		os.write(CRLF_ENCODED);
	}

	/**
	 * Builds the full request URL including the query string, if any.
	 * 
	 * @param req HttpServletRequest
	 * @return the full request URL
	 */
	@FortifyValidate("return")
	private String getFullReqUrl(HttpServletRequest req)
	{
		// "?" and the query are appended only when the query string is not blank.
		return (StringUtil.isNullEmptyOrBlank(req.getQueryString()) ? req.getRequestURL().toString() : req.getRequestURL()
				.toString()
				+ "?" + req.getQueryString());
	}

	/**
	 * Returns the validated header value for the given header name, or an
	 * empty string if there is none.
	 * 
	 * @param req
	 *            HttpServletRequest
	 * @param headerName
	 *            String
	 * @return String
	 */
	private synchronized String getHeaderValue(HttpServletRequest req, String headerName)
	{
		String headerValue = this.headerValidator.getHeaderValue(req, headerName);
		// A missing value becomes an empty string so the header line can still be written.
		if (headerValue == null)
		{
			//avoid NPE
			return "";
		}
		return headerValue;
	}

	/**
	 * Populate each item' data from incoming request into the output data set.
	 *
	 * @param req HttpServletRequest
	 * @param outputStream OutputStream
	 * @throws java.io.IOException if an exception occurs while streaming to the
	 * output stream.
	 */
	private void writeBodyToStream(HttpServletRequest req, OutputStream outputStream, ContentRange contentRange)
			throws IOException
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("Exchange.writeBodyToStream: Reading HTTP body from socket...");
		}

		ElapsedTime elapsedTime;
		long totalBytes;
		byte[] buf;
		int bytesRead;

		elapsedTime = new ElapsedTime();
		totalBytes = 0;
		// Copies the body in 40960-byte chunks.
		buf = new byte[40960];
		ServletInputStream inputStream = req.getInputStream();
		if (inputStream == null)
		{
			throw new IOException("Jetty returned null InputStream");
		}
		try
		{
			while ((bytesRead = inputStream.read(buf)) != -1)
			{
				outputStream.write(buf, 0, bytesRead);
				// Counted as a long so bodies over 2 GB do not overflow.
				totalBytes += (long) bytesRead;
			}
		}
		finally
		{
			// Both streams are closed even if reading or writing fails.
			IoUtil.close(inputStream);
			IoUtil.close(outputStream);
		}
		// Payloads of 0x7fffffff bytes (2^31 - 1) or more are logged at info level even when debug
		// is off.
		if ((totalBytes >= Integer.MAX_VALUE) || logger.isDebugEnabled())
		{
			String adjective = (totalBytes >= Integer.MAX_VALUE ? " >= 2 GB " : " ");
			if (logger.isInfoEnabled())
			{
				logger.info("Received" + adjective + "HTTP payload from " + HttpUtil.getRemoteHost(req) + ": size="
						+ (new ByteFormat()).format2(totalBytes) + ", elapsed time=" + elapsedTime);
			}
		}
		// Checked only after both streams are closed and the whole body has been read.
		assertBodySuccessfullyReceived(contentRange, totalBytes);
	}

	/**
	 * Ensure that:
	 * <ol>
	 * <li>All bytes specified in the Content-Range header have been received</li>
	 * </ol>
	 * 
	 * @param contentRange The Content-Range of the request.
	 * @param bytesWritten The total number of bytes received from the client.
	 * @throws java.io.IOException if all the bytes for the specified
	 *             Content-Range were not received.
	 */
	private void assertBodySuccessfullyReceived(ContentRange contentRange, long bytesWritten) throws IOException
	{
		if (contentRange.isPresent())
		{
			// The byte count must match the range exactly; a short or long body both fail.
			if (bytesWritten != contentRange.getBodyLength())
			{
				throw new IOException("Read " + bytesWritten + " bytes in body of HTTP POST request, but should have "
						+ "read " + contentRange.getBodyLength() + " bytes according to " + "Content-Range"
						+ " header: " + contentRange);
			}
		}
	}

	/**
	 * Get whether we should ignore a particular HTTP header.
	 * 
	 * @param headerName
	 *            The header name.
	 * @return whether to ignore a particular HTTP header
	 */
	private boolean shouldIgnoreHeader(String headerName)
	{
		String logMsg = null;
		if (headerName.equalsIgnoreCase("Content-Encoding"))
		{
			logMsg = "Exchange servlet ignoring header: " + headerName;
		}
		if (logMsg != null && logger.isDebugEnabled())
		{
			logger.debug(logMsg);
		}
		return (logMsg != null);
	}

	/**
	 * Get the identity of an incoming request.
	 * 
	 * @return The identity.
	 */
	private static String createUniqueConnectionId()
	{
		// A new UUID for each request, used as the key for the connection in the cache.
		return ConnectionUtil.getUUID();
	}

	/**
	 * Get the exchange point that corresponds to an HTTP request, based on the
	 * path of the request.
	 * 
	 * @param req
	 *            The HTTP request.
	 * @return The exchange point.
	 */
	private ExchangePoint getExchangePointFromRequest(HttpServletRequest req)
	{
		String path = getCleanPath(req.getPathInfo());
		int port = req.getLocalPort();
		ExchangePoint ep = null;
		// HTTPS and HTTP exchange points are looked up separately, keyed on the local port and the
		// cleaned path.
		if (req.isSecure())
		{
			ep = HttpsServerExchangePoint.get(port, path);
		}
		else
		{
			ep = HttpServerExchangePoint.get(port, path);
		}
		if (ep == null)
		{
			logger.warn("Bad path \"" + path + "\" in HTTP " + req.getMethod() + " request from "
					+ HttpUtil.getRemoteHost(req)
					+ "; Suggestions: 1. Make sure you have defined the paths correctly for your "
					+ "inbound HTTP delivery exchanges. "
					+ "2. Make sure your partner is specifying the correct url, e.g. http://myserver:4080/exchange/mypath");
		}
		else if (!ep.isEnabled())
		{
			logger.warn("Disabled exchange found for path \"" + path + "\" in HTTP " + req.getMethod() + " request from "
					+ HttpUtil.getRemoteHost(req) + ".");
			// A disabled exchange point is treated as not found; POST and HEAD then answer 404.
			ep = null;
		}
		return ep;
	}

	// strips a leading "/exchange/" or "/" from the path info
	private String getCleanPath(String pathInfo)
	{
		String serverId = pathInfo;
		if (StringUtil.isNullEmptyOrBlank(serverId))
		{
			// A null or blank path info maps to the empty path.
			return "";
		}
		// The prefix test ignores case and only one leading part is removed, e.g. "/Exchange/a/b"
		// gives "a/b" and "/a/b" also gives "a/b".
		if (serverId.toLowerCase().startsWith("/exchange/")
				&& (serverId.length() >= "/exchange/".length()))
		{
			serverId = serverId.substring("/exchange/".length());
		}
		else if (serverId.startsWith("/"))
		{
			serverId = serverId.substring(1);
		}
		if (logger.isDebugEnabled())
		{
			logger.debug("Exchange.getCleanPath(): Last component of path from HTTP request: " + serverId);
		}
		return serverId;
	}
}
