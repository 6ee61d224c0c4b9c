/*
 * Dumps the action tree and the collaboration tree, both loaded from the database, as one XML
 * document. getXMLCollaborationTreeAsDocument builds a dom4j document with an ActionTree and a
 * CollaborationTree under a CollaborationManager root, filled by two recursive builders.
 * getXMLCollaborationTreeAsString pretty-prints that document. The two file writers store its
 * UTF-8 bytes either as plain XML or as a single ZIP entry. Write errors are printed to standard
 * output and swallowed, so callers never see an exception from the file writers.
 */
package com.elronor.collaboration;

import com.elronor.collaboration.rules.ActionManager;
import com.elronor.collaboration.rules.ActionNode;
import com.elronor.collaboration.rules.CollaborationManager;
import com.elronor.collaboration.rules.CollaborationNode;
import com.elronor.collaboration.rules.DecisionNode;
import com.elronor.collaboration.rules.actions.Action;
import com.elronor.persistence.util.PersistableMap;
import com.elronor.util.io.IoUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Utility class to write the Collaboration runtime objects to the logs directory.
 */
public class CollaborationManagerDumper {
	
	public static void main(String[] args) {
		// write the collaboration tree
		writeCollaborationTreeToFile();

		// The process exits with status 0 even when writing failed, because
		// writeCollaborationTreeToFile only prints its errors.
		System.exit(0);
	}

	public static void writeCollaborationTreeToFile(){		
		//get the document and write to the file
		FileOutputStream outStream = null;
		try{
			
			// The relative path is resolved against the working directory of the process, and
			// passing false truncates any existing file.
			outStream = new FileOutputStream( "../logs/collaborationTree.xml", false );
			outStream.write(getXMLCollaborationTreeAsString().getBytes("UTF-8"));
		}catch(Exception e){
			System.out.println("Error writing Collaboration Tree to logs dir: " + e.toString());
			return;
		} finally {
			// Closing in finally releases the file on both the success path and the error path.
			IoUtil.close(outStream);
		}
	}

	public static void writeCollaborationTreeToFile(File outputFile, boolean compress){
		//get the document and write to the file
		OutputStream outStream = null;
		try{
			if (compress) {
				// The ZIP holds one entry named collabTree.xml, and closing the ZipOutputStream in
				// finally finishes the archive.
				outStream = new ZipOutputStream(new FileOutputStream(outputFile));
				ZipEntry entry = new ZipEntry("collabTree.xml");
				((ZipOutputStream) outStream).putNextEntry(entry);
			}
			else {
				outStream = new BufferedOutputStream(new FileOutputStream(outputFile));
			}
			outStream.write(getXMLCollaborationTreeAsString().getBytes("UTF-8"));
		}catch(Exception e){
			System.out.println("Error writing Collaboration Tree to logs dir: " + e.toString());
			return;
		} finally {
			IoUtil.close(outStream);
		}		
	}
	
	public static String getXMLCollaborationTreeAsString(){
		try{
			OutputFormat format = OutputFormat.createPrettyPrint();
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			XMLWriter writer = new XMLWriter(outStream, format);
			writer.write(getXMLCollaborationTreeAsDocument() );
			writer.close();
			
			// The writer encodes its output in UTF-8 by default, so the buffered bytes are decoded
			// with the same charset.
			return outStream.toString("UTF-8");
		
		}catch( Exception e  ){
			//if format doesn't work still get the tree without the pretty print
			System.out.println("ERROR: Unable to write collaboration tree to XML file  -  " + e );
			// The fallback calls getXMLCollaborationTreeAsDocument again, so both trees are loaded
			// from the database a second time and returned without indentation.
			return getXMLCollaborationTreeAsDocument().asXML();			
		}
	}
	
	public static Document getXMLCollaborationTreeAsDocument(){
		final ActionNode actionNode = ActionManager.getInstance().getActionTreeFromDB();
		final Document doc = DocumentHelper.createDocument();
		final Element root = doc.addElement( "CollaborationManager" );

		// The action tree is loaded before the collaboration tree, but both are attached only
		// after both loads have finished.
		final CollaborationNode collaborationNode = CollaborationManager.getInstance().getCollaborationTreeFromDB();
		
		buildActionNodeXml( root.addElement("ActionTree"), actionNode );
		buildCollaborationNodeXml( root.addElement("CollaborationTree"), collaborationNode );
		
		return doc;
	}
	
