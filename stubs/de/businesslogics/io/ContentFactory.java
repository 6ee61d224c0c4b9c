package de.businesslogics.io;

public interface ContentFactory {
}
