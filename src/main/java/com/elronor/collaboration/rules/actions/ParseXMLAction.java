package com.elronor.collaboration.rules.actions;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.parsers.UnableToParseException;
import com.elronor.collaboration.parsers.xml.SaxXmlParser;
import com.elronor.collaboration.parsers.xml.XmlParser;
import com.elronor.collaboration.parsers.xml.XmlWbEntityResolver;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.common.system.SystemProperties;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.KeyDependent;
import org.apache.openjpa.persistence.PersistentMap;
import org.apache.openjpa.persistence.jdbc.ContainerTable;
import org.apache.openjpa.persistence.jdbc.ElementJoinColumn;
import org.apache.openjpa.persistence.jdbc.KeyColumn;
import org.apache.openjpa.persistence.jdbc.XJoinColumn;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

@Entity
@Inheritance( strategy = InheritanceType.SINGLE_TABLE  )
public class ParseXMLAction extends Action implements PersistenceCapable, Externalizable {

	private static Logger logger = Logger.getLogger( "com.elronor.collaboration.rules.actions.ParseXMLAction" );

	/**
	 * The xpaths used to extract data from the XML.  Each
	 * xpath will result in a metadata item with the corresponding name being
	 * associated with the message.
	 */
	@PersistentMap(
			 elementType = String.class,
			 keyType = String.class,
			 keyCascade = CascadeType.PERSIST,
			 elementCascade = CascadeType.PERSIST,
			 fetch = FetchType.LAZY			 
		)
		@ElementJoinColumn(name="Value")
		@KeyColumn(name="KeyName")
		@ContainerTable(	     
			name="MetadataXPaths",
			joinColumns=@XJoinColumn(name="ParseXMLActionOID")		 		
		)
		@KeyDependent(true)
	private Map<String, String> metadataXPaths;

	/**
	 * Returns a new ParseXMLAction holding the same metadata name/xpaths.
	 */
	public Object copy()
	{
		Object theCopy = new ParseXMLAction();
		copyInto( theCopy );
		return theCopy;
	}

	/**
	 * Copies the metadata name/xpaths and the inherited state into the
	 * supplied ParseXMLAction.
	 * 
	 * @param destination The ParseXMLAction to copy into; ignored if null.
	 */
	public void copyInto( Object destination )
	{
		if ( destination == null ) return;
		ParseXMLAction theCopy = (ParseXMLAction) destination;
		// Entries are merged into the destination's existing map, so keys the destination already
		// has and this action lacks are kept, and equal keys take this action's xpath. A
		// destination that is not a ParseXMLAction fails with ClassCastException.
		pcGetmetadataXPaths( theCopy ).putAll( pcGetmetadataXPaths( this ) );
		super.copyInto( destination );
	}

	/**
	 * Default constructor.  Creates a new ParseXMLAction
	 * with an empty xpath map.
	 */
	public ParseXMLAction() 
	{
		metadataXPaths = new HashMap<String, String>();
	}
	
	/**
	 * Constructs a new ParseXMLAction with the supplied
	 * metadata name/xpath.
	 * 
	 * @param metadataName The name of the metadata value extracted.
	 * @param metadataXPath The xpath used to extract metadata from the message.
	 */
	public ParseXMLAction( String metadataName, String metadataXPath )
	{
		metadataXPaths = new HashMap<String, String>();
		addMetadataXPath( metadataName, metadataXPath );
	}
	
	
	/**
	 * Adds the supplied xpath with the assigned metadata name to the configuration.
	 * 
	 * @param metadataName The name of the metadata value extracted.
	 * @param metadataXPath The xpath used to extract metadata from the message.
	 */
	public void addMetadataXPath( String metadataName, String metadataXPath )
	{
		// A null name or xpath is ignored without error. An existing name is replaced by the new
		// xpath.
		if( metadataName != null && metadataXPath != null)
			pcGetmetadataXPaths( this ).put( metadataName, metadataXPath );
	}
	
	/**
	 * Removes the xpath associated with the supplied key.
	 * 
	 * @param metadataName The metadata name (map key) of the xpath to be removed.
	 */
	public void removeMetadataXPath( String metadataName )
	{
		// Removing a name that is not present changes nothing.
		pcGetmetadataXPaths( this ).remove( metadataName );
	}
	
	/**
	 * Removes all xpaths.
	 */
	public void removeAllMetadataXpaths()
	{
		pcGetmetadataXPaths( this ).clear();
	}
	
	/**
	 * Returns the xpath associated with the supplied metadata name or null
	 * if there is none.
	 * 
	 * @param metadataName The metadata name (key) of the xpath to return.
	 * 
	 * @return The xpath associated with the supplied metadata name or null 
	 * 			if there is none.
	 */
	public String getMetadataXPath( String metadataName )
	{
		// Null is returned both for an unknown name and for a name that was never added, since
		// null values are never stored.
		return (String) pcGetmetadataXPaths( this ).get( metadataName );
	}
	
