package team.flipturn.app;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.PluginHandle;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register the volume-key plugin before super.onCreate so the bridge
        // picks it up.
        registerPlugin(FlipturnVolumePlugin.class);
        super.onCreate(savedInstanceState);

        // Hide the status bar once the decor view is laid out, and again on
        // every focus change.
        getWindow().getDecorView().post(new Runnable() {
            @Override public void run() { hideStatusBar(); }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-hide on regaining focus, since the bar can come back while focus was elsewhere.
        if (hasFocus) hideStatusBar();
    }

    private void hideStatusBar() {
        // Any failure just leaves the status bar visible rather than crashing startup or focus
        // handling.
        try {
            WindowInsetsControllerCompat ctrl =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            if (ctrl != null) {
                ctrl.hide(WindowInsetsCompat.Type.statusBars());
                ctrl.setSystemBarsBehavior(
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } catch (Throwable ignored) { }
    }

    // Capture volume keys while the plugin reports capture is active. Otherwise
    // let the event pass through to the default handling.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int kc = event.getKeyCode();
        if (kc == KeyEvent.KEYCODE_VOLUME_DOWN || kc == KeyEvent.KEYCODE_VOLUME_UP) {
            FlipturnVolumePlugin plugin = getFlipturnVolume();
            // With no bridge or plugin yet, volume keys fall through to normal system handling.
            if (plugin != null && plugin.handleKey(event)) return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private FlipturnVolumePlugin getFlipturnVolume() {
        if (getBridge() == null) return null;
        // This name must match the @CapacitorPlugin name, or volume keys are never captured.
        PluginHandle h = getBridge().getPlugin("FlipturnVolume");
        if (h == null) return null;
        return (FlipturnVolumePlugin) h.getInstance();
    }
}
