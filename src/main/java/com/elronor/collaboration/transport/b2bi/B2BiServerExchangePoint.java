package com.elronor.collaboration.transport.b2bi;

import com.elronor.collaboration.VisitException;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointType;
import com.elronor.collaboration.transport.ExchangePointVisitor;
import com.elronor.collaboration.transport.ServerExchangePoint;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.UrlUtil;

import java.io.Externalizable;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * <code>B2BiServerExchangePoint</code> manages all business logic for B2Bi server-based exchange
 * points.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class B2BiServerExchangePoint  extends ServerExchangePoint
  implements Externalizable {
    
  /** An id constant for this transport type */
  public static final String  TRANSPORT_TYPE = ExchangePointType.B2Bi_SERVER.name();

  /** The name of the default global server exchange point */
  public static final  String  GLOBAL_SERVER_EP_NAME = "Global B2Bi Server Exchange Point";

  /**
   * Returns true if the global server exists.  The global server is a server exchange point
   * with the friendly name of "Global B2Bi Server Exchange Point".
   * @return true if the Global B2Bi Server exists.
   */
  @SuppressWarnings("unchecked")
  public static boolean doesGlobalServerExist() {
    // Matches on friendly name only, across every exchange point type, so any exchange point with
    // this name counts as the global server.
    boolean globalExists = false;

    LegacyQuery<ExchangePoint> query =
            PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(),ExchangePoint.class);
    query.appendEQ("friendlyName", GLOBAL_SERVER_EP_NAME);

    ExchangePoint ep =  query.findOnly();

    if(ep!=null)
      globalExists= true;

    return globalExists;
  }

  public B2BiServerExchangePoint() {
    super();
  } // End of B2BiServerExchangePoint()

  /**
   * The inherited field must hold a B2BiServerSettings, or this cast throws ClassCastException.
   */
  public B2BiServerSettings getServerSettings() {
    return (B2BiServerSettings) serverSettings;
  }

  /** @return the transport type id */
  public String getTransportType() {
    return TRANSPORT_TYPE;
  }

  /**
   * @return a machine-readable URL for the server
   */
  public String getUrlForDisplay(){
    return this.getUrl();
  }

  /**
   * This method implements the <i>Visitor</i> design pattern.  Calling
   * code should invoke this method on the <code>ExchangePoint</code> and provide a specialized
   * <code>ExchangePointVisitor</code> object.  That method must call one of the element-specific
   * <code>visit(...)</code> methods in the <code>ExchangePointVisitor</code> object.  This
   * method exists to allow processing on <code>ExchangePoint</code> objects without having to know
   * their type (subclass is).
   *
   * @param visitor the visitor object containing methods to be called based on the actual
   *                <code>ExchangePoint</code> type.
   *
   * @throws com.elronor.collaboration.VisitException
   *                             which may represent a caught <code>Exception</code>
   */
  public void accept(ExchangePointVisitor visitor) throws VisitException {
    // Double dispatch: the visitor gets this object typed as a B2BiServerExchangePoint, so callers
    // need no instanceof checks.
    visitor.visitB2BiServerExchangePoint(this);
  } // End of accept()

  /**
   * @return A unique identifier for this server exchange point
   */
  protected int createFingerprint() {
    // Only constants feed the hash, so every instance of this class yields the same fingerprint,
    // whatever its port or name.
    return new HashCodeBuilder()
      .append(TRANSPORT_TYPE)
      .append(GLOBAL_SERVER_EP_NAME)
      .toHashCode();
  } // End of createFingerprint()

  /**
   * Implementation of {@link Copyable#copy}.
   * @return copy of Object
   */
  public Object copy()
  {
    // A fresh instance of this class is filled by copyInto, so the copy keeps the subclass type.
    B2BiServerExchangePoint theCopy = new B2BiServerExchangePoint();
    this.copyInto(theCopy);
    return theCopy;
  } // End of copy()

  public String getUrl() {
    // Requires serverSettings to be set; a null value throws NullPointerException here. The URL
    // depends only on the local port.
    return UrlUtil.buildB2BiServerUrl(serverSettings.getLocalPort(), "");
  }

  public void setServerSettings(B2BiServerSettings settings) {
    this.serverSettings = settings;
    // Records the settings name rather than the object, and null when the settings are cleared.
    this.addChange("SetServerSettings", (settings == null) ? null : settings.getName());
  }
}
