package de.businesslogics.zkasecurity;

public class E002PublicKey {
}
