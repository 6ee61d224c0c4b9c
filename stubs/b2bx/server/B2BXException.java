// Stand-in for the integration engine's API (the engine is a host program not available here): a
// failed engine request.
package b2bx.server;

public class B2BXException extends Exception {
    public B2BXException(String message) {
        super(message);
    }

    public B2BXException(String message, Throwable cause) {
        super(message, cause);
    }
}
