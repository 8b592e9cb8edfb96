package de.garderel.cordova.plugin.notification;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A local notification's options, as the web app gives them: "id", "title", "text", "at" (epoch
 * seconds), "ongoing" and "data" (a JSON string).
 */
public class Options {
    private JSONObject dict = new JSONObject();

    public Options(Context context) {
    }

    /**
     * Keeps a copy, so changing these options leaves the parsed object alone.
     */
    public Options parse(JSONObject options) {
        try {
            // The copy goes through the JSON text. Options that can't be read back throw
            // IllegalArgumentException.
            dict = new JSONObject(options.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public JSONObject getDict() {
        return dict;
    }

    public boolean isOngoing() {
        // A missing "ongoing" means the notification can be swiped away.
        return dict.optBoolean("ongoing", false);
    }

    public void setAt(long at) throws JSONException {
        // Epoch seconds, as schedule multiplies by 1000.
        dict.put("at", at);
    }

    public void setText(String text) throws JSONException {
        dict.put("text", text);
    }

    public void setExtra(JSONObject extra) throws JSONException {
        // "data" is kept as a JSON string, not a nested object.
        dict.put("data", extra.toString());
    }
}
