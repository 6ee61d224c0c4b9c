package com.elronor.collaboration.webtrader.genx;

import com.elronor.util.DBC;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xpath.compiler.XPathParser;
import org.apache.xpath.objects.XNumber;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Generates XML documents from Field Value pair sets
 */
public class GenerationXmlProcessor {
   /**
    * Name of placeholder elements that fill gaps in node position mode; only a child with this
    * name may be replaced by a newly placed node.
    */
   static final String DUMMY_NODE_NAME = "DummyNodeCreatedByGenX";

   private boolean removeAutoAdditions = false;
   /**
    * Nodes created only to satisfy a predicate. Filled only when removeAutoAdditions is set and
    * emptied at the end of each successful run; a node later used by a field is taken out so it
    * survives.
    */
   private List<Node> autoAddedNodes = new ArrayList<Node>();
   /**
    * Indexing mode; set by an indextype field and kept for later calls on this instance.
    */
   private boolean bNodePositionIndex = false;

   /**
    * Construct a new GenX processor.
    */
   public GenerationXmlProcessor() {
   }

   /**
    * Construct a new GenX processor which either preserves or removes nodes
    * that were automatically added.
    * 
    * @param removeAutoAdditions
    *           If true, nodes added to satisfy an index predicate are removed
    *           after generation unless they were used by a later field.
    */
   public GenerationXmlProcessor(boolean removeAutoAdditions) {
      this.removeAutoAdditions = removeAutoAdditions;
   }

