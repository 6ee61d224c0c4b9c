package com.elronor.webservices.protocols.ws.security.persistence;

import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.webservices.protocols.ws.security.WSSFailedAuthenticationException;
import com.elronor.webservices.protocols.ws.security.tokens.WSSUsernameToken;
import com.elronor.webservices.soap.util.MessageUtil;

import java.text.ParseException;
import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Version;

/** Authentication attempt information persisted to prevent a replay attack. */
@Entity
@Table(name = "WSAuthenticationAttempts")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
        value = {"DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"},
        justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class AuthenticationAttempt extends AbstractPersistableObject {

  /** UsernameToken field name in this class. */
  private static final String USERNAME_TOKEN_ATTR = "token";

  /** Created field name in this class. */
  private static final String CREATED_ATTR = "created";

  /** Nonce field name in this class. */
  private static final String NONCE_ATTR = "nonce";

  /** Number of milliseconds in 24 hours. */
  private static final long TWENTY_FOUR_HOURS = 1000 * 60 * 60 * 24;

  /** Object id. */
  @Id @Column(name = "OID") @GeneratedValue private long jpaId;

  /** Optimistic lock version. */
  @Version @Column(name = "JdoVersion") private int jpaVersion;

  /** Username. */
  @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
  @JoinColumn(name = "UsernameTokenOID")
  private UsernameToken token;

  /** Created date. */
  @Column(name = "Created")
  private String created;

  /** Nonce id. */
  @Column(name = "Nonce")
  private String nonce;

  /**
   * Authenticate a UsernameToken.
   *
   * @param token WS-Security UsernameToken.
   * @return AuthenticationAttempt that can be used to prevent replay.
   * @throws WSSFailedAuthenticationException Thrown if authentication fails.
   */
  @SuppressWarnings({"unchecked"})
  public static AuthenticationAttempt authenticate(WSSUsernameToken token)
      throws WSSFailedAuthenticationException {
    // An unknown username fails here, before any lookup, so nothing is persisted for it.
    UsernameToken user = validateUsername(token);
    // Check that the nonce has not been reused by this user.
    authenticate(user, token);
    AuthenticationAttempt newAttempt =
        new AuthenticationAttempt(user, token.getCreated(), token.getNOnce());
    // The attempt is stored only after the replay check passes, and it is the record that later
    // lookups for this user and nonce will find.
    newAttempt.persist();
    return newAttempt;
  }

  /**
   * Look up an earlier attempt of the user with the same nonce and reject a replay.
   *
   * @param user UsernameToken.
   * @param token WS-Security UsernameToken
   * @throws WSSFailedAuthenticationException Thrown if authentication fails.
   */
  private static void authenticate(UsernameToken user, WSSUsernameToken token)
      throws WSSFailedAuthenticationException {

    EntityManager manager = PersistenceUtil.currentEntityManager();
    LegacyQuery query = PersistenceUtil.createLegacyQuery(manager, AuthenticationAttempt.class);
    query.appendEQ(USERNAME_TOKEN_ATTR, user);
    String nonce = token.getNOnce();
    String created = token.getCreated();
    // Nonce is optional.
    if (nonce != null && nonce.length() > 0) {
      // The AND joins the nonce clause to the user clause, so the lookup matches only this user's
      // attempts with that nonce.
      query.appendAnd();
      query.appendEQ(NONCE_ATTR, nonce);
    }
    @SuppressWarnings({"unchecked"})
    AuthenticationAttempt attempt = (AuthenticationAttempt) query.findFirst();
    // Only the first match is checked, so when several earlier attempts share the nonce, just one
    // of them decides the outcome.
    handleAttempt(attempt, nonce, created);
  }

  /**
   * If a Nonce value is provided, check to see if it has been used recently.
   *
   * @param attempt Previous authentication attempt
   * @param nonce Nonce for the current attempt
   * @param created Created time for the current attempt
   * @throws WSSFailedAuthenticationException If a Nonce value is provided that is being reused
   *     within 24 hours of creation.
   */
  private static void handleAttempt(AuthenticationAttempt attempt, String nonce, String created)
      throws WSSFailedAuthenticationException {

    // Without a nonce the earlier attempt is ignored and authentication always succeeds, even
    // though the query above still matched on the user alone.
    if ((attempt != null) && (nonce != null) && (nonce.length() > 0)) {
      try {
        // Both timestamps go through the same parser, so the comparison is between instants and
        // not between the raw strings.
        Date createdDate = MessageUtil.getFormattedTimestamp(created);
        Date attemptDate = MessageUtil.getFormattedTimestamp(attempt.getCreated());

        // A reused nonce is only accepted when the earlier attempt was created
        // more than 24 hours before the current attempt.

        if (!(createdDate.after(attemptDate))
            || ((createdDate.getTime() - attemptDate.getTime()) <= TWENTY_FOUR_HOURS)) {
          // For example, an earlier attempt created one hour before the current one is rejected
          // because it is within 24 hours. An earlier attempt exactly 86,400,000 ms before the
          // current one is also rejected, since the difference must be strictly greater.
          throw new WSSFailedAuthenticationException(
              "Authentication attempt must have a unique Nonce value for at least a 24-hour"
                  + " period. Last attempt at "
                  + attempt.getCreated());
        }
      } catch (ParseException e) {
        // An unparseable Created value on either side counts as a failed authentication rather
        // than letting the attempt through.
        throw new WSSFailedAuthenticationException("AuthenticationAttempt.handleAttempt caught Exception", e);
      }
    }
  }

  /**
   * Look up the user for the provided token.
   *
   * @param token WS-Security UsernameToken.
   * @return The matching UsernameToken.
   * @throws WSSFailedAuthenticationException Thrown if the username is unknown.
   */
  private static UsernameToken validateUsername(WSSUsernameToken token)
      throws WSSFailedAuthenticationException {
    UsernameToken ut = UsernameToken.getInstance(token);
    if (ut == null) {
      throw new WSSFailedAuthenticationException("Username " + token.getUsername() + " is unknown");
    }
    return ut;
  }

  /** Constructor (empty). */
  public AuthenticationAttempt() {}

  /**
   * Constructor.
   *
   * @param token UsernameToken.
   * @param created Creation time string.
   * @param nonce Nonce.
   */
  public AuthenticationAttempt(UsernameToken token, String created, String nonce) {
    this.token = token;
    this.created = created;
    // A null or empty nonce is stored as given, and such rows never cause a later rejection.
    this.nonce = nonce;
  }

  /** @return Object id. */
  public long getJpaId() {
    return jpaId;
  }

  /** @return Object version. */
  public int getJpaVersion() {
    return jpaVersion;
  }

  /** @return The UsernameToken. */
  public UsernameToken getToken() {
    return token;
  }

  /** @param token The UsernameToken to set. */
  public void setToken(UsernameToken token) {
    this.token = token;
  }

  /** @return The Created attribute. */
  public String getCreated() {
    return created;
  }

  /** @param created The Created attribute to set. */
  public void setCreated(String created) {
    this.created = created;
  }

  /** @return The Nonce attribute. */
  public String getNonce() {
    return nonce;
  }

  /** @param nonce The Nonce attribute to set. */
  public void setNonce(String nonce) {
    this.nonce = nonce;
  }
}
