/*
 * Models an EDIINT certificate exchange response as a JPA entity that holds an ordered list of
 * trust-response child documents. The list is built lazily from the parsed XML on the first call
 * to getTrustResponses, and populateFields, addTrustResponse and the event content all read it
 * through that method. createRootElement does the reverse and writes the list back out as child
 * elements of a new root. Every read and write of the field goes through pcGettrustResponses or
 * pcSettrustResponses, so an attached OpenJPA StateManager sees each access. Externalization
 * writes and reads the fields in the same order.
 */
package com.elronor.ediintmsg.cem;

import com.elronor.events2.event.ExtendedEventContent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.ElementDependent;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

@Entity
@Inheritance( strategy = InheritanceType.SINGLE_TABLE)
public class EdiintCemResponseDoc extends EdiintCemDocument implements PersistenceCapable, Externalizable {

	/**
	 * The join table keeps list order in the Sequence column, and persist and remove cascade to
	 * the children; ElementDependent tells OpenJPA to delete a child once it is dropped from the
	 * list.
	 */
	@OneToMany(cascade = { CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY)
	@JoinTable(name = "ediintcemTrustResponseLists",
			joinColumns = @JoinColumn(name = "OwnerOID"),
			inverseJoinColumns = @JoinColumn(name = "TrustResponseOID"))
	@OrderColumn(name = "Sequence")
	@ElementDependent
	private List<EdiintCemTrustResponseDoc> trustResponses;
	
	private static final Logger logger = Logger.getLogger(
	"com.elronor.ediintmsg.cem.EdiintCemResponse");
	
	public EdiintCemResponseDoc() {}
	
	/**
	 * Only the document is stored here; the TrustResponse children are parsed later, on the first
	 * getTrustResponses call.
	 */
	public EdiintCemResponseDoc(Document doc) {
		super(doc);
	}
	
	@Override
	public void populateFields() {
		// The superclass fields are filled first, then each child; going through getTrustResponses
		// ensures the children have been built from the XML before the loop.
		super.populateFields();
		
		for (EdiintCemTrustResponseDoc response : getTrustResponses()) {
			response.populateFields();
		}
	}
	
	public List<EdiintCemTrustResponseDoc> getTrustResponses() {
		// A null field triggers the lazy build, and any non-null list, even an empty one, skips
		// it, so the XML is read at most once; a document with two TrustResponse elements gives
		// two children on the first call and the same list on later calls.
		if (pcGettrustResponses(this) == null) {
			// The empty list is stored before the XML is read, so a new object without a document,
			// or a document with no matching nodes, still ends with a non-null empty list.
			pcSettrustResponses(this, new ArrayList<EdiintCemTrustResponseDoc>());
		
			if (getDocument() != null) { // might be null for new objects
				// Selects the TrustResponse elements that sit directly under the root, in document
				// order, and those become the list order.
				List nodes = getDocument().selectNodes(getTrustResponseXPath());
		
				for (Object node : nodes) {
					// Each child gets this response as its parent together with its own element.
					EdiintCemTrustResponseDoc tres = new EdiintCemTrustResponseDoc(this, (Element)node);
					pcGettrustResponses(this).add(tres);
				}
				
				if (logger.isDebugEnabled()) {
					logger.debug("Built trustResponses from XML elements");
				}
			}
		}
		
		return pcGettrustResponses(this);
	}
	
	public void addTrustResponse(EdiintCemTrustResponseDoc tres) {
		// Adding through getTrustResponses loads any XML-derived children first, so appending to a
		// never-loaded list keeps them; the dirty flag is set after the add.
		getTrustResponses().add(tres);
		this.setDirty(true);
	}
	
	public ExtendedEventContent getExtendedEventContent() {
		return populateExtendedEventContent(new ExtendedEventContent("EdiintCemResponse"));
	}
	
	@Override
	protected ExtendedEventContent populateExtendedEventContent(ExtendedEventContent eec) {
		// The superclass content comes first, then one TrustResponses group with an entry for each
		// child, in list order.
		super.populateExtendedEventContent(eec);
		
		ExtendedEventContent eecTrustResponses = new ExtendedEventContent("TrustResponses");
		
		for (EdiintCemTrustResponseDoc response : getTrustResponses()) {
			eecTrustResponses.add(response.getExtendedEventContent());
		}
		
		eec.add(eecTrustResponses);
		
		return eec;
	}
	
	protected String getTrustResponseXPath() {
		return "/*/" + getEdiintCemNamespacePrefix() + ":" + "TrustResponse";
	}
	
	/**
	 * Creates an EDIINTCertificateExchangeResponse root, complete with Trading Partner Info,
	 * and then adds one element per trust response. Fails if there are no trust responses.
	 */
	@Override
	protected Element createRootElement() throws DocumentException {
		Element root = getDocumentFactory().createElement("EDIINTCertificateExchangeResponse");
		addRequestIdAttribute(root);
		root.add(createTradingPartnerInfoElement());
		
		// The field is read without the lazy build, so the list must already be filled, through
		// getTrustResponses or addTrustResponse, or this throws even when the source XML had
		// TrustResponse elements.
		if (pcGettrustResponses(this) == null || pcGettrustResponses(this).isEmpty()) {
			throw new DocumentException("Can not create EDIINTCertificateExchangeRequest " +
				"with no TrustResponse elements");
		}
		
		for (EdiintCemTrustResponseDoc tDoc : (List<EdiintCemTrustResponseDoc>) pcGettrustResponses(this)) {
			// Each child builds its element with this document's factory.
			Element tResp = tDoc.createElement(getDocumentFactory());
			root.add(tResp);
		}
		
		return root;
	}
	

	//////////////////// BEGIN JPA enhancement methods
	@Override
	public int pcGetEnhancementContractVersion ()
	{
		return 2;
	}
	
	static Class cemDocumentClass;
	static Class listClass;
	static Class responseDocClass;
	/**
	 * This class has one managed field, and it comes after all inherited ones; if the superclass
	 * managed 4 fields, trustResponses would have absolute index 4.
	 */
	private static int pcInheritedFieldCount = EdiintCemDocument.pcGetManagedFieldCount ();
	/**
	 * The checked ClassNotFoundException becomes an Error, so this can be used inside static field
	 * initializers.
	 */
	static Class classForName (String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException nfce) {
			throw new NoClassDefFoundError(nfce.getMessage());
		}
	}
	/**
	 * The names, types and flags arrays run in parallel, with one entry per managed field declared
	 * in this class, and they go to PCRegistry.register.
	 */
	private static String[] pcFieldNames = { "trustResponses" };
	private static Class[] pcFieldTypes = {
			listClass != null ? listClass : (listClass = classForName("java.util.List")) };
	private static byte[] pcFieldFlags = { (byte)5 };
	private static Class pcPCSuperclass = cemDocumentClass != null ? cemDocumentClass : (cemDocumentClass = classForName("com.elronor.ediintmsg.cem.EdiintCemDocument"));
	protected transient boolean pcVersionInit;
	
