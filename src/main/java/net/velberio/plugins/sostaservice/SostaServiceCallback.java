/*
 * Receives a result value, or on failure an exception and a possibly-null value.
 */
package net.velberio.plugins.sostaservice;

import android.support.annotation.Nullable;

public interface SostaServiceCallback<T> {
    void onSuccess(T value);
    void onFailure(@Nullable T value, Exception e);
}
