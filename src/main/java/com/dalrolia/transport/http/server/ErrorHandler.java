package com.dalrolia.transport.http.server;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;

/**
 * Default error handler of the embedded HTTP server. Error pages carry the status code and
 * message only: no stack traces, no request details and no server name or version.
 */
public class ErrorHandler extends org.eclipse.jetty.server.handler.ErrorHandler {

    public ErrorHandler() {
        setShowStacks(false);
        setShowMessageInTitle(false);
    }

    @Override
    protected void writeErrorPageBody(HttpServletRequest request, Writer writer, int code, String message,
        boolean showStacks) throws IOException {
        writeErrorPageMessage(request, writer, code, message, null);
    }

    @Override
    protected void writeErrorPageMessage(HttpServletRequest request, Writer writer, int code, String message,
        String uri) throws IOException {
        writer.write("<h2>HTTP ERROR ");
        writer.write(Integer.toString(code));
        writer.write("</h2>\n<p>");
        write(writer, message);
        writer.write("</p>");
    }
}
