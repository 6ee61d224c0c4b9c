/*
 * Persists an email-based business protocol with two boolean flags, acknowledgement requested and
 * attachments only, and finds the stored Email whose exchange point URL matches a given address
 * for a local party. getInstance adds a mailto: prefix when it is missing, then getInstanceTo
 * splits the address into name and domain, runs a named query by local party, and returns the
 * first result whose exchange point URL has the same name and domain. The accessors and copyInto
 * read and write the two flags through static pcGet/pcSet helpers, which notify the OpenJPA
 * StateManager when one is attached and touch the field directly otherwise. The pc* methods map
 * absolute field indexes onto these two fields after the inherited ones, and writeExternal and
 * readExternal handle the fields in one fixed order that both must keep.
 */
package com.elronor.collaboration;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.pop.PopExchangePoint;
import com.elronor.collaboration.transport.smtp.SmtpExchangePoint;
import com.elronor.collaboration.transport.smtp.SmtpServerExchangePoint;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.TypedQuery;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * Email is a concrete subclass of BusinessProtocol that represents
 * the business protocol for an email partner. An email based
 * transport supplies a means to transport information to and from an
 * email recipient.
 * @see Party
 */
@Entity
@Table(name="Email")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy=InheritanceType.JOINED)
public class Email extends BusinessProtocol implements PersistenceCapable, Externalizable {

  /*
   * Constants
   */

  /**
   * String: 1.0
   */
  public static final String PROTOCOL_VERSION = "1.0";

  /*
   * Static Members
   */

  /**
   * Set
   */
  private static final Set<String> validExchangePointTypes = new HashSet<> ();

  /*
   * Domain Members
   */

  /**
   * Boolean
   */
  
  @Column(name="AckRequested")
  private boolean isAckRequested;

  /**
   * Boolean
   */
  
  @Column(name="AttachmentsOnly")
  private boolean isAttachmentsOnly;

  /*
   * Static Initializer
   */

  static
    {
      /*
       * Add all valid exchange point types
       */
      validExchangePointTypes.add (PopExchangePoint.TRANSPORT_TYPE);
      // The set is filled once during class initialisation and shared by every Email instance;
      // getValidExchangePointTypes returns it.
      validExchangePointTypes.add (SmtpExchangePoint.TRANSPORT_TYPE);
      validExchangePointTypes.add (SmtpServerExchangePoint.TRANSPORT_TYPE);
    }

  /*
   * Static Methods
   */

  /**
   * getInstance
   *
   */
  public static Email getInstance (String toEmailAddress, Party localParty)
  {
    // Null is rejected up front, and any other string lacking the mailto: prefix gets it, so ab@cd
    // and mailto:ab@cd reach getInstanceTo as the same text.
    if (toEmailAddress == null)
      throw new IllegalArgumentException ("toEmailAddress cannot be null.");

    /*
     * Add mailto: if the email address does not start with it
     */
    if (toEmailAddress.startsWith ("mailto:"))
      return getInstanceTo (toEmailAddress, localParty);
    else
      return getInstanceTo ("mailto:" + toEmailAddress, localParty);
  } // getInstance

