package com.elronor.util;

import com.dalrolia.util.StringUtil;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Utility class in order to centralize method S that deal with the building and parsing of URLs.
 *
 */
public class UrlUtil
{
	private final static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(UrlUtil.class.getName());

	/**
	 * Build an HTTP URL based on given host, port and path elements.
	 *
	 * @param host a <code>String</code> value containing the host to connect to.
	 * @param port a <code>String</code> value containing the port to use.
	 * @param path a <code>String</code> value contain the path to act upon. May start with or without a '/'.
	 *
	 * @return a <code>String</code> containing a formatted URL.
	 */
	public static String buildHttpUrl( String host, String port, String path )
	{
		return buildUrl( "http", host, port, path );
	}

	 /**
	  * Build an HTTPS URL based on given host, port and path elements.
	  *
	  * @param host a <code>String</code> value containing the host to connect to.
	  * @param port a <code>String</code> value containing the port to use.
	  * @param path a <code>String</code> value contain the path to act upon. May start with or without a '/'.
	  *
	  * @return a <code>String</code> containing a formatted URL.
	  */
	public static String buildHttpsUrl( String host, String port, String path )
	{
		return buildUrl( "https", host, port, path );
	}

	/**
	 * Build an HTTP local URL based on given port and path elements.
	 *
	 * @param port a <code>String</code> value containing the port to use.
	 * @param path a <code>String</code> value contain the path to act upon. May start with or without a '/'.
	 *
	 * @return a <code>String</code> containing a formatted URL.
	 */
	public static String buildLocalHttpUrl( String port, String path )
	{
		return buildLocalUrl( "http", port, path );
	}

	/**
	 * Build an HTTPS local URL based on given port and path elements.
	 *
	 * @param port a <code>String</code> value containing the port to use.
	 * @param path a <code>String</code> value contain the path to act upon. May start with or without a '/'.
	 *
	 * @return a <code>String</code> containing a formatted URL.
	 */
	public static String buildLocalHttpsUrl( String port, String path )
	{
		return buildLocalUrl( "https", port, path );
	}

	/**
	 * Build an FTP URL based on given username, host, port and path elements.
	 *
	 * @param user a <code>String</code> value containing the username to use (blank if anonymous).
	 * @param host a <code>String</code> value containing the host to connect to.
	 * @param port a <code>String</code> value containing the port to use.
	 * @param path a <code>String</code> value contain the path to act upon. May start with or without a '/'.
	 *
	 * @return a <code>String</code> containing a formatted URL.
	 */
	public static String buildFtpUrl( String user, String host, String port, String path )
	{
		if ( !StringUtil.isNullEmptyOrBlank( user ) )
		{
			host = user + '@' + host;
		}
		return buildUrl( "ftp", host, port, path );
	}

	/**
	 * Build an SFTP URL based on given username, host, port and path elements.
	 *
	 * @param user a <code>String</code> value containing the username to use (blank if anonymous).
	 * @param host a <code>String</code> value containing the host to connect to.
	 * @param port a <code>String</code> value containing the port to use.
	 * @param path a <code>String</code> value contain the path to act upon. May start with or without a '/'.
	 *
	 * @return a <code>String</code> containing a formatted URL.
	 */
	public static String buildSftpUrl( String user, String host, String port, String path )
	{
		if ( !StringUtil.isNullEmptyOrBlank( user ) )
		{
			host = user + '@' + host;
		}
		return buildUrl( "sftp", host, port, path );
	}

	/**
	 * Build an OFTP URL based on given host and port elements.
	 *
	 * @param host a <code>String</code> value containing the host to connect to.
	 * @param port a <code>String</code> value containing the port to use.
	 *
	 * @return a <code>String</code> containing a formatted URL.
	 */
	public static String buildOftpUrl( String host, String port )
	{
		return buildUrl( "oftp", host, port, null );
	}

	/**
	 * Builds a URL similar to a B2Bi URL except with no port so that the host keys will match.
	 *
	 * @param host a <code>String</code> value containing the host to connect to.
	 * @param applicationExt a <code>String</code> value containing the path part of the URL.
	 *
	 * @return a <code>String</code> containing a formatted URL
	 */
	public static String buildB2BiUrl( String host, String applicationExt )
	{
		return buildUrl( "b2bi", host, null, applicationExt, true );
	}

	/**
	 * Build a Pluggable server URL based on the given parameters. This will add the URL prefix
	 * "class", which is used by one or more proposition code paths in order to determine that the server
	 * is pluggable-server-based.
	 *
	 * @param className a <code>String</code> value containing the name of the class to be invoked.
	 *
	 * @return a <code>String</code> containing a formatted URL.
	 */
	public static String buildPluggableServerUrl( String className )
	{
		StringBuilder sb = new StringBuilder( buildUrl( "class", className, null, null ) );
		// drop the trailing port delimiter
		sb.deleteCharAt( sb.length() - 1 );
		return sb.toString();
	}

