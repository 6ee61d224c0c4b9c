package de.businesslogics.ebics.schema;

public class Token {
}
