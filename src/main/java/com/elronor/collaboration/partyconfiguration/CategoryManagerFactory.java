package com.elronor.collaboration.partyconfiguration;

/**
 * A singleton factory implementation that can create instances of
 * <code>CategoryManager</code>.
 *
 *<p>Sample usage:</p>
 *<p>
 *<code>CategoryManager categoryManager = CategoryManagerFactory.getCategoryManager();</code>
 *</p>
 *
 * @see CategoryManager
 */
public class CategoryManagerFactory {

    /**
     * Created lazily by getInstance and cleared by resetInstance. Both are synchronized on the
     * class.
     */
    private static CategoryManagerFactory ourInstance;

    /**
     * Constructor class not design to be instantiated directly.
     * Use the <code>CategoryManagerFactory.getCategoryManager()</code>
     * factory method directly.
     */
    private CategoryManagerFactory() {
    }

    /**
    * Static method to retrieve an instance of CategoryManager.
    *
    * @return <code>CategoryManager</code> instance
    */
    public static CategoryManager getCategoryManager() {
        // Only the factory is a singleton. Every call returns a new CategoryManagerImpl.
        return CategoryManagerFactory.getInstance().createCategoryManager();
    }

    /**
     * Returns the current singleton instance of the
     * <code>CategoryManagerFactory</code> factory.
     *
     * @return singleton <code>CategoryManagerFactory</code> factory instance
     */
    private static synchronized CategoryManagerFactory getInstance() {
        if(ourInstance == null) {
            ourInstance = new CategoryManagerFactory();
        }
        return ourInstance;
    }

    /**
     * Requests that the singleton internal <code>CategoryManagerFactory</code>
     * factory implementation be discarded and reset.
     */
    public static synchronized void resetInstance() {
        if(ourInstance != null) {
            ourInstance = null; // Will be reinitialized on next getInstance() call
        }
    }

    /**
     * @return a new <code>CategoryManager</code> implementation.
     */
    private CategoryManager createCategoryManager() {
        return new CategoryManagerImpl();
    }

}
