/*
 * Orders document services so that null references come last, equal services tie, and the rest
 * sort by name ignoring case, with unnamed services placed after named ones.
 */
package com.elronor.collaboration.messagingprofile;

import java.io.Serializable;
import java.util.Comparator;

public class DocumentServiceComparator implements Serializable, Comparator<DocumentService> {

    @Override
    public int compare(DocumentService ds1, DocumentService ds2) {
        if (ds1 == ds2) {
            return 0;
        }
        if (ds1 == null) {
            return 1;
        }
        if (ds2 == null) {
            return -1;
        }

        if (ds1.equals(ds2)) {
            return 0;
        }

        // Two unequal services that both lack a name compare as 0 here.
        if (ds1.getName() == null) {
            return ds2.getName() == null ? 0 : 1;
        }

        if (ds2.getName() == null) {
            return -1;
        }

        // For example, "alpha" against "Beta" gives a negative result, so "alpha" sorts first
        // despite the capital letter.
        return ds1.getName().compareToIgnoreCase(ds2.getName());
    }
}
