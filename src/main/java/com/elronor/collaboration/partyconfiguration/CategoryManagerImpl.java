package com.elronor.collaboration.partyconfiguration;

import com.elronor.collaboration.Category;
import com.elronor.collaboration.CategoryHelper;
import com.elronor.collaboration.CategoryId;
import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ImportMode;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.collaboration.profile.ProfileIoUtil;
import com.elronor.collaboration.rules.CollaborationManagerException;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import javax.persistence.EntityManager;

import org.dom4j.Element;

/**
 * Holds no state of its own. Every query runs against PersistenceUtil.currentEntityManager(), so
 * the caller's transaction setup applies.
 */
public class CategoryManagerImpl implements CategoryManager {

    private static final String ID_ATTR = "id";

    private static final String NAME_ATTR = "name";

    private static final String PARENT_ATTR = "parent";

    CategoryManagerImpl() {
    }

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
     * @throws CategoryManagerException if there is an error creating the query
     * @return Collection of Category objects representing the root categories.
     */
    @Override
    public Collection<Category> getAllRootCategories() throws CategoryManagerException {
        try {
            EntityManager entityManager = this.getEntityManager();
            LegacyQuery legQry = PersistenceUtil.createLegacyQuery(entityManager, Category.class);
            // Root categories are exactly those whose parent attribute is null.
            legQry.appendIsNull(PARENT_ATTR);
            return legQry.execute();
        } catch (Exception e) {
            throw new CategoryManagerException("getAllRootCategories caught Exception", e);
        }
    }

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
	@Override
	public Collection<Category> getAllRegularRootCategories() throws CategoryManagerException{
		try{
			EntityManager entityManager = this.getEntityManager();
			LegacyQuery legQry = PersistenceUtil.createLegacyQuery(entityManager, Category.class);
			// The collaboration root is matched by its id "CollaborationSpecializations". Its
			// stored name, checked elsewhere, is "category.CollaborationSpecializations".
			legQry.appendIsNull(PARENT_ATTR).appendAnd().appendNE(ID_ATTR,"CollaborationSpecializations");
			return legQry.execute();
		}catch (Exception ex){
			throw new CategoryManagerException("getAllRootCategories caught Exception", ex);
		}
	}

    /**
     * Retrieve the root of the collaboration categories from the system.
     *
     * @throws CategoryManagerException a problem occurred retrieving
     * the categories
     * @return Category representing the root category.
     */
    @Override
    public Category getCollaborationCategoriesRoot() throws CategoryManagerException {
        // Looked up by id, not name, unlike the name checks used during import and removal.
        return getCategory(new CategoryId("CollaborationSpecializations"));
    }

    /**
     * @see com.elronor.collaboration.partyconfiguration.CategoryManager#getCategory
     */
    @Override
    public Category getCategory(CategoryId categoryId) throws CategoryManagerException {
        if (categoryId == null) {
            throw new IllegalArgumentException("getCategory is null");
        }
        try {
            LegacyQuery legQry = PersistenceUtil.createLegacyQuery(this.getEntityManager(), Category.class);
            legQry.appendEQ(ID_ATTR, categoryId.toString());
            return (Category)legQry.findOnly();
        } catch (Exception e) {
            throw new CategoryManagerException("getCategory caught Exception", e);
        }
    }

    /**
     * @see com.elronor.collaboration.partyconfiguration.CategoryManager#getCategory
     */
    @Override
    public Category getCategory(String categoryName) throws CategoryManagerException {
        if (categoryName == null) {
            throw new IllegalArgumentException("categoryName is null");
        }
        try {
            LegacyQuery legQry = PersistenceUtil.createLegacyQuery(this.getEntityManager(), Category.class);
            legQry.appendEQ(NAME_ATTR, categoryName);
            return (Category)legQry.findOnly();
        } catch (Exception e) {
            throw new CategoryManagerException("getCategory caught Exception", e);
        }
    }

