package de.businesslogics.zkasecurity;

public class A005PrivateKey {
}
