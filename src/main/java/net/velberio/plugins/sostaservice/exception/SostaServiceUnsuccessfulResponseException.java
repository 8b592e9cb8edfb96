/*
 * A SostaServiceException subtype whose three constructors (no argument, a message, or a cause)
 * each forward to the matching superclass constructor unchanged.
 */
package net.velberio.plugins.sostaservice.exception;

public class SostaServiceUnsuccessfulResponseException extends SostaServiceException {

    public SostaServiceUnsuccessfulResponseException() {
        super();
    }

    public SostaServiceUnsuccessfulResponseException(String detailMessage) {
        super(detailMessage);
    }

    public SostaServiceUnsuccessfulResponseException(Throwable cause) {
        super(cause);
    }
}