	static {
		Class pcResponseDocClass = responseDocClass != null ? responseDocClass : (responseDocClass = classForName("com.elronor.ediintmsg.cem.EdiintCemResponseDoc"));
		// Registration runs once, when the class loads, and passes an instance built by the no-arg
		// constructor.
		PCRegistry.register(pcResponseDocClass, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "EdiintCemResponseDoc", new EdiintCemResponseDoc());
	}
	
	@Override 
	protected void pcClearFields() {
		super.pcClearFields();
		trustResponses = null;
	}
	
	@Override 
	public PersistenceCapable pcNewInstance (StateManager sm, Object oid, boolean clear)
	{
		// This variant also copies key fields from the object id; the one below does not.
		EdiintCemResponseDoc o = new EdiintCemResponseDoc();
		if(clear)
			o.pcClearFields();
		o.pcStateManager = sm;
		o.pcCopyKeyFieldsFromObjectId(oid);
		return o;
	}
	
	@Override 
	public PersistenceCapable pcNewInstance (StateManager sm, boolean clear)
	{
		EdiintCemResponseDoc o = new EdiintCemResponseDoc();
		if (clear)
			o.pcClearFields();
		o.pcStateManager = sm;
		return o;
	}
	
	/**
	 * Static so that subclasses can compute their own offset; it adds this class's single field to
	 * the superclass count.
	 */
	protected static int pcGetManagedFieldCount() {
		return 1 + EdiintCemDocument.pcGetManagedFieldCount();
	}
	
	@Override 
	public void pcReplaceField (int index)
	{
		// A negative relative index belongs to the superclass, 0 is trustResponses, and anything
		// higher throws.
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcReplaceField(index);
			return;
		}
		
