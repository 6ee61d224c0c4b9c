package de.businesslogics.ebics.schema.types;

public class EncryptionVersion {
}
