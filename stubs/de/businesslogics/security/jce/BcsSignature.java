package de.businesslogics.security.jce;

public class BcsSignature {
}