  /**
   * getInstanceTo
   * <p>
   *
   * @param toEmailAddress a <code>String</code> of the email address to look up.
   * @return a <code>Email</code> object that matches the criteria,
   *         null if no exact match was found.
   */
  private static Email getInstanceTo (String toEmailAddress, Party localParty)
  {
    String emailName;
    String emailDomain;

    /*
     * Get the current entity manager
     */
    EntityManager mgr = PersistenceUtil.currentEntityManager();

    /*
     * Set up query
     */
    TypedQuery<Email> query = mgr.createNamedQuery ("EmailBP.findPartnerDeliveryExchangePointByLocalParty", Email.class);
    // The query fetches only candidates tied to the given local party; the address itself is
    // matched in Java below.
    query.setParameter ("localParty", localParty);

    /*
     * Check to see if we have an email address with a domain
     */
    if (toEmailAddress.contains ("@"))
      {
        // For mailto:ab@cd, indexOf(':') is 6 and indexOf('@') is 9, so the name is substring(7,
        // 9) = ab and the domain is substring(10) = cd; only the first ':' and first '@' count, so
        // a later '@' stays in the domain.
        emailName   = toEmailAddress.substring (toEmailAddress.indexOf (":") + 1,
                                                toEmailAddress.indexOf ("@"));
        emailDomain = toEmailAddress.substring (toEmailAddress.indexOf ("@") + 1,
                                                toEmailAddress.length());
      }
    else
      {
        /*
         * We have an email alias only
         */
        emailName = toEmailAddress.substring (toEmailAddress.indexOf (":") + 1);
        // With no '@' the domain is empty, so such an alias only matches a URL with nothing after
        // its '@'.
        emailDomain = "";
      }
    /*
     * Loop through emails
     */
    List<Email> emailList = query.getResultList();
    // Candidates are checked in the order the query returns them and the first match wins; any
    // later duplicate is never reached.
    Iterator<Email> it = emailList.iterator ();
    Email email = null;
    while (it.hasNext ())
      {
        /*
         * Get the email object
         */
        email = it.next ();
        ExchangePoint exchangePoint = email.getExchangePoint ();
        // Entries without an exchange point are skipped rather than failing the lookup.
        if (exchangePoint != null)
          {
            /*
             * Split the URL
             */
            String url = exchangePoint.getUrl ();

            /*
             * Locate the name and domain separators
             */
            int idx1 = url.indexOf(":");
            // A URL needs ':' after position 0 and '@' after ':'; the name comparison is
            // case-sensitive but the domain comparison ignores case, so mailto:ab@CD matches a
            // lookup for ab@cd while mailto:AB@cd does not.
            int idx2 = url.indexOf("@");

            /*
             * Check that the names match and that the domains match
             */
            if (idx1 > 0 && idx2 > idx1 &&
                emailName.equals (url.substring (idx1 + 1, idx2)) &&
                emailDomain.equalsIgnoreCase (url.substring (idx2 + 1)))
              return email;
          }
      }
    // Null, not an exception, means no stored Email for this party has a matching URL, including
    // when the query returned no rows.
    return null;
  } // getInstanceTo

  /*
   * Constructors
   */

  /**
   * Email
   */
  public Email ()
  {
    super ();

    /*
     * Set up the version
     */
    setVersion (PROTOCOL_VERSION);
	  
	  // Each instance gets its own EmailMessageSecurity, including the prototype created during
	  // OpenJPA registration below.
	  setMessageSecurity(new EmailMessageSecurity());	  
  }

  /**
   * getDefaultProtocolType
   */
  protected String getDefaultProtocolType ()
  {
    return "Email";
  } // getDefaultProtocolType

  /**
   * copyInto
   */
  public void copyInto (Object destination)
  {
    // A null destination is a silent no-op; a destination that is not an Email fails with
    // ClassCastException only after super.copyInto has already written into it.
    if (destination == null)
      return;

    /*
     * Have super class populate itself first
     */
    super.copyInto (destination);

    /*
     * Cast to right type
     */
    Email theCopy = (Email) destination;

    /*
     * Now populate myself with our contents
     */
    pcSetisAckRequested (theCopy, pcGetisAckRequested (this));
    // Going through the pc helpers on both sides lets a StateManager on either object see the read
    // and the write; plain field assignment would bypass it.
    pcSetisAttachmentsOnly (theCopy, pcGetisAttachmentsOnly (this));
  } // copyInto

  /*
   * Public Methods
   */


  public boolean isAckRequested ()
  {
    // Public accessors route through the pc helpers so an attached StateManager is told of every
    // read and write.
    return pcGetisAckRequested (this);
  } // isAckRequested

  public boolean isAttachmentsOnly ()
  {
    return pcGetisAttachmentsOnly (this);
  } // isAttachmentsOnly

  public void setAckRequested (boolean ackRequested)
  {
    pcSetisAckRequested (this, ackRequested);
  } // setAckRequested

  public void setAttachmentsOnly (boolean attachmentsOnly)
  {
    pcSetisAttachmentsOnly (this, attachmentsOnly);
  } // setAttachmentsOnly