	/**
	 * Build a B2Bi server URL based on given parameters. This is *not* a socket on the listener based
	 * on the port number, strange as it may seem, but rather a direct invocation that will be invoked
	 * after the docking server handling.
	 *
	 * @param port a <code>String</code> value containing the port to use.
	 * @param appName a <code>String</code> value containing the name of the application to be invoked.
	 *
	 * @return a <code>String</code> containing a formatted URL.
	 */
	public static String buildB2BiServerUrl( int port,String appName )
	{
		return buildUrl( "B2BiServer", "localhost", String.valueOf( port ), appName );
	}

	/**
	 * Build an MLLP URL based on given host and port elements.
	 *
	 * @param host a <code>String</code> value containing the host to connect to.
	 * @param port a <code>String</code> value containing the port to use.
	 *
	 * @return a <code>String</code> containing a formatted URL.
	 */
	public static String buildMllpUrl( String host, String port )
	{
		return buildUrl( "mllp", host, port, null );
	}
	
	/**
	 * Build an MLLP over TLS URL based on given host and port elements.
	 *
	 * @param host a <code>String</code> value containing the host to connect to.
	 * @param port a <code>String</code> value containing the port to use.
	 *
	 * @return a <code>String</code> containing a formatted URL.
	 */
	public static String buildMllpTlsUrl(String host, String port){
		return buildUrl("mllps", host, port, null);
	}

	/**
	 * Build an MLLP server URL based on given host and port elements.
	 *
	 * @param host a <code>String</code> value containing the host to connect to.
	 * @param port a <code>String</code> value containing the port on which to listen.
	 *
	 * @return a <code>String</code> containing a formatted URL.
	 */
	public static String buildMllpServerUrl( String host, String port )
	{
		// This produces the same string as buildMllpUrl for the same arguments.
		return buildUrl( "mllp", host, port, null );
	}
	
	/**
	 * Build an MLLP/TLS server URL based on given host and port elements.
	 * 
	 * @param host a <code>String</code> value containing the host to use.
	 * @param port a <code>String</code> value containing the port on which to listen.
	 * @return a <code>String</code> containing a formatted URL.
	 */
	public static String buildMllpTlsServerUrl(String host, String port){
		return buildUrl("mllps", host, port, null);
	}

	/**
	 * Build an OFTPoX.25 URL based on given NUA, protocol ID and call user data elements.
	 *
	 * @param nua a <code>String</code> containing the NUA to use.
	 * @param protocolId a <code>String</code> containing the protocol ID, omitted from URL if null or empty.
	 * @param callUserData a <code>String</code> containing the call user data, omitted from URL if null or empty.
	 *
	 * @return a <code>String</code> containing a formatted URL.
	 */
	public static String buildOftpX25Url( String nua, String protocolId, String callUserData )
	{
		return buildX25Url( "oftpx25", nua, protocolId, callUserData, null );
	}

   /**
	 * Build an OFTPoIsdn URL based on the number.
	 *
	 * @param number a <code>String</code> containing ISDN phone number
      *
	 * @return a <code>String</code> containing a formatted URL.
	 */
	public static String buildOftpIsdnUrl( String number )
	{
		// number, port 0, path not used
		return buildUrl( "oftpisdn", number, "0", null );
	}
	
    /**
     * Build an PeSIT URL based on given host and port elements.
     *
     * @param host a <code>String</code> containing the host to connect to.
     * @param port a <code>String</code> containing the port to use.
     *
     * @return a <code>String</code> containing a formatted URL.
     */
    public static String buildPeSITUrl(String host, String port)
    {
        return buildUrl("pesit", host, port, null);
    }

	/**
	 * Build an X.400 URL based on given host and port elements.
	 *
	 * @param x400Type a <code>String</code> containing the URL type to use.
	 * @param host a <code>String</code> containing the host to connect to.
	 * @param port a <code>String</code> containing the port to use.
	 *
	 * @return a <code>String</code> containing a formatted URL.
	 */
	public static String buildX400Url( String x400Type, String host, String port )
	{
		return buildUrl( x400Type, host, port, null );
	}

	/**
	 * Build a local URL based on given port and path elements.
	 *
	 * @param protocol a <code>String</code> value containing the protocol identifier
	 * @param port a <code>String</code> value containing the port to use.
	 * @param path a <code>String</code> value contain the path to act upon. May start with or without a '/'. May be null.
	 *
	 * @return a <code>String</code> containing a formatted URL.
	 */
	public static String buildLocalUrl( String protocol, String port, String path )
	{
		String host = GINetUtil.getInstance().getLongNetworkName();
		return buildUrl( protocol, host, port, path );
	}

