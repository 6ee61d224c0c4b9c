package de.businesslogics.zkasecurity;

public class E001PublicKey {
}
