package com.elronor.tradingengine.transport.ftp.commands;

import com.dalrolia.util.StringUtil;
import com.elronor.tradingengine.transport.ftp.FtpReplyException;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Builds or parses a string argument for the FTP PORT
 * or EPSV/PASV command
 */
public class PortArgument {
  private static Logger logger = Logger.getLogger(PortArgument.class);
    /**
     * Builds a port argument based on the host address
     * contained in the specified InetAddress and the specified
     * port.  This is only designed to handle IPv4 and IPv6 style addresses.
     * 
     * @param host an InetAddress
     * @param port an int
     * @return a String representation of an FTP PORT argument
     * @throws IllegalArgumentException if the type of host address cannot be determined
     */
    public static String build(InetAddress host, int port) {
	    // IPv4 gives the PORT form "h1,h2,h3,h4,p1,p2"; IPv6 gives the EPRT form "|2|addr|port|",
	    // where 2 is the IPv6 address family.
	    if(host instanceof Inet4Address) {
        return getHostArg(host) + ',' + getPortArg(port);
	    } else if (host instanceof Inet6Address) {
	        return "|2|" + host.getHostAddress() + '|' + port + '|';
	    } else {
	        logger.error("Unable to build port argument for " + host.getClass().getName());
	        throw new IllegalArgumentException("Unable to build port argument for " + host.getClass().getName());
	    }
    }
    
    /**
     * Returns a string representation of the host address
     * to which an FTP host is connected.
     * @param host an InetAddress representing the host address
     * @return the FTP PORT host argument
     */
    private static String getHostArg(InetAddress host) {
        return host.getHostAddress().replace('.', ',');
    }
    
    /**
     * Returns FTP PORT port argument calculated from an
     * integer.
     * 
     * @param port an integer
     * @return a string representation of an FTP PORT port argument
     */
    private static String getPortArg(int port) {
        StringBuffer portArg = new StringBuffer();
        // The port is split into high and low bytes: 5001 gives "19,137", since 19*256 + 137 =
        // 5001.
        portArg.append((port >>> 8) & 255);
        portArg.append(",");
        portArg.append(port & 255);

        return portArg.toString();
    }
    
    /**
     * Parse the specified PASV or EPSV response and retrieve the port from the reply description.
     * @param portArgument The PASV or EPSV argument returned by the server
     * @return The port parsed out of the portArgument
     * @throws FtpReplyException If the port argument is part of an invalid FTP reply
     */
    public static int getPort(String portArgument) throws FtpReplyException {
    	// The comma form is tested first: five commas mean a PASV reply, otherwise four '|' mean
    	// an EPSV reply.
    	if(StringUtil.countOf(portArgument, ',') >= 5) {
    		return getPortOldStyle(portArgument);
    	} else if (StringUtil.countOf(portArgument, '|') >= 4) {
    		return getPortNewStyle(portArgument);
    	} else {
    		throw new FtpReplyException("Unexpected server response to PASV/EPSV command. Got \"" + 
    			portArgument + "\". Expected \"Entering Passive Mode (h1,h2,h3,h4,p1,p2)\" or " +
    			"\"Entering Extended Passive Mode (|f|a|p|)\"");
    	}
    }

    /**
     * Parses server responses from the PASV command
     * @param portArgument The server response
     * @return the integer port parsed out of the server response
     * @throws FtpReplyException if the portArgument is improperly formatted
     */
    public static int getPortOldStyle(String portArgument) throws FtpReplyException {
		final char LEFT_PAREN = '(';
		final char COMMA = ',';
		final char RIGHT_PAREN = ')';

		try {
			StringTokenizer theTokenizer = new StringTokenizer(portArgument);
			// Skips the text before '('; the next call includes '(' in its delimiters so the
			// parenthesis itself is dropped.
			theTokenizer.nextToken(String.valueOf(LEFT_PAREN));
			theTokenizer.nextToken(String.valueOf(LEFT_PAREN) + String.valueOf(COMMA)); //The 1st octet of the IP address
			theTokenizer.nextToken(String.valueOf(COMMA)); //The 2nd octet of the IP address.
			theTokenizer.nextToken(String.valueOf(COMMA)); //The 3rd octet of the IP address.
			theTokenizer.nextToken(String.valueOf(COMMA)); //The 4th octet of the IP address
			int high = Integer.parseInt(theTokenizer.nextToken(String.valueOf(COMMA))); //1st octet of port
			int low = Integer.parseInt(theTokenizer.nextToken(String.valueOf(COMMA) + String.valueOf(RIGHT_PAREN)));//2nd octet of port
			// e.g. p1=19, p2=137 gives (19 << 8) + 137 = 5001.
			return (high << 8) + low;
		}
		catch (NoSuchElementException nsee) {
			throw new FtpReplyException("Unexpected server response to PASV command. Got \"" + 
							 portArgument + "\". Expected \"Entering Passive Mode (h1,h2,h3,h4,p1,p2)\"");
		}
    }

    /**
     * Parses server responses from the EPSV command
     * @param portArgument the server response
     * @return the integer port parsed out of the server response
     * @throws FtpReplyException if the portArgument is improperly formatted
     */
    public static int getPortNewStyle(String portArgument) throws FtpReplyException {
		final char LEFT_PAREN = '(';
		final char RS = '|';

		try {
			// Delimiters are returned as tokens, so the empty fields in "(|||6446|)" still count
			// as '|' tokens.
			StringTokenizer tokenizer = new StringTokenizer(portArgument, String.valueOf(LEFT_PAREN), true);
			tokenizer.nextToken();
			
			// Skips up to and including the third '|'; the port is the next field, so "(|||6446|)"
			// gives 6446.
			for(int i = 0; i < 3; i++) {
				while(!String.valueOf(RS).equals(tokenizer.nextToken(String.valueOf(RS))));
			}
			return Integer.parseInt(tokenizer.nextToken(String.valueOf(RS)));
		}
		catch (NoSuchElementException nsee) {
			throw new FtpReplyException("Unexpected server response to EPSV command. Got \"" + 
							 portArgument + "\". Expected \"Entering Extended Passive Mode (|f|a|p|)\"");
		}
    }
}
