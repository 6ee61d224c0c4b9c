package de.businesslogics.ebics.schema.orders;

public class DateRange {
}
