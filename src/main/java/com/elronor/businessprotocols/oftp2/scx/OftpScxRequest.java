/*
 * Persists an OFTP SCX certificate exchange request as a JPA entity joined to its parent table,
 * carrying a message type, request ID and origin time beside the inherited trust requests. Reads
 * and writes of these three fields go through static pcGet/pcSet helpers that notify the attached
 * StateManager, or touch the field directly when none is attached. The StateManager loads and
 * flushes values through pcReplaceField and pcProvideField, which turn absolute field indices into
 * local ones by subtracting the inherited field count. Externalization uses one fixed field order,
 * so its read and write methods must change together.
 */
package com.elronor.businessprotocols.oftp2.scx;

import com.dalrolia.collaboration.certexchange.CertExchangeRequest;
import com.elronor.events2.event.ExtendedEventContent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Calendar;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * This class represents an OFTP SCX certificate exchange request.
 */
@Entity
@Table( name = "oftpscxRequests" )
@PrimaryKeyJoinColumn( name = "OID" )
@Inheritance( strategy = InheritanceType.JOINED )
public class OftpScxRequest extends CertExchangeRequest<OftpScxTrustRequest>
    implements PersistenceCapable, Externalizable
{


  /**
   * Stored by enum name, so renaming a constant breaks rows already saved.
   */
  @Column( name = "MessageType" )
  @Enumerated( EnumType.STRING )
  private OftpScxMessageType messageType;


  @Column( name = "RequestId" )
  private String requestId;


  /**
   * Milliseconds since the epoch; zero until set, which getMessageOriginated turns into the epoch
   * instant.
   */
  @Column( name = "MessageOriginated" )
  private long messageOriginated;

  // Persistence-capable metadata in the form produced by the OpenJPA enhancer.
  private static int pcInheritedFieldCount = CertExchangeRequest.pcGetManagedFieldCount();
  private static String[] pcFieldNames;
  private static Class[] pcFieldTypes;
  private static byte[] pcFieldFlags;
  private static Class pcPCSuperclass = CertExchangeRequest.class;
  protected transient boolean pcVersionInit;

  static
  {
    // Names are in alphabetical order, and their positions give the local indices 0, 1 and 2 used
    // by every switch below; types and flags must stay aligned with this order.
    pcFieldNames = new String[] { "messageOriginated", "messageType", "requestId" };
    pcFieldTypes = new Class[] { long.class, OftpScxMessageType.class, String.class };
    pcFieldFlags = new byte[] { 26, 26, 26 };
    // Registers the metadata once at class load, with a blank instance built by the no-argument
    // constructor.
    PCRegistry.register( OftpScxRequest.class, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
                         "OftpScxRequest", new OftpScxRequest() );
  }


  /**
   * Assigns the message type field directly rather than through pcSetmessageType; the request ID
   * and origin time stay unset.
   */
  public OftpScxRequest( final OftpScxMessageType messageType,
                         final OftpScxTrustRequest request )
  {
    super();

    this.messageType = messageType;
    addTrustRequest( request );
  }

  /**
   * Needed by the registry and by pcNewInstance, which build empty instances and fill them
   * afterwards.
   */
  public OftpScxRequest()
  {
  }

  @Override
  public String getType()
  {
    // Appends the enum name when a type is set, for example REPLACE gives "OFTP SCX REPLACE"; with
    // no type the result is just "OFTP SCX".
    String type = OftpScxConstants.OFTP_SCX_TYPE;

      if ( null != getMessageType() ) {
      type = type + " " + getMessageType();
    }

    return type;
  }

  

  /**
   * Gets the time/date this request originated from the partner.
   *
   * @return the time/date this request originated from the partner.
   */
  @Override
  public Calendar getMessageOriginated()
  {
    // Builds a new Calendar in the default time zone on each call, so changing the returned object
    // does not alter the stored value.
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(pcGetmessageOriginated(this));
    return cal;
  }


  /**
   * Indicates this request type does not support the respond by date, always returns false.
   */
  @Override
  public boolean supportsRespondByDate()
  {
    return false;
  }


  /**
   * Keeps only the millisecond instant and drops the Calendar's time zone; a null argument throws
   * NullPointerException.
   */
  public void setMessageOriginated( final Calendar messageOriginated )
  {
    pcSetmessageOriginated(this, messageOriginated.getTimeInMillis());
  }

  /**
   * Gets the message type for this request.
   *
   * @return the message type for this request.
   */
  public OftpScxMessageType getMessageType()
  {
    return pcGetmessageType(this);
  }


  /**
   * Gets the request ID.
   *
   * @return the request ID.
   */
  @Override
  public String getRequestId()
  {
    return pcGetrequestId(this);
  }

  /**
   * Sets the request ID.
   *
   * @param requestId the request ID.
   */
  public void setRequestId( final String requestId )
  {
    pcSetrequestId(this, requestId);
  }

  /**
   * Collects the three fields of this class and, when any trust request exists, the event content
   * of only the first one.
   */
  public ExtendedEventContent getExtendedEventContent()
  {
    final ExtendedEventContent eec = new ExtendedEventContent("OftpScxRequest");
    eec.add( "MessageType", pcGetmessageType(this) );
    eec.add( "RequestId", pcGetrequestId(this) );
    eec.add( "MessageOriginated", Long.valueOf(pcGetmessageOriginated(this)) );
    if( !getTrustRequests().isEmpty() ) {
      eec.add( getTrustRequests().get( 0 ).getExtendedEventContent() );
    }
    return eec;
  }

  @Override
  public String toString()
  {
    return "OftpScxRequest{" +
        "messageType=" + pcGetmessageType(this) +
        ", requestId='" + pcGetrequestId(this) + '\'' +
        ", messageOriginated=" + pcGetmessageOriginated(this) +
        ", trustRequests=" + getTrustRequests() +
        '}';
  }

  @Override
  public int pcGetEnhancementContractVersion()
  {
    return 2;
  }

  /**
   * Resets the fields of this class to their Java defaults after the parent clears its own;
   * pcNewInstance calls it when asked to clear fields.
   */
  @Override
  protected void pcClearFields()
  {
    super.pcClearFields();
    messageOriginated = 0L;
    messageType = null;
    requestId = null;
  }

  /**
   * Builds an instance bound to the given StateManager and copies key fields from the object ID;
   * clearing happens before the manager is attached.
   */
  @Override
  public PersistenceCapable pcNewInstance( final StateManager pcStateManager, final Object objectId,
                                           final boolean clearFields )
  {
    OftpScxRequest request = new OftpScxRequest();
    if ( clearFields ) {
      request.pcClearFields();
    }
    request.pcStateManager = pcStateManager;
    request.pcCopyKeyFieldsFromObjectId( objectId );
    return request;
  }

  @Override
  public PersistenceCapable pcNewInstance( final StateManager pcStateManager, final boolean clearFields )
  {
    OftpScxRequest request = new OftpScxRequest();
    if ( clearFields ) {
      request.pcClearFields();
    }
    request.pcStateManager = pcStateManager;
    return request;
  }

  /**
   * Adds the three fields of this class to the inherited count, so a subclass can compute its own
   * offset the same way.
   */
  protected static int pcGetManagedFieldCount()
  {
    return 3 + CertExchangeRequest.pcGetManagedFieldCount();
  }

  /**
   * Absolute indices span the whole hierarchy; with N inherited fields, index N+1 becomes local 1
   * and replaces messageType, while any index below N goes to the parent.
   */
  @Override
  public void pcReplaceField( final int fieldIndex )
  {
    int relativeIndex = fieldIndex - pcInheritedFieldCount;
    if ( relativeIndex < 0 ) {
      super.pcReplaceField( fieldIndex );
      return;
    }
    switch ( relativeIndex ) {
      case 0:
        messageOriginated = pcStateManager.replaceLongField( this, fieldIndex );
        return;
      case 1:
        messageType = (OftpScxMessageType) pcStateManager.replaceObjectField( this, fieldIndex );
        return;
      case 2:
        requestId = pcStateManager.replaceStringField( this, fieldIndex );
        return;
      default:
        throw new IllegalArgumentException();
    }
  }

  @Override
  public void pcReplaceFields( final int[] fieldIndices )
  {
    for ( int index = 0; index < fieldIndices.length; index++ ) {
      pcReplaceField( fieldIndices[index] );
    }
  }

  /**
   * Mirrors pcReplaceField in the other direction, handing the current value to the StateManager
   * instead of taking a new one.
   */
  @Override
  public void pcProvideField( final int fieldIndex )
  {
    int relativeIndex = fieldIndex - pcInheritedFieldCount;
    if ( relativeIndex < 0 ) {
      super.pcProvideField( fieldIndex );
      return;
    }
    switch ( relativeIndex ) {
      case 0:
        pcStateManager.providedLongField( this, fieldIndex, messageOriginated );
        return;
      case 1:
        pcStateManager.providedObjectField( this, fieldIndex, messageType );
        return;
      case 2:
        pcStateManager.providedStringField( this, fieldIndex, requestId );
        return;
      default:
        throw new IllegalArgumentException();
    }
  }

  @Override
  public void pcProvideFields( final int[] fieldIndices )
  {
    for ( int index = 0; index < fieldIndices.length; index++ ) {
      pcProvideField( fieldIndices[index] );
    }
  }

  /**
   * Copies raw values from another instance without notifying the StateManager, using the same
   * index offset as pcReplaceField.
   */
  protected void pcCopyField( final OftpScxRequest request, final int fieldIndex )
  {
    int relativeIndex = fieldIndex - pcInheritedFieldCount;
    if ( relativeIndex < 0 ) {
      super.pcCopyField( request, fieldIndex );
      return;
    }
    switch ( relativeIndex ) {
      case 0:
        messageOriginated = request.messageOriginated;
        return;
      case 1:
        messageType = request.messageType;
        return;
      case 2:
        requestId = request.requestId;
        return;
      default:
        throw new IllegalArgumentException();
    }
  }

  /**
   * Both instances must share the same non-null StateManager; a mismatch throws
   * IllegalArgumentException and an unmanaged pair throws IllegalStateException.
   */
  @Override
  public void pcCopyFields( final Object source, final int[] fieldIndices )
  {
    OftpScxRequest request = (OftpScxRequest) source;
    if ( request.pcStateManager != pcStateManager ) {
      throw new IllegalArgumentException();
    }
    if ( pcStateManager == null ) {
      throw new IllegalStateException();
    }
    for ( int index = 0; index < fieldIndices.length; index++ ) {
      pcCopyField( request, fieldIndices[index] );
    }
  }

  /**
   * Reports the access so the StateManager can load or track the field before the raw value is
   * returned; an unmanaged instance returns the field as it is.
   */
  private static final long pcGetmessageOriginated( final OftpScxRequest request )
  {
    if ( request.pcStateManager == null ) {
      return request.messageOriginated;
    }
    int fieldIndex = pcInheritedFieldCount + 0;
    request.pcStateManager.accessingField( fieldIndex );
    return request.messageOriginated;
  }

  /**
   * With a StateManager attached, the old and new values go to settingLongField and the field is
   * not assigned here.
   */
  private static final void pcSetmessageOriginated( final OftpScxRequest request, final long messageOriginated )
  {
    if ( request.pcStateManager == null ) {
      request.messageOriginated = messageOriginated;
      return;
    }
    request.pcStateManager.settingLongField( request, pcInheritedFieldCount + 0, request.messageOriginated,
                                             messageOriginated, 0 );
  }

  /**
   * Same access pattern as pcGetmessageOriginated, at local index 1.
   */
  private static final OftpScxMessageType pcGetmessageType( final OftpScxRequest request )
  {
    if ( request.pcStateManager == null ) {
      return request.messageType;
    }
    int fieldIndex = pcInheritedFieldCount + 1;
    request.pcStateManager.accessingField( fieldIndex );
    return request.messageType;
  }

  /**
   * Same pattern as pcSetmessageOriginated, for the object field at local index 1.
   */
  private static final void pcSetmessageType( final OftpScxRequest request, final OftpScxMessageType messageType )
  {
    if ( request.pcStateManager == null ) {
      request.messageType = messageType;
      return;
    }
    request.pcStateManager.settingObjectField( request, pcInheritedFieldCount + 1, request.messageType,
                                               messageType, 0 );
  }

  /**
   * Same access pattern, at local index 2.
   */
  private static final String pcGetrequestId( final OftpScxRequest request )
  {
    if ( request.pcStateManager == null ) {
      return request.requestId;
    }
    int fieldIndex = pcInheritedFieldCount + 2;
    request.pcStateManager.accessingField( fieldIndex );
    return request.requestId;
  }

  /**
   * Same set pattern, for the string field at local index 2.
   */
  private static final void pcSetrequestId( final OftpScxRequest request, final String requestId )
  {
    if ( request.pcStateManager == null ) {
      request.requestId = requestId;
      return;
    }
    request.pcStateManager.settingStringField( request, pcInheritedFieldCount + 2, request.requestId,
                                               requestId, 0 );
  }

  /**
   * Reads in exactly the order writeExternal writes: unmanaged state, detached state,
   * StateManager, identity and version, trust requests, then the three fields of this class.
   */
  @Override
  public void readExternal( final ObjectInput input ) throws IOException, ClassNotFoundException
  {
    pcReadUnmanaged( input );
    pcSetDetachedState( input.readObject() );
    pcReplaceStateManager( (StateManager) input.readObject() );
    jpaId = input.readLong();
    jpaVersion = input.readInt();
    trustRequests = (List) input.readObject();
    if ( pcStateManager != null ) {
      pcStateManager.proxyDetachedDeserialized( 2 );
    }
    messageOriginated = input.readLong();
    messageType = (OftpScxMessageType) input.readObject();
    requestId = (String) input.readObject();
  }

  /**
   * Delegates to the parent; this class keeps no extra unmanaged state.
   */
  @Override
  protected void pcReadUnmanaged( final ObjectInput input ) throws IOException, ClassNotFoundException
  {
    super.pcReadUnmanaged( input );
  }

  /**
   * Writes unmanaged state first; if an attached StateManager handles the detached write, it
   * returns true and nothing more is written here.
   */
  @Override
  public void writeExternal( final ObjectOutput output ) throws IOException
  {
    pcWriteUnmanaged( output );
    if ( pcStateManager != null ) {
      if ( pcStateManager.writeDetached( output ) ) {
        return;
      }
    } else {
      // Without a StateManager, writes the detached state and a null StateManager, matching the
      // two objects readExternal reads next.
      output.writeObject( pcGetDetachedState() );
      output.writeObject( null );
    }
    output.writeLong( jpaId );
    output.writeInt( jpaVersion );
    output.writeObject( trustRequests );
    output.writeLong( messageOriginated );
    output.writeObject( messageType );
    output.writeObject( requestId );
  }

  @Override
  protected void pcWriteUnmanaged( final ObjectOutput output ) throws IOException
  {
    super.pcWriteUnmanaged( output );
  }
}
