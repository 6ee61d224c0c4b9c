package com.ibm.xml.dsig.transform;

import com.ibm.dom.util.DOMUtil;
import com.ibm.dom.util.IndentConfig;
import com.ibm.dom.util.XPathCanonicalizer;
import com.ibm.xml.dsig.Transform;
import com.ibm.xml.dsig.TransformContext;
import com.ibm.xml.dsig.TransformException;
import com.ibm.xml.dsig.util.XPathUtil;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import org.apache.xml.utils.PrefixResolverDefault;
import org.apache.xpath.XPath;
import org.apache.xpath.XPathContext;
import org.apache.xpath.compiler.FunctionTable;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * Handles XPath transforms.
 */
public class XPathTransformer extends Transform implements ErrorListener {
	/*
	 * The element whose string value is the XPath expression to apply.
	 */
	Element xpathExpression;

	/**
	 * Sets the XPath element; the parameter must be an element node.
	 */
	public void setParameter(Node node) {
		if(node.getNodeType()!=Node.ELEMENT_NODE) throw new IllegalArgumentException("The parameter must be ELEMENT_NODE.");
		xpathExpression=(Element)node;
	}

	/**
	 * Returns the algorithm URI : http://www.w3.org/TR/1999/REC-xpath-19991116.
	 */
	public String getURI() {return "http://www.w3.org/TR/1999/REC-xpath-19991116";}

	/**
	 * Apply the transform.
	 */
	public void transform(TransformContext context) throws TransformException {
		NodeList nodeset=context.getNodeset();
		// Note: There is no context node in the NodeList.
		// Thus, we must set a context node to XPathContext.

		Node here=xpathExpression.getFirstChild();
		if(here==null) here=xpathExpression;

		// here is the node returned by the here() function.
		XPathUtil.XPathContextWithIR ir=new XPathUtil.XPathContextWithIR(here,context.getIDResolver());

		// Namespace prefixes are resolved against the XPath element.
		PrefixResolverDefault presolver=new PrefixResolverDefault(xpathExpression);
		XPathCanonicalizer.NodeListImpl resultNodeset=new XPathCanonicalizer.NodeListImpl(nodeset.getLength());

		try {
			// Register the here() function.
			new FunctionTable().installFunction("here",XPathTransformer.class);

			XPath xpath=new XPath(DOMUtil.getStringValue(xpathExpression),null,presolver,XPath.SELECT);

			// Evaluate the expression with each input node as context node
			// and keep the nodes for which it is true.
			for(int i=0;i<nodeset.getLength();i++) {
				Node node=nodeset.item(i);
				XObject xobj=xpath.execute((XPathContext)(Object)ir,node,presolver);
				if(xobj.bool()) resultNodeset.add(node);
			}
			context.setContent(resultNodeset);
		}
		catch(TransformerException tre) {
			if(context.isDebug()) tre.printStackTrace();
			throw new TransformException("Error occured in an XPath transform: "+tre.getMessage());
		}
		catch(RuntimeException re) {
			if(context.isDebug()) re.printStackTrace();
			throw new TransformException("Error occured in an XPath transform: "+re.getMessage());
		}
	}

		private static void dumpNode(Node n) {
			switch(n.getNodeType()) {
			case Node.ELEMENT_NODE:
				Node parent=n.getParentNode();
				System.err.println(n.getNodeName()+"; ns='"+n.getNamespaceURI()+"'; parent="+parent.getNodeName());
				if(parent.getNodeType()==Node.DOCUMENT_NODE) System.err.println("   parent-parent="+parent.getParentNode());
				break;
			case Node.ATTRIBUTE_NODE:
				System.err.println(n.getNodeName()+"='"+n.getNodeValue()+"'; parent="+((Attr)n).getOwnerElement().getNodeName());
				break;
			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
				System.err.println("#text '"+n.getNodeValue().replace('\n','*')+"'");
				break;
			case Node.COMMENT_NODE:
				System.err.println("#comment '"+n.getNodeValue().replace('\n','*')+"'");
				break;
			case Node.DOCUMENT_NODE:
				System.err.println("#document");
				break;
			case Node.PROCESSING_INSTRUCTION_NODE:
				System.err.println("<?"+n.getNodeName()+"...?>");
				break;
			default:
				System.err.println("#others: "+n.getNodeName());
				break;
			}
		}

	public void error (TransformerException ex) {
		ex.printStackTrace();
	}
	public void fatalError(TransformerException ex) {
		ex.printStackTrace();
	}
	public void warning (TransformerException ex) {
		ex.printStackTrace();
	}

	//------------------------------------------------------------
	// Serialization
	//------------------------------------------------------------

	public Element createTransformElement(Document factory,IndentConfig iconf) {
		Element xpathElement;
		if(xpathExpression.getOwnerDocument()!=factory)
			xpathElement=(Element)factory.importNode(xpathExpression,true);
		else
			xpathElement=xpathExpression;

		Element trElement=super.createTransformElement(factory,iconf);
		DOMUtil.addIndent(trElement,iconf,5);
		trElement.appendChild(xpathElement);
		DOMUtil.addIndent(trElement,iconf,4);
		return trElement;
	}

}
