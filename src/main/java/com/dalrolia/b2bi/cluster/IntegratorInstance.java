/*
 * Maps an integrator's node name, host name, integrator host and port onto the IntegratorInstance
 * table, with a generated OID key, a version column and an owned, lazily loaded list of name/value
 * config properties. Instance methods read and edit that list in memory, and JPA writes the
 * changes through the cascade and dependent settings on the list. Static finders query the current
 * entity manager by host name, by TE node name, or for every row. The rest derive views of the
 * same state: names and values sorted in matching order, transport settings for monitoring, and
 * event content.
 */
package com.dalrolia.b2bi.cluster;

import com.dalrolia.b2bi.cluster.monitor.IntegratorInstanceTransportSettings;
import com.dalrolia.cluster.management.NodeId;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.transport.b2bi.B2BiClientSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.persistence.ElementDependent;

@Entity
@Table(name = "IntegratorInstance")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
    value = {"DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"},
    justification = "these findbugs are in the OpenJPA code, not fixable from our code."
)
public class IntegratorInstance extends AbstractPersistableObject {
    public static final int DEFAULT_PORT = 8900;
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    ////////// JPA ATTRIBUTES //////////////////////////////////////////////////////////////////////////
    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;

    // JPA raises this version on each update and compares it on write, so a concurrent update made
    // from a stale copy of the row fails instead of silently overwriting.
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;

    @Column(name = "TeNodeName")
    private String teNodeName;

    @Column(name = "HostName")
    private String hostName;

    @Column(name = "IntegratorHost")
    private String integratorHost;

    @Column(name = "IntegratorPort")
    private int integratorPort;

