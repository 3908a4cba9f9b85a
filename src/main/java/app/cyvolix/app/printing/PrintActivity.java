/*
 * Builds the printing page in code and rebuilds it from nothing on every draw, picking the paired
 * or unpaired layout from PrintSettings. Status, the activity log and the running flag are read
 * from PrintService's static state, and the redraw watcher is registered from onResume to onPause
 * so service changes repaint the page. Pairing checks the code, posts it on a background thread,
 * saves the reply through PrintSettings.pair, and then asks for permissions and starts the service
 * on the UI thread. Printer ticks, the test slip and disconnecting all write settings or notify
 * the service, then redraw.
 */
package app.cyvolix.app.printing;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

// The page behind "Print from this phone".
//
// It shows the state of printing on this phone, lets the printers be
// chosen, pairs the phone with its cafe, and turns printing off.
//
// Everything draws from the PrintService, and printing keeps going when
// this page is not on the screen at all.
public final class PrintActivity extends Activity {

    /**
     * Intent extras read by takeCode. The code extra is removed after it is read, while the server
     * extra is left in place.
     */
    public static final String EXTRA_CODE = "code";
    public static final String EXTRA_SERVER = "server";

    /**
     * Request code for requestPermissions; onRequestPermissionsResult does not check it and reacts
     * to any result the same way.
     */
    private static final int ASK = 41;

    private static final int INK = Color.parseColor("#1B1F24");
    private static final int QUIET = Color.parseColor("#5B6470");
    private static final int GOOD = Color.parseColor("#1E8E5A");
    private static final int BAD = Color.parseColor("#C0392B");

