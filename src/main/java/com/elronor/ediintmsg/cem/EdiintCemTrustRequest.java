/*
 * Wraps an EdiintCemTrustRequestDoc as a certificate exchange trust request that is stored in its
 * own joined table. Nearly every getter and setter forwards to the wrapped document through
 * pcGetdocument, so the document holds the certificate, URL, date and server data, and this class
 * adds the type label and its own persistence. The OpenJPA methods below expose the single managed
 * field, document, to a StateManager by index. Externalization writes and reads the fields in
 * matching order.
 */
package com.elronor.ediintmsg.cem;

import com.dalrolia.collaboration.certexchange.CertExchangeCertificateUsage;
import com.dalrolia.collaboration.certexchange.CertExchangeRequest;
import com.dalrolia.collaboration.certexchange.CertExchangeTrustRequest;
import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.events2.event.ExtendedEventContent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Dependent;

@Entity
@Table(name = "ediintcemTrustRequests")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance( strategy = InheritanceType.JOINED)
public class EdiintCemTrustRequest extends CertExchangeTrustRequest implements PersistenceCapable, Externalizable {

	/**
	 * The DocumentOID column cannot be null, persist and remove cascade to the document, and
	 * Dependent tells OpenJPA to delete the document along with this request or once it is
	 * replaced.
	 */
	@OneToOne(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
	@JoinColumn(name = "DocumentOID", nullable = false)
	@Dependent
	private EdiintCemTrustRequestDoc document;
	
	/**
	 * An empty document is created so the delegating accessors have a target; PCRegistry
	 * registration and pcNewInstance also use this constructor.
	 */
	public EdiintCemTrustRequest() {
		document = new EdiintCemTrustRequestDoc();
	}
	
	/**
	 * The caller must pass a non-null document, since every delegating accessor dereferences it.
	 */
	public EdiintCemTrustRequest(EdiintCemTrustRequestDoc document) {
		this.document = document;
	}
	
	/**
	 * Reading through pcGetdocument lets an attached StateManager load the lazily fetched document
	 * first.
	 */
	protected EdiintCemTrustRequestDoc getDocument() {
		return pcGetdocument(this);
	}
	
	public String getCertificateContentID() {
		return pcGetdocument(this).getCertificateContentID();
	}
	
	public void setCertificateContentID(String string) {
		pcGetdocument(this).setCertificateContentID(string);
	}
	
	public String getResponseURL() {
		return pcGetdocument(this).getResponseURL();
	}
	
	public void setResponseURL(String responseURL) {
		pcGetdocument(this).setResponseURL(responseURL);
	}

	@Override
	public String getType() {
		// The type label is fixed and does not depend on the document.
		return "EDIINT CEM";
	}
	
	@Override
	public Calendar getRespondByDate() {
		// The value is stored in the wrapped document, not in this entity.
		return pcGetdocument(this).getRespondByDate();
	}

	public void setRespondByDate(Calendar respondByDate) {
		pcGetdocument(this).setRespondByDate(respondByDate);
	}
	
	@Override
	public String getCertificateIssuerName() {
		return pcGetdocument(this).getCertificateIssuerName();
	}

	public void setCertificateIssuerName(String certificateIssuerName) {
		pcGetdocument(this).setCertificateIssuerName(certificateIssuerName);
	}

	@Override
	public BigInteger getCertificateSerialNumber() {
		return pcGetdocument(this).getCertificateSerialNumber();
	}

	public void setCertificateSerialNumber(BigInteger certificateSerialNumber) {
		pcGetdocument(this).setCertificateSerialNumber(certificateSerialNumber);
	}

	@Override
	public Set<CertExchangeCertificateUsage> getCertificateUsage() {
		return pcGetdocument(this).getCertificateUsage();
	}

	public void setCertificateUsage(
			Set<CertExchangeCertificateUsage> certificateUsage) {
		pcGetdocument(this).setCertificateUsage(certificateUsage);
	}
	
	@Override
	public CertificateId getCertificateId() {
		return pcGetdocument(this).getCertificateId();
	}

	@Override
	public void setCertificateId(CertificateId certificateId) {
		pcGetdocument(this).setCertificateId(certificateId);
	}

	public void setAllCertificateInfo(CertificateId certificateId)
			throws CertificateManagementException {
		// Both overloads let the document fill in all its certificate details itself, and any
		// CertificateManagementException passes through unchanged.
		pcGetdocument(this).setAllCertificateInfo(certificateId);
	}

	public void setAllCertificateInfo(ManagedX509Certificate managedCertificate)
			throws CertificateManagementException {
		pcGetdocument(this).setAllCertificateInfo(managedCertificate);
	}
	
	@Override
	public ServerSettings getServerSettings() {
		return pcGetdocument(this).getServerSettings();
	}
	
	public void setServerSettings(ServerSettings settings) {
		pcGetdocument(this).setServerSettings(settings);
	}
	
	public ExtendedEventContent getExtendedEventContent() {
		// The event content comes entirely from the wrapped document.
		return pcGetdocument(this).getExtendedEventContent();
	}
	
	@Override
	public String toString() { return "EdiintCemTrustRequest wrapping " + pcGetdocument(this).toString(); }
	
	//////////////////// BEGIN JPA enhancement methods
	
	static Class trustRequestSuperclass;
	/**
	 * Static Class references are cached here the first time the field initializers below need
	 * them.
	 */
	static Class trustRequestDocClass;
	static Class trustRequestClass;
	/**
	 * The one field declared here comes after all managed fields of CertExchangeTrustRequest, so
	 * index arithmetic subtracts this offset.
	 */
	private static int pcInheritedFieldCount = CertExchangeTrustRequest.pcGetManagedFieldCount ();
	/**
	 * The checked ClassNotFoundException becomes an Error so this can run inside static
	 * initializers.
	 */
	static Class classForName (String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException nfce) {
			throw new NoClassDefFoundError(nfce.getMessage());
		}
	}
	@Override
	public int pcGetEnhancementContractVersion ()
	{
		return 2;
	}
	/**
	 * The names, types and flags arrays run in parallel, with one entry for the document field,
	 * and are passed to PCRegistry.register.
	 */
	private static String[] pcFieldNames = { "document" };
	private static Class[] pcFieldTypes = { 
			trustRequestDocClass != null ? trustRequestDocClass : (trustRequestDocClass = classForName("com.elronor.ediintmsg.cem.EdiintCemTrustRequestDoc")) };
	private static byte[] pcFieldFlags = { (byte)21 };
	private static Class pcPCSuperclass = trustRequestSuperclass != null ? trustRequestSuperclass : (trustRequestSuperclass = classForName("com.dalrolia.collaboration.certexchange.CertExchangeTrustRequest"));
	protected transient boolean pcVersionInit;
	
