package de.businesslogics.zkasecurity;

public class A004Signature {
}
