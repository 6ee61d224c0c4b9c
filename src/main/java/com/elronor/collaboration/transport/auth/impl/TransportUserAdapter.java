package com.elronor.collaboration.transport.auth.impl;

import com.elronor.collaboration.CXMLUser;
import com.elronor.collaboration.transport.auth.TransportUser;
import com.elronor.collaboration.transport.ftp.server.FtpUser;
import com.elronor.collaboration.transport.http.WebDAVUser;
import com.elronor.collaboration.transport.ssh.server.SshUser;
import com.elronor.webservices.collaboration.ws.WSBPUser;

/**
 * {@code TransportUserAdapter} implements the
 * {@link com.elronor.collaboration.transport.auth.TransportUser}
 * interface by wrapping common transport user objects, such as
 * {@link com.elronor.collaboration.transport.ftp.server.FtpUser}
 * objects.
 */
public class TransportUserAdapter
    implements TransportUser
{
    /*-------------------------------------------------*\
    |*              private attributes                 *|
    \*-------------------------------------------------*/
    /** The user name. */
    private final String name;

    /** The wrapped FTP user object, if applicable. */
    private final FtpUser ftpUser;

    /** The wrapped SSH user object, if applicable. */
    private final SshUser sshUser;

    /**
     * The wrapped WebDAV user object, if applicable.
     */
    private final WebDAVUser webdavUser;

    /**
     * The wrapped cXML user object, if applicable. Its name is taken from the routing id.
     */
    private final CXMLUser cxmlUser;

    /**
     * The wrapped WSBP user object, if applicable.
     */
    private final WSBPUser wsbpUser;
    
    /*-------------------------------------------------*\
    |*                Constructors                     *|
    \*-------------------------------------------------*/
    /**
     * Constructs an instance with the specified plain-text, Unicode-compliant,
     * user name.
     *
     * @param name Name of this user.
     */
    public TransportUserAdapter(
        String name)
    {
        // Each constructor sets at most one of the six fields and leaves the rest null. If a
        // constructor is given null, every field is null.
        this.name = name;
        this.ftpUser = null;
        this.sshUser = null;
        this.webdavUser = null;
        this.cxmlUser = null;
        this.wsbpUser = null;
    }

    /**
     * Constructs an instance wrapping the specified FTP user object.
     *
     * @param user FTP user object to wrap.
     */
    public TransportUserAdapter(
        FtpUser user)
    {
        this.name = null;
        this.ftpUser = user;
        this.sshUser = null;
        this.webdavUser = null;
        this.cxmlUser = null;
        this.wsbpUser = null;
    }

    /**
     * Constructs an instance wrapping the specified SSH user object.
     *
     * @param user SSH user object to wrap.
     */
    public TransportUserAdapter(
        SshUser user)
    {
        this.name = null;
        this.ftpUser = null;
        this.sshUser = user;
        this.webdavUser = null;
        this.cxmlUser = null;
        this.wsbpUser = null;
    }

    /**
     * Constructs an instance wrapping the specified WebDAV user object.
     */
    public TransportUserAdapter(
        WebDAVUser user)
    {
        this.name = null;
        this.ftpUser = null;
        this.sshUser = null;
        this.webdavUser = user;
        this.cxmlUser = null;
        this.wsbpUser = null;
    }

    /**
     * Constructs an instance wrapping the specified cXML user object.
     */
    public TransportUserAdapter(
        CXMLUser user)
    {
        this.name = null;
        this.ftpUser = null;
        this.sshUser = null;
        this.webdavUser = null;
        this.cxmlUser = user;
        this.wsbpUser = null;
    }

    /**
     * Constructs an instance wrapping the specified WSBP user object.
     */
    public TransportUserAdapter(
            WSBPUser user)
        {
            this.name = null;
            this.ftpUser = null;
            this.sshUser = null;
            this.webdavUser = null;
            this.cxmlUser = null;
            this.wsbpUser = user;
        }

    /*-------------------------------------------------*\
    |*           Interface Implementation              *|
    \*-------------------------------------------------*/
    @Override
    public String getName()
    {
        // The first non-null wrapped object supplies the name. Since constructors set at most one
        // field, only one branch can apply.
        if (this.sshUser != null) {
            return this.sshUser.getName();
        } else if (this.ftpUser != null) {
            return this.ftpUser.getName();
        } else if (this.webdavUser != null) {
            return this.webdavUser.getName();
        } else if (this.cxmlUser != null) {
            // The name is the routing id's id. This throws NullPointerException if getRoutingId()
            // returns null.
            return this.cxmlUser.getRoutingId().getId();
        } else if (this.wsbpUser != null) {
            return this.wsbpUser.getName();
        } else {
            // Reached for the plain-name constructor, and also when a wrapping constructor was
            // given null, in which case the result is null.
            return this.name;
        }
    }

    /**
     * If this instance was wrapping a FTP user object, return it.
     * Return null otherwise.
     *
     * @return The wrapped FTP user object, if applicable.
     */
    public FtpUser getFtpUser()
    {
        return this.ftpUser;
    }

    /**
     * If this instance was wrapping a SSH user object, return it.
     * Return null otherwise.
     *
     * @return The wrapped SSH user object, if applicable.
     */
    public SshUser getSshUser()
    {
        return this.sshUser;
    }

    /**
     * Returns null unless this instance was constructed from a WebDAV user.
     */
    public WebDAVUser getWebDAVUser()
    {
        return this.webdavUser;
    }

    /**
     * Returns null unless this instance was constructed from a cXML user.
     */
    public CXMLUser getCxmlUser()
    {
        return this.cxmlUser;
    }

    /**
     * Returns null unless this instance was constructed from a WSBP user.
     */
    public WSBPUser getWsbpUser()
    {
        return this.wsbpUser;
    }

    @Override
    public String toString()
    {
        // May return null, as getName() can.
        return this.getName();
    }
}
