/*
 * Binds the extend-sosta receiver base type to OkHttp's Callback, so one object is both the
 * receiver and the handler of an HTTP call's response or IOException.
 */
package de.garderel.cordova.plugin.notification;

import android.content.Context;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class ProlungaSostaReceiver extends AbstractProlungaSostaReceiver implements Callback {
    @Override
    public void onProlungaSosta(Context ctx, Notification notification) {

    }

    @Override
    public void onResponse(Call call, Response response) {

    }

    @Override
    public void onFailure(Call call, IOException e) {

    }
}
