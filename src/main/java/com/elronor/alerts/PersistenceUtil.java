/*
 * Converts between a collection and one semicolon-separated string, so string collections fit in a
 * single column.
 */
package com.elronor.alerts;

import com.dalrolia.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;

@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NM_METHOD_NAMING_CONVENTION", justification = "Reasonable usage for this context")
public class PersistenceUtil {
    private static final Logger logger = Logger.getLogger(PersistenceUtil.class);

    /**
     * Joins each element's string form with ";" between elements: [a, b] gives "a;b", an empty
     * collection gives "".
     */
    public static String StringCollectionExternalizer(final Collection c) {
        final StringBuffer sb = new StringBuffer();
        final Iterator i = c.iterator();
        while (i.hasNext()) {
            sb.append(i.next());
            if (i.hasNext()) {
                sb.append(";");
            }
        }
        return sb.toString();
    }

    /**
     * Splits on ";" and drops entries rejected by StringUtil.isNullEmptyOrBlank, so "a;;b" gives
     * [a, b].
     */
    public static Collection StringCollectionFactory(final String str) {
        final String[] a = str.split(";");
        final Collection<String> c = new ArrayList<String>();
        for (int i = 0; i < a.length; ++i) {
            if (!StringUtil.isNullEmptyOrBlank(a[i])) {
                c.add(a[i]);
            }
        }
        return c;
    }
}