    /**
     * Reloaded from storage in onResume and before most changes, because the service or a pairing
     * thread may have written newer values.
     */
    private PrintSettings settings;
    private LinearLayout page;
    /**
     * Set by pair while its network thread runs and read by drawPairing; pairError is written on
     * that thread and shown on the next draw.
     */
    private boolean pairing;
    private String pairError;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(20), dp(24), dp(20), dp(32));

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.WHITE);
        // Leave room for the status bar.
        scroll.setFitsSystemWindows(true);
        scroll.addView(page);
        setContentView(scroll);
        getWindow().setStatusBarColor(GOOD);

        // A launch that carries a code starts pairing straight away, before onResume has run.
        takeCode(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Covers a code delivered while this page already exists, where onCreate does not run
        // again.
        takeCode(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        settings = PrintSettings.load(this);
        // Must stay matched with unwatch in onPause, or the service's watcher list keeps running
        // this page's redraw after it leaves the screen.
        PrintService.watch(redraw);
        // Make sure the service is running whenever this phone is paired.
        if (settings.isPaired() && !PrintService.isRunning()) PrintService.start(this);
        draw();
    }

    @Override
    protected void onPause() {
        PrintService.unwatch(redraw);
        super.onPause();
    }

    /**
     * Watchers run on whichever thread calls PrintService.changed, such as a test slip's worker
     * thread, so the redraw is moved onto the UI thread.
     */
    private final Runnable redraw = () -> runOnUiThread(this::draw);

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Any answer, granted or not, reloads settings and restarts a paired service.
        settings = PrintSettings.load(this);
        // Restart the service so it picks up the permissions just granted.
        if (settings.isPaired()) {
            PrintService.stop(this);
            PrintService.start(this);
        }
        draw();
    }

    // --- pairing -------------------------------------------------------

    private void takeCode(Intent intent) {
        if (intent == null) return;
        String code = intent.getStringExtra(EXTRA_CODE);
        String server = intent.getStringExtra(EXTRA_SERVER);
        // A missing or blank code leaves the page as it is, with no error shown.
        if (code == null || code.trim().isEmpty()) return;
        // A later read of this same Intent object finds no code, so it does not pair twice.
        intent.removeExtra(EXTRA_CODE);
        pair(code, server);
    }

    // --- drawing -------------------------------------------------------

    private void draw() {
        // Needed when takeCode in onCreate reaches draw before onResume has loaded the settings.
        if (settings == null) settings = PrintSettings.load(this);
        // Every draw discards all views, so nothing on the page keeps state between draws.
        page.removeAllViews();

        button("‹  Back to Cyvolix", this::finish, false, true, 0);

        if (!settings.isPaired()) { drawPairing(); return; }
        drawPaired();
    }

    private void drawPairing() {
        heading("Print from this phone", 16);

        // While a pairing request is out, no field or Connect button is shown, so a second request
        // cannot start from here.
        if (pairing) {
            text("Connecting this phone to your cafe…", 16, INK, 12);
            return;
        }

        text("On the Printers page of Cyvolix, tap Print from this phone. "
                + "Or type the code it shows here.", 15, INK, 6);
        // A new field is made on each draw, so typed text does not survive a redraw.
        EditText code = new EditText(this);
        code.setHint("ABCD-EFGH");
        code.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        code.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        page.addView(code, spaced(16));

        // Codes typed here pass a null server, unlike codes from an intent.
        button("Connect", () -> pair(code.getText().toString(), null), true, true, 12);
        if (pairError != null) text(pairError, 14, BAD, 8);
    }

    private void drawPaired() {
        heading("Printing for " + settings.cafeName, 16);

        // The status is read from the service, not from here, so it is true
        // even while this page is closed.
        boolean running = PrintService.isRunning();
        // Ready needs both a running service and a good status; a running service with a bad
        // status shows the service's own words in red.
        boolean ready = running && PrintService.statusOk();
        text((ready ? "● Connected, ready to print" : "● " + (running
                        ? PrintService.status() : "Not running")),
                16, ready ? GOOD : BAD, 6);

        // Permissions are stated in plain words, instead of the app failing
        // later when a slip prints.
        boolean needBluetooth = !hasBluetooth();
        boolean needNotifications = !hasNotifications();
        if (needBluetooth || needNotifications) {
            // Only one message shows at a time, Bluetooth first, but the one Allow button asks for
            // every permission still missing.
            text(needBluetooth
                            ? "Let Cyvolix use Bluetooth, so it can reach the printer."
                            : "Let Cyvolix show its printing notification. Android stops printing that cannot say it is running.",
                    15, INK, 20);
            button("Allow", this::askPermissions, true, true, 8);
        }

        if (!runsInBackground()) {
            text("Let Cyvolix run when the screen is off. Without this the phone stops printing after a while.",
                    15, INK, 20);
            button("Open battery settings", this::openBatterySettings, true, true, 8);
        }

        // On these makers a plain "do not optimise" is not enough. The app
        // also has to be allowed to auto-start or to run in the background in
        // their own settings.
        if (makerStopsApps()) {
            text("On " + Build.MANUFACTURER + " phones, also turn on Autostart "
                    + "(or allow background activity) for Cyvolix in its settings.", 14, QUIET, 12);
            button("Open Cyvolix's settings", () -> startActivity(
                    new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName()))), false, true, 8);
        }

        // The printers on this phone.
        heading("Printers on this phone", 28);
        text("Tick the receipt printers. Then choose which takes kitchen slips "
                + "and which takes bills on the Printers page.", 14, QUIET, 6);
        drawPrinterChoices();
        // The test button appears only once at least one printer is ticked.
        if (!settings.printers.isEmpty()) {
            button("Print a test slip", this::printTest, false, true, 12);
        }

        heading("Lately", 28);
        List<String[]> log = PrintService.activity();
        if (log.isEmpty()) text("Nothing printed yet.", 14, QUIET, 6);
        for (String[] entry : log) {
            // Entries come newest first from a copy of the service log; entry[1] is "ok" or "bad"
            // as written by PrintService.note.
            text(entry[0], 14, "ok".equals(entry[1]) ? INK : BAD, 6);
        }

        button("Stop printing on this phone", this::disconnect, false, true, 32);
    }

    private void drawPrinterChoices() {
        // From Android 12 (S), reading bonded devices needs BLUETOOTH_CONNECT, so the list is
        // skipped until it is granted and the Allow prompt above stands in.
        if (!hasBluetooth()) return;
        BluetoothAdapter bt = PrinterOutput.adapter(this);
        if (bt == null) { text("This phone has no Bluetooth.", 14, BAD, 6); return; }
        // Paired devices are still listed while Bluetooth is off, so choices can be made ahead of
        // time.
        if (!bt.isEnabled()) text("Bluetooth is off. Turn it on to print.", 14, BAD, 6);

        List<BluetoothDevice> paired = new ArrayList<>();
        if (bt.getBondedDevices() != null) {
            for (BluetoothDevice d : bt.getBondedDevices()) {
                // Devices without a name or address are skipped; the sort below calls getName on
                // every entry and needs it non-null.
                if (d.getName() != null && !d.getName().isEmpty() && d.getAddress() != null) {
                    paired.add(d);
                }
            }
        }
        // Case is ignored, so "alpha" sorts before "Beta".
        paired.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));

        if (paired.isEmpty()) {
            text("No Bluetooth devices are paired with this phone yet.", 14, QUIET, 8);
        }
        for (BluetoothDevice d : paired) {
            CheckBox box = new CheckBox(this);
            box.setText(d.getName());
            box.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            box.setTextColor(INK);
            boolean chosen = false;
            // Saved printers are matched by address, so a renamed device stays ticked.
            for (PrintSettings.Chosen c : settings.printers) {
                if (c.address.equals(d.getAddress())) { chosen = true; }
            }
            // The tick is set before the listener is attached, so restoring it does not call
            // choose.
            box.setChecked(chosen);
            String name = d.getName();
            String address = d.getAddress();
            box.setOnCheckedChangeListener((b, on) -> choose(name, address, on));
            page.addView(box, spaced(4));
        }
        button("Pair a new printer", () -> startActivity(
                new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)), false, true, 8);
    }

    /**
     * Reloads first so a stale copy does not overwrite newer settings.
     */
    private void choose(String name, String address, boolean on) {
        settings = PrintSettings.load(this);
        // Removing by address before adding keeps at most one entry per device, even if the same
        // box is ticked twice.
        settings.printers.removeIf(c -> c.address.equals(address));
        if (on) settings.printers.add(new PrintSettings.Chosen(name, address));
        settings.save(this);
        // Lets a running line see the new printer list without a restart.
        PrintService.refreshPrinters();
        draw();
    }

    // --- actions -------------------------------------------------------

    private void pair(String codeText, String server) {
        String code = codeText == null ? "" : codeText.trim();
        // Only dashes and spaces are dropped before counting: "ABCD-EFGH" gives 8 and passes,
        // "ABC-DEFG" gives 7 and is rejected.
        if (code.replace("-", "").replace(" ", "").length() != 8) {
            pairError = "The code has eight letters and numbers, like ABCD-EFGH.";
            draw();
            return;
        }
        // Worked out on the UI thread before the request starts; the same value is saved on
        // success.
        String cloud = HubLine.trim(server);
        pairing = true;
        pairError = null;
        draw();

        new Thread(() -> {
            try {
                // Network work runs off the UI thread, which Android does not allow to open
                // connections.
                JSONObject reply = post(cloud + "/api/print-helper/pair",
                        new JSONObject().put("code", code)
                                .put("machineName", PrinterOutput.machineName()));
                // A reply without helperId or key throws a JSONException and ends in the generic
                // error; a missing cafeName falls back to "your cafe".
                PrintSettings.load(this).pair(this, cloud, reply.getInt("helperId"),
                        reply.getString("key"), reply.optString("cafeName", "your cafe"));
                runOnUiThread(() -> {
                    settings = PrintSettings.load(this);
                    // Permissions are asked before the service starts, since the service needs
                    // them to reach printers and show its notification.
                    askPermissions();
                    PrintService.start(this);
                });
            } catch (Exception error) {
                // IOExceptions from post already carry words meant for the user; any other failure
                // gets the prefix.
                pairError = error instanceof java.io.IOException ? error.getMessage()
                        : "This phone could not be connected: " + error.getMessage();
            } finally {
                // Runs on success and failure alike, so the waiting text never stays on screen.
                pairing = false;
                runOnUiThread(this::draw);
            }
        }).start();
    }

    private static JSONObject post(String address, JSONObject body) throws Exception {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(address).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(30000);
            c.setReadTimeout(60000);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (java.io.IOException error) {
            if (c != null) c.disconnect();
            throw new java.io.IOException(
                    "Cyvolix could not be reached. Check this phone's internet and try again.");
        }
        try {
            int status = c.getResponseCode();
            // A status outside 200–299 is an error; for example, a 404 whose body is
            // {"message":"Code expired"} shows "Code expired", while an empty or non-JSON body
            // shows the default text.
            if (status < 200 || status >= 300) {
                String error = null;
                try {
                    error = new JSONObject(HubLine.read(c.getErrorStream())).optString("message", null);
                } catch (Exception ignored) { }
                throw new java.io.IOException(error == null || error.isEmpty()
                        ? "That code did not work. Make a new one on the Printers page." : error);
            }
            // A malformed success body throws a JSONException rather than an IOException, so pair
            // adds its prefix to it.
            return new JSONObject(HubLine.read(c.getInputStream()));
        } finally {
            // Runs after both success and error statuses; the earlier catch disconnects on its own
            // path.
            c.disconnect();
        }
    }

    private void printTest() {
        // The printer list is read once on the UI thread, so ticks changed during the run do not
        // affect it.
        List<PrintSettings.Chosen> printers = PrintSettings.load(this).printers;
        new Thread(() -> {
            // Every chosen printer gets its own test.
            for (PrintSettings.Chosen printer : printers) {
                try {
                    // The slip is a JSON layout of 32-character lines handed to EscPos.build;
                    // "feed" entries carry no text.
                    JSONObject slip = new JSONObject()
                            .put("width", 32)
                            .put("lines", new org.json.JSONArray(java.util.Arrays.asList(
                                    line("Cyvolix", "center", true, true),
                                    line("Test slip", "center", false, false),
                                    new JSONObject().put("kind", "feed"),
                                    line("Printer: " + printer.name, "left", false, false),
                                    line("Phone: " + PrinterOutput.machineName(), "left", false, false),
                                    line("Time: " + new java.text.SimpleDateFormat(
                                            "d MMM, h:mm a", java.util.Locale.US)
                                            .format(new java.util.Date()), "left", false, false),
                                    new JSONObject().put("kind", "feed"),
                                    line("If you can read this, it works.", "center", false, false))));
                    // Each printer has its own try, so one failing printer still lets the rest get
                    // their test.
                    PrinterOutput.send(this, "win:" + printer.name, EscPos.build(slip));
                    // PrintService.note also runs the watchers, so the page updates after each
                    // printer.
                    PrintService.note(HubLine.time() + "  Test printed on " + printer.name, true);
                } catch (Exception error) {
                    PrintService.note(HubLine.time() + "  Test not printed on "
                            + printer.name + ": " + error.getMessage(), false);
                }
            }
            // One more redraw after every printer has been tried.
            runOnUiThread(this::draw);
        }).start();
    }

    private static JSONObject line(String text, String align, boolean bold, boolean big) throws Exception {
        return new JSONObject().put("text", text).put("align", align)
                .put("bold", bold).put("big", big);
    }

    /**
     * Needs a confirmation because forgetting the pairing cannot be undone from this phone.
     */
    private void disconnect() {
        new AlertDialog.Builder(this)
                .setTitle("Stop printing on this phone?")
                .setMessage("This phone stops printing for the cafe until it is connected again from the Printers page.")
                .setPositiveButton("Stop printing", (dialog, which) -> {
                    // The service is stopped before the settings are forgotten.
                    PrintService.stop(this);
                    settings = PrintSettings.load(this);
                    settings.forget(this);
                    draw();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    // --- permissions ---------------------------------------------------

    private boolean hasBluetooth() {
        // Before Android 12 (S) there is no runtime BLUETOOTH_CONNECT permission, so it counts as
        // granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                        == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasNotifications() {
        // POST_NOTIFICATIONS exists only from Android 13 (TIRAMISU). Earlier versions count as
        // granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED;
    }

    private void askPermissions() {
        List<String> wanted = new ArrayList<>();
        if (!hasBluetooth()) wanted.add(Manifest.permission.BLUETOOTH_CONNECT);
        if (!hasNotifications()) wanted.add(Manifest.permission.POST_NOTIFICATIONS);
        // With nothing missing no prompt is shown, and onRequestPermissionsResult is not called.
        if (!wanted.isEmpty()) {
            requestPermissions(wanted.toArray(new String[0]), ASK);
        }
    }

    private boolean runsInBackground() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // A missing PowerManager counts as allowed, so no battery prompt is shown.
        return pm == null || pm.isIgnoringBatteryOptimizations(getPackageName());
    }

    // Opens the list where you allow an app to run in the background.
    private void openBatterySettings() {
        try {
            startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        } catch (Exception e) {
            // Some phones do not offer it, so open this app's own page instead.
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
        }
    }

    private static boolean makerStopsApps() {
        // A null maker becomes empty and matches nothing. Matching is exact after lowercasing:
        // "Xiaomi" matches, but "Xiaomi Inc" would not.
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(java.util.Locale.ROOT);
        return java.util.Arrays.asList("xiaomi", "redmi", "poco", "oppo", "realme",
                "vivo", "infinix", "tecno", "itel", "huawei", "honor", "oneplus").contains(maker);
    }

    // --- building the page ---------------------------------------------

    private void heading(String words, int topDp) {
        // A heading is a 20sp text line made bold on the typeface it already has.
        TextView view = text(words, 20, INK, topDp);
        view.setTypeface(view.getTypeface(), Typeface.BOLD);
    }

    private TextView text(String words, float sp, int color, int topDp) {
        TextView view = new TextView(this);
        view.setText(words);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        view.setLineSpacing(0, 1.15f);
        page.addView(view, spaced(topDp));
        return view;
    }

    private void button(String words, Runnable then, boolean green, boolean tappable, int topDp) {
        Button view = new Button(this);
        view.setText(words);
        view.setAllCaps(false);
        // Every call in this class passes true, so each button is enabled.
        view.setEnabled(tappable);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setMinHeight(dp(48));
        GradientDrawable back = new GradientDrawable();
        back.setCornerRadius(dp(12));
        if (green) {
            back.setColor(GOOD);
            view.setTextColor(Color.WHITE);
        } else {
            back.setColor(Color.WHITE);
            back.setStroke(dp(1), Color.parseColor("#D5DAE0"));
            view.setTextColor(INK);
        }
        view.setBackground(back);
        view.setGravity(Gravity.CENTER);
        view.setOnClickListener(v -> then.run());
        page.addView(view, spaced(topDp));
    }

    private LinearLayout.LayoutParams spaced(int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The gap above each view is given in dp and turned into pixels here.
        params.topMargin = dp(topDp);
        return params;
    }

    private int dp(int value) {
        // The fraction is cut off: 20 dp at density 2.625 gives 52.5, which becomes 52 pixels.
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
