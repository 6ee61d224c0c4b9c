/*
 * Extends the JDK LDAP CertStore parameters with a search base and a result count limit, each
 * validated by its setter. Equality covers both together with the inherited server name and port,
 * using equalObjects for comparisons that tolerate null.
 */
package com.elronor.crossworks.certmgmt;

import java.security.cert.LDAPCertStoreParameters;

public class LDAPCertificateStoreParameters extends LDAPCertStoreParameters
{
    /**
     * Starts empty and can never become null because setBase rejects null, which lets hashCode
     * call base.hashCode without a check.
     */
    protected String base = "";
    /**
     * Zero by default; setCountLimit rejects negative values.
     */
    protected long countLimit = 0;

    protected boolean equalObjects(Object obj1, Object obj2)
    {
        // The same reference, both null included, counts as equal; otherwise a null first argument
        // is unequal, and a null second argument is left to the first object's equals.
        if (obj1 == obj2)
        {
            return true;
        }
        //neither of them is the same reference so if either one of them are null
        //then it is false as the other is not null
        if (obj1 == null)
        {
            return false;
        }
        return obj1.equals(obj2);
    }    
    
    public LDAPCertificateStoreParameters()
    {
        super();
    }

    public LDAPCertificateStoreParameters(String serverName)
    {
        super(serverName);
    }

    public LDAPCertificateStoreParameters(String serverName, int port)
    {
        super(serverName, port);
    }

    /**
     * Base and count limit must match, and so must server name and port.
     */
    public boolean equals(Object other)
    {
        // instanceof also rejects null and accepts subclasses.
        if (!(other instanceof LDAPCertificateStoreParameters))
        {
            return false;
        }

        LDAPCertificateStoreParameters otherParameters = (LDAPCertificateStoreParameters)other;

        if (!this.equalObjects(this.base, otherParameters.base))
        {
            return false;
        }

        if (this.countLimit != otherParameters.countLimit)
        {
            return false;
        }

        return this.equalObjects(this.getServerName(), otherParameters.getServerName())
                && this.getPort() == otherParameters.getPort();
    }

    public int hashCode()
    {
        // Combines as 31 * (31 * hash(base) + hash(server name)) + port; countLimit is left out,
        // so objects that differ only in it share a hash while equals still tells them apart.
        return 31 * (31 * base.hashCode() + getServerName().hashCode()) + getPort();
    }

    public String toString()
    {
        return new StringBuffer()
                .append("LDAPCertStoreParameters: [\n")
                .append("Base: ").append(this.base).append('\n')
                .append("Count limit: ").append(this.countLimit).append('\n')
                .append("Super: ").append(super.toString()).append('\n')
                .append("]").toString();
    }

    public String getBase()
    {
        return base;
    }

    public void setBase(String base)
    {
        if (base == null)
        {
            throw new IllegalArgumentException("Base must not be null");
        }
        this.base = base;
    }

    public long getCountLimit()
    {
        return countLimit;
    }

    public void setCountLimit(long countLimit)
    {
        if (countLimit < 0)
        {
            throw new IllegalArgumentException("Count limit must not be negative");
        }
        this.countLimit = countLimit;
    }

}