  /**
   * setExchangePoint
   */
  public void setExchangePoint (ExchangePoint exchangePoint)
  {
    // The check is the inherited isValidExchangePoint; a rejected exchange point raises
    // IllegalArgumentException naming its friendly name, transport type and this protocol's type.
    if (isValidExchangePoint (exchangePoint))
      super.setExchangePoint (exchangePoint);
    else
      throw new IllegalArgumentException ("Email: An ExchangePoint [" +
                                          exchangePoint.getFriendlyName () +
                                          "] of type " +
                                          "[" +
                                          exchangePoint.getTransportType () +
                                          "] is not valid for a " +
                                          "BusinessProtocol" +
                                          " of type " +
                                          getType ());

  } // setExchangePoint

  @SuppressWarnings("unchecked")
  protected Set getValidExchangePointTypes ()
  {
    // The shared static set itself is returned, not a copy, so a caller that modifies it changes
    // the allowed types for every Email.
    return validExchangePointTypes;
  } // getValidExchangePointTypes

  public boolean isDefaultRouted()
  {
	return true;
  }

  public Object copy ()
  {
    // The fresh Email already carries the default version and its own message security before
    // copyInto overwrites it with this object's state.
    Object theCopy = new Email ();
    copyInto(theCopy);
    return theCopy;
  }// copy

  /**
   * toString
   *
   * @return a <code>String</code> representation of this object.
   */
  public String toString ()
  {
    // Appends the two flags to the superclass text, giving for example ", isAckRequested=true,
    // isAttachmentsOnly=false" at the end.
    StringBuffer buf = new StringBuffer (super.toString ());

    /*
     * Add BusinessProtocol specific attributes
     */
    buf.append (",").
      append (" ").
      append ("isAckRequested").
      append ("=").
      append (pcGetisAckRequested (this)).
      append (",").
      append (" ").
      append ("isAttachmentsOnly").
      append ("=").
      append (pcGetisAttachmentsOnly (this));

    return buf.toString ();
  } // toString
  
  
  /*
   * OPENJPA Blackmagic Behavior after this point
   */
  
  private static int pcInheritedFieldCount = BusinessProtocol.pcGetManagedFieldCount();
  /**
   * Names, types and flags are parallel arrays with one entry per own managed field in index
   * order; they must stay declared above the registration block, since static initializers run in
   * text order and that block reads them.
   */
  private static String[] pcFieldNames = new String[] { "isAckRequested", "isAttachmentsOnly" };
  private static Class[] pcFieldTypes = new Class[] { boolean.class, boolean.class };
  private static byte[] pcFieldFlags = new byte[] { 26, 26 };
  /**
   * The superclass Class is resolved once and cached in businessProtocolClass; classForName turns
   * a missing class into NoClassDefFoundError.
   */
  private static Class pcPCSuperclass = Email.businessProtocolClass != null
    ? Email.businessProtocolClass : (Email.businessProtocolClass = Email.classForName("com.elronor.collaboration.BusinessProtocol"));
  protected transient boolean pcVersionInit;

  static Class businessProtocolClass;
  static Class emailClass;

  /**
   * Registration gives OpenJPA this class's metadata, the alias Email and a prototype instance, so
   * the constructor runs during class initialisation.
   */
  static
    {
      /*
       * Register this class with the OpenJPA runtime
       */
      PCRegistry.register(emailClass != null
                            ? emailClass : (emailClass = classForName("com.elronor.collaboration.Email")),
                          pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "Email", new Email());
    }

  @Override
  public int pcGetEnhancementContractVersion()
  {
    return 2;
  }

  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  @Override
  protected void pcClearFields()
  {
    // Inherited fields are cleared first, then both flags are reset to false.
    super.pcClearFields();
    this.isAckRequested = false;
    this.isAttachmentsOnly = false;
  }

