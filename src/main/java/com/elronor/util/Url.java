package com.elronor.util;

import com.dalrolia.util.StringUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * This class is a replacement for the Java URL class
 * It also handles some custom urls (mailto, oftp, oftpisdn, sftp, pesit)
 * which URL wouldn't. It doesn't offer all of the same methods.
 */
public class Url
{
    private boolean specialCase;
    private boolean valid;
    private String spec;
    private String scheme;
    private String host;
    private String path;
    private int port;
    private URL url;

    private final static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(Url.class.getName());


    /**
     * Constructor
     * @param spec a string that should represent the url
     */
    public Url(String spec)
    {
        // Any MalformedURLException leaves valid false. A special-case spec that fails after its
        // scheme was read still keeps spec and scheme set.
        try
        {
            if (StringUtil.isNullEmptyOrBlank(spec))
            {
                throw new MalformedURLException("Invalid url, cannot be null empty or blank.");
            }

            if (isSpecialCase(spec))
            {
                setSpecialCaseValues(spec);
            }
            else
            {
                setValues(spec);
            }
        }
        catch (MalformedURLException e)
        {
            valid = false;
            if (logger.isDebugEnabled()) logger.debug("Invalid url entered.", e);
        }
    }

    public Url(String protocol, String hostPort, int portNum, String resourcePath)
    {
        this(protocol + "://" + checkIPv6Host(hostPort) + ":" + portNum + resourcePath);
    }

    // IPv6 addresses must be enclosed in brackets
    private static String checkIPv6Host(String hostPort)
    {
        // Any colon is taken as an IPv6 address, so "fe80::1" becomes "[fe80::1]". Bracketed input
        // and null are returned unchanged.
        if (hostPort != null && hostPort.indexOf(':') >= 0 && !hostPort.startsWith("["))
        {
            hostPort = "[" + hostPort + "]";
        }
        return hostPort;
    }

    /**
     * @return boolean a true or false value indicating whether or not the url is valid
     */
    public boolean isValid()
    {
        return valid;
    }

    /**
     * @return boolean a true or false value indicating whether or not the url is a special case
     */    
    public boolean isSpecialCase()
    {
        return specialCase;
    }

    /**
     * @return boolean a true or false value indicating whether or not the scheme is http
     */    
    public boolean isHttp()
    {
        // getScheme never returns null, so these checks return false on an invalid url instead of
        // throwing.
        return getScheme().equalsIgnoreCase("http");
    }

    /**
     * @return boolean a true or false value indicating whether or not the scheme is https
     */    
    public boolean isHttps()
    {
        return getScheme().equalsIgnoreCase("https");
    }

    /**
     * @return boolean a true or false value indicating whether or not the scheme is mailto
     */    
    public boolean isEmail()
    {
        return getScheme().equalsIgnoreCase("mailto");
    }

    /**
     * @return boolean a true or false value indicating whether or not the scheme is ftp
     */    
    public boolean isFtp()
    {
        return getScheme().equalsIgnoreCase("ftp");
    }

    /**
     * @return boolean a true or false value indicating whether or not the scheme is sftp
     */    
    public boolean isSftp()
    {
        return getScheme().equalsIgnoreCase("sftp");
    }

    /**
     * @return boolean a true or false value indicating whether or not the scheme is oftp
     */    
    public boolean isOftp()
    {
        return getScheme().equalsIgnoreCase("oftp");
    }

    /**
     * @return boolean a true or false value indicating whether or not the scheme is pesit
     */
    public boolean isPeSIT()
    {
        return getScheme().equalsIgnoreCase("pesit");
    }

    /**
     * @return String the scheme part of the url
     */    
    public String getScheme()
    {
        return scheme == null ? "" : scheme;
    }

    /**
     * @return String the host part of the url
     */        
    public String getHost()
    {
        return host == null ? "" : host;
    }

    /**
     * @return String the path, including resource, part of the url
     */
    public String getPath()
    {
        return path == null ? "" : path;
    }

    /**
     * @return String the url as a string
     */
    public String getSpec()
    {
        return spec == null ? "" : spec;
    }

    /**
     * @return int the port number, -1 if none
     */
    public int getPort()
    {
        return port;
    }

    /**
     * @return int the port number, or defaultPort if none
     */
    public int getPort(int defaultPort)
    {
        // For example getPort(21) returns 21 when the url had no port (-1).
        return getPort() == -1 ? defaultPort : getPort();
    }

