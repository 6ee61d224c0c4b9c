package de.businesslogics.ebics.schema.request;

public class OrderType {
}
