/*
 * Initialises the DataBucket singleton on Cordova's thread pool when the plugin loads; until that
 * finishes, DataBucket.getInstance throws IllegalStateException.
 */
package net.velberio.plugins.databucket;

import org.apache.cordova.CordovaPlugin;

public class DataBucketPlugin extends CordovaPlugin {
    public static final String TAG = "DataBucketPlugin";

    @Override
    public void pluginInitialize() {
        super.pluginInitialize();

        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                DataBucket.initializeInstance(cordova.getActivity());
            }
        });
    }
}
