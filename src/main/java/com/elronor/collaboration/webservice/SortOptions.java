package com.elronor.collaboration.webservice;

/**
 * The field a message query result is sorted by (one of the SORT_ constants of MessageQueryServiceSoapBindingImpl) and its order.
 */
public class SortOptions implements java.io.Serializable {

    private int sortOption;
    private boolean ascendingOrder;

    public SortOptions() {
    }

    public int getSortOption() {
        return sortOption;
    }

    public void setSortOption(int sortOption) {
        this.sortOption = sortOption;
    }

    public boolean isAscendingOrder() {
        return ascendingOrder;
    }

    public void setAscendingOrder(boolean ascendingOrder) {
        this.ascendingOrder = ascendingOrder;
    }
}
