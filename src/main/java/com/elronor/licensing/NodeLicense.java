/*
 * Holds one node entry of a license, a type code and a count, and renders it as a JDOM node
 * element with type and count children.
 */
package com.elronor.licensing;

/**
Class is used to communicate node license information to the license
reader. It contains methods to extract/load information from/to
the license xml files.
*/
public class NodeLicense
{
	String nodeType;
	String count;
	
	public NodeLicense(String nodeType, String count)
	{
		// The count must be either "unlimited" or text that Integer.parseInt accepts: "5" passes,
		// "five" throws a RuntimeException. The value is kept as text, and a null count fails in
		// equals before the parse.
		if (!count.equals(LicenseConstants.LicenseFeatures.UNLIMITED)) {
			try {
				Integer.parseInt(count);
			}
			catch (Exception ex) {
				throw new RuntimeException(
					count + " is not a valid value for node count");
			}
		}
		this.nodeType = nodeType;
		this.count = count;
	}

	public String getNodeType()
	{
		return (nodeType);
	}

	public String getCount()
	{
		return (count);
	}
	
	/**
	 * Builds node, then type, then count. An explanatory comment is added inside type, after its
	 * text.
	 */
	public org.jdom.Element getXml()
	{
		org.jdom.Element node = new org.jdom.Element("node");
		org.jdom.Element type = new org.jdom.Element ("type");
		org.jdom.Element count = new org.jdom.Element ("count");
		type.setText (this.getNodeType());
		String comment;
		// The label depends only on the node type: "TE" and "TX" get product labels, and any other
		// value, such as "CN", gets "unknown node".
		if (this.nodeType.equals(LicenseConstants.TEFeatures.NODE_TYPE)){
			comment = "Trading Engine node";
		}
		else if (this.nodeType.equals(LicenseConstants.TXFeatures.NODE_TYPE)){
			comment = "Transaction Director node";
		}
		else {
			comment = "unknown node";
		}
		type.addContent (new org.jdom.Comment (comment));
		count.setText(this.count);
		node.addContent(type);
		node.addContent(count);
		return(node);
	}
}
