// EBICS replacement (no registry serves the original client library): a named order parameter.
package de.businesslogics.ebics.schema.types;

import de.businesslogics.ebics.schema.Token;

public class Parameter {

    /** A parameter value. */
    public static class Value {
        private final String value;

        public Value(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private final Token name;
    private final Value value;

    public Parameter(Token name, Value value) {
        this.name = name;
        this.value = value;
    }

    public Token getName() { return name; }
    public Value getValue() { return value; }

    @Override
    public String toString() {
        return name + "=" + value.getValue();
    }
}