	/**
	 * Returns an unmodifiable map of all the metadata name/xpaths.
	 * 
	 * @return An unmodifiable map of all the metadata name/xpaths.
	 */
	public Map getAllMetadataXPaths()
	{
		// The returned view cannot be modified by callers, but it reflects later additions and
		// removals on this action.
		return Collections.unmodifiableMap( pcGetmetadataXPaths( this ) );
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.elronor.collaboration.rules.actions.Action#doAction(
	 * 		com.elronor.collaboration.rules.MessageContext)
	 */
	protected MessageContext[] doAction(MessageContext ctx) throws ActionException
	{
		// Whether parsing succeeds or fails, the result is always a single-element array holding
		// the incoming context.
		MessageContext[] result = { ctx };
		
		Message message = ctx.getMessage();
		
		try 
		{
			// Ignore messages without content
			if (message.getContent() == null) return result;
			
			if (SystemProperties.getValueAsBoolean(
					"xmlParsing.useSaxParser", new Boolean( "false").booleanValue())) {
			    parseUsingSax( message );
			} else {
			    parseUsingDom( message );
			}
	   		// set the party id if we can
	   		setSenderPartyId(message);
	   		setReceiverPartyId(message);
		} 
		catch ( Exception ex ) 
		{
			// Any parse failure is logged at debug level only and the message passes on unchanged,
			// because other parsers may be configured to try the same message.
			logger.debug( "Failed to parse the message as XML.  This can be OK if the configuration " +
					"attempts multiple parsers." + message.getCoreId(), ex );
			
			return result; 
		}
		
		return result;
	}

	/**
	 * @param message -- the Message to get the content from
	 * @throws UnableToParseException
	 */
	private void parseUsingSax( Message message ) throws UnableToParseException
	{
		SaxXmlParser xp = new SaxXmlParser();
        // The keys are iterated in the map's order, so the order of metadata assignment is not
        // fixed.
        for ( String metadataName : (Set<String>) pcGetmetadataXPaths( this ).keySet() )
        {
        	String xpathStr = (String) pcGetmetadataXPaths( this ).get( metadataName );
        	// Both parse paths apply wildcardNamespace, so the same configured xpaths behave alike
        	// whichever parser is chosen.
        	xp.addXPath( metadataName, XmlParser.wildcardNamespace( xpathStr ) );
        }
        // Now go through it
        Map results = xp.parse( new VirtualDataInputStream( message.getContent() ) );
        for ( String metadataName : (Set<String>) pcGetmetadataXPaths( this ).keySet() ) {
        	String metadataValue = (String) results.get( metadataName );
        	// A name with no value in the results is skipped, so any earlier metadata under that
        	// name is neither cleared nor overwritten.
        	if ( metadataValue != null ) {
        		setMetadata( message, metadataName, metadataValue );
        	}
        }
	}
	
	/**
	 * @param message -- the Message to get the content from
	 * @throws DocumentException 
	 */
	private void parseUsingDom( Message message ) throws DocumentException
	{
        VirtualData vdata = message.getContent();
        Document doc = saxifyDocument( vdata );
        for ( String metadataName : (Set<String>) pcGetmetadataXPaths( this ).keySet() ) {
        	String xpathStr = (String) pcGetmetadataXPaths( this ).get( metadataName );
        	XPath xpathSelector = DocumentHelper.createXPath( XmlParser.wildcardNamespace( xpathStr ) );
        	List matches = xpathSelector.selectNodes( doc );
        	// Only the text of the first matching node is used; when nothing matches, the metadata
        	// is not set.
        	if ( matches.size() > 0 ) {
        		Node node = (Node) matches.get( 0 );
        		setMetadata( message, metadataName, node.getText() );
        	}
        }
	}
	
	/**
	 * Reads the supplied data into a dom4j document.
	 */
	private Document saxifyDocument( VirtualData vdata ) throws DocumentException
	{
		SAXReader reader = new SAXReader();
		// Features are set before read, which is when they take effect.
		reader.setEntityResolver( new XmlWbEntityResolver() );
		// External general and parameter entities are not expanded,
		// and entity expansion is limited
		setReaderFeature( reader, "http://xml.org/sax/features/external-general-entities", false );
		setReaderFeature( reader, "http://xml.org/sax/features/external-parameter-entities", false );
		setReaderFeature( reader, "http://javax.xml.XMLConstants/feature/secure-processing", true );
		return reader.read( new VirtualDataInputStream( vdata ) );
	}	

	/**
	 * Sets a feature on the supplied reader, logging when the parser does not support it.
	 */
	private static void setReaderFeature( SAXReader reader, String feature, boolean value )
	{
		try {
			// A parser that does not support a feature leaves it at its default; the document is
			// still read.
			reader.setFeature( feature, value );
		}
		catch ( SAXException e ) {
			logger.debug( "Unable to set parser feature " + feature, e );
		}
	}

