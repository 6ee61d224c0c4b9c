package de.businesslogics.ebics.client;

public class KeyManagement {
}
