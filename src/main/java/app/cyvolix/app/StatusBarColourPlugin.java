package app.cyvolix.app;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.WeakHashMap;

/**
 * Colours the status bar and the navigation bar and picks light or dark icons for each.
 *
 * Below Android 15 the window's bar colours are set directly; from Android 15 on, the ancestors of the web view get a
 * two-colour background that shows behind the bars.
 */
@CapacitorPlugin(name = "StatusBarColour")
public class StatusBarColourPlugin extends Plugin {

    /**
     * The layers we have painted, mapped to what they were painted with. Weak: a view that Android has thrown away
     * should be able to go with the drawable on it.
     */
    private final WeakHashMap<View, TwoTone> painted = new WeakHashMap<>();

    @PluginMethod
    public void set(PluginCall call) {
        // A missing or unparseable colour rejects the call. A missing bottom colour reuses the top
        // one.
        final int topColour, bottomColour;
        try {
            topColour = Color.parseColor(call.getString("colour"));
            String bottom = call.getString("bottom");
            bottomColour = bottom == null ? topColour : Color.parseColor(bottom);
        } catch (IllegalArgumentException | NullPointerException | StringIndexOutOfBoundsException bad) {
            call.reject("Not a colour: " + call.getString("colour"));
            return;
        }

        // An explicit flag wins; otherwise the glyph shade follows the colour's brightness. A null
        // from the call counts as false.
        final boolean topLight = Boolean.TRUE.equals(call.getBoolean("topLight", light(topColour)));
        final boolean bottomLight = Boolean.TRUE.equals(call.getBoolean("bottomLight", light(bottomColour)));

        // Window and view changes have to run on the UI thread, and the call resolves only after
        // they are applied.
        getActivity().runOnUiThread(() -> {
            Window window = getActivity().getWindow();
            View decor = window.getDecorView();
            WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, decor);

            // Dark glyphs on a pale bar; light glyphs on a vivid one.
            if (controller.isAppearanceLightStatusBars() != topLight) {
                controller.setAppearanceLightStatusBars(topLight);
            }
            if (controller.isAppearanceLightNavigationBars() != bottomLight) {
                controller.setAppearanceLightNavigationBars(bottomLight);
            }

            // From Android 15 the bars are coloured through the layer backgrounds instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                window.setStatusBarColor(topColour);
                window.setNavigationBarColor(bottomColour);
            } else {
                paintLayers(window, topColour, bottomColour);
            }
            call.resolve();
        });
    }

    /**
     * Gives every ancestor of the web view a two-colour background, reusing the one already in place when it is still
     * the view's background.
     */
    private void paintLayers(Window window, int top, int bottom) {
        boolean fresh = false;
        ViewParent parent = getBridge().getWebView().getParent();
        // The walk stops at the first parent that is not a View, so the decor view is the last one
        // painted.
        while (parent instanceof View) {
            View view = (View) parent;
            TwoTone held = painted.get(view);
            // A background someone else replaced gets painted over again. A drawable still in
            // place is only recoloured, which needs no new insets pass.
            if (held == null || view.getBackground() != held) {
                held = new TwoTone(top, bottom);
                painted.put(view, held);
                view.setBackground(held);
                fresh = true;
            } else {
                held.set(top, bottom);
            }
            parent = parent.getParent();
        }
        // Insets are only reapplied when a new background went in.
        if (fresh) {
            ViewCompat.requestApplyInsets(window.getDecorView());
        }
    }

    /** Fills the upper half of its bounds with one colour and the lower half with another. */
    private static final class TwoTone extends Drawable {
        private final Paint top = new Paint();
        private final Paint bottom = new Paint();

        TwoTone(int topColour, int bottomColour) {
            top.setColor(topColour);
            bottom.setColor(bottomColour);
        }

        void set(int topColour, int bottomColour) {
            // Unchanged colours cause no redraw.
            if (top.getColor() == topColour && bottom.getColor() == bottomColour) return;
            top.setColor(topColour);
            bottom.setColor(bottomColour);
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            // For bounds from 0 to 2401 the seam is at 1200, so an odd pixel goes to the bottom
            // colour.
            int seam = b.top + b.height() / 2;
            canvas.drawRect(b.left, b.top, b.right, seam, top);
            canvas.drawRect(b.left, seam, b.right, b.bottom, bottom);
        }

        /**
         * Alpha and colour filters are ignored, so the drawable always reports itself opaque.
         */
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter filter) {}
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }

    private static boolean light(int colour) {
        // The weighted sum runs from 0 to 255. White gives 255, pure red about 76 (dark, so light
        // glyphs), and yellow about 226 (light).
        double luminance = 0.299 * Color.red(colour) + 0.587 * Color.green(colour) + 0.114 * Color.blue(colour);
        return luminance > 150;
    }
}
