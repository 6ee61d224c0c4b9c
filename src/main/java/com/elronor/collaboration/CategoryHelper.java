package com.elronor.collaboration;

import com.elronor.collaboration.partyconfiguration.CategoryManagerException;
import com.elronor.collaboration.partyconfiguration.CategoryManagerFactory;
import com.elronor.collaboration.rules.ActionManager;
import com.elronor.collaboration.rules.ActionNode;
import com.elronor.collaboration.rules.CollaborationManager;
import com.elronor.collaboration.rules.CollaborationManagerException;
import com.elronor.collaboration.rules.CollaborationNode;
import com.elronor.collaboration.rules.DecisionNode;
import com.elronor.collaboration.rules.actions.Action;
import com.elronor.collaboration.rules.actions.MessageCheckAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This class contains helpful static methods for manipulating
 * categories.
 * 
 */
public abstract class CategoryHelper {

	private static final Logger logger = Logger
			.getLogger(CategoryHelper.class);

	/**
	 * Returns the names of the direct children of the first "ByCategory" node under the given
	 * node. The list is empty when the node is null or has no such child, and is never null.
	 */
	public static List<String> getAllSpecializedCategories(CollaborationNode node) {
		List<String> list = new ArrayList<>();

		if (node == null)
			return list;

		CollaborationNode categoryRootNode = (CollaborationNode) node
				.findFirstNode("ByCategory");
		if (categoryRootNode == null) {
			if (logger.isDebugEnabled())
				logger
						.debug("Unable to find ByCategory node for community "
								+ node.getName());
			return list;
		}

		for (DecisionNode child : categoryRootNode.getChildNodes()) {
			list.add(child.getName());
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Found " + list.size()
					+ " category specializations for community "
					+ node.getName());
		}
		return list;
	}

	/**
	 * Remove tree nodes that contain references to this category.
	 * 
	 * @param category the deleted category
	 */
	public static void removeTreeRefs(Category category)
			throws CollaborationManagerException {
		// Each early return below skips both trees. Nothing is removed and no exception is thrown.
		if (category == null) {
			logger.warn("Unable to remove tree refs for null category");
			return;
		}
		if (logger.isDebugEnabled()) {
			logger
					.debug("Removing tree refs for category with name="
							+ category.getName());
		}
		CategoryId categoryId = category.getId();
		if (categoryId == null) {
			logger
					.warn("Collaboration and action tree refs will not be removed because "
							+ "the specified categoryId was null");
			return;

		}

		String categoryIdString = categoryId.toString();
		if (categoryIdString == null) {
			logger
					.warn("Collaboration and action tree refs will not be removed because "
							+ "categoryId.toString() returned null");
			return;
		}

		CategoryHelper.removeTreeRefs(categoryIdString);
	}

	/**
	 * Remove tree nodes that contain references to this category id.
	 * 
	 * @param categoryIdString the deleted category id
	 */
	public static void removeTreeRefs(String categoryIdString)
			throws CollaborationManagerException {
		if (categoryIdString == null) {
			logger.warn("Unable to remove tree refs for null category id");
			return;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Removing tree refs for category with id="
					+ categoryIdString);
		}

		// Get the collaboration tree so that we can remove any nodes
		// with this categoryId
		CollaborationNode collaborationTree = CollaborationManager
				.getInstance().getCollaborationTreeForUpdate();
		if (collaborationTree == null) {
			logger
					.warn("References to categoryId=" + categoryIdString
							+ " will not be removed from collaboration tree, "
							+ "because the tree was not found");
		} else {
			// On any failure, including a failure while saving, the tree is released instead of
			// saved. The removal is then lost and nothing is thrown. The action tree below is
			// still processed.
			try {
				// remove the nodes
				collaborationTree.removeNodes(categoryIdString);

				if (logger.isDebugEnabled()) {
					logger
							.debug("Saving collaboration tree after removing "
									+ "nodes associated with categoryId="
									+ categoryIdString);
				}

				// save the tree
				CollaborationManager.getInstance().updateCollaborationTree(
						collaborationTree);

			} catch (Exception e) {
				CollaborationManager.getInstance().releaseCollaborationTree(
						collaborationTree);
				logger.warn("Exception thrown removing nodes "
						+ "having category id " + categoryIdString
						+ " from collaboration tree", e);

			}
		}

		// Get the action tree so that we can remove any nodes
		// with this categoryId
		ActionNode actionTree = ActionManager.getInstance()
				.getActionTreeForUpdate();
		if (actionTree == null) {
			logger
					.warn("References to categoryId=" + categoryIdString
							+ " will not be removed from action tree, "
							+ "because the tree was not found");
		} else {
			// This block is independent of the collaboration tree above. A failure here only
			// releases the action tree.
			try {
				// remove the nodes
				actionTree.removeNodes(categoryIdString);

				// remove this category from exception categories
				// in message check actions
				DecisionNode[] msgNodesRoot = actionTree
						.findNode("MessageValidation");
				// Each match for "MessageValidation" is walked on its own, down to every depth.
				if (msgNodesRoot != null) {
					// only do this if there actually is a tree
					for (DecisionNode decisionNode : msgNodesRoot) {
						CategoryHelper.removeCategoryIdFromMessageCheckActions(
								categoryIdString, decisionNode);
					}
				}

				if (logger.isDebugEnabled()) {
					logger.debug("Saving action tree after removing "
							+ "nodes associated with categoryId="
							+ categoryIdString);
				}

				// save the tree
				ActionManager.getInstance().updateActionTree(actionTree);
			} catch (Exception e) {
				ActionManager.getInstance().releaseActionTree(actionTree);
				logger.error("Could not remove collaboration category "
						+ "from the associated MessageCheckActions", e);
			}
		}

	}

	/**
	 * A depth-first walk. Every MessageCheckAction at any depth loses this category id from its
	 * exception categories. Nodes that are not ActionNodes are still descended into.
	 */
	private static void removeCategoryIdFromMessageCheckActions(
			String categoryIdStr, DecisionNode actionNode) {
		if (actionNode != null) {
			if (actionNode instanceof ActionNode) {
				Action[] actions = ((ActionNode) actionNode).getActions();
				if (actions != null) {
					for (Action action : actions) {
						if (action instanceof MessageCheckAction) {
							((MessageCheckAction) action)
									.removeExceptionCategory(categoryIdStr);
						}
					}
				}
			}
			if (actionNode.getChildNodeCount() > 0) {
				DecisionNode[] decisionNodes = actionNode.getChildNodes();
				if (decisionNodes != null) {
					for (DecisionNode childDecisionNod : decisionNodes) {
						CategoryHelper.removeCategoryIdFromMessageCheckActions(
								categoryIdStr, childDecisionNod);
					}
				}
			}
		}
	}
	
	/**
	 * Determine if the provided category is the collaboration category root.
	 * 
	 * @param theCategory
	 * @return true/false
	 */
	public static boolean isCollaborationCategoryRoot(Category theCategory) {
		// theCategory and its id must be non-null.
		return "CollaborationSpecializations".equals(theCategory.getId().toString());
	}
	
	/**
	 * Determine if the provided category is a collaboration category child.
	 * 
	 * @param theCategory
	 * @return true/false
	 */
	public static boolean isCollaborationCategoryChild(Category theCategory) {
		Category theParent = theCategory.getParent();
		return null != theParent && "CollaborationSpecializations".equals(theParent.getId().toString());
	}
	
	/**
	 * Determine if the provided flat Category is a collaboration category child.
	 * 
	 * @param theFlatCategory
	 * @return true/false
	 */
	public static boolean isCollaborationCategoryChild(Category.FlatCategory theFlatCategory) {
		boolean result = false;
		// A failed lookup or an unknown id counts as "not a child".
		try {
			Category theCategory = CategoryManagerFactory.getCategoryManager().getCategory(new CategoryId(theFlatCategory.getId()));
			if (theCategory != null) 
				result = isCollaborationCategoryChild(theCategory);
		}
		catch (CategoryManagerException ignored) {
			/* Consider it not a collaboration child */
		}
		return result;
	}
	
	/*
	 * Return Categories sorted first as either Read-Only or Writeable
	 * and then, finally sorted by name
	 */
	public static Collection<Category> getSortedCategories(Collection<Category> c) {
		ArrayList<Category> sorted = c == null ? new ArrayList<Category>() : new ArrayList<Category>(c);
		
		if (c == null || c.isEmpty())
			return sorted;
		
        // Order is nulls first, then writeable categories, then read-only ones, each group by name
        // ignoring case. For example, [B(read-only), c, A] sorts to [A, c, B].
        Collections.sort(sorted, new Comparator<Category>() {
            public int compare(Category c1, Category c2) {
                if (c1 == c2) {
                    return 0;
                }
                if (c1 == null) {
                    return -1;
                }
                if (c2 == null) {
                    return 1;
                }
                // ReadOnly categories are greater than non-ReadOnly
                if (c1.isReadOnly() && !c2.isReadOnly()) {
                    return 1;
                } else if (!c1.isReadOnly() && c2.isReadOnly()) {
                    return -1;
                }
                return c1.getName().compareToIgnoreCase(c2.getName());
            }

        });
        
        return sorted;
	}
	
	/**
	 * Remove redundant collaboration categories. Non-existent category IDs
	 * are removed.
	 * @param categoryIds A Collection of Strings representing Category IDs
	 * @return A Set of Categories excluding any redundancies
	 */
	public static Set<Category> normalizeCategories(Collection<String> categoryIds) {
		Set<Category> results = new HashSet<Category>();
		Category category;
				
		/* Remove duplicates */
		Set<String> uniqueIds = new HashSet<String>(categoryIds);
		
		/* Remove ancestors */
		for (String categoryId : uniqueIds) {
			category = Category.getInstance(new CategoryId(categoryId));
			if (category != null) {
				boolean foundAncestor = false;
								
				for (Iterator<Category> it = results.iterator(); it.hasNext();) {
					Category ancestor = it.next();
					
					/* 
					 * If current node is an ancestor of a previously added node,
					 * remove the previously added node, but continue to check
					 */
					if (category.isAncestorOf(ancestor)) {
						it.remove();
						continue;
					}
					
					if (ancestor.isAncestorOf(category)) {
						foundAncestor = true;
					}
				}
				
				// Add only when no kept category already covers this one as an ancestor.
				if (!foundAncestor) {
					results.add(category);
				}
			}
		}
		return results;
	}
	
}
