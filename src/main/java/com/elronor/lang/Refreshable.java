package com.elronor.lang;

/**
 * Refreshable detrimines if an object can be refreshed from it's original
 * source.
 */
public interface Refreshable
{
	/**
	 * This method reloads the object's native values from it's source.  This
	 * will not pick up second level objects that may reference the object
	 * that is refreshing.  NOTE: not all sources will prevent other instances
	 * of the same object from being refreshed, depending on the persistable
	 * source (data base, flat file, network, ect...) the object instance
	 * refreshed may be a singleton.
	 */
	public void refresh();

	/**
	 * Similar to refresh() except a deep refresh implies the objects
	 * should be second level refreshed.  A second level object is an
	 * association that isn't an assocaiton (nested, inner object, ect...)
	 */
	public void refreshDeep();
}
