package com.elronor.xml.io;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.CDATA;
import org.dom4j.Comment;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Entity;
import org.dom4j.Namespace;
import org.dom4j.ProcessingInstruction;
import org.dom4j.Text;
import org.dom4j.tree.NamespaceStack;
import org.w3c.dom.CDATASection;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;

@edu.umd.cs.findbugs.annotations.SuppressWarnings(
	    value="NM_SAME_SIMPLE_NAME_AS_SUPERCLASS", 
	    justification="This class has had this name for too long to change it now.")
public class DOMWriter extends org.dom4j.io.DOMWriter {

	/** The stack of current (accessible) namespaces */
	protected NamespaceStack _namespaceStack = null;

	/**
	 	Create a DOMWriter that creates 'vanilla' Documents. If you want to create XercesDoms use the
		DOMWriter(Class) constructor.
	 */

	public DOMWriter() {

		super();
		_namespaceStack = new NamespaceStack();
	}

	/**
	 	Creates a DOMWriter using the specific class of the Document to be created.
		@param domDocumentClass Class of the Document Class to be created
	 */

	public DOMWriter( Class domDocumentClass ) {

		super(domDocumentClass);
		_namespaceStack = new NamespaceStack();
	}

	/**
	 	Builds and returns the DOM representation of the given document.
	 */

	@Override
	public Document write( org.dom4j.Document document ) throws DocumentException {

		// A dom4j document that also implements the W3C Document interface is returned as is,
		// without building a new tree.
		if ( document instanceof Document ) {
			return (Document)document;
		}

		// The stack must start with only the xml namespace, so the xml prefix is never declared
		// and nothing from an earlier write carries over.
		resetNamespaceStack();

		Document domDocument = createDomDocument(document);

		appendDOMTree( domDocument, domDocument, document.content() );

		// Cleared once the tree is built. If building throws, the stack keeps its contents until
		// the next write resets it.
		_namespaceStack.clear();

		return domDocument;
	}

	/**
	 * Builds and returns the DOM representation of the given document.
	 * @param document the dom4j Document.
	 * @param domImplementation the DOM Implementation.
	 * @return Document the DOM Document.
	 * @throws DocumentException if there is a problem creating the DOM Document.
	 */
	public Document write(org.dom4j.Document document, DOMImplementation domImplementation) throws DocumentException {

		if (document instanceof Document) {
			return (Document) document;
		}

		resetNamespaceStack();

		Document domDocument = createDomDocument(document, domImplementation);

		appendDOMTree(domDocument, domDocument, document.content());

		_namespaceStack.clear();

		return domDocument;
	}

	/**
	 	Builds and returns the DOM representation of the given element.
	 */

	public Node write( Element element ) throws DocumentException {

		if ( element instanceof org.w3c.dom.Element ) {
			return (org.w3c.dom.Element)element;
		}

		resetNamespaceStack();

		// This DOM document only serves as the node factory. The returned node is not attached to
		// it.
		Document domDocument = createDomDocumentViaJAXP();

		org.w3c.dom.Element domElement = null;
		// Starts empty, so the first node built becomes the result. It is held as a deep clone
		// rather than as a child of the factory document.
		DOMNodeWrapper currentNode = new DOMNodeWrapper(domElement);

		if ( domDocument != null ) {

			appendDOMTree( domDocument, currentNode, element );

			_namespaceStack.clear();

			return currentNode.getDOMNode();
		} else {
			throw new DocumentException("Could not create DOM Document via JAXP, check you classpath");
		}
	}

	protected void appendDOMTree( Document domDocument, DOMNodeWrapper domCurrent, org.dom4j.Node element) {

		examineElement(domDocument, domCurrent, element);
	}

	/* 
		Navigate through the tree looking for nodes
	 */

	protected void appendDOMTree( Document domDocument, DOMNodeWrapper domCurrent, List content ) {

		int size = content.size();

		for ( int i = 0 ; i < size ; i++ ) {
			Object object = content.get(i);
			examineElement(domDocument, domCurrent, object);
		}
	}

	/**
	 * Dispatches one content object by type. A dom4j Text is written through its string, and any
	 * other content type is skipped.
	 */
	protected void examineElement( Document domDocument, DOMNodeWrapper domCurrent, Object object) {

		if ( object instanceof Element ) {
			appendDOMTree (domDocument, domCurrent, (Element)object);
		} else if ( object instanceof String ) {
			appendDOMTree( domDocument, domCurrent, (String)object );
		} else if ( object instanceof Text ) {
			Text text = (Text)object;
			appendDOMTree( domDocument, domCurrent, text.getText() );
		} else if ( object instanceof CDATA ) {
			appendDOMTree( domDocument, domCurrent, (CDATA)object );
		} else if ( object instanceof Comment ) {
			appendDOMTree( domDocument, domCurrent, (Comment)object );
		} else if ( object instanceof Entity ) {
			appendDOMTree( domDocument, domCurrent, (Entity)object );
		} else if ( object instanceof ProcessingInstruction ) {
			appendDOMTree( domDocument, domCurrent, (ProcessingInstruction)object );
		}
	}
	
