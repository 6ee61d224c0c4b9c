// EBICS replacement (no registry serves the original client library): the state of an upload.
package de.businesslogics.ebics.client;

import de.businesslogics.ebics.schema.request.OrderID;

public class SendTransferState {

    private final OrderID orderId;

    SendTransferState(OrderID orderId) {
        this.orderId = orderId;
    }

    public OrderID getOrderID() {
        return orderId;
    }
}
