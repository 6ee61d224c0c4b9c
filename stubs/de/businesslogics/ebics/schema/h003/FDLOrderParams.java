package de.businesslogics.ebics.schema.h003;

public class FDLOrderParams {
}
