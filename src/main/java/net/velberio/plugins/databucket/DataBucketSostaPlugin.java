/*
 * Cordova plugin with two actions on stored Sosta records, removeAllSoste and setSoste, matched
 * case-sensitively. Each runs on Cordova's thread pool and hands Sosta a transaction listener that
 * reports the result to JavaScript; an exception thrown out of the Sosta call is logged and sent
 * as ERROR with its message.
 */
package net.velberio.plugins.databucket;

import android.util.Log;

import net.velberio.plugins.databucket.model.Sosta;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class DataBucketSostaPlugin extends CordovaPlugin {
    public static final String TAG = "DataBucketSostaPlugin";
    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) {
        if(action.equals("removeAllSoste")) {
            removeAllSoste(callbackContext);
            return true;
        }
        if(action.equals("setSoste")) {
            setSoste(args, callbackContext);
            return true;
        }
        // Any other action returns false, which Cordova reports as an invalid action.
        return false;
    }

    private void removeAllSoste(final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Sosta.deleteAllFromRepository(cordova.getActivity(),
                            new DataBucketPluginTransactionListener(callbackContext));
                } catch(Exception e) {
                    Log.e(TAG, "Exception in 'removeAllSoste' caused by:", e);
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
                }
            }
        });
    }

    private void setSoste(final JSONArray args,
                          final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // args[0] must be a JSON array; if it is missing or not an array, getJSONArray
                    // throws JSONException and the catch below reports ERROR.
                    Sosta.saveToRepository(cordova.getActivity(),
                            args.getJSONArray(0),
                            new DataBucketPluginTransactionListener(callbackContext));
                } catch(Exception e) {
                    Log.e(TAG, "Exception in 'setSoste' caused by:", e);
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
                }
            }
        });
    }
}
