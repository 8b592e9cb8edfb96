package net.velberio.sosta;

import android.os.Bundle;

import de.garderel.cordova.plugin.LyfecycleHandler;

import org.apache.cordova.CordovaActivity;

/**
 * The app's start: Cordova loads the plugins of res/xml/config.xml and the web app.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate reads config.xml and sets launchUrl, so it must run before loadUrl.
        super.onCreate(savedInstanceState);

        // Lets ProlungaSostaActivity tell whether the app is in the foreground.
        getApplication().registerActivityLifecycleCallbacks(new LyfecycleHandler());

        loadUrl(launchUrl);
    }
}