    /**
     * If the url was not a special case, this will return a URL object
     * @return URL the url::toURL() or null if its an invalid url
     */
    public URL toURL()
    {
        return url;
    }

    /**
     * @return String the url as a string
     */
    public String toString()
    {
        return getSpec();
    }

    // We need to know if its a special case so that we can parse this correctly
    private boolean isSpecialCase(String spec) throws MalformedURLException
    {
        // The scheme runs up to the first colon. The comparisons below are case-sensitive, so
        // "MAILTO:" or a mailto without "@" is parsed by java.net.URL.
        int schemeIndex = spec.indexOf(":");

        if (schemeIndex == -1)
        {
            throw new MalformedURLException("There must be a : in the url");
        }

        String scheme = spec.substring(0, schemeIndex);

        //mailto:user@host
        if (scheme.equals("mailto") && spec.contains("@"))
        {
            return true;
        }
        //oftp:host:port
        else if (scheme.equals("oftp"))
        {
            return true;
        }
        //oftpisdn:number:0
        else if (scheme.equals("oftpisdn"))
        {
            return true;
        }
        //sftp:user:password@host:port/path
        else if (scheme.equals("sftp"))
        {
            return true;
        }
        //pesit:host:port
        else if (scheme.equals("pesit"))
        {
        	return true;
        }

        return false;
    }

    // These are some custom urls that don't follow the standard
    private void setSpecialCaseValues(String spec) throws MalformedURLException 
    {
        try
        {
        	//take care of mailto urls -- search for lastindexof @ as user part may contain @ and is not encoded
			if (spec.startsWith("mailto:") && spec.contains("@")) {
				// The last "@" splits the address. For "mailto:a@b@host", local is "a@b" and host
				// is "@host", with the "@" kept.
				String local =spec.substring(7, spec.lastIndexOf("@")); 
				String host =spec.substring(spec.lastIndexOf("@"));
				String encoded = URLEncoder.encode(local, "UTF-8");
				// Only the local part is URL-encoded ("a@b" becomes "a%40b") so java.net.URL can
				// parse it. The path then keeps the unencoded form.
				setValues("mailto:" + encoded +host);
				path=local+host;
				specialCase = true;
				return;
			}
			
			// Replace double backslashes with "/" separators.
            spec = spec.replace("\\\\","/");
            
            // Get the scheme
            int schemeIndex = spec.indexOf(":");
            String scheme = spec.substring(0, schemeIndex);
            String newSpec = spec.substring(schemeIndex + 1);

            // Remove any addition /'s
            while(newSpec.startsWith("/"))
            {
                newSpec = newSpec.substring(1);
            }

            this.spec = spec;
            this.scheme = scheme;

            //user:password@host:port/path

            // The path starts at the first "/", or is empty when there is none.
            int pathIndex = newSpec.contains("/") ? newSpec.indexOf("/") : newSpec.length();   // The position of the /

            // If we have a username/password, seperate it from the host
            String workHost = newSpec.substring(0, pathIndex);
            if (workHost.contains("@"))
            {
                workHost = workHost.substring(workHost.indexOf("@") + 1);
            }

            // The port follows the last colon of the host part; it is -1 when there is none.
            int portIndex = workHost.lastIndexOf(":");
            host = portIndex == -1 ? workHost : workHost.substring(0, portIndex);

            // A non-numeric port throws here; it is rewrapped below.
            port = portIndex == -1 ? -1 : Integer.parseInt(workHost.substring(portIndex + 1));

            path = newSpec.substring(pathIndex);
            valid = true;
            specialCase = true;
        }
        catch(Throwable t)
        {
            // Every failure is turned into a MalformedURLException, so the constructor's single
            // catch marks the url invalid.
            throw new MalformedURLException(t.getClass().getSimpleName() + " " + t.getMessage());
        }
    }

    // Deal with a "normal" url
    private void setValues(String spec) throws MalformedURLException
    {
        url = new URL(spec);
        valid = true;
        specialCase = false;

        // The stored spec is java.net.URL's external form, not the input string. The port is -1
        // when the url has none.
        this.spec = url.toExternalForm();
        scheme = url.getProtocol();
        host = url.getHost();
        port = url.getPort();
        path = url.getPath();
    }
}
