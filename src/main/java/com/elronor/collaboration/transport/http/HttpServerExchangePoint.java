/*
 * Stores an HTTP server exchange point as a JPA entity joined to its parent's table by OID. It
 * holds a URL path, and its inherited server settings carry the local port. Constructors choose a
 * path through assignUniquePath, which checks stored points with the same path (and port) and
 * appends a counter until it finds a free one, or reports failure when no counter is allowed. The
 * static get looks up a point by port and path. copyInto, createFingerprint and isComplete combine
 * this class's path and settings with the parent's state.
 */
package com.elronor.collaboration.transport.http;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.VisitException;
import com.elronor.collaboration.transport.ExchangePointType;
import com.elronor.collaboration.transport.ServerExchangePoint;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Query;
import javax.persistence.Table;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

@Entity
@Table(name = "HttpServerExchangePoints")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class HttpServerExchangePoint extends ServerExchangePoint {  
  
  /**
   * Logger
   */
  private static final Logger logger = Logger.getLogger(HttpServerExchangePoint.class);
  protected static final String PATH_ATTR = "path";
  protected static final String LOCAL_PORT_ATTR = "serverSettings.localPort";
  public static final String DEFAULT_PATH = "in";
  public static final String TRANSPORT_TYPE = ExchangePointType.HTTPSERVER.name();
  public static final String URL_PREFIX = "http";
  
  @Column(name = "Path")
  public String path;
  
  
  public HttpServerExchangePoint() {
    super();
  }

  /**
   * Ignores the result of assignUniquePath. With the sequence enabled, the loop only ends once a
   * free path is found, so this.path always ends up unused for that port.
   */
  public HttpServerExchangePoint(String path, int port) {
    assignUniquePath(path, true, port);
  }
  
  /**
   * Throws only when useSequence is false and the exact path is already taken on this port. With
   * useSequence true, assignUniquePath never returns false.
   */
  public HttpServerExchangePoint(String path, boolean useSequence, int port) throws HttpPathInUseException {
    boolean pathWasAvailable = assignUniquePath(path, useSequence, port);
    if (!pathWasAvailable) {
      throw new HttpPathInUseException("Cannot create new exchange point " +
                                       "because http path and port is already in use: "
                                       + path
                                       + " : " + port);

    }
  }
  /**
   * Returns the first match, or null when none exists. Both the result limit and the hint restrict
   * the fetch to one row.
   */
  public static HttpServerExchangePoint get(int port, String path) {
    Query query = PersistenceUtil.currentEntityManager().createNamedQuery("HttpServerExchangePointByPortAndPath", HttpServerExchangePoint.class);
    query.setParameter("port", Integer.valueOf(port));
    query.setParameter("path", path);
    query.setHint("openjpa.hint.OptimizeResultCount", 1);
    query.setMaxResults(1);
    query.setFirstResult(0);
    List<HttpServerExchangePoint> l = query.getResultList();
    return l.isEmpty() ? null : l.get(0);
    
  }

  @Override
  public String getTransportType() {
    return TRANSPORT_TYPE;
  }
  
  /**
   * Creates deep copy of current object.
   */
  public Object copy() {
    Object ret = new HttpServerExchangePoint();
    copyInto(ret);
    return ret;
  }
  
  /**
   * Copies ivar data into the supplied object.
   */
  public void copyInto(Object destinationObject) {
    // A null destination is a no-op, so even the parent fields are left uncopied.
    if (destinationObject == null) {
      return;
    }
    super.copyInto(destinationObject);
    // The cast runs after super.copyInto, so a destination of the wrong type throws only after the
    // parent fields have been written.
    HttpServerExchangePoint copy = (HttpServerExchangePoint)destinationObject;
    copy.setPath(this.getPath());
    
    // When this point has no settings, the destination's settings field is not touched here.
    if (this.getServerSettings() != null) {
      copy.serverSettings = (HttpServerSettings)this.getServerSettings().copy();
    }
    
  }

  public String getPath() {
    return this.path;
  }

  public void setPath(String path) {
    this.path = path;
  }
  
  public HttpServerSettings getServerSettings() {
    // Throws ClassCastException if the inherited field holds settings of another type.
    return (HttpServerSettings) this.serverSettings;
  }

  public void setServerSettings(HttpServerSettings _serverSettings) {
    this.serverSettings = _serverSettings;
    // Records the change with the settings name, or null when the settings are cleared.
    addChange("SetServerSettings", _serverSettings == null ? null : _serverSettings.getName());
  }
  
  /**
   * Path-only variant: any stored point with the same path is a conflict, whatever its port.
   * Unlike the port variant, on failure it still sets this.path to the taken path. Example: stem
   * "in" with "in" and "in2" stored tries in, in2, in3 and assigns "in3".
   */
  protected boolean assignUniquePath(String stemName, boolean includeSequence) {

    if (logger.isDebugEnabled()) {
      logger.debug("Assigning unique path for HttpServerExchangePoint");
    }
    if (stemName == null) {
      stemName = DEFAULT_PATH;
    }
    String currentPath = stemName;

    // The counter starts at 2, so the first suffixed candidate is stem2.
    int nameCount = 2;
    while (true) {
      if (logger.isDebugEnabled()) {
        logger.debug("Trying path: " + currentPath);
      }

      if (!checkExchangePointExists(currentPath)) {
        this.path = currentPath;
        
        if (logger.isDebugEnabled()) {
          logger.debug("Found unused path: " + currentPath);
        }
        
        return true;
      }
      // Was the user requesting an exact path, or starting point?
      if (!includeSequence) {
        this.path = currentPath;
        return false;
      }
      // The suffix is always appended to the original stem, giving "in2" then "in3", not "in23".
      currentPath = stemName + nameCount;
      nameCount++;
    }
  }
  
  /**
   * A path conflicts only when a stored point has the same path and the same local port. On
   * failure, this.path is left unchanged.
   */
  protected boolean assignUniquePath(String stemName, boolean includeSequence, int port) {
    if (logger.isDebugEnabled()) {
      logger.debug("Assigning unique path for HttpServerExchangePoint");
    }
    if (stemName == null) {
      stemName = DEFAULT_PATH;
    }
    String currentPath = stemName;

    int nameCount = 2;
    while (true) {
      if (logger.isDebugEnabled()) {
        logger.debug("Trying path: " + currentPath);
      }

      if (!checkExchangePointExists(currentPath, port)) {
        // no match on port and path
        break;
      }
      // a match on path and port found
      if (!includeSequence) {
        // An exact path was requested and it is taken, so no suffix is tried.
        return false;
      }
      currentPath = stemName + nameCount;
      nameCount++;
    }
    this.path = currentPath;
    
    if (logger.isDebugEnabled()) {
      logger.debug("Found unused path: " + currentPath);
    }
    return true;
  }
  
  private boolean checkExchangePointExists(String currentPath) {
    // The query loads every stored point with this path. The list and the transport type then go
    // to containsExchangePoint.
    LegacyQuery query = PersistenceUtil.createLegacyQuery(getEntityManager(), HttpServerExchangePoint.class);
    query.appendEQ(PATH_ATTR, currentPath);
    List httpServerExchangePointList = query.execute();
    return containsExchangePoint(httpServerExchangePointList, getTransportType());    
  }
  
  private boolean checkExchangePointExists(String currentPath, int port) {
    LegacyQuery query = PersistenceUtil.createLegacyQuery(getEntityManager(), HttpServerExchangePoint.class);
    query.appendEQ(PATH_ATTR, currentPath);
    List httpServerExchangePointList = query.execute();
    
    List<HttpServerExchangePoint> matchingPortHttpServerExchangePointList = new ArrayList<HttpServerExchangePoint>();
    
    for (Object httpServerExchangePoint : httpServerExchangePointList) {
      HttpServerExchangePoint exchangePoint = (HttpServerExchangePoint) httpServerExchangePoint;
      // Stored points without settings have no port, so they are never counted as conflicts.
      if ((exchangePoint.getServerSettings() != null) && (exchangePoint.getServerSettings().getLocalPort() == port)) {
        matchingPortHttpServerExchangePointList.add(exchangePoint); // same path and same port
      }
    }
    return containsExchangePoint(matchingPortHttpServerExchangePointList, getTransportType());    
  }

   @Override
  public boolean isComplete() {
    // Complete requires a nonblank path and remote URL, settings that are either absent or
    // complete, and a complete parent.
    return !StringUtil.isNullEmptyOrBlank(this.path) &&
      !StringUtil.isNullEmptyOrBlank(getRemoteUrl()) &&
      (this.serverSettings == null || this.serverSettings.isComplete()) &&
      super.isComplete();
  }
  
  @Override
  public void accept(com.elronor.collaboration.transport.ExchangePointVisitor visitor) 
      throws VisitException {
    visitor.visitHttpServerExchangePoint(this);
  }

  @Override
  protected int createFingerprint() {
    HashCodeBuilder b = new HashCodeBuilder();
    // The fingerprint is built from the transport type, the path and, when settings exist, the
    // local port. A point with settings and one without can therefore differ even when their paths
    // match.
    b.append(TRANSPORT_TYPE).append(this.getPath());
    if (this.getServerSettings() != null) {
      b.append(this.getServerSettings().getLocalPort());
    }
    return b.toHashCode();
  }

  @Override
  public String getUrlForDisplay() {
    // A null remote URL is displayed as an empty string.
    return this.getRemoteUrl() == null ? "" : this.getRemoteUrl();
  }
  private static final long serialVersionUID = 3616569123744728258L;
}
