/*
 * Forwards SQLite transaction events to a Cordova callback: begin sends a NO_RESULT that keeps the
 * callback open, then commit sends OK and rollback sends ERROR, each closing it.
 */
package net.velberio.plugins.databucket;

import android.database.sqlite.SQLiteTransactionListener;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

final public class DataBucketPluginTransactionListener implements SQLiteTransactionListener {
    private final CallbackContext callbackContext;

    public DataBucketPluginTransactionListener(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    @Override
    public void onBegin() {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT, "onBegin");
        // Keeping the callback lets the later commit or rollback result still reach the same
        // JavaScript callback.
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);
    }

    @Override
    public void onCommit() {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "onCommit");
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
    }

    @Override
    public void onRollback() {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, "onRollback");
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
    }
}
