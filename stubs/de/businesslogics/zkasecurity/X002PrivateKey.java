package de.businesslogics.zkasecurity;

public class X002PrivateKey {
}
