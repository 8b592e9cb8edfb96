/*
 * Defines an exception type extending BaseServiceException, with constructors for no argument, a
 * message or a cause, each handed straight to the matching superclass constructor.
 */
package net.velberio.plugins.sostaservice.exception;

import net.velberio.plugins.baseservice.exception.BaseServiceException;

public class SostaServiceException extends BaseServiceException {

    public SostaServiceException() {
        super();
    }

    public SostaServiceException(String detailMessage) {
        super(detailMessage);
    }

    public SostaServiceException(Throwable cause) {
        super(cause);
    }

}