    /**
     * @see com.elronor.collaboration.partyconfiguration.CategoryManager#importCategories
     */
    @Override
    public ImportExportDetails importCategories(Element categoryRoot,
                                                ImportExportDetails importResults,
                                                ImportMode importMode)
    throws CategoryManagerException, CollaborationManagerException {
        // REPLACE deletes every root tree first. The roots are copied into a LinkedList so
        // deletion does not change the collection being iterated. The collaboration root survives,
        // because removeCategoryAndSubCategories never deletes it.
        if (ImportMode.REPLACE.equals(importMode)) {
            //delete all existing categories
            for(Category category : new LinkedList<Category>(this.getAllRootCategories())) {
                this.removeCategoryAndSubCategories(category);
            }
        }

        // Only direct category children of categoryRoot are treated as roots. Nested elements are
        // handled by the recursion.
        for(Object obj : categoryRoot.elements(ProfileConstant.CATEGORY.getValue())) {
            Element currentCategoryElement =(Element)obj;
            String name = currentCategoryElement.attributeValue(ProfileConstant.NAME.getValue());

            // try to retrieve the root category
            Category existingCategory = Category.getInstance(name);

            // if the root category exists
            if (existingCategory != null) {
                // if we should ignore the existing root category
                if (ImportMode.IGNORE.equals(importMode)) {
                    importResults.info("Ignoring root category [" + name + "], it already exists.");
                    continue;
                }

                // if updating an existing root category
                else if (ImportMode.UPDATE.equals(importMode)) {
                    importResults.info("Updating root category [" + name + "].");

                    //remove categories placed on a collaboration tree
                    this.removeCollaborationTreeReferences(existingCategory);

                    //remove the existing root category and its existing descendant categories
                    this.removeCategoryAndSubCategories(existingCategory);
                }
            }

            // import the root category and its descendant categories
            this.importCategoryAndSubCategories(currentCategoryElement, null, importResults);

            importResults.info("Successfully imported party category [" + name + "].");
        }

        return importResults;
    }

    /**
     * Imports the category described by the given element and, recursively,
     * all of its sub categories.
     *
     * @param categoryElement the element describing the category
     * @param parent the parent category or null for a root category
     * @param importResults collects messages about the import
     */
    private void importCategoryAndSubCategories(Element categoryElement, Category parent,
                                                ImportExportDetails importResults)
    throws CategoryManagerException {
        Category category;
        String name = categoryElement.attributeValue(ProfileConstant.NAME.getValue());
        // A missing sterile attribute reads as false, since Boolean.valueOf(null) is false.
        boolean isSterile = Boolean.valueOf(categoryElement.attributeValue(ProfileConstant.STERILE_CATEGORY_ATTR.getValue()));

        //skip the collaboration categories
        if ("category.CollaborationSpecializations".equals(name)) {
            category = this.getCategory(name);
        }
        else {

            // Each category is committed in its own transaction before its children are imported,
            // so a parent is always persisted first. A failure partway keeps the categories
            // already committed.
            PersistenceUtil.currentEntityManager().getTransaction().begin();
            boolean committed = false;
            try {
            // Create new category and add to tree
            category = new Category();
            category.setName(name);
            category.setSterile(isSterile);
            if (parent != null) {
                category.setParent(parent);
            }
            category.persist();
            PersistenceUtil.currentEntityManager().getTransaction().commit();
            committed = true;
            } finally {
                // A caller's transaction is still active after a nested commit, so only a
                // commit that was not reached is rolled back.
                if (!committed && PersistenceUtil.currentEntityManager().getTransaction().isActive()) {
                    PersistenceUtil.currentEntityManager().getTransaction().rollback();
                }
            }
            importResults.info("Successfully imported category: " + category);
        }

        // for all of the child categories
        for(Object obj : categoryElement.elements(ProfileConstant.CATEGORY.getValue())) {
            Element childCategoryElement = (Element)obj;

            // import the child category as a sub category
            this.importCategoryAndSubCategories(childCategoryElement, category, importResults);
        }
    }

