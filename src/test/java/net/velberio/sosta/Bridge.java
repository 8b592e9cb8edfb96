/*
 * Each Bridge builds and resumes a fresh MainActivity and speaks to Cordova's native side as
 * cordova.js would. It first answers the gap_init prompt to obtain the bridge secret, then passes
 * that secret with every exec on the _cordovaNative interface. call reads an answer that exec
 * returns at once. Otherwise it polls the last JavaScript the web view evaluated for the callback
 * carrying its id. The activity and CordovaWebView stay public so tests can reach plugins
 * directly.
 */
package net.velberio.sosta;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.robolectric.Robolectric;

/**
 * Test helper: starts MainActivity and calls its plugins the way cordova.js does.
 */
public final class Bridge {
    public final MainActivity activity;
    public final CordovaWebView appView;
    private final SystemWebView webView;
    private final String secret;
    /**
     * Makes each callback id unique within this Bridge, for example KeyKeeper1 then KeyKeeper2, so
     * a later answer is matched to its own call.
     */
    private int calls;

    public Bridge() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Takes the first child of the content view to be the Cordova web view.
        webView = (SystemWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        appView = webView.getCordovaWebView();
        JsPromptResult init = new JsPromptResult(r -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/index.html", "", "gap_init:3", init);
        // The prompt's answer is the secret, which exec needs as an int, so it is parsed on every
        // call.
        secret = init.getStringResult();
    }

    /** One plugin answer: Cordova's status (1 OK, 7 INVALID_ACTION, 9 ERROR) and its message. */
    public static final class Result {
        public final int status;
        public final Object message;

        Result(int status, Object message) {
            this.status = status;
            this.message = message;
        }
    }

    /** Calls service.action(args) and waits up to 10 s for its answer. */
    public Result call(String service, String action, Object... args) throws Exception {
        String id = service + ++calls;
        ExposedJsApi api = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
        // exec returns text only for answers ready before it returns. Otherwise the text is null
        // or holds no entry for this id.
        String now = api.exec(Integer.parseInt(secret), service, action, id, new JSONArray(args).toString());
        // An answer sent at once comes back as "<length> S01 <id> s<text>" (or F for failure)
        Matcher sync = Pattern.compile("[SF][01](\\d+) " + id + " (.)(.*)", Pattern.DOTALL).matcher(now == null ? "" : now);
        if (sync.find()) {
            String type = sync.group(2);
            // Type s is a plain string and N is null. Any other type character begins a JSON
            // value, so wrapping it in brackets reads, for example, {"code":...} back as a
            // JSONObject.
            Object message = type.equals("s") ? sync.group(3) : type.equals("N") ? null : new JSONArray("[" + type + sync.group(3) + "]").get(0);
            return new Result(Integer.parseInt(sync.group(1)), message);
        }
        // A later answer is pushed to the page: cordova.callbackFromNative('<id>',ok,status,[args],keep);
        Pattern later = Pattern.compile("callbackFromNative\\('" + id + "',\\w+,(\\d+),(.*),(true|false)\\);", Pattern.DOTALL);
        // Polls every 10 ms for up to 10 s. Each round runs the main looper's queued tasks so
        // results posted there reach the web view.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            Matcher m = later.matcher(js == null ? "" : js);
            if (m.find()) {
                JSONArray message = new JSONArray(m.group(2));
                // Group 2 is the callback's argument array: its first element becomes the message,
                // and an empty array gives null.
                return new Result(Integer.parseInt(m.group(1)), message.length() > 0 ? message.get(0) : null);
            }
        }
        // No answer within the 10 s fails the test.
        throw new AssertionError("No answer to " + service + "." + action);
    }
}
