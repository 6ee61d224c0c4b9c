package de.businesslogics.ebics.schema.signature;

public class X509Data {
}
