package com.elronor.collaboration;

import com.elronor.collaboration.transport.email.EmailUser;
import com.elronor.crossworks.AlgorithmIdentifier;

import java.util.ArrayList;
import java.util.Collections;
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
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

/** 
 * EmailMessageSecurity holds information for sending a Client or Server
 * generated MDN if necessary on the transfer just completed. 
 */
@Entity
@Table(name = EmailMessageSecurity.TABLE_NAME)
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class EmailMessageSecurity extends MessageSecurity
{
  static final String  TABLE_NAME        = "EmailMessageSecurity";

  static final String  COLUMN_OID        = "OID";

  /**
   * DB columns for persisting email properties
   */

  private static final String COLUMN_MDN_SIGNED = "MdnSigned";
  private static final String COLUMN_MDN_DIGEST_ALGORITHM = "MdnDigestAlgorithm";

  
  private static final String TABLE_EMAIL_USERS = "EmailMessageSecurityEmailUsers";
  public static final String INVERSE_JOIN = "EmailUserOID";

  /**
   * Whether outgoing MDNs should be signed
   */
  @Column(name = COLUMN_MDN_SIGNED)
  private boolean mdnSigned;

  /**
   * The digest algorithm used for signing MDNs
   */
  @Column(name = COLUMN_MDN_DIGEST_ALGORITHM)
  private String  mdnDigestAlgorithm;

  /**
   * The EmailUsers for this message. These are used to retrieve the outbound
   * and return email address settings.
   */
  @JoinTable(name = TABLE_EMAIL_USERS, joinColumns=
      @JoinColumn(name="EmailMessageSecurityOID"), inverseJoinColumns=@JoinColumn(name=INVERSE_JOIN))
  @OneToMany (cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
  private List<EmailUser> emailUsers    = new ArrayList<EmailUser>(0);

  /**
   * Returns an immutable List of the EmailUsers for this message. These are
   * used as the message advances through its transport to retrieve
   * characteristics such as the email address to send the message from and
   * default email server information.
   * 
   * @return The ordered immutable List of EmailUsers.
   */
  public List<EmailUser> getEmailUsers()
  {
    // This returns a read-only view rather than a copy, so later addEmailUser or removeEmailUser
    // calls show through a list obtained earlier.
    return Collections.unmodifiableList(emailUsers);
  }

  /**
   * Set the EmailUsers for this message. These are used as the message
   * advances through its transport to retrieve characteristics such as the
   * email address to send the message from and default email server information.
   * 
   * @param emailUsers
   *          The List of EmailUsers to associate with the message.
   */
  public void setEmailUsers(List<EmailUser> emailUsers)
  {
    // The given list is kept by reference, so later add and remove calls change the caller's list
    // too, and the caller's changes show here.
    this.emailUsers = emailUsers;
  }

  /**
   * Add an EmailUser to this message.
   * 
   * @param emailUser
   *          The EmailUser to add to the message.
   */
  public void addEmailUser(EmailUser emailUser)
  {
    // A null user is silently ignored, so this method never puts a null entry in the list.
    // Duplicates are not checked and can be added.
    if (emailUser == null)
    {
      return;
    }

    emailUsers.add(emailUser);
  }

  /**
   * Remove an EmailUser from this message.
   * 
   * @param emailUser
   *          The EmailUser to remove from the message.
   */
  public boolean removeEmailUser(EmailUser emailUser)
  {
    if (emailUser == null)
    {
      return false;
    }
    // Only the first entry equal to the argument is removed. The result is false for null or when
    // nothing matched.
    return emailUsers.remove(emailUser);
  }

  @Override
  public Object copy()
  {
    // A subclass must override copy to create its own type, or its copy will be a plain
    // EmailMessageSecurity.
    Object theCopy = new EmailMessageSecurity();
    copyInto(theCopy);

    return theCopy;
  }

  @Override
  public void copyInto(Object destination)
  {
    /**
     * 1. Check if the given destination is not a null then call the copyInto
     *    method of MessageSecurity class.
     * 2. Then copy all the class variables of this EmailMessageSecurity
     *    into the given Object destination.
     */
    if (destination == null)
    {
      return;
    }

    super.copyInto(destination);

    // This cast runs after super.copyInto has already written the base fields. A destination of
    // another type fails here with those fields already copied.
    EmailMessageSecurity theCopy = (EmailMessageSecurity) destination;

    theCopy.mdnSigned = this.mdnSigned;
    theCopy.mdnDigestAlgorithm = this.mdnDigestAlgorithm;

    // The new list lets the copy add or remove users without touching this one. The EmailUser
    // objects themselves are shared.
    theCopy.emailUsers = new ArrayList<EmailUser>(this.emailUsers);
  }

  /**
   * Get whether a sent MDN should be signed.
   * 
   * @return True if a sent MDN should be signed.
   */
  public boolean isMdnSigned()
  {
    return mdnSigned;
  }

  /**
   * Set whether a sent MDN should be signed.
   * 
   * @param mdnSigned
   *          True to sign sent MDNs.
   */
  public void setMdnSigned(boolean mdnSigned)
  {
    this.mdnSigned = mdnSigned;
  }

  /**
   * Get the digest algorithm used to sign a sent MDN.
   * 
   * @return The digest algorithm used to sign a sent MDN.
   */
  public AlgorithmIdentifier getMdnDigestAlgorithm()
  {
    // Only the algorithm name is stored and is resolved on each call. When none is stored, the
    // general digest algorithm is returned instead.
    return mdnDigestAlgorithm != null ? AlgorithmIdentifier
        .getInstance(mdnDigestAlgorithm) : getDigestAlgorithm();
  }

  /**
   * Set the digest algorithm used to sign a sent MDN.
   * 
   * @param digestAlgorithm
   *          The digest algorithm used to sign a sent MDN.
   */
  public void setMdnDigestAlgorithm(AlgorithmIdentifier digestAlgorithm)
  {
    // Passing null clears the MDN-specific algorithm, which makes the getter fall back to the
    // general digest algorithm.
    this.mdnDigestAlgorithm = digestAlgorithm != null ? digestAlgorithm
        .getAlgorithm().getName() : null;
  }

  @Override
  public boolean isComplete()
  {
    // When signing is on, the MDN algorithm must be set explicitly. The getter's fallback does not
    // count here. When signing is off, only the base checks apply.
    return (!mdnSigned || mdnDigestAlgorithm != null) && super.isComplete();
  }

  /**
   * Returns a string representation of an object
   *
   * @return
   *        a string representation of the object
   */
  @Override
  public String toString()
  {
    /**
     * 1. Append the useful information of this class to the StringBuilder,
     *    the digest algorithm only if it is set.
     * 2. At the end return the class's information (s ) as a String Object.
     */
    StringBuilder s;
    s = new StringBuilder(super.toString());
    s.append(", mdnSigned=").append(mdnSigned);
    // This is left out when unset, so the fallback algorithm never appears in the string.
    if (mdnDigestAlgorithm != null)
    {
      s.append(", mdnDigestAlgorithm=").append(mdnDigestAlgorithm);
    }
    return s.toString();
  }

  public boolean equals(Object obj)
  {
    // Only base-class equality is used. The MDN settings and email users take no part in the
    // comparison.
    return super.equals(obj);
  }
}
