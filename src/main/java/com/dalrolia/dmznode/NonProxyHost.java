package com.dalrolia.dmznode;

import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.log4j.Logger;

@Entity
@Table(name = "NonProxyHosts")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"NP_BOOLEAN_RETURN_NULL"}, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")

public class NonProxyHost extends AbstractPersistableObject
{
    private static final Logger logger = Logger.getLogger(NonProxyHost.class);

    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;

    @Column(name = "NonProxyHost")
    private String nonProxyHost;

    /* default constructor needed for JPA */
    public NonProxyHost()
    {
    }

    public NonProxyHost(String sPattern)
    {
    	// verify does not already exist
    	List<NonProxyHost> nonProxyHosts = getNonProxyHosts();
    	for (NonProxyHost nph : nonProxyHosts)
    	{
    		// The caller's raw pattern is compared against the wildcard form that getNonProxyHost
    		// rebuilds from each stored entry.
    		if (nph.getNonProxyHost().equals(sPattern))
    		{
    			logger.error("The exception " + sPattern + " already exist in the list");
    			throw new IllegalArgumentException("The exception " + sPattern + " already exist in the list");
    		}
    	}
    	// convert pattern to a regex used for matching IP addresses
    	// for example "a.b.*" -> "a\.b\..*"
    	String sNewPattern = sPattern.replace(".", "\\.");
    	// however, we still must convert * to .* for use in regex
    	sNewPattern = sNewPattern.replace("*", ".*");
    	// Dots are escaped before * is widened. In the other order, the dot of each inserted ".*"
    	// would be escaped as well. Example: "10.1.*" becomes "10\.1\..*".
    	nonProxyHost = sNewPattern;
    }

    /* JPA Id */
    public long getJpaId()
    {
        return jpaId;
    }

    /* hostname - stored regex form */
    public String getUnparsedNonProxyHost()
    {
    	return nonProxyHost;
    }
    
    /* hostname - converted back to the wildcard pattern (use for display purposes only) */
    public String getNonProxyHost()
    {
    	// go from regex back to pattern
    	String sTemp = nonProxyHost;
    	// This reverses the stored form. "10\.1\..*" becomes "10.1..*" after this line and
    	// "10.1.*" after the next.
    	sTemp = sTemp.replace("\\.", ".");
    	sTemp = sTemp.replace(".*", "*");
    	return sTemp;
    }

    @SuppressWarnings("unchecked")
    public static List<NonProxyHost> getNonProxyHosts()
    {
        EntityManager em;
        LegacyQuery queryNonProxyHost;

        try
        {
            em = PersistenceUtil.currentEntityManager();
            queryNonProxyHost = PersistenceUtil.createLegacyQuery(em, NonProxyHost.class);
            return queryNonProxyHost.execute();
        }
        catch (Exception ex)
        {
            logger.error("Error getting list of OutForwardingException objects");
        }

        // Any query failure is logged and yields an empty list. Callers never get null, and a
        // failure looks the same as having no entries.
        return new ArrayList<NonProxyHost>();
    }

    /*
     *  Remove NonProxyHost entries from database.
     */
    public static void removeNonProxyHosts()
    {
        EntityManager em;
        em = PersistenceUtil.currentEntityManager();
        List<NonProxyHost> hosts = getNonProxyHosts();
        PersistenceUtil.removeAll(em, hosts);
    }

    /*
     *  Remove a single NonProxyHost entry from database.
     */
    public static void removeNonProxyHost(String objId)
    {
        EntityManager em;
        NonProxyHost nonProxyHost;
        em = PersistenceUtil.currentEntityManager();
        // objId must parse as a decimal long. Otherwise Long.parseLong throws
        // NumberFormatException before the lookup.
        nonProxyHost = em.find(NonProxyHost.class, Long.parseLong(objId));
        if (nonProxyHost != null)
        {
            em.remove(nonProxyHost);
        }
    }
    
    /**
     * Determine whether the specified host name is in our
     * list of non-proxied hosts. Handles wildcards.
     * @param hostName host name or IP address to check
     * @return boolean
     */
    public static boolean isNonProxyHost(String hostName)
    {
    	boolean rc = false;
        
    	// A null host never matches and skips the database query.
    	if (hostName == null) {
    		return false;
    	}
        // Get the list of excluded Hosts from the DB
        List<NonProxyHost> xlHosts = NonProxyHost.getNonProxyHosts();

        // All entries are read from the database on every call, and the first match ends the loop.
        for (NonProxyHost host : xlHosts)
        {
        	String thisHostName = host.getUnparsedNonProxyHost();
            if (logger.isDebugEnabled())
            	logger.debug("Checking if " + hostName + " matches " + thisHostName);
            if (hostName.matches(thisHostName))
            {
                rc = true;
                break;
            }
        }
        
        return rc;
    }
}
