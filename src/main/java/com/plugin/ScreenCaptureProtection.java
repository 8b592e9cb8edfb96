/*
 * Cordova plugin that lets JavaScript turn screen capture blocking on and off for the host
 * activity's window, and keeps a list of display ids as displays come and go. execute maps the
 * four action names onto two private methods, which set or clear FLAG_SECURE on the UI thread and
 * then report success or error to the caller's callback. initialize sets up every shared field and
 * registers the display listener, so it must run before execute or any display event. onDestroy
 * unregisters that listener.
 */
package com.plugin;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;

public class ScreenCaptureProtection extends CordovaPlugin {
  private Activity activity;
  private Context appContext;
  /**
   * Starts empty and grows only from onDisplayAdded, so displays already attached at startup are
   * never listed; it is changed only on the UI thread.
   */
  private List<Integer> displayIds;
  private DisplayManager displayManager;
  private ContentObserver contentObserver = null;
  private DisplayManager.DisplayListener displayListener;
  Handler handler;

  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);

    activity = cordova.getActivity();
    appContext = activity.getApplicationContext();

    displayIds = new ArrayList<>();
    displayManager = (DisplayManager) appContext.getSystemService(Context.DISPLAY_SERVICE);
    // Main-looper handler that makes the display callbacks arrive on the main thread; its callback
    // returns false, so it handles no messages itself.
    handler = new Handler(appContext.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    });
    // The listener is registered once per plugin instance and unregistered in onDestroy.
    displayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The display can be gone by the time this runnable runs, so a null lookup
                    // skips the add.
                    if(displayManager.getDisplay(displayId) != null) displayIds.add(displayId);
                    try{
                        Log.d("CaptureProtection", "=> display add event " + displayId);
                    } catch(Exception e) {
                        Log.e("CaptureProtection", "display add event Error with displayId: " + displayId + ", error: " + e.getMessage());
                    }
                    }
                });
        }

        @Override
        public void onDisplayRemoved(int displayId) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Looks up the position first because remove(displayId) with an int would
                    // remove by index, not by value.
                    int index = displayIds.indexOf(displayId);
                    if (index > -1) {
                        displayIds.remove(index);
                    }
                    Log.d("CaptureProtection", "=> display remove event " + displayId);
                }
            });
        }

        @Override
        public void onDisplayChanged(int displayId) {
            Log.d("CaptureProtection", "=> display change event " + displayId);
        }
    };
    displayManager.registerDisplayListener(displayListener, handler);
  }

  @Override
  public void onDestroy() {
    // Without this, the display manager would keep calling a listener that holds the destroyed
    // activity.
    displayManager.unregisterDisplayListener(displayListener);
  }

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
    // Screenshot and screen-record actions share one handler because the single FLAG_SECURE flag
    // covers both; returning false tells Cordova the action is unknown.
    if (action.equals("allowScreenshot") || action.equals("allowScreenRecord")) {
      this.allowScreenshot(callbackContext);
      return true;
    } else if (action.equals("preventScreenshot") || action.equals("preventScreenRecord")) {
      this.preventScreenshot(callbackContext);
      return true;
    } else {
      return false;
    }
  }

  private void preventScreenshot(final CallbackContext callbackContext) {
    activity.runOnUiThread(new Runnable() {
        public void run() {
            try {
                // Window flags must be changed on the UI thread, and success is sent only after
                // the flag is set.
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                callbackContext.success();
            } catch (Exception e) {
                callbackContext.error("preventScreenshot error");
            }
        }
    });
  }

  private void allowScreenshot(final CallbackContext callbackContext) {
    activity.runOnUiThread(new Runnable() {
        public void run() {
            try {
                // Clearing the flag lets the window be captured again; success follows the same
                // order as in preventScreenshot.
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                callbackContext.success();
            } catch (Exception e) {
                callbackContext.error("allowScreenshot error");
            }
        }
    });
  }
}
