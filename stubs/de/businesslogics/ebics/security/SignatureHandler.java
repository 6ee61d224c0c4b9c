package de.businesslogics.ebics.security;

public class SignatureHandler {
}
