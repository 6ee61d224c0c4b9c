/*
 * Defines a persisted certificate-exchange response that adds a request id to the trust responses
 * held by its parent, stored in its own table joined to the parent's rows by OID. The constructor
 * records the id and adds one trust response, while getExtendedEventContent and toString report
 * the id alongside trust response data. Reads and writes of requestId go through static accessors
 * that involve an attached OpenJPA StateManager when there is one and touch the field directly
 * otherwise. Index-based field methods subtract the parent's managed-field count to find this
 * class's single field and hand lower indexes to the parent. writeExternal and readExternal move
 * unmanaged state, detached state, state manager, id, version, trust responses and request id in
 * matching order.
 */
package com.elronor.businessprotocols.oftp2.scx;

import com.dalrolia.collaboration.certexchange.CertExchangeResponse;
import com.elronor.events2.event.ExtendedEventContent;

import java.io.Externalizable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * OftpScxResponse - Response for OFTP SCX
 */
@Entity
@Table(name = "oftpscxResponses")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(
   strategy = InheritanceType.JOINED
)
public class OftpScxResponse
   extends CertExchangeResponse<OftpScxTrustResponse>
   implements PersistenceCapable, Externalizable
{
   /**
    * Request id
    */
   @Column(name = "RequestId")
   String requestId;


   /**
    * Constructor
    * @param requestId Request id
    * @param trustResponse Trust response
    */
   public OftpScxResponse(String requestId,
                          OftpScxTrustResponse trustResponse)
   {
      // The id is assigned straight to the field, and the trust response goes through the
      // inherited addTrustResponse rather than into a list built here.
      this.requestId = requestId;
      this.addTrustResponse(trustResponse);
   }


   /**
    * Gets the request id
    * @return request id
    */
   public String getRequestId()
   {
      // Reading through pcGetrequestId lets an attached StateManager see the access before the
      // value is returned, instead of the raw field being read past it.
      return pcGetrequestId(this);
   }


   /**
    * Gets the extended event content
    * @return extended event content
    */
   public ExtendedEventContent getExtendedEventContent()
   {
      // The event content is labelled with the class name and always carries RequestId, even when
      // that id is null.
      ExtendedEventContent eec = new ExtendedEventContent("OftpScxResponse");
      eec.add("RequestId", pcGetrequestId(this));
      // Only the first trust response contributes its content, so an empty list gives content
      // holding just RequestId, and any later responses are left out.
      if (!this.getTrustResponses().isEmpty())
      {
         eec.add(this.getTrustResponses().get(0).getExtendedEventContent());
      }
      return eec;
   }


   /**
    * Returns a string representation of the object
    * @return string representation of the object
    */
   @Override
   public String toString()
   {
      StringBuilder sb = new StringBuilder();
      sb.append("OftpScxResponse").append('{');
      sb.append("requestId='").append(pcGetrequestId(this)).append('\'');
      // The list is appended using its own toString, so every trust response appears here, unlike
      // in the event content.
      sb.append(", trustResponses=").append(this.getTrustResponses());
      sb.append('}');
      return sb.toString();
   }

/**
 * These three Class caches start null and are filled on first use by loadClass, so each class name
 * is looked up at most once.
 */
static Class certExchangeResponseClass;
static Class stringClass;
static Class oftpScxResponseClass;
/**
 * The parent's managed-field count is the offset of this class's fields in the absolute field
 * numbering, so requestId has absolute index pcInheritedFieldCount + 0.
 */
private static int pcInheritedFieldCount = CertExchangeResponse.pcGetManagedFieldCount ();
/**
 * Names, types and flags are parallel one-entry arrays describing requestId, and they are passed
 * to PCRegistry in the static block.
 */
private static String[] pcFieldNames = new String[] { "requestId" };
private static Class[] pcFieldTypes = new Class[] { (stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")) };
private static byte[] pcFieldFlags = new byte[] { 26 };
private static Class pcPCSuperclass = (certExchangeResponseClass != null) ? certExchangeResponseClass : (certExchangeResponseClass = loadClass("com.dalrolia.collaboration.certexchange.CertExchangeResponse"));
protected transient boolean pcVersionInit = false;
public int pcGetEnhancementContractVersion() { return 2; }
/**
 * The no-argument constructor is used by pcNewInstance and by registration, and it leaves
 * requestId null with no trust response added.
 */
public OftpScxResponse () { }
/**
 * A missing class is rethrown as NoClassDefFoundError, so the static setup fails as an Error
 * rather than as a checked exception.
 */
static Class loadClass(String clsName) { try { return Class.forName(clsName); }catch (ClassNotFoundException e){ throw new NoClassDefFoundError(e.getMessage()); }}
protected void pcClearFields() { super.pcClearFields(); requestId=null; }
/**
 * The new instance is optionally cleared, gets the state manager, and then takes its key fields
 * from the given object id.
 */
public PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager sm, java.lang.Object oid, boolean clear) { OftpScxResponse result = new OftpScxResponse(); if (clear) { result.pcClearFields(); } result.pcStateManager = sm; result.pcCopyKeyFieldsFromObjectId(oid); return result; }
public PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager sm, boolean clear) { OftpScxResponse result = new OftpScxResponse(); if (clear) { result.pcClearFields(); } result.pcStateManager = sm; return result; }
protected static int pcGetManagedFieldCount() { return 1 +  CertExchangeResponse.pcGetManagedFieldCount(); }
/**
 * For example, if the parent manages 5 fields, index 5 gives i = 0 and requestId is refilled from
 * the manager, index 3 is handled by the parent, and index 6 throws IllegalArgumentException.
 */
public void pcReplaceField(int index) { int i = index - pcInheritedFieldCount; if (i < 0) { super.pcReplaceField(index); return; } switch (i) { case 0: requestId = pcStateManager.replaceStringField(this, index); return; } throw new IllegalArgumentException(); }
public void pcReplaceFields(int[] indexes) { for (int i = 0; i < indexes.length; i++) { pcReplaceField(indexes[i]); } }
public void pcProvideField(int index) { int i = index - pcInheritedFieldCount; if (i < 0) { super.pcProvideField(index); return; } switch (i) { case 0: pcStateManager.providedStringField(this, index, requestId); return; } throw new IllegalArgumentException(); }
public void pcProvideFields(int[] indexes) { for (int i = 0; i < indexes.length; i++) { pcProvideField(indexes[i]); } }
protected void pcCopyField(OftpScxResponse from, int index) { int i = index - pcInheritedFieldCount; if (i < 0) { super.pcCopyField(from, index); return; } switch (i) { case 0: requestId = from.requestId; return; } throw new IllegalArgumentException(); }
/**
 * Copying requires both objects to share the same state manager, and that manager must be
 * non-null.
 */
public void pcCopyFields(Object fromObject, int[] indexes) { OftpScxResponse sm = (OftpScxResponse) fromObject; if (sm.pcStateManager != pcStateManager) throw new IllegalArgumentException (); if (pcStateManager == null) throw new IllegalStateException(); for (int i = 0; i < indexes.length; i++) { pcCopyField(sm, indexes[i]); } }
 static final String pcGetrequestId(OftpScxResponse self) {if (self.pcStateManager == null) return self.requestId; self.pcStateManager.accessingField(pcInheritedFieldCount + 0); return self.requestId;}
 /**
  * With a manager attached, the old and new values are passed to settingStringField, which
  * performs the change, rather than being assigned here.
  */
 static final void pcSetrequestId (OftpScxResponse self, String val){if (self.pcStateManager == null) self.requestId = val; else self.pcStateManager.settingStringField(self, pcInheritedFieldCount + 0, self.requestId, val, 0);}
/**
 * Values must be read in exactly the order writeExternal writes them, ending with requestId after
 * the trust response list.
 */
public void readExternal (java.io.ObjectInput oin) throws java.io.IOException, java.lang.ClassNotFoundException { pcReadUnmanaged(oin); pcSetDetachedState(oin.readObject()); pcReplaceStateManager((StateManager)oin.readObject()); jpaId = oin.readLong(); jpaVersion = oin.readInt(); trustResponses = (java.util.List<OftpScxTrustResponse>)oin.readObject(); if (pcStateManager != null) pcStateManager.proxyDetachedDeserialized(2); requestId = (String)oin.readObject(); }
protected void pcReadUnmanaged (java.io.ObjectInput oin) throws java.io.IOException, java.lang.ClassNotFoundException { super.pcReadUnmanaged(oin); }
/**
 * If an attached manager's writeDetached returns true, it has written the state itself and nothing
 * else is written; without a manager, detached state and a null manager are written so the two
 * readObject calls in readExternal still line up.
 */
public void writeExternal (java.io.ObjectOutput oout) throws java.io.IOException { pcWriteUnmanaged(oout); if (pcStateManager != null) { if (pcStateManager.writeDetached(oout)) return; } else { oout.writeObject(pcGetDetachedState()); oout.writeObject(null); } oout.writeLong(jpaId); oout.writeInt(jpaVersion); oout.writeObject(trustResponses); oout.writeObject(requestId); }
protected void pcWriteUnmanaged (java.io.ObjectOutput oout) throws java.io.IOException { super.pcWriteUnmanaged(oout); }
static { PCRegistry.register(
    (oftpScxResponseClass != null) ? oftpScxResponseClass : (oftpScxResponseClass = loadClass("com.elronor.businessprotocols.oftp2.scx.OftpScxResponse")),
    pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "OftpScxResponse", new OftpScxResponse());}
}
