package de.businesslogics.ebics.client;

public interface EbicsBank {
}
