package com.elronor.webservices.protocols.ws.security.persistence;

import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.webservices.protocols.ws.security.tokens.WSSPasswordType;
import com.elronor.webservices.protocols.ws.security.tokens.WSSUsernameToken;

import java.security.MessageDigest;
import java.util.Base64;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

/**
 * A user known to WS-Security username token authentication, with the password its tokens must
 * carry.
 */
@Entity
@Table(name = "WSUsernameTokens")
public class UsernameToken extends AbstractPersistableObject {
  private static final String USERNAME_ATTR = "username";

  @Id @Column(name = "OID") @GeneratedValue private long jpaId;
  @Version @Column(name = "JdoVersion") private int jpaVersion;
  @Column(name = "Username")
  private String username;
  @Column(name = "Password")
  private String password;

  /**
   * The stored user named by the token, or null when there is none or the token's password does
   * not match: a PasswordText must equal the stored password, a PasswordDigest must equal
   * Base64(SHA-1(nonce + created + password)).
   */
  public static UsernameToken getInstance(WSSUsernameToken token) {
    EntityManager manager = PersistenceUtil.currentEntityManager();
    LegacyQuery query = PersistenceUtil.createLegacyQuery(manager, UsernameToken.class);
    query.appendEQ(USERNAME_ATTR, token.getUsername());
    UsernameToken user = (UsernameToken) query.findFirst();
    if (user == null || user.password == null || token.getPassword() == null) {
      return null;
    }
    return user.matches(token) ? user : null;
  }

  private boolean matches(WSSUsernameToken token) {
    if (WSSPasswordType.PASSWORD_DIGEST.equals(token.getPasswordType())) {
      try {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        if (token.getNOnce() != null) {
          sha1.update(Base64.getDecoder().decode(token.getNOnce()));
        }
        if (token.getCreated() != null) {
          sha1.update(token.getCreated().getBytes("UTF-8"));
        }
        sha1.update(password.getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(sha1.digest()).equals(token.getPassword());
      } catch (Exception e) {
        return false;
      }
    }
    return password.equals(token.getPassword());
  }

  public UsernameToken() {}
}