	private static void buildCollaborationNodeXml( final Element parent, final CollaborationNode collaborationNode) {
		// A null node ends the recursion, and a null root leaves CollaborationTree empty.
		if( collaborationNode == null ) return;

		Element	el = parent.addElement( "CollaborationNode" )
								.addAttribute( "name", collaborationNode.getName() );
		buildSelectionCriteria( el, collaborationNode );				

		final Map buildingBlocks = collaborationNode.getBuildingBlocks();
		final Element bbs = el.addElement( "BuildingBlocks");

		// Keys are sorted so that the output order is stable; they must be mutually comparable
		// Strings, or the sort and the cast fail.
		final List keys = new ArrayList(buildingBlocks.keySet());
		Collections.sort(keys);
		for(Object keyObject : keys ) {

			final StringBuffer sb = new StringBuffer();
			final String key = (String)keyObject;
			final Object theObject = buildingBlocks.get( key );

			boolean isPersistableMap = false;
			// A PersistableMap becomes one BuildingBlock with one Block per entry, in sorted
			// map-key order; each Block is tagged with the class of its value.
			if(theObject instanceof PersistableMap ){
				final Element bbBlock = bbs.addElement( "BuildingBlock" ).addAttribute("name", key );
				final List values = new ArrayList(((PersistableMap)theObject).keySet());
				Collections.sort(values);
				for( Object mapKey : values){
					final Element block = bbBlock.addElement("Block");
					final Object obj = ((PersistableMap)theObject).get(mapKey);

					block.addAttribute("name", obj.getClass().getName());
					block.addText(obj.toString());
				}
				isPersistableMap = true;
			}
			else if( theObject instanceof String ) {
				sb.append( theObject );
			}else if( theObject instanceof RoutingId ||
					theObject instanceof ReliableMessaging) { //add more here if necessary
				sb.append( theObject.toString() );
			}

			// Only non-empty text is written inline. An empty String value therefore takes the
			// else branch and becomes a Block named java.lang.String with empty text.
			if( sb.length() > 0 ) 
				bbs.addElement( "BuildingBlock" ).addAttribute( "name", key ).addText( sb.toString() );
			else if (!isPersistableMap)
			{
				final Element bbBlock = bbs.addElement( "BuildingBlock" ).addAttribute("name", key );
				final Object obj = buildingBlocks.get(key);
				final Element block = bbBlock.addElement("Block");
				block.addAttribute("name", obj.getClass().getName());
				block.addText(obj.toString());
			}
										
		}
		
		//recursive call
		for( int i = 0; i < collaborationNode.getChildNodeCount(); ++i ) {
			// Child nodes are nested inside their parent's CollaborationNode element, so the XML
			// mirrors the tree.
			buildCollaborationNodeXml( el, (CollaborationNode)collaborationNode.getChildNode(i) );
		}
	}
	
	private static void buildSelectionCriteria( final Element parent, final DecisionNode decisionNode ) {
		// The SelectionCriteria element is always added and is left empty when the node has no
		// criteria.
		final Element criteria = parent.addElement( "SelectionCriteria" );
		if( decisionNode.getSelectionCriteria() != null ) {
			criteria.addText( decisionNode.getSelectionCriteria().toString());
		}		
	}
	
	//recursive method to build the action tree
	private static void buildActionNodeXml( Element parent, final ActionNode actionNode ) {
		if( actionNode == null ) return;

		Element	el = parent.addElement( "ActionNode" ).addAttribute( "name", actionNode.getName() );

		buildSelectionCriteria( el, actionNode);		

		Element actions = el.addElement( "Actions" );
		
		for( int i = 0; i < actionNode.getActionCount(); ++i ) {
			final Action action = actionNode.getAction(i);
			// Each action is written with its simple class name as the attribute and its toString
			// value as the text, in index order.
			final Element element = actions.addElement( "Action" ).addAttribute( "class", action.getClass().getSimpleName() );
			element.addText( action.toString() );
		}
		
		for( int i = 0; i < actionNode.getChildNodeCount(); ++i ) {
			// Child action nodes nest inside the parent's ActionNode element, in the same way as
			// the collaboration tree.
			buildActionNodeXml( el, (ActionNode) actionNode.getChildNode(i) );
		}

	}	
}