		switch(i) { 
			case 0: 
				trustResponses = (List)pcStateManager.replaceObjectField(this, index);
			break;
			default:
				throw new IllegalArgumentException();
		}
	}
	
	@Override 
	public void pcReplaceFields(int[] fields) {
		for(int i = 0; i < fields.length; i++)
			pcReplaceField(fields[i]);
	}
	
	@Override
	public void pcProvideField (int index) {
		int i = index - pcInheritedFieldCount;
		if(i < 0) {
			super.pcProvideField(index);
			return;
		}
		
		switch(i) {
			case 0:
				pcStateManager.providedObjectField (this, index, trustResponses);
		break;
			default:
				throw new IllegalArgumentException();
		}
	}
	
	@Override
	public void pcProvideFields (int[] fields) {
		for(int i = 0; i < fields.length; i++)
			pcProvideField(fields[i]);
	}
	
	protected void pcCopyField (EdiintCemResponseDoc obj, int index) {
		int i = index - pcInheritedFieldCount;
		
		if (i < 0) { 
			super.pcCopyField(obj, index);
			return;
		}
		
		switch(i) { 
			case 0: 
				// Shallow copy: both instances now share the same list object.
				trustResponses = obj.trustResponses;
			break;
			default:
				throw new IllegalArgumentException();
		}
	}
	
	@Override 
	public void pcCopyFields(Object obj, int[] fields) {
		EdiintCemResponseDoc responseCopy = (EdiintCemResponseDoc)obj;
		// Copying is allowed only between instances under the same StateManager, and that manager
		// must be non-null.
		if (responseCopy.pcStateManager != pcStateManager)
			throw new IllegalArgumentException();
		
		if (pcStateManager == null)
			throw new IllegalStateException();
		
		for(int i = 0; i < fields.length; i++)
			pcCopyField (responseCopy, fields[i]);
	}
	
	private static final List pcGettrustResponses (EdiintCemResponseDoc instance) {
		// With no manager this is a plain field read; with one, accessingField is called first so
		// the manager can load the lazily fetched list before it is returned.
		if (instance.pcStateManager == null)
			return instance.trustResponses;
		instance.pcStateManager.accessingField(pcInheritedFieldCount + 0);
		return instance.trustResponses;
	}
	
	private static final void pcSettrustResponses (EdiintCemResponseDoc instance, List val) {
		if (instance.pcStateManager == null) {
			instance.trustResponses = val;
			return;
		}
		// With a manager attached, the field is not assigned here; the manager gets the old and
		// new values and stores the change itself.
		instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 0, instance.trustResponses, val, 0);
	}
	
	@Override 
	@SuppressWarnings("unchecked")
	public void readExternal (ObjectInput in) throws IOException, ClassNotFoundException {
		// The read order must mirror writeExternal: unmanaged state, detached state, state
		// manager, id, version, four strings, then the list.
		pcReadUnmanaged(in);
		
		Object detachedState = in.readObject();
		pcSetDetachedState(detachedState);
		
		StateManager sm = (StateManager)in.readObject();
		pcReplaceStateManager(sm);
		
		jpaId = in.readLong();
		jpaVersion = in.readInt();
		messageOriginated = (String)in.readObject();
		requestId = (String)in.readObject();
		tradingPartnerName = (String)in.readObject();
		tradingPartnerNameQualifier = (String)in.readObject();
		trustResponses = (List)in.readObject();
		
		if(pcStateManager != null)
			pcStateManager.proxyDetachedDeserialized(6);
	}
	
	@Override
	protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
		super.pcReadUnmanaged(in);
	}
	
	@Override public void writeExternal(ObjectOutput out) throws IOException {
		pcWriteUnmanaged(out);
		
		// If the attached manager writes the detached form itself and returns true, nothing more
		// is written; with no manager, the detached state and a null state-manager slot are
		// written, and readExternal reads those two back.
		if(pcStateManager != null) {
			if(pcStateManager.writeDetached(out))
				return;
		}
		else {
			Object detachedState = pcGetDetachedState();
			out.writeObject(detachedState);
			out.writeObject(null);
		}
		
		// The field order here must match the reads in readExternal exactly.
		out.writeLong(jpaId);
		out.writeInt(jpaVersion);
		out.writeObject(messageOriginated);
		out.writeObject(requestId);
		out.writeObject(tradingPartnerName);
		out.writeObject(tradingPartnerNameQualifier);
		out.writeObject(trustResponses);
	}
	
	@Override 
	protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
		super.pcWriteUnmanaged(out);
	}
}
