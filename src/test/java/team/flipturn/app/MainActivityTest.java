/*
 * Drives MainActivity under Robolectric through its plugin bridge, key dispatch, window insets and
 * resource ids. Every test works on the shared activity field. The helpers post a plugin call,
 * dispatch a key or read back the last script given to the WebView. Each helper idles the main
 * looper before returning, so work posted to the UI thread has landed before a test asserts on it.
 */
package team.flipturn.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import androidx.core.view.*;
import com.getcapacitor.MessageHandler;
import java.util.concurrent.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

// Robolectric stands in for the device and launches MainActivity; the tests play the web layer
// through the bridge's "androidBridge" JavaScript interface and read what reaches the WebView.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit makes a new instance for each test method, so every test gets a fresh activity whose
     * setup() has already run the full lifecycle and started the bridge.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void startServesThePluginThroughTheBridge() {
        // Checks that the bridge knows the plugin by the name "FlipturnVolume", which is the
        // pluginId the send helper uses.
        assertTrue(activity.getBridge().getPlugin("FlipturnVolume").getInstance() instanceof FlipturnVolumePlugin);
    }

    @Test
    public void capturedVolumeKeysReachTheWebLayerAndAreConsumed() throws Exception {
        // Registers the listener under callbackId "1", so key events later come back tagged with
        // that id.
        send("1", "addListener", "{\"eventName\":\"volumeKey\"}");
        // Captures only the down key, so volume-up is left for the system further on.
        send("2", "setCapture", "{\"down\":true}");
        assertTrue(script().contains("\"methodName\":\"setCapture\",\"success\":true"));
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0));
        assertTrue(script().contains("\"callbackId\":\"1\"") && script().contains("{\"key\":\"down\",\"phase\":\"down\"}"));
        // Plants a marker script: if the repeat below sent anything, the last script would no
        // longer equal this marker.
        activity.getBridge().getWebView().evaluateJavascript("before repeat", null);
        // A repeat count of 1 is still consumed but must emit no event.
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 1));
        assertEquals("before repeat", script());
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN, 0));
        assertTrue(script().contains("{\"key\":\"down\",\"phase\":\"up\"}"));
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0));
        // Empty options clear capture, so even volume-down is no longer consumed.
        send("3", "setCapture", "{}");
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0));
    }

    @Test
    public void volumeKeysPassBeforeTheBridgeExists() {
        // create() alone never starts the activity, so no bridge exists yet and the key must pass
        // through unconsumed.
        MainActivity created = Robolectric.buildActivity(MainActivity.class).create().get();
        assertFalse(created.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
    }

    @Test
    public void statusBarIsHiddenAfterStartAndOnFocus() {
        View decor = activity.getWindow().getDecorView();
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(activity.getWindow(), decor);
        assertFalse(statusBarVisible(decor));
        assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
        // Shows the bar by hand so the focus change below has something to hide again.
        bars.show(WindowInsetsCompat.Type.statusBars());
        assertTrue(statusBarVisible(decor));
        activity.onWindowFocusChanged(true);
        assertFalse(statusBarVisible(decor));
    }

    @Test
    public void rIdsNameTheAppsResources() {
        Resources res = activity.getResources();
        assertEquals("team.flipturn.app", res.getString(R.string.package_name));
        assertEquals("ic_launcher_background", res.getResourceEntryName(R.color.ic_launcher_background));
        assertEquals("AppTheme.NoActionBarLaunch", res.getResourceEntryName(R.style.AppTheme_NoActionBarLaunch));
        assertEquals("splash", res.getResourceEntryName(R.drawable.splash));
        assertEquals("ic_launcher_round", res.getResourceEntryName(R.mipmap.ic_launcher_round));
        assertEquals("activity_main", res.getResourceEntryName(R.layout.activity_main));
        assertEquals("file_paths", res.getResourceEntryName(R.xml.file_paths));
    }

    private static boolean statusBarVisible(View decor) {
        // Inset changes are applied through the main looper, so it is idled first or the old
        // visibility would be read.
        shadowOf(Looper.getMainLooper()).idle();
        return ViewCompat.getRootWindowInsets(decor).isVisible(WindowInsetsCompat.Type.statusBars());
    }

    // Posts a plugin call as Capacitor's JS runtime does, and waits until its answer reaches the WebView.
    private void send(String callbackId, String method, String options) throws Exception {
        ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"FlipturnVolume\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        // execute() queues behind the posted message, so the latch opening means the call has been
        // handled; the 5-second wait turns a hang into a failure.
        CountDownLatch done = new CountDownLatch(1);
        activity.getBridge().execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The plugin's answer is posted to the main thread, so idling it lets the answer reach the
        // WebView.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean key(int action, int code, int repeat) {
        // Down and event times are 0; only action, key code and repeat count matter here.
        boolean consumed = activity.dispatchKeyEvent(new KeyEvent(0, 0, action, code, repeat));
        shadowOf(Looper.getMainLooper()).idle();
        return consumed;
    }

    private String script() {
        // The shadow keeps only the most recent script, so checks see just the latest answer.
        return shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    }
}
