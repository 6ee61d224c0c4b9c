/*
 * Servlet that answers GET with an HTML status page. When SystemThrottle reports the system maxed,
 * it sends 503 with a canned "Busy" body. Otherwise it sends 200 with either the contents of a
 * status file or a canned "OK" body. The file is looked up once in init and kept in a static field
 * that every doGet reads, while its existence is rechecked on each request.
 */
package com.elronor.tradingengine.transport.http.server;

import com.elronor.tradingengine.throttle.SystemThrottle;
import com.elronor.util.file.FileRegistry;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ServerStatus extends HttpServlet
{
    private static final Logger logger = Logger.getLogger( "com.elronor.tradingengine.transport.http.server.RestartQueryHandler" );

    /**
     * Stays null until init runs; doGet treats null the same as a missing file.
     */
    protected static File statusResponseFile = null;
    public static final String SERVERSTATUS_FILENAME = "serverstatus.html";

    @Override
    @edu.umd.cs.findbugs.annotations.SuppressWarnings( value = "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD", justification = "these appear to be OK" )
    public void init( ServletConfig cfg ) throws ServletException
    {
        super.init( cfg );
        // The registry lookup happens once per init; later requests reuse this reference.
        statusResponseFile = FileRegistry.getInstance().getFile( SERVERSTATUS_FILENAME );
    }

    public void doGet( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
    {
        PrintWriter pw = response.getWriter();
        // We always write html
        response.setContentType( "text/html" );

        // Checked on every request, so the response switches between 503 and 200 as the throttle
        // state changes.
        if ( SystemThrottle.getInstance().isSystemMaxed() )
        {
            // If system is maxed out, respond with 503
            response.setStatus( HttpServletResponse.SC_SERVICE_UNAVAILABLE );
            writeCannedResponseText( pw, "Busy" );
            logger.debug( "Returning: " + HttpServletResponse.SC_SERVICE_UNAVAILABLE );
        }
        else
        {
            // Otherwise respond with 200
            response.setStatus( HttpServletResponse.SC_OK );
            logger.debug( "Returning: " + HttpServletResponse.SC_OK );
            // All three checks must pass. A null reference, a deleted file or a path that is a
            // directory each fall back to the canned "OK" text.
            if ( ( statusResponseFile != null ) && ( statusResponseFile.exists() ) && ( statusResponseFile.isFile() ) )
            {
                writeUserResponseText( pw );
            }
            else
            {
                // If no status file exists
                writeCannedResponseText( pw, "OK" );
            }
        }
    }

    /**
     * The body carries "ServerStatus=" followed by the given word, for example
     * "ServerStatus=Busy".
     */
    private void writeCannedResponseText( PrintWriter pw, String responseString )
    {
        logger.debug( "Using response text substitution string: " + responseString );
        pw.println( "<html>" );
        pw.println( "<body>" );
        pw.println( "<head>" );
        pw.println( "<title>Server Status</title>" );
        pw.println( "</head>" );
        pw.println( "<body>" );
        pw.println( "ServerStatus=" + responseString );
        pw.println( "</body>" );
        pw.println( "</html>" );
    }

    private void writeUserResponseText( PrintWriter pw ) throws IOException
    {
        // Copies the file in 1024-character chunks, writing only the count each read returns,
        // until read returns -1.
        char[] buf = new char[1024];
        FileReader fr = null;
        try 
        {
            fr = new FileReader( statusResponseFile );
            int read;
            while( ( read = fr.read( buf ) ) != -1 )
            {
                pw.write( buf, 0, read );
            }
        }
        finally
        {
            // fr is null only if opening the file threw. The finally closes the reader even when a
            // read or write fails, and the IOException then reaches doGet after status 200 was
            // already set.
            if ( fr != null )
            {
                fr.close();
            }
        }
    }

}
