package de.businesslogics.ebics.schema.request;

public class OrderID {
}
