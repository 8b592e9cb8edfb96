/*
 * Checked exception for service failures, built empty, from a message, or wrapping a cause.
 */
package net.velberio.plugins.baseservice.exception;

public class BaseServiceException extends Exception {

    public BaseServiceException() {
    }

    public BaseServiceException(String message) {
        super(message);
    }

    public BaseServiceException(Throwable cause) {
        super(cause);
    }
}