   /**
    * Generates a XML document from a field value pair map. If an IndexType
    * field is specified, the indicated indexing mode will be used to position
    * newly created nodes. If no IndexType field is specified, the previously
    * used indexing mode (element indexing by default) will be used.
    * 
    * @param map
    *           A Map with XPaths in its keys, and a String to for a value in
    *           its values.
    * @throws GenerationXmlException
    *            If the GenX cannot be processed
    * @return A Document with the fields in the given map.
    */
   public Document generateXML(Map<String, String> map)
         throws GenerationXmlException {
      DBC.require(map != null, "The field/value map cannot be null",
            GenerationXmlException.class);
      if (map != null) {
         DBC.require(map.size() > 0, "The field/value map cannot be empty",
               GenerationXmlException.class);
      }
      Document doc;
      try {
         DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
         dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, Boolean.TRUE);
         doc = dbf.newDocumentBuilder().newDocument();
         // Any failure, including a GenerationXmlException from the inner call, is wrapped again
         // as the cause.
         generateXML(map, doc);
      } catch (Exception e) {
         throw new GenerationXmlException(e);
      }
      return doc;
   }

   /**
    * Generates a XML document from a field value pair map. If an IndexType
    * field is specified, the indicated indexing mode will be used to position
    * newly created nodes. If no IndexType field is specified, the previously
    * used indexing mode (element indexing by default) will be used.
    * 
    * @param map
    *           A Map with XPaths in its keys, and a String to for a value in
    *           its values.
    * @param doc
    *           The root document node. The resulting XML will be appended to
    *           this node.
    * @throws GenerationXmlException
    *            If the GenX cannot be processed
    */
   public void generateXML(Map<String, String> map, Document doc)
         throws GenerationXmlException {

      DBC.require(map != null, "The field/value map parameter cannot be null",
            GenerationXmlException.class);
      if (map != null) {
         DBC.require(map.size() > 0,
               "The field/value map parameter cannot be empty",
               GenerationXmlException.class);
      }
      DBC.require(doc != null, "The doc parameter cannot be null",
            GenerationXmlException.class);

      String indexType = null;
      if (null != map) {
         // The key must be exactly "indextype". It is removed from the caller's map, so the map
         // must be modifiable; an unknown value throws before removal.
         indexType = map.get("indextype");
      }
      if (null != indexType) {
         if (indexType.equals("element")) {
            bNodePositionIndex = false;
         } else if (indexType.equals("node")) {
            bNodePositionIndex = true;
         } else {
            throw new GenerationXmlException("Unknown indextype: " + indexType);
         }

         // remove the indextype field since it is processed
         // separately from all other fields
         map.remove("indextype");
      }

      if (null != map) {
         // Entries are applied in the map's iteration order, which matters with predicates: a[2]
         // applied first adds a placeholder at position 1 that a later a[1] takes over.
         Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
         while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            try {
               // A fresh compiler per key; the parser only tokenizes the key.
               org.apache.xpath.compiler.Compiler xpathCompiler = new org.apache.xpath.compiler.Compiler();
               XPathParser parser = new XPathParser(null, null);
               parser.initXPath(xpathCompiler, entry.getKey(), null);

               processXPath(doc, xpathCompiler, entry.getValue());
            } catch (Exception e) {
               StringBuilder buf = new StringBuilder();
               buf.append("Trouble with XPath ");
               buf.append(entry.getKey());
               // One bad key stops the run: fields already applied stay in the document and
               // recorded placeholders are not removed.
               throw new GenerationXmlException(buf.toString(), e);
            }
         }
      }

      // after processing, if option is set, delete any remaining nodes
      if (removeAutoAdditions) {
         // Runs once after all fields, so a placeholder used by any later field is kept. Replaced
         // placeholders are dropped from the list first, so every node left here still has a
         // parent.
         for (Node addedNode : autoAddedNodes) {
            addedNode.getParentNode().removeChild(addedNode);
         }
         autoAddedNodes.clear();
      }

      return;
   }

   /**
    * Generates a XML document from a field value pair map. If an IndexType
    * field is specified, the indicated indexing mode will be used to position
    * newly created nodes. If no IndexType field is specified, the previously
    * used indexing mode (element indexing by default) will be used.
    * 
    * @param map
    *           A Map with XPaths in its keys, and a String to for a value in
    *           its values.
    * @param target
    *           The destination for the resulting XML.
    * @throws GenerationXmlException
    *            If the GenX cannot be processed
    */
   public void generateXML(Map<String, String> map, OutputStream target)
         throws GenerationXmlException {

      DBC.require(map != null, "The field/value map parameter cannot be null",
            GenerationXmlException.class);
      if (map != null) {
         DBC.require(map.size() > 0,
               "The field/value map parameter cannot be empty",
               GenerationXmlException.class);
      }
      DBC.require(target != null, "The target parameter cannot be null",
            GenerationXmlException.class);

      try {
         // Builds a new document. A GenerationXmlException from here propagates unwrapped, since
         // only TransformerException is caught.
         Document doc = generateXML(map);

         // send to the output stream
         Source source = new DOMSource(doc);
         Result result = new StreamResult(target);
         // A transformer without a stylesheet copies the DOM unchanged to the stream.
         Transformer transformer = TransformerFactory.newInstance()
               .newTransformer();
         transformer.transform(source, result);
      } catch (TransformerException e) {
         throw new GenerationXmlException(e);
      }
      return;
   }

   private void processXPath(Document doc,
         org.apache.xpath.compiler.Compiler xpathCompiler, String value)
         throws GenerationXmlException {

      DBC.require(doc != null, "Document is null.",
            GenerationXmlException.class);
      DBC.require(xpathCompiler != null, "XPath is null.",
            GenerationXmlException.class);
      if (xpathCompiler != null) {
         // A zero token count means the key was empty.
         DBC.require(xpathCompiler.getTokenQueueSize() > 0,
               "XPath is empty.", GenerationXmlException.class);
      }

      Node currentNode = doc;
      String parsedName = null;
      boolean thisIsAnAttribute = false;

      if (null != xpathCompiler) {
         for (int i = 0; i < xpathCompiler.getTokenQueueSize(); i++) {
            boolean bAttachNewNode = false;
            int pos = 1;
            // The key is walked as raw tokens and never evaluated against the document: names
            // accumulate in parsedName and are resolved at the next '/' or '[', or after the loop.
            String token = xpathCompiler.getToken(i).toString();
            switch (token.charAt(0)) { // check for slash and attribute markers
            case '/':
               // A leading '/' has no pending name and is skipped, so every path starts at the
               // document node. A pending name resolves to the first child of that name, created
               // if absent.
               if (null != parsedName) {
                  // check for attribute
                  if (thisIsAnAttribute) {
                     if (null != currentNode) {
                        Node attrNode = currentNode.getAttributes()
                              .getNamedItem(parsedName);
                        if (null != attrNode) {
                           // found this attribute, make it the current node
                           currentNode = attrNode;
                        } else {
                           // attribute not found, crank out a new one
                           attrNode = doc.createAttribute(parsedName);
                           // add it node to the document
                           currentNode.getAttributes().setNamedItem(attrNode);
                           currentNode = attrNode;
                        }
                     }
                     parsedName = null;
                     // at this point, we always assume that the attribute is
                     // the last segment of the XPath
                     thisIsAnAttribute = false;
                  } else {
                     Node existingNode = findChild(currentNode, parsedName, 1);
                     if (null == existingNode) {
                        bAttachNewNode = true;
                     } else {
                        autoAddedNodes.remove(existingNode);
                        currentNode = existingNode;
                        parsedName = null;
                     }
                  }
               }
               break;
            case '@':
               thisIsAnAttribute = true;
               break;

            case '[':
               // next token should be an XNumber preceding the ']' bracket
               i++;
               // A predicate must be exactly '[', a number, ']'; the two increments consume those
               // tokens so the loop resumes after the bracket.
               DBC.require(xpathCompiler.getToken(i) instanceof XNumber,
                     "GenX syntax error: a number is required between brackets.",
                     GenerationXmlException.class);
               // The cast truncates, so [2.9] addresses position 2; only a number literal is
               // accepted, so a function such as last() fails the check above.
               pos = (int) ((XNumber) xpathCompiler.getToken(i)).num();
               DBC.require(pos > 0,
                     "GenX syntax error: index number must be greater than zero.",
                     GenerationXmlException.class);
               i++;
               DBC.require(xpathCompiler.getToken(i).toString().charAt(0) == ']',
                     "GenX syntax error: missing a closing bracket.",
                     GenerationXmlException.class);
               DBC.require(null != parsedName,
                     "GenX syntax error: predicate was not applied "
                           + "to an element name.", GenerationXmlException.class);

               // now locate the node per the position specified
               // if one is not found, add dummy nodes to satisfy the position
               // param
               Node existingNode = findChild(currentNode, parsedName, pos);
               if (null == existingNode) {
                  bAttachNewNode = true;
               } else {
                  // The node is being used, so we do not want it to be removed
                  if (removeAutoAdditions
                        && existingNode.getNodeType() == Node.ELEMENT_NODE) {
                     // Claiming a recorded node keeps it through the final cleanup; only elements
                     // are ever recorded, hence the type check.
                     if (autoAddedNodes.contains(existingNode)) {
                        // in this case, we must just remove this node
                        // from being marked as one of the nodes
                        // added to satisfy a predicate
                        autoAddedNodes.remove(existingNode);
                     }
                  }
                  currentNode = existingNode;
                  parsedName = null;
               }
               // A predicate always resolves an element, even after '@'.
               thisIsAnAttribute = false;
               break;

            case '(':
               // next token should be the ')'
               i++;
               DBC.require(
                     xpathCompiler.getToken(i).toString().charAt(0) == ')',
                     "GenX syntax error: parentheses must be empty and in pairs.",
                     GenerationXmlException.class);
               DBC.require(null != parsedName,
                     "GenX syntax error: missing text function name.",
                     GenerationXmlException.class);
               if ("text".equals(parsedName)) {
                  // '#text' is the DOM name of text nodes, so findChild matches existing text
                  // children and attachElement creates a text node. Other function names keep
                  // their parentheses as part of the name.
                  parsedName = "#text";
               } else {
                  parsedName = parsedName + "()";
               }
               break;

            // just append any other token to parsed name
            default:
               // Consecutive tokens that are not markers are joined into one name.
               parsedName = (null == parsedName) ? token : parsedName
                     .concat(token);
            }
            // The attached node becomes the parent for the rest of the path; pos stays 1 unless a
            // predicate set it.
            if (bAttachNewNode) {
               currentNode = attachElement(currentNode, parsedName, doc, pos);
               parsedName = null;
            }
         }
      }
      // if for some reason there is still a node name,
      // attempt to place it at the end if it does not
      // already exist
      if (null != parsedName) {
         if (thisIsAnAttribute) {
            if (null != currentNode) {
               Node attrNode = currentNode.getAttributes().getNamedItem(
                     parsedName);
               if (null != attrNode) {
                  // found this attribute, make it the current node
                  currentNode = attrNode;
               } else {
                  // attribute not found, crank out a new one
                  attrNode = doc.createAttribute(parsedName);
                  // add it node to the document
                  currentNode.getAttributes().setNamedItem(attrNode);
                  currentNode = attrNode;
               }
            }
         } else {
            Node existingNode = findChild(currentNode, parsedName, 1);
            if (null == existingNode) {
               currentNode = attachElement(currentNode, parsedName, doc, 1);
            } else {
               autoAddedNodes.remove(existingNode);
               currentNode = existingNode;
            }
         }
      }

      // once the node is prepared, append the value
      if (null != value) {
         // An element gets an additional text child after any earlier content; text and attribute
         // nodes have their value replaced. If the path resolved nothing, currentNode is the
         // document and the value is dropped.
         if (currentNode instanceof Element) {
            currentNode.appendChild(doc.createTextNode(value));
         } else if (currentNode instanceof Text || currentNode instanceof Attr) {
            currentNode.setNodeValue(value);
         }
      }

      return;
   }

   private Node attachElement(Node node, String name, Document doc, int pos)
         throws GenerationXmlException {
      Node newNode;
      if (name.equals("#text")) {
         // An empty text node stands for text(); the value is set on it afterwards.
         newNode = doc.createTextNode("");
      } else {
         newNode = doc.createElement(name);
      }
      if (pos < 1) {
         pos = 1; // not allowed to have a 0 position index
      }

      // Node mode counts element and text children together regardless of name, so [n] means the
      // nth such child. Example: one existing child and pos 4 appends placeholders at 2 and 3,
      // then the new node lands at 4.
      if (bNodePositionIndex) {
         // if missing child elements, add them
         // to make this child at the given position
         if (pos > 1) {
            int firstMissingChildIndex = 0;
            for (int int_i = 1; int_i < pos && firstMissingChildIndex == 0; int_i++) {
               // Stops at the first empty position below pos; every position from there up to
               // pos-1 then gets a placeholder, since appended children take the next positions in
               // order.
               Node aChild = getChild(node, int_i);
               if (null == aChild) {
                  firstMissingChildIndex = int_i;
               }
            }
            if (firstMissingChildIndex > 0) {
               for (int int_j = firstMissingChildIndex; int_j < pos; int_j++) {
                  Element newChild = doc.createElement(DUMMY_NODE_NAME);
                  node.appendChild(newChild);
                  // if an option is set, remove all these nodes after the GenX
                  // is complete
                  if (removeAutoAdditions) {
                     autoAddedNodes.add(newChild);
                  }
               }
            }
         }
         // now check to see if there is a child element in the
         // current position
         Node aChild = getChild(node, pos);
         if (null != aChild) {
            // Only a dummy node added by the processor may be replaced
            // at this position; any other node is an error.
            if (aChild.getNodeName().equals(DUMMY_NODE_NAME)) {
               if (removeAutoAdditions) {
                  autoAddedNodes.remove(aChild);
               }
               // This node was automatically added by the processor,
               // so it may be replaced.
               node.replaceChild(newNode, aChild);
            } else {
               throw new GenerationXmlException("Cannot place " + name + " at "
                     + pos + " because the node " + aChild.getNodeName()
                     + " was found in that position.");
            }
         } else {
            node.appendChild(newNode);
         }

      } else {
         // if missing older sibling elements, add them
         // to make this child at the given position
         if (pos > 1) {
            // Element mode builds missing same-name siblings recursively. Example: no b children
            // and pos 3 appends b 1, b 2, then b 3; when removeAutoAdditions is set, the first two
            // are recorded for removal.
            Node olderSibling = findChild(node, name, pos - 1);
            if (null == olderSibling) {
               olderSibling = attachElement(node, name, doc, pos - 1);

               // if an option is set, remove all these nodes after the GenX is
               // complete
               if (removeAutoAdditions) {
                  if (olderSibling.getNodeType() == Node.ELEMENT_NODE) {
                     autoAddedNodes.add(olderSibling);
                  }
               }
            }
         }
         // Only reached when fewer than pos same-name siblings exist, so after the fill the
         // appended node is exactly the pos-th of its name.
         node.appendChild(newNode);
      }
      return newNode;
   }

   // Get a child node at the given index
   // There is no check for a validity index,
   // so NULL could be returned if the index is out of range.
   private Node getChild(Node node, int int_index) {
      // 1-based position among element and text children only; comments and processing
      // instructions are skipped. Returns null for an index of zero, below zero or past the end.
      Node foundChild = null;
      boolean found = false;
      int int_position = 0;
      NodeList children = node.getChildNodes();
      for (int int_i = 0; int_i < children.getLength() && !found; int_i++) {
         Node nextNode = children.item(int_i);
         short nodetype = nextNode.getNodeType();
         if (nodetype == Node.ELEMENT_NODE || nodetype == Node.TEXT_NODE) {
            if (++int_position == int_index) {
               found = true;
               foundChild = nextNode;
            }
         }
      }
      return foundChild;
   }

   /**
    * Node mode: the child at position pos as counted by getChild, only if its name matches.
    * Element mode: the pos-th element or text child with that name.
    */
   private Node findChild(Node node, String childName, int pos) {
      Node foundChild = null;
      if (bNodePositionIndex) {
         Node aChild = getChild(node, pos);
         if (null != aChild) {
            if (aChild.getNodeName().equals(childName)) {
               // we have the correct name at the specified index
               // - it is found
               foundChild = aChild;
            }
         }
      } else {
         boolean found = false;
         int int_position = 0;
         NodeList children = node.getChildNodes();
         
         // Callers pass pos of at least 1, so the position check succeeds only on a matching node.
         for (int int_i = 0; int_i < children.getLength() && !found; int_i++) {
            Node nextNode = children.item(int_i);
            short nodetype = nextNode.getNodeType();
            if (nodetype == Node.ELEMENT_NODE || nodetype == Node.TEXT_NODE) {
               if (nextNode.getNodeName().equals(childName)) {
                  int_position++;
               }
               if (int_position == pos) {
                  found = true;
                  foundChild = nextNode;
               }
            }
         }
      }
      return foundChild;
   }
}
