package app.cyvolix.app.printing;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** This phone's printing settings, kept in the app's private {@code SharedPreferences}.
 *
 *  <p>Fields are public and mutable; {@link #save} is what makes changes stick. */
public final class PrintSettings {
    public static final String DEFAULT_SERVER = "https://printing-api.example";

    /**
     * All settings live as one JSON string under this key in the FILE preferences file, so every
     * save rewrites all of them.
     */
    private static final String KEY = "settings";

    /** The server this phone is paired with. */
    public String server = DEFAULT_SERVER;
    /** The paired helper's id, or null while unpaired. */
    public Integer helperId;
    /** The cafe name shown in the paired state, or null when not paired. */
    public String cafeName;
    /** The helper's key, or null while unpaired. */
    public String helperKey;
    /** The printers this phone prints to. */
    public final List<Chosen> printers = new ArrayList<>();

    /** True once there is a helper id and a non-empty helper key. This also decides whether
     *  {@link BootReceiver} is enabled. */
    public boolean isPaired() {
        // An empty key counts as unpaired, just like a missing one.
        return helperId != null && helperKey != null && !helperKey.isEmpty();
    }

    /** One printer this phone takes jobs for. */
    public static final class Chosen {
        /** The printer's name. */
        public final String name;
        /** The Bluetooth device address used to reach the printer. */
        public final String address;

        public Chosen(String name, String address) {
            this.name = name;
            this.address = address;
        }
    }

    // ── persistence ────────────────────────────────────────────────────────────────────────────

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext()
                      .getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    private static final String FILE = "printing";

    /** Read the settings. A missing store gives the unpaired defaults. */
    public static synchronized PrintSettings load(Context context) {
        PrintSettings settings = new PrintSettings();
        SharedPreferences prefs = prefs(context);
        String json = prefs.getString(KEY, null);
        if (json == null) return settings;
        try {
            JSONObject object = new JSONObject(json);
            settings.server = object.optString("server", DEFAULT_SERVER);
            // getInt throws on a missing or JSON null value, so both are checked first and give
            // null.
            settings.helperId = object.has("helperId") && !object.isNull("helperId")
                    ? object.getInt("helperId") : null;
            // isNull is also true for a missing key, so a missing or null value reads as null. The
            // helper key below works the same way.
            settings.cafeName = object.isNull("cafeName")
                    ? null : object.optString("cafeName", null);
            settings.helperKey = object.isNull("helperKey")
                    ? null : object.optString("helperKey", null);
            JSONArray printers = object.optJSONArray("printers");
            if (printers != null) {
                for (int i = 0; i < printers.length(); i++) {
                    JSONObject p = printers.getJSONObject(i);
                    // An entry without a name or address gets an empty string there, not null.
                    settings.printers.add(new Chosen(p.optString("name"), p.optString("address")));
                }
            }
        } catch (Exception e) {
            // An unreadable store is logged rather than thrown.
            Log.e("Cyvolix", "Printing settings could not be read", e);
        }
        // If reading failed part-way, the fields and printers read before the failure are kept and
        // the rest stay at their defaults.
        return settings;
    }

    /** Save the settings, then enable {@link BootReceiver} only while paired. */
    public synchronized void save(Context context) {
        try {
            JSONObject object = new JSONObject();
            object.put("server", server);
            // Null fields are written as JSON null rather than left out, and load reads them back
            // as null.
            object.put("helperId", helperId == null ? JSONObject.NULL : helperId);
            object.put("cafeName", cafeName == null ? JSONObject.NULL : cafeName);
            object.put("helperKey", helperKey == null ? JSONObject.NULL : helperKey);
            JSONArray printers = new JSONArray();
            for (Chosen p : this.printers) {
                printers.put(new JSONObject().put("name", p.name).put("address", p.address));
            }
            object.put("printers", printers);
            // apply() writes to disk in the background. This returns before the write is done, and
            // a disk error is not reported here.
            prefs(context).edit().putString(KEY, object.toString()).apply();
        } catch (Exception e) {
            Log.e("Cyvolix", "Printing settings could not be saved", e);
        }
        // Runs even when building the JSON failed, so the receiver follows the in-memory pairing
        // state.
        bootReceiver(context, isPaired());
    }

    /** Store a new pairing and save it. */
    public void pair(Context context, String server, int helperId,
                     String helperKey, String cafeName) {
        this.server = server;
        this.helperId = helperId;
        this.helperKey = helperKey;
        this.cafeName = cafeName;
        // BootReceiver is enabled only if helperKey is non-empty.
        save(context);
    }

    /** Clear the pairing and save; the chosen printers are kept. */
    public void forget(Context context) {
        this.helperId = null;
        this.cafeName = null;
        this.helperKey = null;
        // isPaired is now false, so save disables BootReceiver.
        save(context);
    }

    /** The distinct printer names, sorted. */
    public List<String> printerNames() {
        List<String> names = new ArrayList<>();
        // Duplicates are dropped before sorting: two printers both named "Bar" give one "Bar".
        for (Chosen p : printers) if (!names.contains(p.name)) names.add(p.name);
        // Natural String order is case-sensitive, so "Z" sorts before "a".
        Collections.sort(names);
        return names;
    }

    /** Enable or disable {@link BootReceiver} without killing the app. */
    private static void bootReceiver(Context context, boolean paired) {
        PackageManager pm = context.getPackageManager();
        // DONT_KILL_APP keeps the running process alive while the component state changes.
        pm.setComponentEnabledSetting(
                new ComponentName(context, BootReceiver.class),
                paired ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
