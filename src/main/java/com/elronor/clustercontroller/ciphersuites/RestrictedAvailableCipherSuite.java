/*
 * Maps each row of the RestrictedCipherSuites table to one cipher suite name and provides static
 * lookups over those rows. getAll loads every row through the current entity manager, and the name
 * listings and the ordered view are built on its result. getByName instead runs an equality query
 * on the name property. Equality and hashing use the name alone. preDelete removes the rows in
 * SELECTEDCIPHERSUITES that point at this suite.
 */
package com.elronor.clustercontroller.ciphersuites;

import com.dalrolia.haboob.util.DBUtil;
import com.dalrolia.util.StringUtil;
import com.elronor.clustercontroller.httpserver.CnHttpServerSettings;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import edu.umd.cs.findbugs.annotations.SuppressWarnings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.net.ssl.SSLServerSocketFactory;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name = "RestrictedCipherSuites")
@SuppressWarnings(value = "NP_BOOLEAN_RETURN_NULL", justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class RestrictedAvailableCipherSuite extends AbstractPersistableObject implements CipherSuite
{

    /**
     * Surrogate key assigned by the persistence layer; it stays 0 in an instance that has not been
     * persisted or loaded, and copy does not carry it over.
     */
    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;

    @Column(name = "SSLCipher")
    private String cipherSuitesName;
    /**
     * Property name passed to legacy queries; it must match the Java field name, not the SSLCipher
     * column, so renaming the field requires changing this constant.
     */
    public final static String NAME = "cipherSuitesName";

    /**
     * Inverse side of the relationship, mapped by the cipherSuites property of
     * CnHttpServerSettings; changes made only to this list are not what the mapping reads.
     */
    @OneToMany(mappedBy = "cipherSuites")
    private List<CnHttpServerSettings> cnHttpServerSettings = new ArrayList<>();

    public RestrictedAvailableCipherSuite()
    {
    }

    public long getJpaId()
    {
        return jpaId;
    }

    @Override
    public String getCipherSuitesName()
    {
        return cipherSuitesName;
    }

    @Override
    public void setCipherSuitesName(String cipherSuites)
    {
        this.cipherSuitesName = cipherSuites;
    }

    /**
     * Get all cipher suites from the database.
     *
     * @return a list of cipher suites
     */
    public static ArrayList<RestrictedAvailableCipherSuite> getAll()
    {
        EntityManager dm = PersistenceUtil.currentEntityManager();
        LegacyQuery query = PersistenceUtil.createLegacyQuery(dm, RestrictedAvailableCipherSuite.class);
        return (ArrayList<RestrictedAvailableCipherSuite>) query.execute();
    }

    /**
     * Get all cipher suites from the database.
     *
     * @return a collection ordered like the default server socket factory's supported cipher suites.
     */
    public static Collection<RestrictedAvailableCipherSuite> getAllOrdered() throws Exception
    {
        // The JVM's default provider order is used as the sort key; a name the provider does not
        // support gets an indexOf result of -1.
        final List allSuitesAsArray = Arrays.asList(((SSLServerSocketFactory) SSLServerSocketFactory.getDefault()).getSupportedCipherSuites());

        SortedSet<RestrictedAvailableCipherSuite> ciphers = new TreeSet<RestrictedAvailableCipherSuite>(new Comparator<RestrictedAvailableCipherSuite>()
        {
            @Override
            public int compare(RestrictedAvailableCipherSuite o1, RestrictedAvailableCipherSuite o2)
            {
                if (o1 == o2)
                {
                    return 0;
                }
                if (o1 == null)
                {
                    return -1;
                }
                if (o2 == null)
                {
                    return 1;
                }
                // With a supported list [A, B, C], suites named C (id 5) and A (id 7) get indexes
                // 2 and 0, so A sorts first; an unsupported name gets -1 and sorts ahead of every
                // supported one.
                int index1 = allSuitesAsArray.indexOf(o1.getCipherSuitesName());
                int index2 = allSuitesAsArray.indexOf(o2.getCipherSuitesName());
                if (index1 != index2)
                {
                    return index1 > index2 ? 1 : -1;
                }
                // The id tie-break keeps distinct rows that share a name or are both unsupported
                // from being merged by the TreeSet; only rows with equal index and equal id
                // collapse into one.
                return Long.compare(o1.getJpaId(), o2.getJpaId());
            }
        });
        ciphers.addAll(getAll());
        return ciphers;
    }

    /**
     * Enumerate all cipher suites names.
     *
     * @return all cipher suites names.
     */
    public static String[] getAllByName()
    {
        ArrayList<RestrictedAvailableCipherSuite> suites = getAll();
        // The array is sized from the loaded list and filled in the order the query returned the
        // rows.
        String[] names = new String[suites.size()];

        int index = 0;
        for (RestrictedAvailableCipherSuite suite : suites)
        {
            names[index++] = suite.getCipherSuitesName();
        }

        return names;
    }
    
    /**
     * Enumerate cipher suites names that match the supplied filter.
     *
     * @param filter a filter
     * @return cipher suites names that match the supplied filter.
     */
    public static String[] getAllByNameFiltered(String filter)
    {
    	// A null, empty or blank filter means no filtering, so every name is returned.
    	if (StringUtil.isNullEmptyOrBlank(filter))
        {
            return getAllByName();
        }
    	
        ArrayList<RestrictedAvailableCipherSuite> suites = getAll();
        ArrayList<String> filteredSuites = new ArrayList<>();

        for (RestrictedAvailableCipherSuite suite : suites)
        {
        	// Plain substring match that is case-sensitive: the filter "AES" keeps a name
        	// containing "AES" but not one containing only "aes".
        	if (suite.getCipherSuitesName().contains(filter)) {
        		filteredSuites.add(suite.getCipherSuitesName());
        	}
        }
        String[] names = new String[filteredSuites.size()];

        filteredSuites.toArray(names);

        return names;
    }

    public static RestrictedAvailableCipherSuite getByName(String name)
    {
        EntityManager dsm = PersistenceUtil.currentEntityManager();
        LegacyQuery cipherSuitesQuery = PersistenceUtil.createLegacyQuery(dsm, RestrictedAvailableCipherSuite.class);

        cipherSuitesQuery.appendEQ(NAME, name);
        return (RestrictedAvailableCipherSuite) cipherSuitesQuery.findOnly();
    }

    public Object copy()
    {
        // Only the name is copied; the new object has no id and an empty settings list.
        Object theCopy = new RestrictedAvailableCipherSuite();
        this.copyInto(theCopy);
        return theCopy;
    }

    private void copyInto(Object destination)
    {
        if (destination == null)
        {
            return;
        }
        RestrictedAvailableCipherSuite theCopy = (RestrictedAvailableCipherSuite) destination;

        theCopy.setCipherSuitesName(this.getCipherSuitesName());
    }

    @Override
    public boolean equals(Object o)
    {

        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        RestrictedAvailableCipherSuite suite = (RestrictedAvailableCipherSuite) o;

        // Two rows with different ids but the same name are equal, and two nameless suites are
        // equal; hashCode follows the same rule.
        if (this.getCipherSuitesName() != null ? !this.getCipherSuitesName().equals(suite.getCipherSuitesName()) : suite.getCipherSuitesName() != null)
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = 0;

        result = this.getCipherSuitesName() != null ? this.getCipherSuitesName().hashCode() : 0;

        return result;
    }

    /**
     * Removes the selections that refer to this cipher suite before it is deleted;
     * failures are ignored.
     */
    public void preDelete()
    {
        Connection connection = null;
        PreparedStatement sqlStmtDelete = null;
        try
        {
            connection = PersistenceUtil.getConnection(PersistenceUtil.currentEntityManager());
            String deleteQueryString = "DELETE FROM SELECTEDCIPHERSUITES WHERE SSLCIPHEROID=?";
            sqlStmtDelete = connection.prepareStatement(deleteQueryString);
            // The object id is parsed from its string form; a parse or SQL failure is swallowed by
            // the catch below, so the delete is simply skipped.
            sqlStmtDelete.setLong(1, Long.parseLong(this.getObjectIdAsString()));
            sqlStmtDelete.executeUpdate();

        }
        catch (Exception e)
        {
        }
        finally
        {
            // The statement is closed before the connection it was created on.
            DBUtil.close(sqlStmtDelete);

            DBUtil.close(connection);
        }
    }
}