	/**
	 * Build a formatted URL based on given protocol, host, port and path elements.
	 *
	 * @param protocol a <code>String</code> value containing the protocol identifier
	 * @param host a <code>String</code> value containing the host to use.
	 * @param port a <code>String</code> value containing the port to use.
	 * @param path a <code>String</code> value contain the path to act upon. May start with or without a '/'. May be null.
	 *
	 * @return a <code>String</code> containing a formatted URL.
	 */
	public static String buildUrl( String protocol, String host, String port, String path )
	{
		return buildUrl(protocol, host, port, path, false);
	}

	/**
	 * Build a formatted URL based on given protocol, host, port and path elements. When a port is not
	 * provided the port delimiter may be optionally omitted
	 *
	 * @param protocol a <code>String</code> value containing the protocol identifier
	 * @param host a <code>String</code> value containing the host to use.
	 * @param port a <code>String</code> value containing the port to use.
	 * @param path a <code>String</code> value contain the path to act upon. May start with or without a '/'. May be null.
     *
	 * @param ignorePortIfNotPresent a <code>boolean</code> value. When <true>true</true>, the port
	 * delimiter is omitted if the port parameter is <code>null</code> or <code>empty</code>. When
	 * <code>false</code>, the port delimiter is always added. When a port is present, the delimiter is
	 * always present
	 *
	 * @return a <code>String</code> containing a formatted URL.
	 */
	public static String buildUrl(String protocol, String host, String port, String path, boolean ignorePortIfNotPresent)
	{

        // The protocol is copied as given and must not be null, since StringBuilder rejects a null
        // String.
        StringBuilder url = new StringBuilder(protocol);
		url.append("://");

		boolean hasHost = !StringUtil.isNullEmptyOrBlank(host);
		boolean hasPort = !StringUtil.isNullEmptyOrBlank(port);

		if (hasHost || hasPort)
		{
			if (hasHost) url.append(host);
			if (!ignorePortIfNotPresent || hasPort) url.append(":");
			if (hasPort) url.append(port);
		}

		// A blank path is skipped, and a missing leading slash is added, so "x" becomes "/x".
		if ( !StringUtil.isNullEmptyOrBlank( path ) )
		{
			if ( !path.startsWith( "/" ) )
			{
				url.append( "/" );
			}
			url.append( path );
		}

		String urlString = url.toString();
		logger.debug( "Built URL string: " + urlString );

		return urlString;
	}

	/**
	 * Build a formatted X.25 URL based on given protocol, NUA, protocol ID, call user data and path elements.
	 *
	 * @param protocol a <code>String</code> value containing the URL protocol.
	 * @param nua a <code>String</code> value containing the NUA to use.
	 * @param protocolId a <code>String</code> value containing the protocol ID, omitted from URL if null or empty.
	 * @param callUserData a <code>String</code> value containing the call user data, omitted from URL if null or empty.
	 * @param path a <code>String</code> value containing the path, omitted from URL if null or empty.
	 *
	 * @return a <code>String</code> containing a formatted URL.
	 */
	public static String buildX25Url( String protocol, String nua, String protocolId, String callUserData, String path )
	{
		StringBuilder url = new StringBuilder( protocol );
		url.append( "://" );

		boolean hasNua = !StringUtil.isNullEmptyOrBlank( nua );
		boolean hasProtocolId = !StringUtil.isNullEmptyOrBlank( protocolId );
		boolean hasCallUserData = !StringUtil.isNullEmptyOrBlank( callUserData );

		if ( hasNua || hasProtocolId || hasCallUserData )
		{
			if ( hasNua )
			{
				url.append( nua );
			}

			if ( hasProtocolId )
			{
				url.append( ":" );
				url.append( protocolId );
			}
			else if (hasCallUserData)
			{
				url.append( ":" );
			}

			if ( hasCallUserData )
			{
				url.append( ":" );
				url.append( callUserData );
			}
		}

		if ( !StringUtil.isNullEmptyOrBlank( path ) )
		{
			if ( !path.startsWith( "/" ) )
			{
				url.append( "/" );
			}
			url.append( path );
		}

		String urlString = url.toString();
		logger.debug( "Built URL string: " + urlString );

		return urlString;
	}


