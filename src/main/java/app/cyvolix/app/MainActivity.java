package app.cyvolix.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The app's start: Capacitor's web view with this app's own plugins. */
public class MainActivity extends BridgeActivity {

    /** True only while this activity is on screen; OrderRing stays quiet then. */
    public static volatile boolean onScreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins of the app itself; the push-notifications plugin comes from capacitor.plugins.json.
        registerPlugin(StatusBarColourPlugin.class);
        registerPlugin(PrintingPlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        onScreen = true;
    }

    @Override
    public void onPause() {
        onScreen = false;
        super.onPause();
    }
}
