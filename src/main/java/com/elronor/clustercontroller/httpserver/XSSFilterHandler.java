package com.elronor.clustercontroller.httpserver;

import com.elronor.common.system.SystemProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.MultiMap;

/**
 * Rewrites request parameters in place and writes no response itself.
 */
public class XSSFilterHandler extends AbstractHandler {


    private static final Logger logger = Logger.getLogger(XSSFilterHandler.class.getName());
    /**
     * Removes tags starting with "sc" after "<" or "%3C", up to the last ">" or "%3E" before
     * whitespace, and every "javascript" in any case. "<script>alert(1)</script>" has no
     * whitespace and becomes empty. "<script> x" becomes " x".
     */
    private static final Pattern filterPattern = Pattern
            .compile("(%3[Cc]/*|</*)([Ss][Cc]|%53)\\S*(%3[Ee]|>)|([Jj][Aa][Vv][Aa][Ss][Cc][Rr][Ii][Pp][Tt])");

    @Override
    public void handle(String s, org.eclipse.jetty.server.Request request, HttpServletRequest httpServletRequest,
                       HttpServletResponse httpServletResponse) throws IOException, ServletException {
        // Only a Jetty request qualifies, since filtering edits Jetty's own parameter MultiMap.
        if (enableFiltering() && httpServletRequest instanceof org.eclipse.jetty.server.Request) {
            filterRequest((org.eclipse.jetty.server.Request)httpServletRequest);
        }
    }

    private boolean enableFiltering() {
        // On unless the system property xss.filterJettyRequests is set to false.
        return SystemProperties.getValueAsBoolean("xss.filterJettyRequests",
                Boolean.parseBoolean("true"));
    }

    /**
     * Gets the parameters from the jetty request and filters them to prevent XSS injection
     *
     * @param req
     *            the request whose params are filtered
     */
    private void filterRequest(org.eclipse.jetty.server.Request req ) {
        try {
            // makes sure the request parameters have been extracted
            req.getParameterMap();
            final MultiMap<String> jettyParamsMap = req.getParameters();

            // Values are replaced through put on existing keys while iterating.
            for (final Map.Entry param : jettyParamsMap.entrySet()) {
                Object paramValue = param.getValue();
                if (paramValue instanceof String) {
                    jettyParamsMap.put((String) param.getKey(), filterParam((String) paramValue));
                } else if (paramValue instanceof ArrayList) {
                    // Lists are changed in place, so the returned list is not needed.
                    filterParam((ArrayList) paramValue);
                }
            }

        } catch (final Exception e) {
            // Any failure is logged, and the request continues with whatever filtering was already
            // done.
            logger.warn("Error while applying XSS filter", e);
        }
    }

    /**
     * Applies expression to an ArrayList
     * @param paramValues ArrayList to check for escaped values
     * @return ArrayList
     */
    private ArrayList filterParam(final ArrayList paramValues) {

        for (int idx = 0; idx < paramValues.size(); idx++) {
            final Object paramValue = paramValues.get(idx);
            if (paramValue instanceof String) {
                paramValues.set(idx, applyExpression((String) paramValue));
            }
        }
        return paramValues;
    }

    /**
     * Applies expression to a singular parameter within the request
     * @param paramValue String to check
     * @return String which has been filtered through applyExpression
     */
    private String filterParam(final String paramValue) {
        return applyExpression(paramValue);
    }

    /**
     * Removes script-like content from a string
     * @param stringToFilter String to check
     * @return String which has gone through regular expression filter
     */
    private String applyExpression(final String stringToFilter) {
        final Matcher matcher = filterPattern.matcher(stringToFilter);
        final String filtered = matcher.replaceAll("");
        if (logger.isDebugEnabled() && !stringToFilter.equals(filtered)) {
            logger.debug("XSS filter " + "\nchanged: " + "\"" + stringToFilter + "\" " + "\nto :" + "\""
                    + filtered + "\"");
        }
        return filtered;
    }

}
