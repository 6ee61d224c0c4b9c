// Stand-in for the line library's error (no X.25/ISDN device here): a failure with the library's return code.
package de.dalrolia.lib.tlib;

public class TlibException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int rc;

    public TlibException(int rc, String message) {
        super(message + " (rc " + rc + ")");
        this.rc = rc;
    }

    public int getRc() {
        return rc;
    }
}
