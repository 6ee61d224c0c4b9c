package com.elronor.collaboration.webtrader.genx;

import com.dalrolia.util.StringUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Process a GenerationXML-generated XML document and forward it to a receiver.
 */
public class GenerationXmlServlet extends HttpServlet {

    /**
     * Indicates whether to store a backup copy of the document submission.  We backup by
     * default.
     */
    private boolean doBackup = true;

    /**
     * Initialize the servlet.
     * 
     * @param servletConfig the servlet configuration parameters associated with the servlet.
     * 
     * @throws ServletException upon error.
     */
    public void init(ServletConfig servletConfig) throws ServletException {
        // Invoke the named Servlet Initialization.
        super.init(servletConfig);
        
        // We need to determine if the backup submission initialization parameter has been set.  If
        // so, then determine its value and set it as appropriate.
        String backupParameter = servletConfig.getInitParameter("backup-submission");
        if (backupParameter != null) {
            doBackup = "true".equals(backupParameter.toLowerCase());
        }
    }

    /**
     * Service POST Method.
     * 
     * @param httpServletRequest the servlet request.
     * @param httpServletResponse the servlet response.
     * 
     * @throws ServletException indicates a servlet error occurred.
     * @throws IOException indicates a I/O error occurred.
     */
    protected void doPost(HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse) throws ServletException, IOException {
        
        // Process the request.
        processGenXRequest(httpServletRequest, httpServletResponse);
    }

    /**
     * Service GET Method.
     * 
     * @param httpServletRequest the servlet request.
     * @param httpServletResponse the servlet response.
     * 
     * @throws ServletException indicates a servlet error occurred.
     * @throws IOException indicates a I/O error occurred.
     */
    protected void doGet(HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse) throws ServletException, IOException {
        
        // Process the request.
        processGenXRequest(httpServletRequest, httpServletResponse);
    }

    /**
     * Service PUT Method.
     * 
     * @param httpServletRequest the servlet request.
     * @param httpServletResponse the servlet response.
     * 
     * @throws ServletException indicates a servlet error occurred.
     * @throws IOException indicates a I/O error occurred.
     */
    protected void doPut(HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse) throws ServletException, IOException {
        
        // Process the request.
        processGenXRequest(httpServletRequest, httpServletResponse);
    }

    /**
     * Service DELETE Method.
     * 
     * @param httpServletRequest the servlet request.
     * @param httpServletResponse the servlet response.
     * 
     * @throws ServletException indicates a servlet error occurred.
     * @throws IOException indicates a I/O error occurred.
     */
    protected void doDelete(HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse) throws ServletException, IOException {
        
        // Reject the request since it is unsupported.
        httpServletResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
    }

    /**
     * Generate and submit or just return the requested document.
     * 
     * @param httpServletRequest the servlet request.
     * @param httpServletResponse the servlet response.
     * 
     * @throws ServletException on error.
     */
    private void processGenXRequest(final HttpServletRequest request,
            final HttpServletResponse response) throws ServletException {
        
        GenerationXmlRequestHandler<ServletException> handler = new GenerationXmlRequestHandler<ServletException>(
            new GenerationXmlRequestHandler.RequestWrapper() {
                public String getMethod() { return request.getMethod(); }
                public String getRequestURI() { return request.getRequestURI(); }
                public StringBuffer getRequestURL() { return request.getRequestURL(); }
                public String getHeader(String name) { return request.getHeader(name); }
                public String getParameter(String name) { return request.getParameter(name); }
                public Enumeration getHeaderNames() { return request.getHeaderNames(); }
                public Enumeration getParameterNames() { return request.getParameterNames(); }
                public boolean shouldDoBackup() { return doBackup; }
            },
            new GenerationXmlRequestHandler.ResponseWrapper<ServletException>() {
                public void generateErrorResponse(Exception e, String redirectErrorUrl) 
                        throws ServletException {
                    if (StringUtil.isNullEmptyOrBlank(redirectErrorUrl)) {
                        if (e instanceof ServletException) {
                            throw (ServletException)e;
                        }
                        else {
                            throw new ServletException(e);
                        }
                    }
                    try {
                        String message = e.getMessage();
                        if (!StringUtil.isNullEmptyOrBlank(message)) {
                            char paramSep = redirectErrorUrl.contains("?") ? '&' : '?';
                            StringBuffer buff = new StringBuffer(redirectErrorUrl);
                            buff.append(paramSep).append("errorType=");
                            buff.append(e.getClass().getName()).append("&errorMsg=");
                            buff.append(URLEncoder.encode(message, "UTF-8"));
                            redirectErrorUrl = buff.toString();
                        }
                        response.sendRedirect(redirectErrorUrl);
                    }
                    catch (IOException e1) {
                        throw new ServletException(e);
                    }
                }

                public void generateOkResponse(String redirectSuccessUrl) throws ServletException {
                    try {
                        if (StringUtil.isNullEmptyOrBlank(redirectSuccessUrl)) {
                            response.setStatus(HttpServletResponse.SC_OK);
                            response.getWriter().println("OK");
                        }
                        else {
                            response.sendRedirect(redirectSuccessUrl);
                        }
                    }
                    catch (IOException e) {
                        throw new ServletException(e);
                    }
                }

                public void generateXmlResponse(DOMSource source) throws ServletException {
                    try {
                        // Create StreamResult from DOMSource
                        response.setContentType("text/xml");
                        Result result = new StreamResult(response.getWriter());
                        Transformer xformer = TransformerFactory.newInstance().newTransformer();
                        xformer.transform(source, result);
                    }
                    catch (IOException e) {
                        throw new ServletException(e);
                    }
                    catch (TransformerException e) {
                        throw new ServletException(e);
                    }
                }
            }, 
            ServletException.class);

        handler.processGenXRequest();
    }
}
