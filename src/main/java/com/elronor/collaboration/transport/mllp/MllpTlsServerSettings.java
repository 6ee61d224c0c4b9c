/*
 * Stores the TLS part of an MLLP server's settings on top of the inherited server settings: a flag
 * that overrides cipher suites, and an ordered list of cipher suites kept in a join table.
 * Instances are either built fresh with their credentials set up, or loaded by id through a legacy
 * query on the current entity manager. copy and copyInto carry the flag across and append a copy
 * of each stored cipher suite to the destination. getSecurityTerminationParams turns these
 * settings into TLS termination parameters, and passes the chosen cipher names only when the
 * override flag is set.
 */
package com.elronor.collaboration.transport.mllp;

import com.dalrolia.dmznode.TerminationSecurityParams;
import com.dalrolia.dmznode.TerminationSecurityParamsTLS;
import com.elronor.clustercontroller.ciphersuites.CipherSuite;
import com.elronor.clustercontroller.ciphersuites.CipherSuiteConfigurable;
import com.elronor.clustercontroller.ciphersuites.RestrictedAvailableCipherSuite;
import com.elronor.collaboration.transport.ServerSettingsId;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

@Entity
@Table(name = "MllpTlsServerSettings")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy= InheritanceType.JOINED)
public class MllpTlsServerSettings extends MllpServerSettings implements CipherSuiteConfigurable {

    /**
     * The String representation of this Settings type.
     */
    public static final String SERVER_TYPE = "MLLPTLS";
    /**
     * The default listening port.
     */
    public static final int DEFAULT_PORT = 2575;

    /**
     * Set through setOverrideCipherSuites and read by both isOverrideSSL and
     * isOverrideCipherSuites; it decides whether the cipher list reaches the termination
     * parameters.
     */
    @Column(name = "OverrideSSL")
    private boolean overrideSSL;

    /**
     * Each row of SelectedCipherSuites links this server's OID to a cipher's OID, and the Sequence
     * column keeps list order across saves. The list loads lazily, and only persist operations
     * cascade to the suites.
     */
    @JoinTable(
            name = "SelectedCipherSuites",
            joinColumns = {
                    @JoinColumn(name = "ServerOID")
            },
            inverseJoinColumns = {
                    @JoinColumn(name = "SSLCipherOID")
            }
    )
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.PERSIST)
    @OrderColumn(name = "Sequence")
    private List<RestrictedAvailableCipherSuite> cipherSuites = new ArrayList<RestrictedAvailableCipherSuite>();


    public static MllpTlsServerSettings getInstanceEx() {
        MllpTlsServerSettings mllpTlsServerSettings = new MllpTlsServerSettings();
        // The no-argument constructor only calls super, so this factory is the path that also sets
        // up credentials.
        mllpTlsServerSettings.initCredentials();
        return mllpTlsServerSettings;
    }

    public static MllpTlsServerSettings getInstanceEx(final ServerSettingsId id) {
        LegacyQuery legacyQuery =
                PersistenceUtil.createLegacyQuery(
                        PersistenceUtil.currentEntityManager(),
                        MllpTlsServerSettings.class);
        // Matches the stored id against the string form of the given id; findFirst picks a single
        // result.
        legacyQuery.appendEQ("id", id.toString());
        return (MllpTlsServerSettings) legacyQuery.findFirst();
    }

    public MllpTlsServerSettings() {
        super();
    }

    public String getServerType() {
        return SERVER_TYPE;
    }

    @Override
    protected String getGlobalName() {
        return null;
    }

    public int getDefaultPort() {
        return DEFAULT_PORT;
    }

    public void setOverrideCipherSuites(boolean override) {
        this.overrideSSL = override;
    }

    public boolean isOverrideCipherSuites() {
        return isOverrideSSL();
    }

    public boolean isOverrideSSL() {
        return overrideSSL;
    }

    public List<RestrictedAvailableCipherSuite> getCipherSuites() {
        return cipherSuites;
    }

    public String[] getCiphersAsArray() {
        ArrayList<String> restrictedCipherSuites = new ArrayList<String>();
        // Null entries are skipped, so [A, null, B] gives {"A", "B"}, and an empty list gives an
        // empty array.
        for (RestrictedAvailableCipherSuite restrictedAvailableCipherSuite : cipherSuites) {
            if (restrictedAvailableCipherSuite != null) {
                restrictedCipherSuites.add(restrictedAvailableCipherSuite.getCipherSuitesName());
            }
        }
        return restrictedCipherSuites.toArray(new String[0]);
    }

    public boolean addCipherSuite(CipherSuite suite) {
        if (suite == null) {
            throw new IllegalArgumentException("The Cipher cannot be null");
        }
        // A CipherSuite that is not a RestrictedAvailableCipherSuite fails this cast with
        // ClassCastException; duplicates are accepted because the backing store is a list.
        return cipherSuites.add((RestrictedAvailableCipherSuite) suite);
    }

    public boolean removeCipherSuite(CipherSuite suite) {
        // Removes the first equal entry and returns false when no entry matches.
        return cipherSuites.remove(suite);
    }

    public void clearCipherSuites() {
        cipherSuites.clear();
    }

    @Override
    public Object copy() {
        Object theCopy = new MllpTlsServerSettings();
        this.copyInto(theCopy);
        return theCopy;
    }

    @Override
    public void copyInto(Object destination) {
        if (null == destination) {
            return;
        }
        // Inherited fields are copied first; the cast that follows requires the destination to be
        // an MllpTlsServerSettings.
        super.copyInto(destination);
        MllpTlsServerSettings theCopy = (MllpTlsServerSettings) destination;
        theCopy.overrideSSL = this.overrideSSL;

        if (this.cipherSuites != null) {
            for (RestrictedAvailableCipherSuite ciphers : this.cipherSuites) {
                // Copies are appended, so a destination that already holds suites keeps them and
                // gains these as well.
                theCopy.cipherSuites.add((RestrictedAvailableCipherSuite) ciphers.copy());
            }
        }
    }

    @Override
    public boolean isComplete() {
        // A certificate id is required on top of the inherited completeness checks.
        return (null != getCertificateId() &&
                super.isComplete());
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        MllpTlsServerSettings server = (MllpTlsServerSettings) o;

        if (this.overrideSSL != server.overrideSSL) return false;
        // List equality compares elements in order, so the same suites in a different sequence are
        // not equal.
        return !(cipherSuites != null ? !cipherSuites.equals(server.cipherSuites) : server.cipherSuites != null);

    }

    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (overrideSSL ? 1 : 0);
        result = 31 * result + (cipherSuites != null ? cipherSuites.hashCode() : 0);
        return result;
    }

    @Override
    public TerminationSecurityParams getSecurityTerminationParams() {
        if (!isSecurityTerminationEnabled()) {
            // Returns null when security termination is disabled, so callers receive no TLS
            // parameters at all.
            return null;
        }
        TerminationSecurityParamsTLS secParms =
                new TerminationSecurityParamsTLS(
                        getCredentials().getX509CertificateCredentials().getPseId(),
                        getCredentials().getX509CertificateCredentials().getPseId(),
                        this.getCertificateId(),
                        this.getCredentials().getX509CertificateCredentials().shouldAuthenticate());
        secParms.setSSL(true);
        // These protocols are fixed and do not depend on any stored setting.
        secParms.setProtocols(new String[] {"TLSv1.2", "TLSv1.1", "TLSv1"} );
        // Without the override, no cipher suites are set here, so the stored list has no effect.
        if (this.overrideSSL) {
            secParms.setCipherSuites(getCiphersAsArray());
        }

        return secParms;
    }
}