	/**
	 * Parse an X.25-based URL string into discrete tokens with full validation.
	 *
	 * The x25 protocols do not contain any sort of "host" name; they contain an NUA
	 * (and protocol ID for OFTPoX.25).
	 *
	 * @param url a String containing an x25-based URL to parse.
	 *
	 * @return an instance of the nested class X25UrlTokens containing the appropriate tokens on success; guaranteed
	 * nonnull if no exception thrown.
	 *
	 * @throws MalformedURLException if the given URL has an illegal size, or is not structured correctly.
	 */
	public static X25UrlTokens parseX25Url( String url ) throws MalformedURLException
	{
		// A missing "://" or an empty protocol ("://x") is rejected.
		int headerEndPos = url.indexOf( "://" );

		if ( headerEndPos <= 0 )
		{
			throw new MalformedURLException( "Cannot parse protocol token" );
		}

		String protocol = url.substring( 0, headerEndPos );
		url = url.substring( headerEndPos + 3 );

		String path;
		// The first "/" after the header starts the path. The path is stored without that slash,
		// and it is null when there is no "/".
		int pathBeginPos = url.indexOf( "/" );
		if ( pathBeginPos == -1 )
		{
			path = null;
		}
		else
		{
			path = url.substring( pathBeginPos + 1 );
			url = url.substring( 0, pathBeginPos );
		}

		// now, for the host tokens...
		String[] tokens = url.split( ":" );
		// At most nua, protocol ID and call user data are allowed.
		if ( tokens.length > 3 )
		{
			throw new MalformedURLException( "Invalid number of destination tokens" );
		}

		String nua           = ( tokens.length >= 1 ? ( tokens[0].length() > 0 ? tokens[0] : null ) : null );
		String protocolId    = ( tokens.length >= 2 ? ( tokens[1].length() > 0 ? tokens[1] : null ) : null );
		String callUserData  = ( tokens.length >= 3 ? ( tokens[2].length() > 0 ? tokens[2] : null ) : null );

		// The protocol ID may be at most 4 characters and the call user data at most 16. The nua
		// is not limited, and only the first failing check is reported.
		if ( protocolId != null && protocolId.length() > 4 )
		{
			throw new MalformedURLException( "Protocol ID too long" );
		}
		else if ( callUserData != null && callUserData.length() > 16 )
		{
			throw new MalformedURLException( "Call user data too long" );
		}

		return new X25UrlTokens( protocol, nua, protocolId, callUserData, path );
	}

	/**
	 * Given a Java URL object, return the path to the resource in question, sans leading slash.
	 *
	 * @param url an instance of java.net.URL to retrieve the path component of.
	 *
	 * @return a String containing that portion of <code>url</code.getPath() starting <strong>after</strong>
	 * the leading slash, or an empty String if the path is empty or "/".
	 */
	public static String getPath( URL url )
	{
		// java.net.URL returns "" rather than null for a missing path.
		String path = url.getPath();
		if ( path.length() == 0 || path.equals( "/" ) )
		{
			return "";
		}
		else if (path.length() > 0 && path.charAt( 0 ) == '/')
		{
			return url.getPath().substring( 1 );
		}
		else
		{
			// A path without a leading "/" is returned unchanged after the warning.
			logger.warn( "Path component from Java URL object unexpectedly was missing its leading slash; returning as-is " + path );
			return path;
		}
	}

	/**
	 * Given a Url object, return the path to the resource in question, sans leading slash.
	 *
	 * @param url an instance of Url to retrieve the path component of.
	 *
	 * @return a String containing that portion of <code>url</code.getPath() starting <strong>after</strong>
	 * the leading slash, or an empty String if the path is empty or "/".
	 */
	public static String getPath( Url url )
	{
		// Url.getPath never returns null. A mailto path such as "user@host" has no leading slash
		// and is returned as is.
		String path = url.getPath();
		if ( path.length() == 0 || path.equals( "/" ) )
		{
			return "";
		}
		else if (path.length() > 0 && path.charAt( 0 ) == '/')
		{
			return url.getPath().substring( 1 );
		}
		else
		{
			return path;
		}
	}


	/**
	 * Nested class for separately parsing the x.25 tokens.
	 */
	public static final class X25UrlTokens
	{
		/**
		 * The tokens are immutable, and each absent part is null rather than empty.
		 */
		private final String protocol;
		private final String nua;
		private final String protocolId;
		private final String callUserData;
		private final String path;

		// Instances are only created when parsing a URL, so the constructor is private.
		private X25UrlTokens( String protocol, String nua, String protocolId, String callUserData,
							  String path )
		{
			this.protocol = protocol;
			this.nua = nua;
			this.protocolId = protocolId;
			this.callUserData = callUserData;
			this.path = path;
		}

		public final String getProtocol()
		{
			return this.protocol;
		}

		public final String getNua()
		{
			return nua;
		}

		public final String getProtocolId()
		{
			return protocolId;
		}

		public final String getCallUserData()
		{
			return callUserData;
		}

		public final String getPath()
		{
			return path;
		}
	}
}
