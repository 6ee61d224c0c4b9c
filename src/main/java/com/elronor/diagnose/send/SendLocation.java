package com.elronor.diagnose.send;

import com.dalrolia.util.StringUtil;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Wrapper class that encapsulates a destination URL and the associated
 * description.
 */
public class SendLocation {
    private URL url;
    private String description;

    /**
     * Constructor
     *
     * @param url cannot be null
     * @param description May be null (treated same as blank)
     */
    public SendLocation(URL url, String description) {
        this.url = url;
        this.description = description;
    }

    /**
     * Constructor
     *
     * @param url cannot be null
     * @param description May be null (treated same as blank)
     *
     * @throws MalformedURLException
     */
    public SendLocation(String url, String description)
            throws MalformedURLException {
        // new URL throws MalformedURLException for text with no known protocol, such as a bare
        // host name.
        this(new URL(url), description);
    }

    
    /**
     * Returns URL.
     */
    public URL getUrl() {
        return url;
    }


    /**
     * Returns description (may return null)
     */
    public String getDescription() {
        return description;
    }


    /**
     * Returns "description: url" if description is not blank, just "url" if
     * description is blank.
     */
    @Override
    public String toString() {
        // A null, empty or blank description gives just the URL. A description "Support" gives
        // "Support: " followed by the URL.
        return StringUtil.isNullEmptyOrBlank(description) ?
            url.toString() : description + ": " + url.toString();
    }
    
}
