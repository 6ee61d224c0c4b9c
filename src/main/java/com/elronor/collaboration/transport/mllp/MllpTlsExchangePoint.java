/*
 * JPA entity for an MLLP exchange point that always uses TLS, adding to its parent an override
 * flag and an ordered list of restricted cipher suites held in a join table. Suites enter and
 * leave through the CipherSuiteConfigurable methods and are read back as names by
 * getCiphersAsArray. Copying, equality and hashing extend the parent's behaviour with these two
 * fields, and visitors are dispatched to their MLLP-TLS handler.
 */
package com.elronor.collaboration.transport.mllp;

import com.elronor.clustercontroller.ciphersuites.CipherSuite;
import com.elronor.clustercontroller.ciphersuites.CipherSuiteConfigurable;
import com.elronor.clustercontroller.ciphersuites.RestrictedAvailableCipherSuite;
import com.elronor.collaboration.VisitException;
import com.elronor.collaboration.transport.ExchangePointType;
import com.elronor.collaboration.transport.ExchangePointVisitor;
import com.elronor.util.UrlUtil;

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
@PrimaryKeyJoinColumn(name = "OID")
@Table(name = "MllpTlsExchangePoints")
@Inheritance(strategy = InheritanceType.JOINED)
public class MllpTlsExchangePoint extends MllpExchangePoint 
        implements CipherSuiteConfigurable {
    
    /**
     * Derived from the enum constant's name, so it always matches ExchangePointType.MLLP_TLS.
     */
    public static final String TRANSPORT_TYPE = ExchangePointType.MLLP_TLS.name();

    @Column(name = "OverrideSSL")
    private boolean overrideSSL;

    /**
     * Only persist cascades, so newly added suites are saved with this point but removals are not
     * cascaded. The Sequence column keeps the list order across reloads.
     */
    @OneToMany(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinTable(name = "SelectedCipherSuites", joinColumns =
    { @JoinColumn(name = "ServerOID") }, inverseJoinColumns =
    { @JoinColumn(name = "SSLCipherOID") })
    @OrderColumn(name = "Sequence")
    private List<RestrictedAvailableCipherSuite> cipherSuites = new ArrayList<RestrictedAvailableCipherSuite>();
    
    /** {@inheritDoc} */
    @Override
    public String getTransportType() {
        return TRANSPORT_TYPE;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isSsl() {
        // Fixed true whatever the override flag holds.
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void setOverrideCipherSuites(final boolean overrideSSL) {
        this.overrideSSL = overrideSSL;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isOverrideCipherSuites() {
        // Interface-named accessor that reads the same overrideSSL field.
        return isOverrideSSL();
    }

    /**
     * Returns true if the allowed cipher suites are overridden.
     *
     * @return true if the override flag is set, false otherwise
     */
    public boolean isOverrideSSL() {
        return overrideSSL;
    }

    /**
     * Gets a list of the allowed cipher suites.
     *
     * @return a list of allowed cipher suites.
     */
    public List<RestrictedAvailableCipherSuite> getCipherSuites() {
        // Returns the field itself, so changes made by the caller alter this entity's list.
        return cipherSuites;
    }

    /**
     * Gets an array of the allowed cipher suite names.
     *
     * @return an array of allowed cipher suite names
     */
    public String[] getCiphersAsArray() {
        ArrayList<String> restrictedCipherSuites = new ArrayList<String>();
        // Order is kept, and null entries are skipped: a list of A, null, B gives an array of two
        // names.
        for (RestrictedAvailableCipherSuite restrictedAvailableCipherSuite : cipherSuites) {
            if (restrictedAvailableCipherSuite != null) {
                restrictedCipherSuites.add(restrictedAvailableCipherSuite
                        .getCipherSuitesName());
            }
        }
        // An empty list yields an empty array, never null.
        return restrictedCipherSuites.toArray(new String[0]);
    }

    /** {@inheritDoc} */
    @Override
    public boolean addCipherSuite(CipherSuite restrictedAvailableCipherSuite) {
        if (restrictedAvailableCipherSuite == null) {
            throw new IllegalArgumentException("The Cipher cannot be null");
        }
        // The cast throws ClassCastException for any other CipherSuite type. Duplicates are
        // accepted, and ArrayList.add always returns true.
        return cipherSuites
                .add((RestrictedAvailableCipherSuite) restrictedAvailableCipherSuite);
    }

    /** {@inheritDoc} */
    @Override
    public boolean removeCipherSuite(CipherSuite restrictedAvailableCipherSuite) {
        // Removes only the first equal element and returns false if none matches.
        return cipherSuites.remove(restrictedAvailableCipherSuite);
    }

    /** {@inheritDoc} */
    @Override
    public void clearCipherSuites() {
        cipherSuites.clear();
    }

    @Override
    public String getUrlForDisplay() {
        return UrlUtil.buildMllpTlsUrl(getHost(), String.valueOf(getPort()));
    }

    @Override
    public MllpTlsExchangePoint copy() {
        final MllpTlsExchangePoint theCopy = new MllpTlsExchangePoint();
        // Shares copyInto so both copy paths stay consistent.
        copyInto(theCopy);
        return theCopy;
    }

    @Override
    public void copyInto(final Object destination) {
        // A null destination is silently ignored.
        if (null == destination) {
            return;
        }
        super.copyInto(destination);
        // The parent fields are already copied, so a destination of another type fails here after
        // being partly written.
        final MllpTlsExchangePoint theCopy = (MllpTlsExchangePoint) destination;
        theCopy.overrideSSL = overrideSSL;
        if (null != cipherSuites) {
            for (final RestrictedAvailableCipherSuite ciphers : cipherSuites) {
                // Each suite is copied with its own copy() and appended to whatever the
                // destination's list already holds.
                theCopy.cipherSuites.add((RestrictedAvailableCipherSuite) ciphers.copy());
            }
        }
    }

    @Override
    public void accept(final ExchangePointVisitor visitor)
            throws VisitException {
        // Double dispatch to the visitor's MLLP-TLS handler.
        visitor.visitMllpTlsExchangePoint(this);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Exact class comparison, so instances of a subclass never equal this class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        final MllpTlsExchangePoint that = (MllpTlsExchangePoint) o;
        if (overrideSSL != that.overrideSSL) {
            return false;
        }
        // List equality is order-sensitive, so the same suites in a different sequence are
        // unequal.
        if (cipherSuites != null ? !cipherSuites.equals(that.cipherSuites)
                : that.cipherSuites != null) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Folds fields in the same way as equals. With a parent hash of h and the flag set, this
        // gives 31h+1 before the list is mixed in.
        result = 31 * result + (overrideSSL ? 1 : 0);
        result = 31 * result + (cipherSuites != null ? cipherSuites.hashCode() : 0);
        return result;
    }
}
