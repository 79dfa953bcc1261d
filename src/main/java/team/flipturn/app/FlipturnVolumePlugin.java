package team.flipturn.app;

import android.view.KeyEvent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Capacitor plugin exposing the physical volume keys to the web layer through
// notifyListeners("volumeKey", ...).
//
// MainActivity consumes volume key events in dispatchKeyEvent() only while JS
// has enabled capture for that key via setCapture(); otherwise they fall
// through so system volume behaves normally.
@CapacitorPlugin(name = "FlipturnVolume")
public class FlipturnVolumePlugin extends Plugin {

    /**
     * setCapture and handleKey can run on different threads, so volatile keeps each new flag
     * visible to the key path.
     */
    private volatile boolean captureDown = false;
    private volatile boolean captureUp = false;

    @PluginMethod
    public void setCapture(PluginCall call) {
        // Each call replaces both flags; an omitted or null value turns capture off for that key.
        captureDown = Boolean.TRUE.equals(call.getBoolean("down", false));
        captureUp = Boolean.TRUE.equals(call.getBoolean("up", false));
        call.resolve();
    }

    // Called from MainActivity.dispatchKeyEvent. Returns true if the event was
    // consumed (not captured -> false lets the system handle it).
    public boolean handleKey(KeyEvent event) {
        String which;
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) which = "down";
        else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) which = "up";
        else return false;

        boolean capturing =
            ("down".equals(which)) ? captureDown : captureUp;
        if (!capturing) return false;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Ignore auto-repeat from holding the key so each press counts once.
            if (event.getRepeatCount() == 0) emit(which, "down");
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            emit(which, "up");
        }
        // Every action of a captured key is consumed, repeats included, so the system volume never
        // moves while capture is on.
        return true;
    }

    private void emit(String key, String phase) {
        JSObject ret = new JSObject();
        ret.put("key", key);
        ret.put("phase", phase);
        notifyListeners("volumeKey", ret);
    }
}
