package com.dalrolia.transport.http.server;

import java.io.File;
import java.io.FilenameFilter;

import org.eclipse.jetty.deploy.App;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;

/*
 * Just a thin wrapper around Jetty's "auto-deployment" class, but adds a filter
 * so that Jetty does not try to deploy .xml and .txt files found among the
 * web applications.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
        value="NM_SAME_SIMPLE_NAME_AS_SUPERCLASS", // nonsense warning
        justification="Nonsense warning")
public class WebAppProvider extends org.eclipse.jetty.deploy.providers.WebAppProvider {

    /**
     * The filter applies to every directory scan, so .xml and .txt files placed next to web apps
     * are never deployed.
     */
    public WebAppProvider() {
        setFilenameFilter(new JettyFilenameFilter());
    }

    public ContextHandler createContextHandler(App app) throws Exception {
        WebAppContext ctx = (WebAppContext)super.createContextHandler(app);
        // ApproveAliases lets aliased paths such as symlinks be served instead of rejected.
        ctx.addAliasCheck(new ContextHandler.ApproveAliases()); // allow symlinks
        return ctx;
    }

    private static class JettyFilenameFilter implements FilenameFilter {
        public boolean accept(File dir, String name) {
            // Matching is case-insensitive, so "README.TXT" is skipped too. A null name is
            // accepted.
            if(name != null) {
                name = name.toLowerCase();
                
                // exclude .xml and .txt files, but not everything
                if(name.endsWith(".xml") || name.endsWith(".txt"))
                    return false;
            }
            
            return true;
        }
    }

}