	static {
		Class pcTrustRequestClass = trustRequestClass != null ? trustRequestClass : (trustRequestClass = classForName("com.elronor.ediintmsg.cem.EdiintCemTrustRequest"));
		// Registration happens once, when the class loads, with an instance built by the no-arg
		// constructor.
		PCRegistry.register(pcTrustRequestClass, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, 
				"EdiintCemTrustRequest", new EdiintCemTrustRequest());
	}
	
	@Override
	protected void pcClearFields() {
		super.pcClearFields();
		// Clears the superclass fields first, then drops the document reference.
		document = null;
	}	
	
	@Override
	public PersistenceCapable pcNewInstance (StateManager sm, Object oid, boolean clear)
	{
		// The no-arg constructor creates a fresh document, and if clear is true pcClearFields
		// nulls it again before the manager is attached.
		EdiintCemTrustRequest o = new EdiintCemTrustRequest();
		if(clear)
			o.pcClearFields();
		o.pcStateManager = sm;
		o.pcCopyKeyFieldsFromObjectId(oid);
		return o;
	}
	
	@Override
	public PersistenceCapable pcNewInstance (StateManager sm, boolean clear)
	{
		EdiintCemTrustRequest o = new EdiintCemTrustRequest();
		if(clear)
			o.pcClearFields();
		o.pcStateManager = sm;
		return o;
	}
	
	/**
	 * This adds the document field to the inherited count so that subclasses can offset past it.
	 */
	protected static int pcGetManagedFieldCount() {
		return 1 + CertExchangeTrustRequest.pcGetManagedFieldCount();
	}
	
