package de.businesslogics.ebics.schema;

public class Base64Element {
}
