package com.elronor.collaboration.transport.mqseries;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.VisitException;
import com.elronor.collaboration.transport.ExchangePointType;
import com.elronor.collaboration.transport.ExchangePointVisitor;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

/**
 * This class provides the functionality for the SSL enabled
 * IBM MQSeries transport.
 *
 */
@Entity
@Table(name = "MQSeriesSslExchangePoints")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class MQSeriesSslExchangePoint extends MQSeriesExchangePoint {

  /**
   * Holds the enum constant's name, that is "MQSERIES_SSL".
   */
  public static final String TRANSPORT_TYPE = ExchangePointType.MQSERIES_SSL.name();

  /** MQ supported cipher suites **/
  public static final String[] MQ_SSL_CIPHER_SUITES = {
    "SSL_RSA_EXPORT1024_WITH_DES_CBC_SHA",
    "SSL_RSA_EXPORT1024_WITH_RC4_56_SHA",
    "SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5",
    "SSL_RSA_EXPORT_WITH_RC4_40_MD5",
    "SSL_RSA_FIPS_WITH_3DES_EDE_CBC_SHA",
    "SSL_RSA_WITH_3DES_EDE_CBC_SHA",
    "SSL_RSA_WITH_AES_128_CBC_SHA",
    "SSL_RSA_WITH_AES_256_CBC_SHA",
    "SSL_RSA_WITH_DES_CBC_SHA",
    "SSL_RSA_WITH_NULL_MD5",
    "SSL_RSA_WITH_NULL_SHA",
    "SSL_RSA_WITH_RC4_128_MD5",
    "SSL_RSA_WITH_RC4_128_SHA" };

  @Column(name = "SSLCipherSuite")
  private String SSLCipherSuite;

  @Override
  public String getTransportType () {
    return TRANSPORT_TYPE;
  }

  @Override
  public boolean isSsl() {
    // Every instance of this type reports SSL, whatever the stored cipher suite.
    return true;
  }

  /**
   * This property indicates the CipherSpec value associated
   * with a server connection channel object or client connection
   * channel object.
   *
   * @return String
   */
  public String getSSLCipherSuite () {
    return this.SSLCipherSuite;
  }

  /**
   * This property indicates the CipherSpec value associated
   * with a server connection channel object or client connection
   * channel object.
   *
   * @param sslCipherSuite
   */
  public void setSSLCipherSuite (String sslCipherSuite) {
    // The value is stored as given; it is not checked against MQ_SSL_CIPHER_SUITES here.
    this.SSLCipherSuite = sslCipherSuite;
  }

  /**
   * Creates a copy of this exchange point.
   * @return A copy of this.
   */
  @Override
  public Object copy () {
    // The copy is filled through copyInto so the cipher suite is carried along with the inherited
    // fields.
    Object theCopy = new MQSeriesSslExchangePoint();
    copyInto(theCopy);
    return theCopy;
  }


  /**
   * Accept an ExchangePointVisitor
   * @param visitor
   * @see com.elronor.collaboration.transport.ExchangePointVisitor
   */
  @Override
  public void accept (ExchangePointVisitor visitor) throws VisitException {
    visitor.visitMQSeriesSslExchangePoint(this);
  }


  @Override
  public void copyInto(Object destination) {

    // A null destination is ignored without error, and nothing is copied.
    if (destination == null) {
      return;
    }

    super.copyInto(destination);
    // The cast comes after the superclass copy, so a destination that is not an
    // MQSeriesSslExchangePoint throws ClassCastException only once that call has run.
    MQSeriesSslExchangePoint theCopy = (MQSeriesSslExchangePoint) destination;
    theCopy.SSLCipherSuite = this.SSLCipherSuite;


  }

  @Override
  public boolean isComplete() {

    // A null, empty or blank cipher suite marks the point incomplete before the inherited checks
    // run.
    if (StringUtil.isNullEmptyOrBlank(this.SSLCipherSuite)) {
      return false;
    }

    return super.isComplete();
  }


}
