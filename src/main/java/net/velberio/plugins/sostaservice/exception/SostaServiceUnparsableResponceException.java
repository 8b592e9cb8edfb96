/*
 * A SostaServiceException subtype that offers only a no-argument constructor and a cause
 * constructor, with no message form.
 */
package net.velberio.plugins.sostaservice.exception;

public class SostaServiceUnparsableResponceException extends SostaServiceException {

    public SostaServiceUnparsableResponceException() {
        super();
    }

    public SostaServiceUnparsableResponceException(Throwable cause) {
        super(cause);
    }
}
