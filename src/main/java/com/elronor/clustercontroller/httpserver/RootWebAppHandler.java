package com.elronor.clustercontroller.httpserver;

import com.dalrolia.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * The RootWebAppHandler allows the utility administrators to
 * specify a root web application they wish to be available from the root of a web server
 * (Example: localhost:8080/Admin)
 * The administrator also may configure which web application(s) they would like to
 * deny access to.
 * <br>&nbsp;<br>
 * The user is required to update the startup.xml file located in the conf diretory,
 * add the rootWebApp and restrictedWebApp attributes to the HttpsServerStarter service xml
 * definition.
 *
 * <br>&nbsp;<br>
 *
 * Example
 * <pre>
 *   <Service
 *      class="com.elronor.clustercontroller.httpserver.HttpsServerStarter"
 *      param="keystore=../../common/conf/keys/ServerKeyStore.jks;
 *      port=443;
 *      keystoreType=JKS;
 *     keypassword=changeit;
 *      rootWebApp=Admin;
 *      restrictedWebApp=platrfomanager">
 *   </Service>
 * </pre>
 * </p>
 */
public class RootWebAppHandler extends AbstractHandler {

    /**
     * Must be set before any request, otherwise every request fails with ServletException.
     */
    private String rootWebApp; // The root web application.
    private List<String> restrictedWebApps = new ArrayList<String>();

    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        if (StringUtil.isNullEmptyOrBlank(rootWebApp)) {
            throw new ServletException("The rootWebApp attribute was not set.");
        }

        // Redirect the base request, i.e., the no-path
        // request (example: localhost:8080/) to the root web application path (example: localhost:8080/Admin).
        if ("/".equals(target)) {

            // The redirect needs a Host header, otherwise the response is 400. In both cases
            // processing continues to the checks below.
            String host = request.getHeader("Host");
            if (host == null) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Host header missing");
            } else {
                response.sendRedirect("/" + rootWebApp);
            }
        }

        // Ensure the target requested doesn't include any null bytes or attempts to backtrack through the directory structure
        // in the request path to anything lower than the web app root.
        if (target != null && (target.indexOf("..") > 0 || target.indexOf(0) > 0)) {
            // Responds 401 and stops when "..", or a NUL character, appears after the first
            // position of the path.
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        // if /platformmanager then send a 404
        for (String restrictedWebApp : restrictedWebApps) {
            // Entries are stored in lowercase and matched as prefixes, with or without a leading
            // slash. For example "/PlatformManager/x" and "/platformmanager2" both match
            // "platformmanager".
            if (target != null &&
                    (target.toLowerCase().startsWith(restrictedWebApp)
                            || (target.toLowerCase().startsWith("/" + restrictedWebApp)))) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
        }
    }

    public String getRootWebApp() {
        return rootWebApp;
    }

    public void setRootWebApp(String rootWebApp) {
        this.rootWebApp = rootWebApp;
    }

    /**
     * Returns the list's display form such as "[a, b]", not the ";"-separated input.
     */
    public String getRestrictedWebApp() {
        return Arrays.toString(restrictedWebApps.toArray());
    }


    /**
     * Pass setRestrictedWebApp a list of restricted web applications separated by the separator ";".
     *
     * @param restrictedWebApp String to be parsed for the restricted web applications.
     */
    public void setRestrictedWebApp(String restrictedWebApp) {
        // Entries are trimmed before being appended, so repeated calls accumulate and " b" is
        // stored as "b".
        if ( restrictedWebApp != null ) {
            for (String webApp : Arrays.asList(restrictedWebApp.split(";"))) {
                String trimmed = webApp.trim();
                if (trimmed.length() > 0 || webApp.length() == 0) {
                    restrictedWebApps.add(trimmed.toLowerCase());
                }
            }
        }
    }

}