    /**
     * Removes all of the categories in the given category's tree.  A category
     * is not removed if it still has children or if it is the special
     * collaboration category.
     *
     * @param category
     */
    private void removeCategoryAndSubCategories(Category category) throws CollaborationManagerException {

        // for all existing child categories
        for (Category childCategory : new ArrayList<Category>(category.getChildren())) {

            // recurse into the child's tree
            removeCategoryAndSubCategories(childCategory);
        }
        //if the category has no children
        //and it is not the special First Top level Collaboration Category
        if (category.getChildren().size() == 0  && !"category.CollaborationSpecializations".equals(category.getName())) {

            // begin a transaction
            PersistenceUtil.currentEntityManager().getTransaction().begin();
            boolean committed = false;
            try {
            // if the current root category has a parent
            if (category.getParent() != null) {
                // remove yourself from your parent
                category.getParent().removeChild(category);
            }
            // The category is detached from its parent first, so the parent's child collection
            // does not keep a removed entity.
            category.remove();        //remove item from database
            // commit the transaction
            PersistenceUtil.currentEntityManager().getTransaction().commit();
            committed = true;
            } finally {
                // A caller's transaction is still active after a nested commit, so only a
                // commit that was not reached is rolled back.
                if (!committed && PersistenceUtil.currentEntityManager().getTransaction().isActive()) {
                    PersistenceUtil.currentEntityManager().getTransaction().rollback();
                }
            }
        }
    }

    /*
     * This method removes categories which are part of a
     * collaboration tree from the passed category
     * @param: Category category - top level category
     * @exception: CollaborationManagerException - if an error occurs
     *             while removing the tree references.
     * @return: void
     */
    private void removeCollaborationTreeReferences(Category category) throws CollaborationManagerException {
        //remove collaboration tree references only for top level product specializations
        if ("category.CollaborationSpecializations".equals(category.getName())) {
            // This runs only for the collaboration root. Tree references are removed per direct
            // child, each in its own transaction.
            Collection<Category> cat_list = category.getChildren();
            Iterator<Category> iter = cat_list.iterator();
            while (iter.hasNext()) {
                Category aCategory = iter.next();
                try {
                    PersistenceUtil.currentEntityManager().getTransaction().begin();
                    CategoryHelper.removeTreeRefs(aCategory);
                    PersistenceUtil.currentEntityManager().getTransaction().commit();
                }
                catch (CollaborationManagerException e) {
                    throw new CollaborationManagerException("removeTreeRefs caught Exception", e);
                }

            }
        }
    }

    /**
     * @see com.elronor.collaboration.partyconfiguration.CategoryManager#exportCategories
     */
    @Override
    public Element exportCategories() throws CategoryManagerException {
        ProfileIoUtil util = new ProfileIoUtil(new ImportExportDetails(), false);

        Element rootElement = util.createCopElement(ProfileConstant.CATEGORIES);

        // Every root is exported, including the collaboration root, which import recognises by
        // name and reuses.
        for (Category category : this.getAllRootCategories()) {
            rootElement.add(this.createCategoryElement(category, util));
        }

        return rootElement;
    }

    /**
     * Creates category elements.
     */
    private Element createCategoryElement(Category parentCategory, ProfileIoUtil util) {
        Element categoryElement = util.createCopElement(ProfileConstant.CATEGORY);

        // Only the name and sterile flag are written. Ids are not, so a later import matches
        // existing roots by name.
        categoryElement.addAttribute(ProfileConstant.NAME.getValue(),
            parentCategory.getName());
        // Written as "true" or "false", the form importCategoryAndSubCategories parses with
        // Boolean.valueOf.
        categoryElement.addAttribute(ProfileConstant.STERILE_CATEGORY_ATTR.getValue(),
            String.valueOf(parentCategory.isSterile()));

        for(Category childCategory : parentCategory.getChildren()) {
            Element childElement = this.createCategoryElement(childCategory, util);

            categoryElement.add(childElement);
        }

        return categoryElement;
    }

    /**
     * Returns the handler entity providing the persistence related
     * service to perform database operations.
     *
     * @return the entity manager used to perform entity operations.
     * @see PersistenceUtil
     */
    protected EntityManager getEntityManager() {
        return PersistenceUtil.currentEntityManager();
    }
}
