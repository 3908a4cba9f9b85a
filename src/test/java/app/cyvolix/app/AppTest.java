/*
 * Runs MainActivity under Robolectric with native graphics and drives its Capacitor plugins the
 * way the web page does: each call is a JSON message posted to a MessageHandler whose response
 * hook captures the result. start builds a fresh activity for every test and keeps its Bridge,
 * which call then uses. The tests check that the plugins are registered, the onScreen flag, the
 * Printing plugin's state and open methods, and how StatusBarColour's set paints the window and
 * picks light or dark bar glyphs.
 */
package app.cyvolix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.cyvolix.app.printing.PrintActivity;
import app.cyvolix.app.printing.PrintSettings;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 1-4: the app starts, and the web app's calls reach its plugins through Capacitor's bridge. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTest {
    /**
     * setup takes the activity through create and resume, so every test begins with the activity
     * on screen.
     */
    private ActivityController<MainActivity> app;
    private Bridge bridge;

    @Before
    public void start() {
        // The WebView package that Robolectric reports as installed is set before setup, so it is
        // in place when onCreate makes the bridge and its web view.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        app = Robolectric.buildActivity(MainActivity.class).setup();
        // The bridge is read only after setup, because BridgeActivity makes it during onCreate.
        bridge = app.get().getBridge();
    }

    /** Posts a call to the bridge as the web app's JavaScript does, and gives back what it resolved or rejected with. */
    private JSObject call(String plugin, String method, JSObject options) throws Exception {
        // The response hook fills this in while the loop below polls it, so an AtomicReference
        // carries the value from one to the other.
        AtomicReference<JSObject> answer = new AtomicReference<>();
        // The overridden sendResponseMessage receives whatever the plugin resolved or rejected
        // with, and the test reads that instead of the web page.
        MessageHandler handler = new MessageHandler(bridge, bridge.getWebView(), null) {
            @Override
            public void sendResponseMessage(PluginCall call, PluginResult ok, PluginResult error) {
                // A rejection wins when both results are given. When neither is given, the answer
                // becomes an empty object, so the wait loop still ends.
                PluginResult result = error != null ? error : ok;
                try {
                    // The result's text is parsed back into a JSObject so tests can read fields
                    // such as "paired" or "message".
                    answer.set(new JSObject(result == null ? "{}" : result.toString()));
                } catch (org.json.JSONException bad) {
                    // A result that cannot be parsed fails the test at once, rather than leaving
                    // the answer empty until the timeout.
                    throw new AssertionError(bad);
                }
            }
        };
        // The message carries what postMessage reads: a callback id, the plugin's registered name,
        // the method name and its options, all in one JSON string. One fixed callback id is enough
        // because only one call waits at a time.
        handler.postMessage(new JSObject().put("callbackId", "1").put("pluginId", plugin)
                .put("methodName", method).put("options", options).toString());
        // Polls for up to 5000 ms. Each round idles the main looper so plugin work posted to the
        // main thread runs, then sleeps 5 ms so work on other threads can move on.
        for (long end = System.currentTimeMillis() + 5000; answer.get() == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // A call that never answers fails the test with the method's name instead of returning
        // null.
        assertNotNull(method + " did not answer", answer.get());
        return answer.get();
    }

    /**
     * The insets controller of the activity's own window; its light-bar flags say whether each bar
     * is treated as light, which means its glyphs are drawn dark.
     */
    private WindowInsetsControllerCompat glyphs() {
        return WindowCompat.getInsetsController(app.get().getWindow(), app.get().getWindow().getDecorView());
    }

    /** The colours a bar background draws at the top and at the bottom. */
    private static int[] topAndBottom(Drawable background) {
        // Row 2 lies in the upper half of the 10-pixel height and row 7 in the lower half, so a
        // background drawn in two bands gives one colour from each.
        Bitmap bars = Bitmap.createBitmap(4, 10, Bitmap.Config.ARGB_8888);
        background.setBounds(0, 0, 4, 10);
        // The class's NATIVE graphics mode makes this draw real pixels that getPixel can read.
        background.draw(new Canvas(bars));
        return new int[]{bars.getPixel(1, 2), bars.getPixel(1, 7)};
    }

    @Test
    public void startsWithItsPluginsAndKnowsWhenOnScreen() {
        // Plugins are looked up by their registered names. PushNotifications is not registered in
        // onCreate, yet it must still be present.
        assertNotNull(bridge.getPlugin("StatusBarColour"));
        assertNotNull(bridge.getPlugin("Printing"));
        assertNotNull(bridge.getPlugin("PushNotifications"));
        // setup resumed the activity, so the flag is set. Pausing must clear it again, because the
        // push code reads it.
        assertTrue(MainActivity.onScreen);
        app.pause();
        assertFalse(MainActivity.onScreen);
    }

    @Test
    public void stateTellsWhetherThisPhoneIsPaired() throws Exception {
        // With nothing paired, state reports that the phone is not paired and not running, with
        // the text "Not running".
        JSObject state = call("Printing", "state", new JSObject());
        assertFalse(state.getBoolean("paired"));
        assertFalse(state.getBoolean("running"));
        assertEquals("Not running", state.getString("status"));

        // The pairing is saved outside the plugin, and the next state call must still see it and
        // report the cafe name.
        PrintSettings.load(app.get()).pair(app.get(), "http://127.0.0.1:1", 5, "key", "Corner Cafe");
        state = call("Printing", "state", new JSObject());
        assertTrue(state.getBoolean("paired"));
        assertEquals("Corner Cafe", state.getString("cafeName"));
    }

    @Test
    public void openStartsThePrintPageWithTheGivenOptionsOnly() throws Exception {
        // open hands code and server to PrintActivity as intent extras. call waits for the answer
        // before the started activity is read.
        call("Printing", "open", new JSObject().put("code", "ABCD-EFGH").put("server", "http://127.0.0.1:1"));
        Intent opened = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(PrintActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("ABCD-EFGH", opened.getStringExtra("code"));
        assertEquals("http://127.0.0.1:1", opened.getStringExtra("server"));

        // Without options, neither extra is set at all, not even as an empty value.
        call("Printing", "open", new JSObject());
        opened = shadowOf(app.get()).getNextStartedActivity();
        assertFalse(opened.hasExtra("code") || opened.hasExtra("server"));
    }

    @Test
    public void setColoursTheBarsAndRejectsWhatIsNoColour() throws Exception {
        // A white top and a red bottom: the status bar must be marked light and the navigation bar
        // dark.
        call("StatusBarColour", "set", new JSObject().put("colour", "#FFFFFF").put("bottom", "#C0392B"));
        assertTrue(glyphs().isAppearanceLightStatusBars());
        assertFalse(glyphs().isAppearanceLightNavigationBars());
        Drawable twoTone = app.get().getWindow().getDecorView().getBackground();
        // The web view's parent gets a background of the same drawable class as the decor view, so
        // both layers show the two tones.
        assertSame(twoTone.getClass(), ((View) bridge.getWebView().getParent()).getBackground().getClass());
        // The top pixel takes "colour" and the bottom pixel takes "bottom", both fully opaque.
        assertArrayEquals(new int[]{0xFFFFFFFF, 0xFFC0392B}, topAndBottom(twoTone));

        // A colour that cannot be parsed is rejected with a message that quotes the input, and
        // this holds for the empty string too.
        JSObject refused = call("StatusBarColour", "set", new JSObject().put("colour", "sky"));
        assertEquals("Not a colour: sky", refused.getString("message"));
        refused = call("StatusBarColour", "set", new JSObject().put("colour", ""));
        assertEquals("Not a colour: ", refused.getString("message"));
        // After a rejection the bridge still answers calls to other plugins.
        assertFalse(call("Printing", "state", new JSObject()).getBoolean("paired"));
    }

    @Test
    public void aGivenGlyphShadeWinsAndAMissingBottomTakesTheTopColour() throws Exception {
        // The first set leaves a painted background, which is kept here to compare against the
        // next call.
        call("StatusBarColour", "set", new JSObject().put("colour", "#FFFFFF"));
        Drawable painted = app.get().getWindow().getDecorView().getBackground();
        // topLight keeps the status bar marked light. With no bottom given, the navigation bar
        // comes out dark.
        call("StatusBarColour", "set", new JSObject().put("colour", "#1E8E5A").put("topLight", true));
        assertTrue(glyphs().isAppearanceLightStatusBars());
        assertFalse(glyphs().isAppearanceLightNavigationBars());
        // A second set repaints the same drawable object rather than putting in a new one.
        assertSame(painted, app.get().getWindow().getDecorView().getBackground());
        // With bottom missing, both bands take the top colour.
        assertArrayEquals(new int[]{0xFF1E8E5A, 0xFF1E8E5A}, topAndBottom(painted));
    }
}
