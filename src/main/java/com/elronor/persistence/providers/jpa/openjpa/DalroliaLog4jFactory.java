/*
 * Declares an empty public class with no fields or methods.
 */
package com.elronor.persistence.providers.jpa.openjpa;

public class DalroliaLog4jFactory {
}
