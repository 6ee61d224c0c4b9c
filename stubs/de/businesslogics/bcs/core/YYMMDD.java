package de.businesslogics.bcs.core;

public class YYMMDD {
}
