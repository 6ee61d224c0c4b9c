package com.elronor.collaboration.transport;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Used to compare and sort Exchange Points by friendly name, ignoring case;
 * nulls and null names sort last.
 */
public class ExchangePointComparator implements Serializable,
Comparator<ExchangePoint> {
	
    /**
     * Identical references, and objects that are equal, compare as 0 before names are read. A null
     * argument or a null name sorts after a non-null one.
     */
    public int compare(ExchangePoint ep1, ExchangePoint ep2) {
        if (ep1 == ep2) {
            return 0;
        }
        if (ep1 == null) {
            return 1;
        }
        if (ep2 == null) {
            return -1;
        }
        if (ep1.equals(ep2)) {
            return 0;
        }
        if (ep1.getFriendlyName() == null) {
            return ep2.getFriendlyName() == null ? 0 : 1;
        }
        if (ep2.getFriendlyName() == null) {
            return -1;
        }
        // Case is ignored, so "alpha" sorts before "Beta".
        return ep1.getFriendlyName().compareToIgnoreCase(ep2.getFriendlyName());
    }
}