    // The foreign key lives on the property rows. Cascading persist and remove saves and deletes
    // properties together with this instance, and ElementDependent makes a property that is
    // dropped from the list be deleted rather than left orphaned.
    @JoinColumn(name = "IntegratorInstanceOID", nullable = false)
    @OneToMany(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY)
    @ElementDependent(true)
    private List<IntegratorConfigProperty> properties = new ArrayList<IntegratorConfigProperty>();
////////// JPA ATTRIBUTES //////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public long getJpaId() {
        return this.jpaId;
    }

    public int getJpaVersion() {
        return jpaVersion;
    }

    public String getTeNodeName() {
        return teNodeName;
    }

    public void setTeNodeName(String teNodeName) {
        this.teNodeName = teNodeName;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getIntegratorHost() {
        return integratorHost;
    }

    public void setIntegratorHost(String integratorHost) {
        this.integratorHost = integratorHost;
    }

    public int getIntegratorPort() {
        return integratorPort;
    }

    public void setIntegratorPort(int integratorPort) {
        this.integratorPort = integratorPort;
    }

    // Returns the live managed list rather than a copy, so adding or removing through it is
    // persisted just like going through the methods below.
    public List<IntegratorConfigProperty> getProperties() {
        return properties;
    }

    // Keeps list order and repeats a name as often as it occurs, unlike getSortedSettingNames.
    public List<String> getPropertyNames() {
        List<String> propNames = new ArrayList<String>();
        for (IntegratorConfigProperty prop : properties) {
            propNames.add(prop.getName());
        }
        return propNames;
    }

    // Returns the first property whose name equals the argument, or null when none matches; later
    // entries with the same name are never reached.
    public IntegratorConfigProperty getPropertyByName(String name) {
        for (IntegratorConfigProperty prop : properties) {
            if (prop.getName().equals(name)) return prop;
        }
        return null;
    }

    // Loops over a copy so that removing from the real list does not throw
    // ConcurrentModificationException. Every entry with the name is removed, the flag keeps the
    // result of the last removal, and it stays false when nothing matches.
    public boolean removeProperty(String name) {
        boolean removalSuccess = false;
        for (IntegratorConfigProperty prop : new ArrayList<IntegratorConfigProperty>(properties)) {
            if (prop.getName().equals(name)) removalSuccess = properties.remove(prop);
        }
        return removalSuccess;
    }

    // Because the list is dependent, the cleared properties are deleted from the database once the
    // change is flushed.
    public void clearProperties() {
        properties.clear();
    }

    // No duplicate check: adding a name that already exists creates a second entry with that name.
    public void addProperty(String name, String value) {
        IntegratorConfigProperty icp = new IntegratorConfigProperty(name, value);
        properties.add(icp);
    }

    // Matches on the entity field hostName and returns the single result that findOnly produces.
    public static IntegratorInstance getIntegratorInstanceByHostName(String hostName) {
        EntityManager dm = PersistenceUtil.currentEntityManager();
        @SuppressWarnings("deprecation")
        LegacyQuery query = PersistenceUtil.createLegacyQuery(dm, IntegratorInstance.class);
        query.appendEQ("hostName", hostName);

        return (IntegratorInstance) query.findOnly();
    }

    public static IntegratorInstance getIntegratorInstanceByTeNodeName(String teNodeName) {
        EntityManager dm = PersistenceUtil.currentEntityManager();
        @SuppressWarnings("deprecation")
        LegacyQuery query = PersistenceUtil.createLegacyQuery(dm, IntegratorInstance.class);
        query.appendEQ("teNodeName", teNodeName);

        return (IntegratorInstance) query.findOnly();
    }

    // Applies no condition, so every persisted integrator instance is returned.
    public static List<IntegratorInstance> getAllExistingIntegrators() {
        EntityManager dm = PersistenceUtil.currentEntityManager();
        @SuppressWarnings("deprecation")
        LegacyQuery query = PersistenceUtil.createLegacyQuery(dm, IntegratorInstance.class);

        return query.execute();
    }

    // The TreeSet sorts names in natural order and merges duplicates, e.g. properties b, a, b give
    // the result [a, b].
    public String[] getSortedSettingNames() {
        Set<String> names = new TreeSet<String>();

        for (IntegratorConfigProperty prop : getProperties()) {
            names.add(prop.getName());
        }

        if (names.isEmpty()) return new String[0];
        return names.toArray(new String[names.size()]);
    }

    // Values line up index by index with getSortedSettingNames. When a name repeats, the HashMap
    // keeps the value seen last in list order, e.g. a=1, b=2, a=3 give names [a, b] and values [3,
    // 2].
    public String[] getSortedSettingValues() {
        String[] sortedNames = getSortedSettingNames();

        if (sortedNames.length == 0) return new String[0];

        Map<String, String> valueMap = new HashMap<String, String>();
        for (IntegratorConfigProperty prop : getProperties()) {
            valueMap.put(prop.getName(), prop.getValue());
        }
        ArrayList<String> settingValues = new ArrayList<String>();
        for (String settingName : sortedNames) {
            settingValues.add(valueMap.get(settingName));
        }
        return settingValues.toArray(new String[settingValues.size()]);
    }

    // Takes the host from this instance but the port from the global B2BiClientSettings, not from
    // integratorPort.
    public IntegratorInstanceTransportSettings buildTransportSettings(NodeId monitoringNode) {
        return new IntegratorInstanceTransportSettings(
                monitoringNode,
                integratorHost,
                B2BiClientSettings.getGlobalInstance().getPort()
        );
    }

    @Override
    public String toString() {
        return "IntegratorInstance{" +
                "teNodeName='" + teNodeName + '\'' +
                ", hostName='" + hostName + '\'' +
                ", integratorHost='" + integratorHost + '\'' +
                ", integratorPort=" + integratorPort +
                ", properties=" + properties +
                '}';
    }

    // Nests a "Properties" section holding one entry per property inside the "IntegratorInstance"
    // section, after the four scalar fields. The port is boxed because the content takes objects,
    // and a null list simply produces an empty "Properties" section.
    public ExtendedEventContent getExtendedEventContent() {
        ExtendedEventContent propertiesEec = new ExtendedEventContent("Properties");
        if (properties != null) {
            for (IntegratorConfigProperty property : properties) {
                propertiesEec.add(property.getName(), property.getValue());
            }
        }
        return new ExtendedEventContent("IntegratorInstance")
                .add("TENodeName", teNodeName)
                .add("HostName", hostName)
                .add("IntegratorHost", integratorHost)
                .add("IntegratorPort", Integer.valueOf(integratorPort))
                .add(propertiesEec);
    }
}