	/**
	 * Sets the sender party id from the sender routing id when it is not set yet.
	 */
	private void setSenderPartyId( Message message ) 
	{
		// An id already present is never replaced by one derived from the routing id.
		if ( message.getSenderPartyId() != null ) return; // Already exists. Dont overwrite
		try {
			PartyManager partyManager = PartyManagerFactory.getPartyManager();
			Party sender = partyManager.getPartyByRoutingId( message.getSenderRoutingId() );
			// When no party matches the routing id, the id stays null without any log entry.
			if ( sender != null )
				message.setSenderPartyId( sender.getId() );
		}
		catch( PartyManagerException pME ){
			// A lookup failure is logged and swallowed, so the action still completes and the
			// receiver lookup still runs.
			logger.warn( "ParseXMLAction unable to get party for sender routing id " + message.getSenderRoutingId(), pME);
		}
	}
	
	/**
	 * Sets the receiver party id from the receiver routing id when it is not set yet.
	 */
	private void setReceiverPartyId( Message message )
	{
		if ( message.getReceiverPartyId() != null ) return; // Already exists. Dont overwrite
		try {
			PartyManager partyManager = PartyManagerFactory.getPartyManager();
			Party receiver = partyManager.getPartyByRoutingId( message.getReceiverRoutingId() );
			if ( receiver != null )
				message.setReceiverPartyId( receiver.getId() );
		}
		catch( PartyManagerException pME ){
			logger.warn( "ParseXMLAction unable to get party for receiver routing id " + message.getReceiverRoutingId(), pME);
		}
	}
	
	
	/*
	 * Returns a string representation of this object.
	 */
	public String toString() 
	{
		StringBuilder sb = new StringBuilder( super.toString() );
		for ( String metadataName : (Set<String>) pcGetmetadataXPaths( this ).keySet() )
		{
			String xpathStr = (String) pcGetmetadataXPaths( this ).get( metadataName );
			sb.append( ", [" ).append( "metadataName=" ).append( metadataName ).append( ", xpath=" ).append( xpathStr ).append( "]" );			
		}
		return sb.toString();
	}

	// OpenJPA enhancement support

	@Override
	public int pcGetEnhancementContractVersion(){
		return 2;
	} 

	/**
	 * A missing class fails with an Error rather than a checked exception, because this is called
	 * while static fields are being initialized.
	 */
	static Class classForName(String className){
		try{
			return Class.forName(className);   } catch (ClassNotFoundException e){
				throw new NoClassDefFoundError(e.getMessage());   } 
	}

	protected transient boolean pcVersionInit;   

	static Class actionClass, mapClass, parseXmlActionClass;	

	/**
	 * This class's fields are numbered after the superclass's managed fields. If Action manages 5
	 * fields, metadataXPaths has absolute index 5 and local index 0.
	 */
	private static int pcInheritedFieldCount = Action.pcGetManagedFieldCount() + 0;   

	private static String pcFieldNames[] = new String[]{
        "metadataXPaths"
    };   

	/**
	 * The class is looked up once and cached in the shared static field.
	 */
	private static Class pcFieldTypes[] = new Class[]{
        mapClass != null ? mapClass : (mapClass = classForName("java.util.Map"))
    };   

	private static byte pcFieldFlags[] = new byte[]{
        5
    };   

	private static Class pcPCSuperclass = actionClass != null ? actionClass : (actionClass = classForName("com.elronor.collaboration.rules.actions.Action") ) ;   

	static{
		// Java runs static initializers in textual order, so this block must stay after the field
		// arrays and superclass it registers; moved earlier, it would register null values.
		PCRegistry.register((parseXmlActionClass != null ? 							 parseXmlActionClass : (parseXmlActionClass = classForName("com.elronor.collaboration.rules.actions.ParseXMLAction") ) ), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "ParseXMLAction", new ParseXMLAction());   
	}   

	protected void pcClearFields(){   super.pcClearFields();   
		metadataXPaths = null;	 
	}   

