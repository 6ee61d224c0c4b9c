// SSH replacement (no registry serves the original library): an unsigned 64-bit value (file offsets and sizes).
package com.maverick.util;

public class UnsignedInteger64 {

    private final long value;

    public UnsignedInteger64(long value) {
        this.value = value;
    }

    public long longValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UnsignedInteger64 && ((UnsignedInteger64) o).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return Long.toUnsignedString(value);
    }
}