	@Override
	public void pcReplaceField (int index)
	{
		// A negative relative index goes to the superclass, 0 is document, and any other value
		// throws.
		int i = index - pcInheritedFieldCount;
		if(i < 0) {
			super.pcReplaceField(index);
			return;
		}
		
		switch(i) { 
			case 0: 
				// The StateManager supplies the value, and the cast assumes it is an
				// EdiintCemTrustRequestDoc.
				document = (EdiintCemTrustRequestDoc)pcStateManager.replaceObjectField(this, index);
			break;
			default:
				throw new IllegalArgumentException();
		}
	}
	
	@Override 
	public void pcReplaceFields (int[] fields) {
		for(int i = 0; i < fields.length; i++)
			pcReplaceField(fields[i]);
	}
	
	@Override
	public void pcProvideField (int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcProvideField(index);
			return;
		}
		switch(i) {
			case 0:
				// Hands the current document reference to the StateManager.
				pcStateManager.providedObjectField(this, index, document);
		break;
			default:
				throw new IllegalArgumentException();
		}
	}
	
	@Override
	public void pcProvideFields(int[] fields) {
		for(int i = 0; i < fields.length; i++)
			pcProvideField(fields[i]);
	}
	
	protected void pcCopyField(EdiintCemTrustRequest obj, int index) {
		int i = index - pcInheritedFieldCount;
		
		if(i < 0) {
			super.pcCopyField(obj, index);
			return;
		}
		
		switch(i) {
			case 0: 
				// Shallow copy: both instances end up sharing the same document object.
				document = obj.document;
			break;
			default: 
				throw new IllegalArgumentException();
		}
	}
	
	@Override
	public void pcCopyFields(Object obj, int[] fields) {
		EdiintCemTrustRequest tRequestCopy = (EdiintCemTrustRequest)obj;
		// Both instances must share the same StateManager, and that manager must be non-null, or
		// nothing is copied.
		if(tRequestCopy.pcStateManager != pcStateManager)
			throw new IllegalArgumentException();
		
		if(pcStateManager == null)
			throw new IllegalStateException();
		
		for(int i = 0; i < fields.length; i++)
			pcCopyField(tRequestCopy, fields[i]);
	}
	
	private static final EdiintCemTrustRequestDoc pcGetdocument (EdiintCemTrustRequest instance) {
		// With a manager attached, accessingField runs before the read so the lazy document can be
		// loaded.
		if(instance.pcStateManager == null)
			return instance.document;
		instance.pcStateManager.accessingField(pcInheritedFieldCount + 0);
		return instance.document;
	}
	
	private static final void pcSetdocument (EdiintCemTrustRequest instance, EdiintCemTrustRequestDoc val) {
		if(instance.pcStateManager == null) {
			instance.document = val;
			return;
		}
		// With a manager, the change is passed on as old and new values and the field is not
		// assigned here.
		instance.pcStateManager.settingObjectField(
				instance, pcInheritedFieldCount + 0, instance.document, val, 0);
	}
	
	@Override
	public void readExternal (ObjectInput in) throws IOException, ClassNotFoundException {
		// The reads follow the order of writeExternal: unmanaged state, detached state, state
		// manager, id, version, then the inherited request, then the document.
		pcReadUnmanaged(in);
		
		Object detachedState = in.readObject();
		pcSetDetachedState(detachedState);
		
		StateManager sm = (StateManager)in.readObject();
		pcReplaceStateManager(sm);
		
		jpaId = in.readLong();
		jpaVersion = in.readInt();
		request = (CertExchangeRequest)in.readObject();
		document = (EdiintCemTrustRequestDoc)in.readObject();
	}
	
	@Override
	protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
		super.pcReadUnmanaged(in);
	}
	
	@Override
	public void writeExternal (ObjectOutput out) throws IOException {
		pcWriteUnmanaged(out);
		
		// If the attached manager writes the detached form and returns true, the method stops;
		// with no manager, the detached state and a null state-manager slot are written for
		// readExternal to consume.
		if(pcStateManager != null) {
			if(pcStateManager.writeDetached(out))
				return;
		}
		else {
			Object detachedState = pcGetDetachedState();
			out.writeObject(detachedState);
			out.writeObject(null);
		}
		
		// The order here, id, version, request, document, must match the reads in readExternal.
		out.writeLong(jpaId);
		out.writeInt(jpaVersion);
		out.writeObject(request);
		out.writeObject(document);
	}
	
	@Override 
	protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
		super.pcWriteUnmanaged(out);
	}
}