	/**
	 * With clearFields true, the map created by the constructor is nulled, leaving the state
	 * manager to supply it.
	 */
	public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clearFields){   ParseXMLAction instance = new ParseXMLAction();   
		if(clearFields)   {   
			instance.pcClearFields();   
		}   
		instance.pcStateManager = sm;   
		instance.pcCopyKeyFieldsFromObjectId(oid);   
		return instance;  
	}   

	public PersistenceCapable pcNewInstance(StateManager sm, boolean clearFields){   ParseXMLAction instance = new ParseXMLAction();   
		if(clearFields)   {   
			instance.pcClearFields();   
		}   
		instance.pcStateManager = sm;   
		return instance;   
	}   

	/**
	 * One more than the superclass count, for metadataXPaths.
	 */
	protected static int pcGetManagedFieldCount(){   return 1 + Action.pcGetManagedFieldCount();   
	}   

	public void pcReplaceField(int i){   
		// A negative local index belongs to a superclass field and is passed up; any index past
		// this class's single field is rejected.
		int j = i - pcInheritedFieldCount;   
		if(j < 0)   {   
			super.pcReplaceField(i);   
		} else 
			switch(j)   {   
			case 0:     
				metadataXPaths = (Map)pcStateManager.replaceObjectField(this, i);     
				return;     
			default:  
				throw new IllegalArgumentException();   
			}   
		}   

	public void pcReplaceFields(int indexes[]){   
		for(int i = 0; i < indexes.length; i++)     pcReplaceField(indexes[i]);   
	}   

	public void pcProvideField(int i){   
		int j = i - pcInheritedFieldCount;   
		if(j < 0)   {   
			super.pcProvideField(i);   
		} else 
			switch(j)   {   
			case 0:     
				pcStateManager.providedObjectField(this, i, metadataXPaths);     
				return;     
			default:  
				throw new IllegalArgumentException();   
			}   
		}   

	public void pcProvideFields(int indexes[]){   
		for(int i = 0; i < indexes.length; i++)     pcProvideField(indexes[i]);   
	}   

	protected void pcCopyField(ParseXMLAction action, int i){   
		int j = i - pcInheritedFieldCount;   
		if(j < 0)   {   
			super.pcCopyField(action, i);   
		} else 
			switch(j)   {   
			case 0:     
				metadataXPaths = action.metadataXPaths;     
				return;     
			default:  
				throw new IllegalArgumentException();   
			}   
		}   

	public void pcCopyFields(Object other, int indexes[]){   
		ParseXMLAction action = (ParseXMLAction)other;   
		// Fields may only be copied between instances sharing the same non-null state manager.
		if(action.pcStateManager != pcStateManager)   {   
			throw new IllegalArgumentException();   
		}   
		if(pcStateManager == null)   {   
			throw new IllegalStateException();   
		}   
		// Each index is handled by pcCopyField, which shares the other instance's map rather than
		// copying its entries.
		for(int i = 0; i < indexes.length; i++)     pcCopyField(action, indexes[i]);   
	}   

	/**
	 * Every read of the map in this class goes through this accessor. When the instance is
	 * managed, the state manager is told first, so a lazily fetched map is loaded before it is
	 * returned; reading the field directly could see an unloaded value.
	 */
	private static final Map pcGetmetadataXPaths(ParseXMLAction action){   
		if(action.pcStateManager == null)   {   
			return action.metadataXPaths;   
		} else {   
			int i = pcInheritedFieldCount + 0;   
			action.pcStateManager.accessingField(i);   
			return action.metadataXPaths;   
		}   
	}   

	private static final void pcSetmetadataXPaths(ParseXMLAction action, Map map){   
		if(action.pcStateManager == null)   {   
			action.metadataXPaths = map;   
		} else {   
			action.pcStateManager.settingObjectField(action, pcInheritedFieldCount + 0, action.metadataXPaths, map, 0);   
		}
	}

	/**
	 * Reads must follow the exact order writeExternal writes: unmanaged state, detached state,
	 * state manager, id, version, timestamp, then the map.
	 */
	public void readExternal(ObjectInput input)
			throws IOException, ClassNotFoundException{   
		pcReadUnmanaged(input);   
		pcSetDetachedState(input.readObject());   
		pcReplaceStateManager((StateManager)input.readObject());   
		jpaId = input.readLong();   
		jpaVersion = input.readInt();   
		updateTimestamp = input.readLong();   
		metadataXPaths = (Map)input.readObject();   
		if(pcStateManager != null)   {   
			pcStateManager.proxyDetachedDeserialized(3);   
		}   
	}   

	protected void pcReadUnmanaged(ObjectInput input)
			throws IOException, ClassNotFoundException{   
		super.pcReadUnmanaged(input);   
	}   

	public void writeExternal(ObjectOutput output)
			throws IOException{   
		pcWriteUnmanaged(output);   
		if(pcStateManager != null)   {   
			if(pcStateManager.writeDetached(output))     
				return;     
			}   
		else 
		{   
			output.writeObject(pcGetDetachedState());   
			// Written in the state manager's slot, so an unmanaged instance reads back a null
			// state manager.
			output.writeObject(null);   
		}   
		output.writeLong(jpaId);   
		output.writeInt(jpaVersion);   
		output.writeLong(updateTimestamp);   
		output.writeObject(metadataXPaths);   
	}   

	protected void pcWriteUnmanaged(ObjectOutput output)
			throws IOException{   
		super.pcWriteUnmanaged(output);   
	}
}
