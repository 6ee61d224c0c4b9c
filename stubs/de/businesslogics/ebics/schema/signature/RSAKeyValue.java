package de.businesslogics.ebics.schema.signature;

public class RSAKeyValue {
}
