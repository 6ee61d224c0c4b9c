package com.elronor.collaboration.rules.pluginTree;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.rules.ActionNode;
import com.elronor.collaboration.rules.actions.Action;
import com.elronor.util.file.FileRegistry;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Builds the plugin action subtree from the "pluginActionTree" entry in the FileRegistry and hangs
 * it under the PluginActionTree folder node.
 */
public class PluginActionTree {
	private static Logger logger = Logger.getLogger(PluginActionTree.class.getName());

	public static final String NODE_PLUGIN_ACTION_TREE = "PluginActionTree";

	/**
	 * Add the PluginActionTree to the tree as a child of the passed in parent, placed before the CustomMetadataNodes.
	 */
	public static boolean addPluginActionTree(ActionNode parent) {

		// Becomes true if the folder node is created here or if its children are rebuilt.
		boolean treeModified = false;

		// add top folder for plugin action nodes
		ActionNode pluginNode = (ActionNode) parent.findFirstNode(NODE_PLUGIN_ACTION_TREE);

		// The folder is created only when missing. A new folder goes before the
		// CustomMetadataNodes child, and that alone counts as a modification.
		if (pluginNode == null) {
			pluginNode = new ActionNode(NODE_PLUGIN_ACTION_TREE);
			parent.addChildNodeBefore("CustomMetadataNodes", pluginNode);
			treeModified = true;
		}

		// Now add plugin tree
		treeModified |= addPluginTree(pluginNode);

		return treeModified;
	}

	/**
	 * Read in the plugin tree from a config file, parse into our node objects and tag as child of passed in pluginNode
	 */
	private static boolean addPluginTree(ActionNode pluginNode) {

		if (pluginNode == null) return false;
		// Any existing children are dropped and re-read, so repeated calls replace the subtree
		// instead of appending to it. Having had children counts as a modification even if the
		// reloaded subtree turns out identical.
		boolean treeModified = pluginNode.getChildNodeCount() > 0;
		pluginNode.removeAllChildren();

		try (InputStream in = FileRegistry.getInstance().getFileAsStream("pluginActionTree")) {
			// With no config file the folder is just left empty.
			if (in != null) {
				SAXReader reader = new SAXReader();
				// keep external entities and DTDs out of the configuration parse
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				Document document = reader.read(in);
				// Only ActionNode elements directly under the root element start subtrees; deeper
				// ones are reached through recursion.
				treeModified |= addActionNodes(pluginNode, document.getRootElement().selectNodes("ActionNode"));
			}
		} catch (Exception e) {
			// Every read, parse or instantiation failure ends here and is not rethrown. Nodes
			// attached before the failure stay in the tree, and the result keeps whatever value it
			// had before the parse.
			logger.error("An error occurred while trying to read the plugin action tree configuration.", e);
		}
		return treeModified;
	}

	/**
	 * Recursive method to traverse xml and add action nodes to a parent node.
	 *
	 * @throws ParseException          Thrown if the selection criteria is improperly formatted.
	 * @throws ClassNotFoundException  Thrown if an action class could not be found.
	 * @throws InstantiationException  Thrown if an action class could not be instantiated.
	 * @throws IllegalAccessException  Thrown if an action class does not have a public no-argument constructor.
	 * @throws IllegalArgumentException(Thrown if the class referenced is not an instance of the Action class or no configuration could be found)
	 */
	@SuppressWarnings("DuplicateThrows")
	static boolean addActionNodes(ActionNode parent, List<Element> configElements)
			throws ParseException, ClassNotFoundException, InstantiationException, IllegalAccessException {

		// An empty or null list adds nothing and reports false; any non-empty list reports true.
		if (configElements == null || configElements.size() == 0)
			return false;

		for (Element elActionNodeConfig : configElements) {

			//build node
			ActionNode newNode = new ActionNode(elActionNodeConfig.attributeValue("name"));
			// The node is attached before its criteria and actions are set up, so a later
			// exception leaves it in the tree partly configured.
			parent.addChildNode(newNode);
			//set the selection criteria
			String selectionCriteriaStr = elActionNodeConfig.attributeValue("selectionCriteria");
			// A blank selectionCriteria attribute leaves the node with no criteria at all.
			if (!StringUtil.isNullEmptyOrBlank(selectionCriteriaStr)) {
				newNode.setSelectionCriteria(SelectionCriteriaParser.parse(selectionCriteriaStr));
			}
			addActions(newNode, elActionNodeConfig.selectNodes("Action"));
			// Recursion depth follows the XML nesting. The nested call's result is ignored because
			// this level already returns true.
			addActionNodes(newNode, elActionNodeConfig.selectNodes("ActionNode"));
		}
		return true;
	}

	/**
	 * Add actions to an action node.
	 *
	 * @throws ClassNotFoundException  Thrown if an action class could not be found.
	 * @throws InstantiationException  Thrown if an action class could not be instantiated.
	 * @throws IllegalAccessException  Thrown if an action class does not have a public no-argument constructor.
	 * @throws IllegalArgumentException(Thrown if the class referenced is not an instance of the Action class or no configuration parameters could be set up)
	 */
	private static void addActions(ActionNode parent, List<Element> configElements)
			throws ClassNotFoundException, InstantiationException, IllegalAccessException {

		if (configElements == null || configElements.size() == 0)
			return;

		for (Element elActionConfig : configElements) {
			String classname = elActionConfig.attributeValue("class");
			// Action elements without a class attribute are skipped silently.
			if (!StringUtil.isNullEmptyOrBlank(classname)) {
				// The class needs an accessible no-argument constructor; otherwise reflection
				// throws before the type check.
				Object configuredAction = Class.forName(classname).newInstance();

				if (!(configuredAction instanceof Action)) {
					throw new IllegalArgumentException(
							"An action references the class " + classname + " which is not an instance of the Action class.");
				}

				Action action = (Action) configuredAction;

				Map<String, Object> parameters = parseParameters(elActionConfig.selectNodes("Parameter"));
				// acceptParameters is only called when at least one Parameter element exists. An
				// action without parameters never receives the call.
				if (parameters.size() > 0) {
					if (!action.acceptParameters(parameters)) {
						throw new IllegalArgumentException(
								"An error occurred while trying to configure the action " + classname + ".");
					}
				}

				// An action is attached only after it has been instantiated and configured.
				parent.addAction(action);

			}
		}
	}

	/**
	 * A Parameter's type defaults to "string". "map" is matched case-insensitively and collects
	 * its Entry children; any other type stores the raw value attribute, which may be null. A
	 * repeated parameter name overwrites the earlier one.
	 */
	private static Map<String, Object> parseParameters(List<Element> configElements) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		if (configElements != null) {
			for (Element elParameterConfig : configElements) {
				String name = elParameterConfig.attributeValue("name");
				String type = elParameterConfig.attributeValue("type", "string");
				Object value;

				if (type.toLowerCase().equals("map")) {
					Map<String, String> valueMap = new HashMap<String, String>();
					for (Element elEntryConfig : (java.util.List<Element>) elParameterConfig.selectNodes("Entry")) {
						String entryName = elEntryConfig.attributeValue("name");
						// Entries with a blank name are skipped. A repeated entry name keeps the
						// last value.
						if (!StringUtil.isNullEmptyOrBlank(entryName)) {
							valueMap.put(entryName, elEntryConfig.attributeValue("value"));
						}
					}
					value = valueMap;
				} else {
					value = elParameterConfig.attributeValue("value");
				}

				parameters.put(name, value);
			}
		}
		return parameters;
	}

}
