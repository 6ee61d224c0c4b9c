// EBICS replacement (no registry serves the original client library): plain stand-in (see EbicsSession): uploads (FUL and other order types) and downloads (FDL and
// other order types) need a bank and are refused with EBICS_INTERNAL_ERROR; the content is not read.
package de.businesslogics.ebics.client;

import de.businesslogics.bcs.core.YYMMDD;
import de.businesslogics.ebics.schema.h003.FDLOrderParams;
import de.businesslogics.ebics.schema.h003.FULOrderParams;
import de.businesslogics.ebics.schema.request.OrderID;
import de.businesslogics.ebics.schema.request.OrderType;
import de.businesslogics.ebics.schema.response.EbicsException;
import de.businesslogics.io.ContentFactory;

import java.io.OutputStream;

public class FrenchTransfer {

    private final EbicsSession session;

    public FrenchTransfer(EbicsSession session) {
        this.session = session;
    }

    public SendTransferState sendFUL(ContentFactory content, String filename, FULOrderParams params, OrderID orderId,
                                     EbicsBusinessUser[] signers, boolean onlyTransport) throws EbicsException {
        throw session.refuse("FUL");
    }

    public SendTransferState sendFile(ContentFactory content, String filename, OrderType orderType, OrderID orderId,
                                      EbicsBusinessUser[] signers, boolean onlyTransport) throws EbicsException {
        throw session.refuse(orderType.getValue());
    }

    public boolean nextChunk(SendTransferState state) throws EbicsException {
        throw session.refuse("upload");
    }

    public FetchTransferState fetchFDL(FDLOrderParams params, OutputStream out) throws EbicsException {
        throw session.refuse("FDL");
    }

    public boolean nextChunk(FetchTransferState state) throws EbicsException {
        throw session.refuse("download");
    }

    public void fetchFile(OrderType orderType, YYMMDD from, YYMMDD to, OutputStream out) throws EbicsException {
        throw session.refuse(orderType.getValue());
    }
}
