package com.elronor.collaboration.partyconfiguration;

import com.elronor.collaboration.Category;
import com.elronor.collaboration.CategoryId;
import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ImportMode;
import com.elronor.collaboration.rules.CollaborationManagerException;

import java.util.Collection;

import org.dom4j.Element;

/**
 * Top level interface for a CategoryManager.
 *
 * After retrieving the root category, you can navigate down the tree
 * using the <code>getChildren</code> method of <code>Category</code>.
 *
 * Every category is either a root category or belongs to a
 * hierarchy going up to a root.
 *
 */
public interface CategoryManager {

    /**
     * Retrieve all existing root Categories from the system.
     *
     * See <code>Category#isRoot()<code> for an explanation
     * of a root category.
     *
     * The value of this is to allow the retrieval of all
     * categories. You can navigate down the tree from this
     * starting point using <code>Category#getChildren()</code>
     * and <code>Category#getParent()</code>.
     *
     * <b>Note:</b> You must start a transaction as appropriate
     * before invoking this method.
     *
     * @throws CategoryManagerException a problem occurred retrieving
     * the categories
     * @return Collection of Category objects representing the root categories.
     */
    public abstract Collection<Category> getAllRootCategories() throws CategoryManagerException;

    /**
     * Retrieve all <em>regular</em> existing root Categories
     * from the system.
     *
     * This function is similar to <code>CategoryManager#getAllRootCategories()</code>
     * but filters out "special" categories that you probably want to
     * hide when enumerating all of the categories.
     *
     * <b>Note:</b> You must start a transaction as appropriate
     * before invoking this method.
     *
     * @throws CategoryManagerException a problem occurred retrieving
     * the categories
     * @return Collection of Category objects representing the regular root categories.
     */
    public abstract Collection<Category> getAllRegularRootCategories() throws CategoryManagerException;

    /**
     * Retrieve the root of the collaboration categories from the system.
     *
     * <b>Note:</b> You must start a transaction as appropriate
     * before invoking this method.
     *
     * @throws CategoryManagerException a problem occurred retrieving
     * the categories
     * @return Category representing the root category.
     */
    public abstract Category getCollaborationCategoriesRoot() throws CategoryManagerException;

    /**
     * Retrieve the category matching the specified categoryId.
     *
     * <b>Note:</b> You must start a transaction as appropriate
     * before invoking this method.
     *
     * @param categoryId the CategoryId to retrieve the Category for
     * @throws CategoryManagerException a problem occurred retrieving
     * the categories
     * @return Category object or null if not found
     */
    public Category getCategory(CategoryId categoryId) throws CategoryManagerException;

    /**
     * Retrieve the category matching the specified name.
     *
     * <b>Note:</b> You must start a transaction as appropriate
     * before invoking this method.
     *
     * @param name the name of the category to retrieve
     * @throws CategoryManagerException a problem occurred retrieving
     * the categories
     * @return Category object or null if not found
     */
    public Category getCategory(String name) throws CategoryManagerException;

    /**
     * Exports the party category structure into an org.dom4j.Element and returns
     * it.
     *
     * @throws CategoryManagerException if there was a problem access the party
     *         categories
     * @return a <code>org.dom4j.Element</code> containing the exported category
     * elements.
     * @see #importCategories
     */
    public abstract Element exportCategories() throws CategoryManagerException;

    /**
     * Imports the category structure defined in the CoreServer XML Export
     * format.
     *
     *<p><b>Note:</b> This is intended to <b>only</b> be used by trusted
     *CoreServer components.
     *</p>
     *
     * @param categoryRoot org.dom4j.Element representing the imported categories.
     * @param importResults an <code>ImportExportDetails</code> that contains
     * metadata about the import operation.
     * @param importMode indicates how to handle duplicate categories
     * @throws CategoryManagerException if there was a problem with import
     * @throws CollaborationManagerException is there was an error deleting categories
     * @see #exportCategories()
     */
    public abstract ImportExportDetails importCategories(Element categoryRoot, ImportExportDetails importResults, ImportMode importMode)
        throws CategoryManagerException, CollaborationManagerException;
}
