package com.elronor.collaboration.peernetwork.peermessage.content;

import com.elronor.collaboration.peernetwork.PeerNetworkException;
import com.elronor.collaboration.peernetwork.peermessage.XmlUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Categories of a partner profile, held both as a list of names and as a
 * Categories XML element.
 */
public class Categories
{
	private static final Logger logger =
			Logger.getLogger("com.elronor.collaboration.peernetwork.peermessage.content.Categories");

	private static final String CATEGORIES_EL = "Categories";
	private static final String CATEGORY_EL = "Category";
	private static final String CATEGORY_NAME_ATTR = "categoryName";

	private Element categoriesEl;
	private Collection<String> categoryList;

	/**
	 * Constructor.
	 *
	 * @param categoryList List of String objects as displayed in GUI
	 */
	Categories(Collection<String> categoryList)
	{
		// The collection is stored as passed. Later changes to it show in getCategoryList but not
		// in the element built below.
		this.categoryList = categoryList;

		categoriesEl = XmlUtil.createElement(CATEGORIES_EL);
		// One Category element is made per name, in iteration order. An empty collection gives an
		// empty Categories element.
		for (String string : categoryList)
		{
			String categoryName = string;
			Element cateogryEl = XmlUtil.createElement(CATEGORY_EL);
			cateogryEl.addAttribute(CATEGORY_NAME_ATTR, categoryName);
			categoriesEl.add(cateogryEl);
		} // end for
	}

	/**
	 * Constructor.  Parses out categories XML element and creates the
	 * categories list.
	 *
	 * @param partnerProfileEl PartnerProfile XML element
	 * @throws PeerNetworkException If unexpected problem occurs.
	 */
	Categories(Element partnerProfileEl)
		throws PeerNetworkException
	{
		// The Categories child is optional. When it is absent, categoriesEl stays null and the
		// list is empty.
		this.categoriesEl = XmlUtil.getElement(partnerProfileEl, CATEGORIES_EL, false);

		// Parse category names into list
		categoryList = new ArrayList<String>();
		if (categoriesEl != null)
		{
			// Every child element is read as a category, whatever its name.
			for (Iterator it = categoriesEl.elementIterator(); it.hasNext();)
			{
				Element categoryEl = (Element)it.next();
				categoryList.add(XmlUtil.getAttribute(categoryEl, CATEGORY_NAME_ATTR));
			}
		}
	}

	/**
	 * @return list of category names
	 */
	Collection<String> getCategoryList()
	{
		return categoryList;
	}

	/**
	 * Return a Categories element that can be added as a child to another element.
	 */
	Element getCategoriesElement()
	{
		// The element returned may be null.  This is a OK.
		return categoriesEl;
	}
}