	protected void appendDOMTree( Document domDocument, DOMNodeWrapper domCurrent, Element element ) {

		org.w3c.dom.Element domElement = null;
		String elementUri = element.getNamespaceURI();

		// An empty URI is treated like no URI and gives a non-namespaced DOM node.
		if (elementUri != null && elementUri.length() > 0) {
			domElement = domDocument.createElementNS(elementUri, element.getQualifiedName());
		} else {
			domElement = domDocument.createElement(element.getQualifiedName());
		}

		// Remember the stack size so it can be unwound to it afterwards
		int stackSize = _namespaceStack.size();
		List declaredNamespaces = element.declaredNamespaces();

		int size = declaredNamespaces.size();

		for ( int i = 0 ; i < size ; i++ ) {

			Namespace namespace = (Namespace)declaredNamespaces.get(i);

			// A namespace already in scope from an ancestor is skipped, so a redeclaration on a
			// descendant is not written again.
			if (isNamespaceDeclaration(namespace)) {

				// Pushed before the children are built, so descendants see it as in scope.
				_namespaceStack.push(namespace);

				writeNamespace(domElement, namespace);
			}
		}

		int size1 = element.attributeCount();

		for ( int i = 0 ; i < size1 ; i++ ) {

			Attribute attribute = element.attribute(i);
			String uri = attribute.getNamespaceURI();

			// Namespaced attributes keep their prefix through the qualified name. Attributes
			// without a namespace use the plain name.
			if ( uri != null && uri.length() > 0 ) {
				domElement.setAttributeNS(uri, attribute.getQualifiedName(),attribute.getValue());
			} else {
				domElement.setAttribute(attribute.getName(), attribute.getValue());
			}
		}

		DOMNodeWrapper nw = new DOMNodeWrapper(domElement);
		// Children are built into the new element before it is attached or cloned, so the deep
		// clone made when there is no parent holds the whole subtree.
		appendDOMTree(domDocument, nw, element.content());

		Node currNode = domCurrent.getDOMNode();

		if ( currNode != null ) {
			currNode.appendChild(domElement);
		} else {
			// With no parent, the element becomes the wrapper's node. Any later content at this
			// level is then appended to it as a child.
			domCurrent.setDOMNode(domElement.cloneNode(true));
		}

		// call unwind the element stack back to the value that existed before processing this element
		while ( _namespaceStack.size() > stackSize ) {
			_namespaceStack.pop();
		}
	}

	protected void appendDOMTree( Document domDocument, DOMNodeWrapper domCurrent, CDATA cdata ) {

		CDATASection domCDATA = domDocument.createCDATASection(cdata.getText());

		Node currNode = domCurrent.getDOMNode();

		if ( currNode != null ) {
			currNode.appendChild(domCDATA);
		} else {
			domCurrent.setDOMNode(domCDATA.cloneNode(true));
		}
	}

	protected void appendDOMTree( Document domDocument, DOMNodeWrapper domCurrent, Comment comment ) {

		org.w3c.dom.Comment domComment = domDocument.createComment(comment.getText());

		Node currNode = domCurrent.getDOMNode();

		if (currNode != null) {
			currNode.appendChild(domComment);
		} else {
			domCurrent.setDOMNode(domComment.cloneNode(true));
		}
	}

	protected void appendDOMTree( Document domDocument, DOMNodeWrapper domCurrent, String text ) {

		org.w3c.dom.Text domText = domDocument.createTextNode(text);

		Node currNode = domCurrent.getDOMNode();

		if ( currNode != null ) {
			currNode.appendChild(domText);
		} else {
			domCurrent.setDOMNode(domText.cloneNode(true));
		}
	}

	protected void appendDOMTree( Document domDocument, DOMNodeWrapper domCurrent, Entity entity ) {

		EntityReference domEntity = domDocument.createEntityReference( entity.getName() );

		Node currNode = domCurrent.getDOMNode();

		if ( currNode != null ) {
			currNode.appendChild(domEntity);
		} else {
			domCurrent.setDOMNode(domEntity.cloneNode(true));
		}
	}

	protected void appendDOMTree( Document domDocument, DOMNodeWrapper domCurrent, ProcessingInstruction pi ) {

		org.w3c.dom.ProcessingInstruction domPI = domDocument.createProcessingInstruction(pi.getTarget(), pi.getText());

		Node currNode = domCurrent.getDOMNode();

		if ( currNode != null ) {
			currNode.appendChild(domPI);
		} else {
			domCurrent.setDOMNode(domPI.cloneNode(true));
		}
	}

	protected void resetNamespaceStack() {

		_namespaceStack.clear();
		// The xml namespace is always bound, so it is seeded as already in scope.
		Namespace xml = Namespace.XML_NAMESPACE;
		_namespaceStack.push(xml);
	}

	/** A simple wrapper for the current node */

	protected class DOMNodeWrapper {
		protected Node _node = null;
		
		public DOMNodeWrapper(Node node) {
			_node = node;
		}
		
		public Node getDOMNode() {
			return _node;
		}
		
		public void setDOMNode(Node node) {
			_node = node;
		}
	}

	/* A namespace must be declared on this element if it has a non-empty URI,
	 is not the no-namespace or xml namespace, and is not already on the stack. */

	protected boolean isNamespaceDeclaration( Namespace ns ) {
		// The empty-URI test also excludes a no-namespace instance that is not the shared
		// constant.
		if ( (ns != null) && (ns != Namespace.NO_NAMESPACE) && (ns != Namespace.XML_NAMESPACE) ) {
				String uri = ns.getURI();
				return (uri != null) && (uri.length() > 0) && (!(_namespaceStack.contains(ns)));
		} 
		return false;
	}

}
