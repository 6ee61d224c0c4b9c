/*
 * A JPA entity for an OFTP exchange point over TLS, extending the TCP point, which always reports
 * SSL as on and holds an ordered list of restricted cipher suites plus a flag stored as
 * OverrideSSL. The list is read as name arrays, edited through the CipherSuiteConfigurable
 * methods, and deep-copied with the rest of the point by copy and copyInto.
 */
package com.elronor.collaboration.transport.oftp;

import com.elronor.clustercontroller.ciphersuites.CipherSuite;
import com.elronor.clustercontroller.ciphersuites.CipherSuiteConfigurable;
import com.elronor.clustercontroller.ciphersuites.RestrictedAvailableCipherSuite;
import com.elronor.collaboration.VisitException;
import com.elronor.collaboration.transport.ExchangePointType;
import com.elronor.collaboration.transport.ExchangePointVisitor;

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

/**
 * The OFTP/TLS Exchange Point.
 */
@Entity
@Table(name = "OftpTLSExchangePoints")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class OftpTLSExchangePoint extends OftpTcpExchangePoint implements CipherSuiteConfigurable {

	/**
	 * The transport type of this exchange point
	 */
	public static final String TRANSPORT_TYPE = ExchangePointType.OFTP_TLS.name();

	@Column(name = "OverrideSSL")
	private boolean overrideSSL;

	/**
	 * Only PERSIST cascades, so merge and remove do not reach the suites; the Sequence column
	 * keeps their list order.
	 */
	@OneToMany(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY) @JoinTable(name = "SelectedCipherSuites", joinColumns = @JoinColumn(name = "ServerOID"), inverseJoinColumns = @JoinColumn(name = "SSLCipherOID")) @OrderColumn(name = "Sequence") private List<RestrictedAvailableCipherSuite> cipherSuites = new ArrayList<RestrictedAvailableCipherSuite>();

	public OftpTLSExchangePoint() {
		super();
	}

	public OftpTLSExchangePoint(String version) {
		super(version);
	}

	@Override
	public String getTransportType() {
		return TRANSPORT_TYPE;
	}

	@Override
	public boolean isSsl() {
		return true;
	}

	/**
	 * Sets the same field that isOverrideSSL and isOverrideCipherSuites both read.
	 */
	public void setOverrideCipherSuites(boolean override) {
		this.overrideSSL = override;
	}

	public boolean isOverrideCipherSuites() {
		return isOverrideSSL();
	}

	public boolean isOverrideSSL() {
		return overrideSSL;
	}

	/**
	 * Returns the field itself, so caller edits change the persisted collection.
	 */
	public List<RestrictedAvailableCipherSuite> getCipherSuites() {
		return cipherSuites;
	}

	public String[] getCiphersAsArray() {
		ArrayList<String> restrictedCipherSuites = new ArrayList<String>();
		// Null entries are skipped, so a list [A, null, B] yields a two-element array of their
		// names.
		for (RestrictedAvailableCipherSuite restrictedAvailableCipherSuite : cipherSuites) {
			if (restrictedAvailableCipherSuite != null)
				restrictedCipherSuites.add(restrictedAvailableCipherSuite.getCipherSuitesName());
		}
		return restrictedCipherSuites.toArray(new String[0]);
	}

	public boolean addCipherSuite(CipherSuite suite) {
		if (suite == null)
			throw new IllegalArgumentException("The Cipher cannot be null");
		// Null is rejected first; a CipherSuite of another type fails the cast, and duplicates are
		// accepted.
		return cipherSuites.add((RestrictedAvailableCipherSuite) suite);
	}

	public boolean removeCipherSuite(CipherSuite suite) {
		// Removes only the first equal entry and returns false when none matches.
		return cipherSuites.remove(suite);
	}

	public void clearCipherSuites() {
		cipherSuites.clear();
	}

	@Override
	public OftpTLSExchangePoint copy() {
		OftpTLSExchangePoint theCopy = new OftpTLSExchangePoint();
		copyInto(theCopy);
		return theCopy;
	}

	/**
	 * A null destination is ignored; otherwise it must be an OftpTLSExchangePoint, and each suite
	 * is copied and appended after any suites it already holds.
	 */
	public void copyInto(Object destination) {
		if (destination == null) {
			return;
		}
		super.copyInto(destination);
		OftpTLSExchangePoint theCopy = (OftpTLSExchangePoint) destination;
		theCopy.overrideSSL = overrideSSL;
		if (cipherSuites != null) {
			for (RestrictedAvailableCipherSuite ciphers : cipherSuites) {
				theCopy.cipherSuites.add((RestrictedAvailableCipherSuite) ciphers.copy());
			}
		}
	}

	@Override
	public void accept(ExchangePointVisitor visitor) throws VisitException {
		// Double dispatch to the visitor's TLS-specific method.
		visitor.visitOftpTLSExchangePoint(this);
	}
}
