package de.businesslogics.zkasecurity;

public class X001PrivateKey {
}
