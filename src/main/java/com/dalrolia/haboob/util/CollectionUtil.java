/*
 * Static collection helpers: an unchecked cast to a typed collection, a case-insensitive string
 * lookup, and a null-or-empty test.
 */
package com.dalrolia.haboob.util;

import com.dalrolia.util.StringUtil;

import java.util.Collection;

public class CollectionUtil {

    private CollectionUtil() {
        
    }
    
    /**
     * The cast is unchecked, so a wrong element type only fails later, where an element is used as
     * T.
     */
    public static <T> Collection<T> asCheckedCollection(Collection<?> collection) {
        return (Collection<T>) collection;
    }
    
    /**
     * A null collection is treated as empty and yields false.
     */
    public static boolean containsIgnoreCase(Collection<String> collection, String str) {
        if (collection != null) {
            for (String element : collection) {
                if (StringUtil.areEqualIgnoreCase(element, str)) return true;
            }
        }
        return false;
    }
    
    public static boolean isNullOrEmpty(Collection collection) {
        return collection == null || collection.isEmpty();
    }
}
