package de.businesslogics.zkasecurity;

public class A006PrivateKey {
}
