// EBICS replacement (no registry serves the original client library): an EBICS partner (customer) at a bank.
package de.businesslogics.ebics.client;

public interface EbicsPartner {

    EbicsBank getBank();

    String getPartnerID();

    String nextOrderID(String orderType);
}