  @Override
  public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean forInit) {
    // The new instance is bound directly to the given StateManager; with forInit its fields are
    // cleared, and this variant also copies key fields out of the object id.
    Email instance = new Email();
    if (forInit)
      instance.pcClearFields();
    instance.pcStateManager = sm;
    instance.pcCopyKeyFieldsFromObjectId(oid);
    return instance;
  }

  @Override
  public PersistenceCapable pcNewInstance(StateManager sm, boolean forInit)
  {
    Email instance = new Email();
    if (forInit)
      instance.pcClearFields();
    instance.pcStateManager = sm;
    return instance;
  }

  protected static int pcGetManagedFieldCount()
  {
    // Each level adds its own count to its parent's so indexes stay unique down the hierarchy: if
    // BusinessProtocol manages N fields, Email manages N + 2.
    return 2 + BusinessProtocol.pcGetManagedFieldCount();
  }

  @Override
  public void pcReplaceField(int fieldIndex)
  {
    // With N inherited fields, index N maps to isAckRequested and N + 1 to isAttachmentsOnly;
    // lower indexes go to the superclass and higher ones raise IllegalArgumentException.
    int relativeIndex = fieldIndex - pcInheritedFieldCount;
    if (relativeIndex < 0) {
      super.pcReplaceField(fieldIndex);
      return;
    }
    switch (relativeIndex) {
    case 0:
      // The StateManager supplies the value, which is stored raw without a further notification.
      this.isAckRequested = this.pcStateManager.replaceBooleanField(this, fieldIndex); break;
    case 1:
      this.isAttachmentsOnly = this.pcStateManager.replaceBooleanField(this, fieldIndex); break;
    default:
      throw new IllegalArgumentException();
    }
  }

  @Override
  public void pcReplaceFields(int[] fieldIndices)
  {
    // Indexes are applied in array order, so an invalid one aborts partway and leaves earlier
    // fields already replaced.
    for (int i = 0; i < fieldIndices.length; i++)
      pcReplaceField(fieldIndices[i]);
  }

  @Override
  public void pcProvideField(int fieldIndex)
  {
    int relativeIndex = fieldIndex - pcInheritedFieldCount;
    if (relativeIndex < 0) {
      super.pcProvideField(fieldIndex);
      return;
    }
    switch (relativeIndex) {
    case 0:
      // Hands the current raw value to the StateManager for the requested index.
      this.pcStateManager.providedBooleanField(this, fieldIndex, this.isAckRequested); break;
    case 1:
      this.pcStateManager.providedBooleanField(this, fieldIndex, this.isAttachmentsOnly); break;
    default:
      throw new IllegalArgumentException();
    }
  }

  @Override
  public void pcProvideFields(int[] fieldIndices)
  {
    for (int i = 0; i < fieldIndices.length; i++)
      pcProvideField(fieldIndices[i]);
  }

  protected void pcCopyField(Email source, int fieldIndex)
  {
    int relativeIndex = fieldIndex - pcInheritedFieldCount;
    if (relativeIndex < 0) {
      super.pcCopyField(source, fieldIndex);
      return;
    }
    switch (relativeIndex) {
    case 0:
      // Copies the raw field from source with no notification; pcCopyFields checks the
      // StateManagers before calling this.
      this.isAckRequested = source.isAckRequested; break;
    case 1:
      this.isAttachmentsOnly = source.isAttachmentsOnly; break;
    default:
      throw new IllegalArgumentException();
    }
  }

  @Override
  public void pcCopyFields(Object sourceObject, int[] fieldIndices)
  {
    Email source = (Email)sourceObject;
    // Both instances must share the same StateManager and it must be non-null; otherwise an
    // exception is thrown before anything is copied.
    if (source.pcStateManager != this.pcStateManager)
      throw new IllegalArgumentException();
    if (this.pcStateManager == null)
      throw new IllegalStateException();
    for (int i = 0; i < fieldIndices.length; i++)
      pcCopyField(source, fieldIndices[i]);
  }

  private static final boolean pcGetisAckRequested(Email email)
  {
    // Without a StateManager the raw value is returned; otherwise the manager is first told of the
    // access at index pcInheritedFieldCount + 0.
    if (email.pcStateManager == null) {
      return email.isAckRequested;
    }
    email.pcStateManager.accessingField(pcInheritedFieldCount + 7 - 7);
    return email.isAckRequested;
  }

  private static final void pcSetisAckRequested(Email email, boolean value)
  {
    if (email.pcStateManager == null) {
      email.isAckRequested = value;
      return;
    }
    // With a manager attached the field is not assigned here; old and new values go to
    // settingBooleanField and the manager performs the update.
    email.pcStateManager.settingBooleanField(email, pcInheritedFieldCount + 7 - 7, email.isAckRequested, value, 0);
  }

  private static final boolean pcGetisAttachmentsOnly(Email email)
  {
    if (email.pcStateManager == null) {
      return email.isAttachmentsOnly;
    }
    // The arithmetic gives pcInheritedFieldCount + 1, the same index pcReplaceField and
    // pcProvideField use for isAttachmentsOnly.
    email.pcStateManager.accessingField(pcInheritedFieldCount + 8 - 7);
    return email.isAttachmentsOnly;
  }

  private static final void pcSetisAttachmentsOnly(Email email, boolean value)
  {
    if (email.pcStateManager == null) {
      email.isAttachmentsOnly = value;
      return;
    }
    email.pcStateManager.settingBooleanField(email, pcInheritedFieldCount + 8 - 7, email.isAttachmentsOnly, value, 0);
  }

  @Override
  public void readExternal(ObjectInput input)
    throws IOException, ClassNotFoundException
  {
    // Reads must mirror writeExternal exactly: unmanaged data, detached state, StateManager, the
    // inherited fields, then the two flags; any change of order corrupts every later value.
    pcReadUnmanaged(input);

    pcSetDetachedState(input.readObject());
    // A stream written with no StateManager carries null in this slot.
    pcReplaceStateManager((StateManager)input.readObject());

    this.className = ((String)input.readObject());

    this.enabled = input.readBoolean();

    this.exchangePoint = ((ExchangePoint)input.readObject());

    this.id = ((String)input.readObject());

    this.integration = input.readBoolean();

    this.integrationDeliveries = ((List)input.readObject());

    if (this.pcStateManager != null) {
      // After a collection field is restored, an attached StateManager is notified of it.
      this.pcStateManager.proxyDetachedDeserialized(5);
    }
    this.jpaId = input.readLong();

    this.jpaVersion = input.readInt();

    this.messageSecurity = ((MessageSecurity)input.readObject());

    this.metadataNames = ((Set)input.readObject());

    if (this.pcStateManager != null) {
      this.pcStateManager.proxyDetachedDeserialized(9);
    }
    this.name = ((String)input.readObject());

    this.party = ((Party)input.readObject());

    this.reliableMessaging = ((ReliableMessaging)input.readObject());

    this.type = ((String)input.readObject());

    this.version = ((String)input.readObject());

    // Own fields come last, after every inherited one, matching writeExternal.
    this.isAckRequested = input.readBoolean();
    this.isAttachmentsOnly = input.readBoolean();
  }

  @Override
  protected void pcReadUnmanaged(ObjectInput input) throws IOException, ClassNotFoundException
  {
    // Delegates to the superclass; Email reads no unmanaged data of its own.
    super.pcReadUnmanaged(input);
  }

  @Override
  public void writeExternal(ObjectOutput output)
    throws IOException
  {
    // When a StateManager is attached and writeDetached returns true, the manager has written the
    // object and nothing more is written here.
    pcWriteUnmanaged(output);
    if (this.pcStateManager != null)
    {
      if (this.pcStateManager.writeDetached(output))
        return;
    }
    else
    {
      // Without a manager, the detached state and a null StateManager slot are written so
      // readExternal finds the two objects it reads before the fields.
      output.writeObject(pcGetDetachedState());
      output.writeObject(null);
    }

    output.writeObject(this.className);

    output.writeBoolean(this.enabled);

    output.writeObject(this.exchangePoint);

    output.writeObject(this.id);

    output.writeBoolean(this.integration);

    output.writeObject(this.integrationDeliveries);

    output.writeLong(this.jpaId);

    output.writeInt(this.jpaVersion);

    output.writeObject(this.messageSecurity);

    output.writeObject(this.metadataNames);

    output.writeObject(this.name);

    output.writeObject(this.party);

    output.writeObject(this.reliableMessaging);

    output.writeObject(this.type);

    output.writeObject(this.version);

    // The flags are written last as primitives, in the order readExternal reads them.
    output.writeBoolean(this.isAckRequested);
    output.writeBoolean(this.isAttachmentsOnly);
  }

  @Override
  protected void pcWriteUnmanaged(ObjectOutput output) throws IOException
  {
    // Delegates to the superclass; Email writes no unmanaged data of its own.
    super.pcWriteUnmanaged(output);
  }
} // Email
