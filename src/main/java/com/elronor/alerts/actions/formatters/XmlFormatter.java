/*
 * Turns an alert definition and its source data into a dom4j XML tree of Alerts, Alert, Sources,
 * Source, Data and Element nodes. The tree is written either as a complete pretty-printed document
 * to a caller's stream, or appended into a file that gathers many alerts under one Alerts root.
 * Both paths go through createAlertElement, which adds one Alert under the document's root, or
 * makes it the root when the document has none. The rest of the class carries the OpenJPA
 * PersistenceCapable and Externalizable contract; it declares no managed fields of its own, so
 * field access, copying and serialization defer to AlertFormatter, and a static block registers
 * the class with PCRegistry.
 */
package com.elronor.alerts.actions.formatters;

import com.elronor.alerts.ActiveAlert;
import com.elronor.alerts.AlertDefinition;
import com.elronor.alerts.DataElement;
import com.elronor.alerts.DataType;
import com.elronor.alerts.InprocessAlert;
import com.elronor.alerts.SourceData;
import com.elronor.util.io.IoUtil;

import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.dom4j.tree.DefaultDocument;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class XmlFormatter extends AlertFormatter implements PersistenceCapable, Externalizable {
	private static final Logger logger = Logger.getLogger(XmlFormatter.class.getName());

	/**
	 * {@inheritDoc}
	 */
	public String getMimeType() {
		return "text/plain";
	}

	
	/**
	 * {@inheritDoc}
	 */	
	public Object copy() {
		XmlFormatter theCopy = new XmlFormatter();
		copyInto(theCopy);
		return theCopy;
	}

	/**
	 * {@inheritDoc}
	 */
	public void copyInto(final Object target) {
		if (target == null) {
			return;
		}
	}


	/**
	 * The Alerts root is added first so that createAlertElement nests the single Alert under it
	 * instead of making the Alert the root.
	 */
	protected Document createXml(final AlertDefinition alertDefinition, final List sourceData) {
		Document theDoc = DocumentFactory.getInstance().createDocument();
		theDoc.addElement("Alerts");
		createAlertElement(alertDefinition, sourceData, theDoc);
		return theDoc;
	}
	
	
	private void createAlertElement(final AlertDefinition alertDefinition, final List sourceDataList, final Document document) {
		//Append under an existing root so that multiple alerts can be written to one file
		Element alertRoot;
		// With no root, as in the file-append path when the file already has content, the Alert
		// itself becomes the root, so the serialized result is a fragment that can be spliced into
		// the file.
		if (document.getRootElement() == null)
			alertRoot = document.addElement("Alert");
		else
			alertRoot = (document.getRootElement()).addElement("Alert");

		alertRoot.addAttribute("type", alertDefinition.getType());
		// The timestamp is the moment of formatting, not of the alert, in the JVM default locale's
		// default date-time style.
		alertRoot.addAttribute("time", SimpleDateFormat.getDateTimeInstance().format(new Date()));
		alertRoot.addElement("Name").addText(alertDefinition.getName());
		Element sourcesElement = alertRoot.addElement("Sources");
		SourceData sourceData = null;
		// Each SourceData becomes one Source element typed by the runtime class name of its
		// trigger source; an empty list leaves an empty Sources element.
		for (Iterator sites = sourceDataList.iterator(); sites.hasNext(); ) {
			sourceData = (SourceData)sites.next();
			Element sourceElement = sourcesElement.addElement("Source");
			sourceElement.addAttribute("type", sourceData.getTriggerSource().getClass().getName());
			Element dataElement = sourceElement.addElement("Data");
			for (Iterator iData = sourceData.getData().iterator(); iData.hasNext(); ) {
				DataElement data = (DataElement)iData.next();
				// Data flagged as an internal id is left out of the output.
				if (data.isNameInternalId()) {
					continue;
				}
				// A failure on one data item is logged and the loop moves on, so the rest of the
				// alert is still written; an Element added before the failure stays in the tree
				// with whatever attributes were already set.
				try {
					Element element = dataElement.addElement("Element");
					element.addAttribute("name", data.getName());
					element.addAttribute("type", data.getDataType().toString());
					element.addText(DataType.toString(data.getValue()));
				} catch (Exception e) {
					logger.error("Failed to add SourceData element to XML. Data name: " + data.getName(), e);
				}
			}
		}
	}

	/**
	 * Both addXml overloads append to the given document in place and return that same instance;
	 * the in-process variant uses all complex source data instead of plain source data.
	 */
	protected Document addXml(final ActiveAlert activeAlert, final Document document) {
		createAlertElement(activeAlert.getAlertDefinition(), activeAlert.getSourceData(), document);
		return document;
	}

	protected Document addXml(final InprocessAlert inprocessAlert, final Document document) {
		createAlertElement(inprocessAlert.getAlertDefinition(), inprocessAlert.getAllComplexSourceData(), document);
		return document;
	}
	
	/**
	 * The caller's stream is closed here after a successful write; on IOException the error is
	 * only logged and the stream is left open.
	 */
	public void format(final ActiveAlert alert, final OutputStream output) {
		try {
			Document theDoc = createXml(alert.getAlertDefinition(), alert.getSourceData());
			XMLWriter xmlWriter = new XMLWriter(output, OutputFormat.createPrettyPrint());
			xmlWriter.write(theDoc);
			xmlWriter.flush();
			output.close();
		} catch( final IOException e ) {
			logger.error("Failed to write alert using XmlFormatter to given stream.", e);
		}
	}


	/**
	 * Behaves like the ActiveAlert overload but takes the definition and data directly, with the
	 * same close-on-success rule for the stream.
	 */
	public void format(final AlertDefinition alertDefinition, final List sourceData, final OutputStream output) {
		try {
			Document theDoc = createXml(alertDefinition, sourceData);
			XMLWriter xmlWriter = new XMLWriter(output, OutputFormat.createPrettyPrint());
			xmlWriter.write(theDoc);
			xmlWriter.flush();
			output.close();
		} catch( final IOException e ) {
			logger.error("Failed to write alert using XmlFormatter to given stream.", e);
		}
	}
	

	public void format(final ActiveAlert alert, final String fileName) {
        formatCommon(alert, null, fileName);
	}
	
	public void format(final InprocessAlert inprocessAlert, final String fileName) {
        formatCommon(null, inprocessAlert, fileName);
	}

	/**
	 * One of activeAlert and inprocessAlert is expected to be non-null; activeAlert wins when both
	 * are set. Every failure, such as an unwritable path, is caught and logged, never thrown to
	 * the caller.
	 */
	private void formatCommon(final ActiveAlert activeAlert, final InprocessAlert inprocessAlert, final String fileName) {
		RandomAccessFile raf = null;
		try {
		    raf = new RandomAccessFile(fileName, "rw");
            long fileLength = raf.length();
            Document document = new DefaultDocument();
            // An empty or newly created file gets a full document with its Alerts root; a
            // non-empty file gets a rootless document, so the Alert becomes the root and is later
            // written as a fragment.
            if (fileLength == 0) {
                document.addElement("Alerts");
            }
            if (activeAlert != null) {
                document = addXml(activeAlert, document);
            } else {
                document = addXml(inprocessAlert, document);
            }
            
			// The document is rendered to memory first because the append branch must edit the
			// text before writing it.
			int initialBufferSize = 1024;
		    OutputStream ostream = new ByteArrayOutputStream(initialBufferSize);
			XMLWriter xmlWriter = new XMLWriter(ostream, OutputFormat.createPrettyPrint());
			xmlWriter.write(document);
			xmlWriter.flush();			
			
			// Both ostream.toString() and getBytes() use the platform default charset.
			String docXml = ostream.toString();
			ostream.close();
			if (fileLength == 0) {
    			raf.write(docXml.getBytes());
  			} else {
			    //Strip the beginning document declaration
			    docXml = docXml.substring(docXml.indexOf(">") +1);
			    // Assumes the file ends with the closing Alerts tag followed by exactly one
			    // character. For a 600-byte file the seek goes to 600 - (9 + 1) = 590, so the new
			    // Alert fragment overwrites the old closing tag and its trailing character, and a
			    // fresh closing tag is written after it.
			    raf.seek(fileLength - ("</Alerts>".length() + 1));
			    raf.write(docXml.getBytes());
                raf.write("</Alerts>".getBytes());
            }
            // Closing here and again in the finally block releases the file on both the success
            // and the failure path.
            raf.close(); //Make sure we let the random access file go when we're done

		} catch( Exception e ) {
			logger.error("Failed to write alert using XmlFormatter to given stream.", e);
		} finally {
			IoUtil.close(raf);
		}
	}

	public XmlFormatter() {
		super();
	}

	public int pcGetEnhancementContractVersion() {
		return 2; 
	}

	/**
	 * Unmanaged superclass state is written first. With a state manager, serialization is handed
	 * to it and ends if it reports having written the detached form. Without one, the detached
	 * state and a null state-manager slot are written so that readExternal can read the same two
	 * objects back, followed by id and version.
	 */
	public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException {
		pcWriteUnmanaged(out);
		if (pcStateManager != null) {
			if (pcStateManager.writeDetached(out))
				return;
		} else {
			out.writeObject(pcGetDetachedState());
			out.writeObject(null);
		}
		out.writeLong(jpaId);
		out.writeInt(jpaVersion); 
	}

	protected void pcWriteUnmanaged(java.io.ObjectOutput out) throws java.io.IOException {
		super.pcWriteUnmanaged(out);
	}

	/**
	 * Reads in the same order that writeExternal writes: unmanaged state, detached state, state
	 * manager, id, version.
	 */
	public void readExternal(java.io.ObjectInput in) throws java.io.IOException, java.lang.ClassNotFoundException {
		pcReadUnmanaged(in);
		pcSetDetachedState(in.readObject());		
		pcReplaceStateManager((org.apache.openjpa.enhance.StateManager)in.readObject());
		jpaId = in.readLong();
		jpaVersion = in.readInt(); 
	}

	protected void pcReadUnmanaged(java.io.ObjectInput in) throws java.io.IOException, java.lang.ClassNotFoundException {
		super.pcReadUnmanaged(in);
	}

	/**
	 * Converts the checked ClassNotFoundException into an error so that the method can be used
	 * from the static initializer.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch(ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	protected void pcClearFields() {
		super.pcClearFields();
		return;
	}
	protected transient boolean pcVersionInit;

	/**
	 * Builds a fresh instance bound to the given state manager, optionally with cleared fields,
	 * and with its key fields filled from the object id.
	 */
	public PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager sm, Object oid, boolean clear) {
		XmlFormatter result = new XmlFormatter();
		if (clear) result.pcClearFields();
		result.pcStateManager = sm;
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}

	public PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager sm, boolean clear) {
		XmlFormatter result = new XmlFormatter();
		if (clear) result.pcClearFields();
		result.pcStateManager = sm;
		return result;
	}

	/**
	 * Adds no fields of its own to the superclass count.
	 */
	protected static int pcGetManagedFieldCount() {
		return 0 + AlertFormatter.pcGetManagedFieldCount();
	}

	/**
	 * Indices below the inherited count belong to AlertFormatter; since this class has no managed
	 * fields, every other index is rejected. pcProvideField and pcCopyField split indices the same
	 * way.
	 */
	public void pcReplaceField(int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcReplaceField(index);
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcReplaceFields(int[] indices) {
		for (int i= 0; i< indices.length;i++) {
			pcReplaceField(indices[i]);
		}
	}

	public void pcProvideField(int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcProvideField(index);
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcProvideFields(int[] indices) {
		for (int i = 0; i < indices.length;i++) {
			pcProvideField(indices[i]);
		}
	}

	protected void pcCopyField(XmlFormatter obj, int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcCopyField(obj,index);
			return;
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Both instances must share the same non-null state manager before any field is copied.
	 */
	public void pcCopyFields(Object obj, int[] indices) {
		XmlFormatter other = (XmlFormatter)obj;
		if (other.pcStateManager != pcStateManager) {
			throw new IllegalArgumentException();
		}
		if (pcStateManager == null) {
			throw new IllegalStateException();
		}
		for (int i = 0; i < indices.length;i++) {
			pcCopyField(other, indices[i]);
		}
	}

	/**
	 * Initialized before the static block runs, because static initializers run in source order
	 * and the block builds an instance.
	 */
	private static int pcInheritedFieldCount = AlertFormatter.pcGetManagedFieldCount();

	private static String[] pcFieldNames;

	private static Class[] pcFieldTypes;

	private static byte[] pcFieldFlags;

	private static Class pcPCSuperclass;

	static Class alertFormatterClass;

	static Class xmlFormatterClass;

	static {
		pcFieldNames = new String[]{};
		pcFieldTypes = new Class[]{};
		pcFieldFlags = new byte[]{};
		// The Class fields are resolved on first use and cached in the static fields.
		pcPCSuperclass = (alertFormatterClass != null ? alertFormatterClass
				: (alertFormatterClass = classForName("com.elronor.alerts.actions.formatters.AlertFormatter")));
		// Registers the class with empty field metadata, its persistent superclass, the alias
		// XmlFormatter and a prototype instance.
		PCRegistry.register((xmlFormatterClass != null ? xmlFormatterClass
				: (xmlFormatterClass = classForName("com.elronor.alerts.actions.formatters.XmlFormatter"))),
				pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
				"XmlFormatter",
				new XmlFormatter());
	}
}
