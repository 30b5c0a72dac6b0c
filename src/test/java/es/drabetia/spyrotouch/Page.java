package es.drabetia.spyrotouch;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.drabetia.tchofflinedb.OfflineSchema;
import com.drabetia.tchofflinedb.SyncDownloadTask;
import com.drabetia.tchofflinedb.SyncSchemaTask;
import com.drabetia.tchofflinedb.SyncUploadTask;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.engine.SystemWebView;
import org.robolectric.Robolectric;

/**
 * The web page's side of the Cordova bridge, as cordova.js does it: the app is started, the
 * native-to-JS bridge is set to polling, each call goes through PluginManager.exec and every
 * message the page receives is kept in order.
 */
public class Page {

    public static final String COUCH_URL = System.getProperty("couch.url", "http://127.0.0.1:5984");
    public static final String API_URL = System.getProperty("api.url", "http://127.0.0.1:5500");
    private static final Pattern SYNC_MESSAGE = Pattern.compile("^Jwindow\\.TchOfflineDB\\._syncHandler\\(\\d+,\"[^\"]*\",(-?\\d+),");

    public final MainActivity activity;
    public final CordovaWebView appView;
    public final List<String> received = new ArrayList<>();
    private final ExposedJsApi bridge;
    private final int secret;
    private int callbackId = 1;
    private int next;

    public Page() {
        // A new process starts with empty schema maps; Robolectric keeps static fields between tests.
        for (Map<String, String> map : List.of(OfflineSchema.tablesByAlias, OfflineSchema.tablesByName, OfflineSchema.columnsByAlias,
                OfflineSchema.columnsByName, OfflineSchema.columnTypesByAlias, OfflineSchema.columnTypesByName)) {
            map.clear();
        }
        SyncDownloadTask.REMOTE_API_URL = COUCH_URL;
        SyncUploadTask.REMOTE_API_URL = COUCH_URL;
        SyncSchemaTask.BASE_API_URL = API_URL;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        WebView webView = activity.findViewById(100);
        appView = ((SystemWebView) webView).getCordovaWebView();
        JsPromptResult result = new JsPromptResult(r -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "https://localhost/", "", "gap_init:0", result);
        secret = Integer.parseInt(result.getStringResult());
        bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls the plugin as cordova.exec does and returns its answer: "S" or "F", status, callback id, message. */
    public String exec(String action, String argsJson) {
        String id = "TchOfflineDB" + callbackId++;
        next = received.size();
        appView.getPluginManager().exec("TchOfflineDB", action, id, argsJson);
        return await(frame -> frame.matches("[SF]\\d+ " + id + " .*"));
    }

    /** The message of an OK answer; fails with the answer otherwise. */
    public String ok(String action, String argsJson) {
        String answer = exec(action, argsJson);
        if (!answer.startsWith("S")) {
            throw new AssertionError(action + " " + argsJson + " answered " + answer);
        }
        return answer.substring(answer.indexOf(' ', answer.indexOf(' ') + 1) + 1);
    }

    /** Places a file in the app's offline_attachments folder, as the page's file plugin does. */
    public File placeFile(String path, String text) throws IOException {
        File file = new File(activity.getExternalFilesDir(null), "offline_attachments/" + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Waits for initSync's final message: code 402, or a negative code. */
    public String awaitSyncEnd() {
        return await(frame -> {
            int code = syncCode(frame);
            return code == 402 || code < 0;
        });
    }

    /** The code of a _syncHandler statement, or 0 for any other message. */
    public static int syncCode(String frame) {
        Matcher m = SYNC_MESSAGE.matcher(frame);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /** Runs the main looper and reads the page's messages until one after the last awaited matches, for 30 s at most. */
    private String await(Predicate<String> wanted) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            idle();
            poll();
            for (; next < received.size(); next++) {
                if (wanted.test(received.get(next))) {
                    return received.get(next++);
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no such message in " + received);
    }

    // Splits the queue's encoding: "<length> <message>" repeated, "*" when more are waiting.
    private void poll() {
        String encoded;
        try {
            encoded = bridge.retrieveJsMessages(secret, false);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        int i = 0;
        while (encoded != null && i < encoded.length() && encoded.charAt(i) != '*') {
            int space = encoded.indexOf(' ', i);
            int length = Integer.parseInt(encoded.substring(i, space));
            received.add(encoded.substring(space + 1, space + 1 + length));
            i = space + 1 + length;
        }
    }
}
