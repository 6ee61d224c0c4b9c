package com.dalrolia.b2bi.mapproxy.servlet;

import com.dalrolia.b2bi.mapproxy.MapProxyUtil;
import com.dalrolia.b2bi.mapproxy.deployment.Deployer;
import com.dalrolia.integrator.share.EncryptionUtils;
import com.dalrolia.transport.TransportConstants;
import com.dalrolia.util.StringUtil;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.common.security.ProviderRegistry;
import com.elronor.common.security.UserAuthority;
import com.elronor.common.security.exception.AuthenticationException;
import com.elronor.common.security.exception.ConfigurationException;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.packager.mime.FormDataField;
import com.elronor.packager.mime.MimeContent;
import com.elronor.packager.mime.MimeMultipartFormData;
import com.elronor.packager.mime.StreamingMimeMessage;
import com.elronor.packager.mime.content.DocumentContent;
import com.elronor.util.GUIDGenerator;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.util.VirtualDataOutputStream;
import com.elronor.util.file.FileUtil;
import com.elronor.util.io.IoUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ImportExportServer extends HttpServlet {
	private static final Logger logger = Logger.getLogger(ImportExportServer.class);
	private static final String UserParameter = "user";
	private static final String PassportUserParameter = "passportUser";
	private static final String PasswordParameter = "password";
	private static final String PassportPasswordParameter = "passportPassword";
	private static final String DomainParameter = "domain";
	private static final String PassportDomainParameter = "passportDomain";
	private static final String UserNotAuthorized = "User not authorized";
	private static final String MapProxyBusy = "Map Proxy is busy, try again later.";
	private static final int ALL_PERMISSIONS = 2;
	private static final int VIEW_PERMISSIONS = 1;
	private Map<String, byte[]> logins = Collections.synchronizedMap(new HashMap<String, byte[]>());


	/**
	 * Handle GET
	 * 
	 * @param request
	 *            HTTP request
	 * @param response
	 *            HTTP response
	 * @throws ServletException
	 *             if thrown by called methods
	 * @throws IOException
	 *             if thrown by called methods
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		if(!MessagingProfilesApi.areMessagingProfilesEnabled()) {
			logger.error("Received unsupported request: " + getLogInfo(request));
			response.sendError(
					HttpServletResponse.SC_UNAUTHORIZED,
					"B2Bi is not supported");
			return;
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("Received request: " + getLogInfo(request));
		}

		String path = request.getPathInfo();

		List<String> results;
		Map<String, String> parameters = getParameters(request);
		String user = getUser(parameters);
		String password = getPassword(parameters);
		String domain = getDomain(parameters);
		String[] errorMsg = new String[1];
		errorMsg[0] = UserNotAuthorized;

		if(!isAuthorized(user, password, domain, path, parameters, errorMsg)) {
			logger.error(errorMsg[0]);
			response.sendError(
					HttpServletResponse.SC_UNAUTHORIZED,
					errorMsg[0]);
			logout(user);
			return;
		}

		if ("/listContainers".equals(path)) {
			results = Deployer.getInstance().listContainers(user, parameters);
		} else if ("/containerDetails".equals(path)) {
			if (!checkRequiredParameter(parameters, "containerId", request, response)) {
				logout(user);
				return;
			}
			results = Deployer.getInstance().listContainerDetails(user, parameters);

		} else if ("/listMapstages".equals(path)) {
			results = Deployer.getInstance().listMapStages(user, parameters);
		} else if ("/remove".equals(path)) {
			if (!checkRequiredParameter(parameters, "containerId", request, response)) {
				logout(user);
				return;
			}
			if (!takeDeploymentMutex(user, response)) {
				return;
			}
			try {
				results = Deployer.getInstance().removeContainer(user, parameters); 
			}
			finally {
				Deployer.getInstance().freeDeploymentMutex();
			}
		} else if ("/import".equals(path)) {
			String dirName = request.getParameter("dirName");
			String zipFileName = request.getParameter("zipFileName");
			if (null == dirName || null == zipFileName) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path: " + path);
				logger.error("Received " + path + " request that does not contain single dirName" + " and zipFileName in query: " + request.getQueryString());
				logout(user);
				return;
			}
			if (!isWithinDeployDirectory(dirName, zipFileName)) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path: " + path);
				logger.error("Received " + path + " request whose dirName and zipFileName do not name a file in the deploy directory: " + request.getQueryString());
				logout(user);
				return;
			}
			if (!takeDeploymentMutex(user, response)) {
				return;
			}
			try {
				results = Deployer.getInstance().deployContainer(user, dirName, zipFileName, parameters);	
			}
			finally {
				Deployer.getInstance().freeDeploymentMutex();
			}
		} else {
			logger.warn("Received invalid request: " + getLogInfo(request));
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path: " + path);
			logout(user);
			return;
		}
		logout(user);
		buildResponse(response, results);

	}

	/**
	 * Handle POST
	 * 
	 * @param request
	 *            HTTP request
	 * @param response
	 *            HTTP response
	 * @throws ServletException
	 *             if thrown by called methods
	 * @throws IOException
	 *             if thrown by called methods
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if(!MessagingProfilesApi.areMessagingProfilesEnabled()) {
			logger.error("Received unsupported request: " + getLogInfo(request));
			response.sendError(
					HttpServletResponse.SC_UNAUTHORIZED,
					"B2Bi is not supported");
			return;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Received request: " + getLogInfo(request));

		}

		String path = request.getPathInfo();
		Map<String, String> parameters = getParameters(request);
		String user = getUser(parameters);
		String password = getPassword(parameters);
		String domain = getDomain(parameters);
		String[] errorMsg = new String[1];
		errorMsg[0] = UserNotAuthorized;

		if(!isAuthorized(user, password, domain, path, parameters, errorMsg)) {
			logger.error(errorMsg[0]);
			response.sendError(
					HttpServletResponse.SC_UNAUTHORIZED,
					errorMsg[0]);
			logout(user);
			return;
		}
		if (!"/import".equals(path)) {
			logger.warn("Received invalid request: " + getLogInfo(request));
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path: " + path);
			logout(user);
			return;
		}
		List<String> results = new LinkedList<String>();
		if (!takeDeploymentMutex(user, response)) {
			return;
		}
		try {
			VirtualData data = getData(request, results);
			if (null != data) {
				MimeContent mimeContent = getMimeContent(data, results);
				if (null != mimeContent) {
					File zipFile = getZipFile(mimeContent, results);
					if (zipFile != null) {
						results = Deployer.getInstance().deployContainer(user, zipFile.getParentFile().getName(), zipFile.getName(), parameters);
					}
				}
				data.free();
			}
	    }
	    finally {
			Deployer.getInstance().freeDeploymentMutex();
		}
	    logout(user);
	    buildResponse(response, results);
	}

	private boolean isWithinDeployDirectory(String dirName, String zipFileName) {
		try {
			String base = new File(MapProxyUtil.getDeployDirectory(), ".").getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			File dir = new File(MapProxyUtil.getDeployDirectory(), dirName);
			File zipFile = new File(dir, zipFileName);
			return dir.getCanonicalPath().startsWith(base) && zipFile.getCanonicalPath().startsWith(base);
		}
		catch (IOException e) {
			return false;
		}
	}

	private boolean checkRequiredParameter(Map<String, String> parameters, String name, HttpServletRequest request, HttpServletResponse response)
		throws IOException {

		if (parameters.get(name) != null) {
			return true;
		}
		response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Query must contain a valid " + name + " field.");
		logger.warn("Received " + request.getPathInfo() + " request that does not contain \"" + name + "\" parameter in query: "
		+ request.getQueryString());
		return false;
	}

	/**
	 * Get parameters.
	 *
	 * @param request HTTP request
	 * @return parameter map
	 * @throws IOException if the query cannot be parsed
	 */
	private Map<String, String> getParameters(HttpServletRequest request) throws IOException {
		
		Map<String, String> parameters = new HashMap<String, String>();

		// get query, not including path
		// e.g., http://host/context/import?name1=value1;name2=value2 returns
		// name1=value1;name2=value2
		String query = request.getQueryString();

		// if no query
		if (null == query) {

			// return empty map
			if (logger.isDebugEnabled()) {
				logger.debug("No query string, returning empty parameter map");
			}

			return parameters;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Getting parameter map from query string \"" + query + '"');
		}

		// parse query into parameters
		StringTokenizer t = new StringTokenizer(query, ";&");
		while (t.hasMoreTokens()) {

			// parse parameter, looking for '=' in parameter, separating name
			// from value
			String parameter = t.nextToken();
			if (logger.isDebugEnabled()) {
				logger.debug("Parsing parameter \"" + parameter + '"');
			}

			// find expected '='
			int i = parameter.indexOf('=');
			if (i < 0) {
				String msg = "Did not find expected '=' in parameter \"" + parameter + "\" of query \"" + query + '"';
				logger.error(msg);
				throw new IOException(msg);
			}

			// get name and value
			String name = StringUtil.removeUriEscapeSequences(parameter.substring(0, i));
			String value = StringUtil.removeUriEscapeSequences(parameter.substring(i + 1));
			if (StringUtil.isNullEmptyOrBlank(name) || StringUtil.isNullEmptyOrBlank(value)) {
				String msg = "Empty name or value in parameter \"" + parameter + "\" parsed from query \"" + query + '"';
				logger.error(msg);
				throw new IOException(msg);
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Parsed parameter: name=\"" + name + "\", value=\"" + value + '"');
			}

			// save parameter
			String oldValue = parameters.put(name, value);

			// if a value was already associated with the name
			if (oldValue != null) {

				// log warning
				logger.warn("Multiple values given for parameter \"" + name + "\", current value is \"" + value + '"');
			}
		}

		// return map of name/value pairs
		return parameters;
	}
	
	/**
	 * Takes the deployment mutex; when another deployment holds it, answers 503 and logs the user
	 * out.
	 */
	private boolean takeDeploymentMutex(String user, HttpServletResponse response) throws IOException {
		if (Deployer.getInstance().getDeploymentMutex()) {
			return true;
		}
		logger.warn(MapProxyBusy);
		response.sendError(503, MapProxyBusy);
		logout(user);
		return false;
	}

	private String loginKey() {
		return String.valueOf(Thread.currentThread().getId());
	}

	private void logout(String user) {
		if(logins.containsKey(loginKey())) {
			byte[] cookie = logins.get(loginKey());
			if(logins.containsKey(loginKey()))
				logins.remove(loginKey());
			UserAuthority ua;
			try {
				ua = ProviderRegistry.getUserAuthority();
				ua.logout(cookie);
			} 
			catch (ConfigurationException ce) {
				logger.warn("Configuration exception thrown "+ ce);
			} 
			catch (AuthenticationException ae) {
				logger.warn("Authentication exception thrown "+ ae);

			}
		}
	}

	private boolean isAuthorized(String user, String password, String domain, String path, Map<String, String> parameters, String[] errorMsg) {

		boolean isAuthorizedUser = false;
		boolean hasPermission = false;
		String userToAuthenticate = user;
		String opName = path == null ? "" : path.substring(1);
		try {
			UserAuthority ua = ProviderRegistry.getUserAuthority();
			boolean usePassport = false;
			if(LicenseManager.getInstance().isInitialized()) {
				usePassport = LicenseManager.getInstance().isEnabled("integrationPassPortAM");
				if(usePassport) {
					if(StringUtils.isBlank(domain)) {
						Event.publishEvent(EventType.B2Bi_MapProxy_Security_AuthenticationFailure, "MapDeployerAuthenticationDenied", user, opName, "Failure", "User " + user + " passport domain not specified for operation " + opName);
						errorMsg[0] = "User " + user + " passport domain not specified for operation " + opName;
						logger.warn("User " + user + " " + errorMsg[0]);
						isAuthorizedUser = false;
					}
					else {
						userToAuthenticate = userToAuthenticate + "@" + domain;
						isAuthorizedUser = userIsAuthorized(userToAuthenticate, password, ua, usePassport);
						if(isAuthorizedUser == false) {
							errorMsg[0] = "User " + user + " and supplied password cannot be authenticated to execute MapDeployer commands ";
							logger.warn("User " + user + " and supplied password cannot be authenticated to execute MapDeployer commands");
							Event.publishEvent(EventType.B2Bi_MapProxy_Security_AuthenticationFailure, "MapDeployerAuthenticationDenied", user, "Authenticate", "Failure", "User " + user + " authentication denied");
						}
					}
				}
				else {
					if(StringUtils.isNotBlank(domain)) {
						Event.publishEvent(EventType.B2Bi_MapProxy_Security_AuthenticationFailure, "MapDeployerAuthenticationDenied", user, opName, "Failure", "User " + user + " in cachet mode, passport domain specified for operation " + opName);
						errorMsg[0] = "User " + user + " in cachet mode, passport domain specified for operation " + opName;
						logger.warn("User " + user + " " + errorMsg[0]);
						isAuthorizedUser = false;
					}
					else {
						isAuthorizedUser = userIsAuthorized(userToAuthenticate, password, ua, usePassport);
						if(isAuthorizedUser == false) {
							errorMsg[0] = "User " + user + " and supplied password cannot be authenticated to execute MapDeployer commands ";
							logger.warn("User " + user + " and supplied password cannot be authenticated to execute MapDeployer commands");
							Event.publishEvent(EventType.B2Bi_MapProxy_Security_AuthenticationFailure, "MapDeployerAuthenticationDenied", user, "Authenticate", "Failure", "User " + user + " authentication denied");
						}
					}
				}
			}
			// The parameters map contains the credential parameters as well as other parameters.
			// When passport is not in use, the credential parameters present are removed before the map is passed on.
			
			fixParametersForIntegrator(usePassport, parameters);
			if (isAuthorizedUser) { 
				if ("/listContainers".equals(path) || "/containerDetails".equals(path) || "/listMapstages".equals(path)) {
					hasPermission = userHasPermission(user, ua, VIEW_PERMISSIONS);
					if(hasPermission == false) {
						Event.publishEvent(EventType.B2Bi_MapProxy_Security_AuthorizationDenied, "MapDeployerViewContainerAuthorizationDenied", user, opName, "Failure", "User " + user + " not authorized for operation " + opName);
						logger.warn("User " + user + " not authorized to perform operation " + opName);
					}
					else
						Event.publishEvent(EventType.B2Bi_MapProxy_Security_AuthorizationGranted, "MapDeployerViewContainerAuthorizationGranted", user, opName, "Success", "User " + user + " authorized for operation " + opName);
				}
				else if ("/import".equals(path) || "/remove".equals(path) ) {
					hasPermission = userHasPermission(user, ua, ALL_PERMISSIONS);
					if(hasPermission == false) {
						Event.publishEvent(EventType.B2Bi_MapProxy_Security_AuthorizationDenied, "MapDeployerManageContainerAuthorizationDenied", user, opName, "Failure", "User " + user + " not authorized for operation " + opName);
						logger.warn("User " + user + " not authorized to perform operation " + opName);
					}
					else
						Event.publishEvent(EventType.B2Bi_MapProxy_Security_AuthorizationGranted, "MapDeployerManageContainerAuthorizationGranted", user, opName, "Success", "User " + user + " authorized for operation " + opName);
				}
				if(hasPermission == false) {
					errorMsg[0] = "User " + user + " does not have permission to execute MapDeployer commands ";
					logger.warn("User " + user + " does not have permission to execute MapDeployer commands ");
				}		
			}
		} 
		catch (ConfigurationException ce) {
			errorMsg[0] = "Configuration Exception thrown retrieving the user authority";
			logger.warn("Configuration Exception thrown retrieving the user authority");
		} 
		return (isAuthorizedUser && hasPermission);
	}

	private void fixParametersForIntegrator(boolean usePassport, Map<String, String> parameters) {
		if(usePassport == false) {
			if(parameters.containsKey(PassportDomainParameter))
				parameters.remove(PassportDomainParameter);
			if(parameters.containsKey(PassportPasswordParameter))
				parameters.remove(PassportPasswordParameter);
			if(parameters.containsKey(PassportUserParameter))
				parameters.remove(PassportUserParameter);
			if(parameters.containsKey(DomainParameter))
				parameters.remove(DomainParameter);
			if(parameters.containsKey(PasswordParameter))
				parameters.remove(PasswordParameter);
			if(parameters.containsKey(UserParameter))
				parameters.remove(UserParameter);
		}
	}

	private String getDomain(Map<String, String> parameters) {
		String domain = null;
		if(parameters.containsKey(DomainParameter)) 
			domain = parameters.get(DomainParameter);
		else if(parameters.containsKey(PassportDomainParameter)) {
			domain = parameters.get(PassportDomainParameter);
		}
		return domain;
	}

	private String getUser(Map<String, String> parameters) {
		String user = null;
		if(parameters.containsKey(UserParameter)) 
			user = parameters.get(UserParameter);
		else if(parameters.containsKey(PassportUserParameter)) {
			user = parameters.get(PassportUserParameter);
		}
		return user;
	}

	private String getPassword(Map<String, String> parameters) {
		String cipherTextPassword = null;
		if(parameters.containsKey(PasswordParameter)) 
			cipherTextPassword = parameters.get(PasswordParameter);
		else if(parameters.containsKey(PassportPasswordParameter)) {
			cipherTextPassword = parameters.get(PassportPasswordParameter);
		}
		return EncryptionUtils.decrypt(cipherTextPassword);
	}
	private boolean userHasPermission(String user, UserAuthority ua, int permToCheck) {
		boolean hasPermission = false;
		Set<String> permissions = ua.getPermissions(user);
		if(permissions.contains("urn:elronor:system-admin"))
			return true;
		if(permToCheck == VIEW_PERMISSIONS) {
			hasPermission = permissions.contains("ui:mapdeployer:view");
		}
		else if(permToCheck == ALL_PERMISSIONS) {
			hasPermission = permissions.contains("ui:mapdeployer:view") && permissions.contains("ui:mapdeployer:manage");
		}
		return hasPermission;
	}
	private boolean userIsAuthorized(String user, String password, UserAuthority ua, boolean usePassport) {
		boolean authorized = false;
		if(usePassport) {
			try {
				byte[] cookie = ua.login(user, password);
				authorized = true;
				if(logins.containsKey(loginKey()))
					logins.remove(loginKey());
				logins.put(loginKey(), cookie);
			} 
			catch (AuthenticationException ae) {
				// login failed, user stays unauthorized
			}
		}
		else {
			authorized = ua.authenticate(user, password);
		}

		return authorized;
	}
	
	private VirtualData getData(HttpServletRequest request, List<String> results) {

		// if debugging
		if (logger.isDebugEnabled()) {

			// log
			logger.debug("Creating VirtualData from POST data");
		}

		// create output stream to hold request HTTP headers and body
		VirtualDataOutputStream os = new VirtualDataOutputStream();
		try {

			// write HTTP headers
			writeHeaders(request, os);

			// write HTTP body
			writeBody(request, os);

		}

		// if unable to get data from servlet
		catch (IOException e) {

			// log error and return null
			logError("Unable to get data from HTTP servlet request", e, results);
			return null;
		}

		// release resources
		finally {
			IoUtil.close(os);
		}

		// if debugging
		if (logger.isDebugEnabled()) {

			// log
			logger.debug("Returning VirtualData containing " + os.getVirtualData().length() + " bytes of POST data");
		}

		// return VirtualData filled with HTTP POSTed data
		return os.getVirtualData();
	}

	/**
	 * Write HTTP headers to an output stream.
	 *
	 * @param request HTTP request
	 * @param out     stream to write to
	 * @throws IOException if an I/O error occurs
	 */
	private void writeHeaders(HttpServletRequest request, OutputStream out) throws IOException {

		// if debugging
		if (logger.isDebugEnabled()) {

			// log
			logger.debug("Writing headers from Jetty to output stream");
		}

		// for each header
		Enumeration enumeration = request.getHeaderNames();
		while (enumeration.hasMoreElements()) {

			// get header name
			String headerName = (String) enumeration.nextElement();

			// do not handle Content-Encoding
			if ("Content-Encoding".equalsIgnoreCase(headerName)) {
				continue;
			}

			// get header value
			String headerValue = request.getHeader(headerName);
			if (null == headerValue) {
				throw new IOException("Jetty unexpectedly returned null for " + "value of header '" + headerName + '\'');
			}

			// build header line
			String headerLine = headerName + ": " + headerValue;

			// if debugging
			if (logger.isDebugEnabled()) {

				// log
				logger.debug("Writing header from Jetty to output stream: " + headerLine);
			}

			// write header line followed by CRLF
			out.write(StringUtil.encode(headerLine + "\r\n"));
		}

		// write blank line to terminate headers
		out.write(TransportConstants.CRLF_ENCODED);
	}

	/**
	 * Write HTTP body to an output stream.
	 *
	 * @param request HTTP request
	 * @param out     stream to write to
	 * @throws IOException if an I/O error occurs
	 */
	private void writeBody(HttpServletRequest request, OutputStream out) throws IOException {

		// if debugging
		if (logger.isDebugEnabled()) {

			// log
			logger.debug("Writing body from Jetty to output stream.");
		}

		// get body from HTTP servlet request
		ServletInputStream inputStream = request.getInputStream();
		if (null == inputStream) {
			throw new IOException("Jetty returned null input stream");
		}

		// release resources later
		try {

			// copy input to output
			copy(inputStream, out);
		}

		// release resources
		finally {
			IoUtil.close(inputStream);
		}
	}

	/**
	 * Copy data.
	 *
	 * @param in  input
	 * @param out output
	 * @throws IOException if an I/O error occurs
	 */
	private void copy(InputStream in, OutputStream out)
	throws IOException {

		// get buffer to hold data to copy
		byte[] buf = new byte[4096 * 10];

		// while there is more data
		for (;;) {

			// get more input to copy
			int bytesRead = in.read(buf);

			// if done
			if (bytesRead == -1) {

				// done
				return;
			}

			// copy input to output
			out.write(buf, 0, bytesRead);
		}
	}

	/**
	 * Get MIME content from virtual data that contains an HTTP request.
	 *
	 * @param data virtual data
	 * @return MIME content
	 */
	private MimeContent getMimeContent(VirtualData data, List<String> results) {

		// if debugging
		if (logger.isDebugEnabled()) {

			// log
			logger.debug("Getting MIME contents from VirtualData contents");
		}

		// create VirtualDataInputStream to read VirtualData
		InputStream in = new VirtualDataInputStream(data);

		// release resources later
		try {

			// create StreamingMimeMessage to parse HTTP request
			StreamingMimeMessage message = new StreamingMimeMessage(in);

			// get MIME content inside MIME message
			Object content = message.getContent();
			if (!(content instanceof MimeContent)) {
				logError("Message content " + (null == content ? "null" : content.getClass().getName())
				+ " is not a MimeContent", null, results);
				return null;
			}

			// if it is document content
			if (content instanceof DocumentContent) {

				// set its file name from the MIME message
				((DocumentContent) content).setFileName(message.getFileName());
			}

			// if debugging
			if (logger.isDebugEnabled()) {

				// log
				logger.debug("Returning a " + content.getClass().getName());
			}

			// return MIME content
			return (MimeContent) content;
		}

		// if unable to parse MIME content from HTTP request
		catch (Exception e) {

			// log error and return null
			logError("Unable to get MIME content from virtual data", e, results);
			return null;
		}

		// release resources
		finally {
			IoUtil.close(in);
		}
	}

	/**
	 * Get zip file from MIME content.
	 *
	 * @param mimeContent MIME content
	 * @return ZIP file
	 */
	private File getZipFile(MimeContent mimeContent, List<String> results) {

		// if debugging
		if (logger.isDebugEnabled()) {

			// log
			logger.debug("Getting ZIP file from a " + mimeContent.getClass().getName());
		}

		// if document content
		if (mimeContent instanceof DocumentContent) {

			// return zip file in document
			return getZipFile((DocumentContent) mimeContent, results);
		}

		// if multipart form data
		if (mimeContent instanceof MimeMultipartFormData) {

			// cast MIME content to multipart form data
			MimeMultipartFormData multipartFormData = (MimeMultipartFormData) mimeContent;

			// for each part
			try {
				int count = multipartFormData.getCount();
				if (logger.isDebugEnabled()) {
					logger.debug("Parsing multipart/form-data with " + count + " parts");
				}
				for (int i = 0; i < count; i++) {

					// get ith part
					FormDataField formDataField = multipartFormData.getField(i);
					if (logger.isDebugEnabled()) {
						logger.debug("multipart/form-data part " + i + ": " + "fieldName='" + formDataField.getFieldName() + '\'');
					}

					// if part has a file name
					if (null != formDataField.getFileName()) {
						if (logger.isDebugEnabled()) {
							logger.debug("multipart/form-data part " + i + ": " + "fileName='" + formDataField.getFileName() + '\'');
						}

						// get MIME content from part
						MimeContent fieldContent = formDataField.getContent();

						// if the content is document content
						if (fieldContent instanceof DocumentContent) {
							if (logger.isDebugEnabled()) {
								logger.debug("multipart/form-data part " + i + ": " + "contentType=" + ((DocumentContent) fieldContent).getContentType());
							}

							// get zip file
							return getZipFile((DocumentContent) fieldContent, results);
						}

						// else not document content with file
						logInfo("multipart/form-data part " + i + " has a file name (" + formDataField.getFileName() + ") but is not a document content: " + fieldContent.getClass().getName(), results);
					}
				}
				logError("multipart/form-data does not contain document content containing a file", null, results);
			}

			// unable to parse multipart/form-data from HTTP request
			catch (Exception e) {

				// log error and return null
				logError("Unable to parse multipart/form-data", e, results);
			}

			// no zip file found
			return null;
		}

		// if unsupported MIME content
		else {
			logError("Received MIME content is not a document content or a multipart/form-data: " + mimeContent.getClass().getName(), null, results);

			// return null
			return null;
		}
	}

	/**
	 * Get zip file from a document content.
	 *
	 * @param documentContent document content
	 * @return zip file
	 */
	private File getZipFile(DocumentContent documentContent, List<String> results) {

		// if debugging
		if (logger.isDebugEnabled()) {

			// log
			logger.debug("Getting ZIP file from a " + documentContent.getClass().getName());
		}

		// build directory name from GUID
		String dirName = GUIDGenerator.getInstance().getGUID();

		// build file name from a valid file name
		String fileName = documentContent.getFileName();

		if (null != fileName) {

			// for each character that is invalid for a file name
			char[] invalidCharacters = {'/', '\\', ':',};

			for (char invalidCharacter : invalidCharacters) {

				// get sub string of file name starting after last invalid
				// character
				int i = fileName.lastIndexOf(invalidCharacter);
				if (i > -1) {

					// save file name without invalid characters
					fileName = fileName.substring(i + 1);
				}

			}

		}

		// if file name is empty
		if (StringUtil.isNullEmptyOrBlank(fileName)) {

			// make file name from directory name
			fileName = dirName + ".zip";
		}

		// build file in new directory
		File dir = new File(MapProxyUtil.getDeployDirectory(), dirName);

		// make directory
		if (!dir.mkdirs()) {
			logger.warn("Apparently unable to create directory " + FileUtil.getCanonicalPath(dir));
		}

		// if directory was not made
		if (!dir.isDirectory()) {
			logError("Unable to create directory to put map container for deployment: " + FileUtil.getCanonicalPath(dir), null, results);
			return null;
		}

		// build file in new directory
		File contentFile = new File(dir, fileName);

		// get streams for document input and temp file output
		InputStream in = null;
		OutputStream out = null;

		// release resources later
		try {

			// if debugging
			if (logger.isDebugEnabled()) {

				// log
				logger.debug("Copying map container data to " + FileUtil.getCanonicalPath(contentFile));
			}

			// get streams
			in = documentContent.getInputStream();
			out = new FileOutputStream(contentFile);

			// copy
			copy(in, out);
		}

		// unable to copy data
		catch (IOException e) {

			// log error and return null
			logError("Unable to copy map container data to " + FileUtil.getCanonicalPath(contentFile), e, results);
			return null;
		}

		// release resources
		finally {

			// close output and input
			IoUtil.close(out);
			IoUtil.close(in);
		}

		// if debugging
		if (logger.isDebugEnabled()) {

			// log
			logger.debug("Copied " + contentFile.length() + " bytes to " + FileUtil.getCanonicalPath(contentFile));
		}

		// return zip file to deploy
		return contentFile;
	}

	/**
	 * Build a response.
	 *
	 * @param response HTTP response
	 * @param results list of results to send
	 * @throws IOException if the HTTP response cannot be written
	 */
	private void buildResponse(HttpServletResponse response, List<String> results)
	throws IOException {

		StringBuilder sb = new StringBuilder();
		for (String result : results) {
			if (result.startsWith("ERROR:")) {
				if (sb.length() > 0) {
					sb.append("; ");
				}
				sb.append(result.substring("ERROR:".length()));
			}
		}
		if (sb.length() > 0) {
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED, sb.toString());
			return;
		}
		// set HTTP status to OK
		response.setStatus(HttpServletResponse.SC_OK);

		// set content type to plain text
		response.setContentType("text/plain");

		// set headers
		response.setHeader("Cache-Control", "no-cache");
		response.setDateHeader("Date", System.currentTimeMillis());

		// for each result
		PrintWriter pw = response.getWriter();
		for (String line : results) {

			// write result line
			pw.println(line);
		}
	}

	/**
	 * Get information about an HTTP request.
	 *
	 * @param request HTTP request
	 * @return description of HTTP request
	 */
	private String getLogInfo(HttpServletRequest request) {
		return "protocol=" + request.getProtocol() + ", " + "method=" + request.getMethod() + ", " + "path='" + request.getPathInfo() + "', " + "query='"
		+ request.getQueryString() + "', " + "remote=" + request.getRemoteHost() + '/' + request.getRemoteAddr() + ':' + request.getRemotePort();
	}

	/**
	 * Log an informative message.
	 *
	 * @param msg message
	 * @param results results list to return (may be null)
	 */
	private void logInfo(String msg, List<String> results) {

		// if informational enabled
		if (logger.isInfoEnabled()) {

			// log at informative level
			logger.info(msg);
		}

		// if saving results
		if (null != results) {

			// save message
			results.add("INFO:>" + msg);
		}
	}

	/**
	 * Log an error.
	 *
	 * @param msg message
	 * @param t throwable, may be null
	 * @param results results list to return (may be null)
	 */
	private void logError(String msg, Throwable t, List<String> results) {

		// log message at error level
		logger.error(msg, t);

		// if saving results
		if (null != results) {

			// save error message
			results.add("ERROR:" + msg + (null != t ? " - " + t : ""));
		}
	}
}
