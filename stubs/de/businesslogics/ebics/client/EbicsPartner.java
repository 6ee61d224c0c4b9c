package de.businesslogics.ebics.client;

public interface EbicsPartner {
}
