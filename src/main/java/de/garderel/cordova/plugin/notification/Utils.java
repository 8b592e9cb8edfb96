/*
 * Turns an OkHttp RequestBody into text by writing it into an Okio Buffer and reading that buffer
 * back as UTF-8.
 */
package de.garderel.cordova.plugin.notification;

import java.io.IOException;

import okhttp3.RequestBody;
import okio.Buffer;

public class Utils {

    public static String bodyToString(final RequestBody request){

        try {
            final Buffer buffer = new Buffer();
            request.writeTo(buffer);
            return buffer.readUtf8();
        }
        catch (final IOException e) {
            // An IOException returns this fixed text instead of throwing.
            return "did not work";
        }
    }
}
