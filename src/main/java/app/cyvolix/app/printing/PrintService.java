package app.cyvolix.app.printing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import app.cyvolix.app.R;

// Keeps this phone taking slips in the background.
//
// It is a foreground service with a notification, so Android keeps it
// running while nothing of the app is on the screen.
//
// It does no printing of its own. HubLine talks to the cloud on behalf of a
// paired device, and PrinterOutput prints to a slip. This takes HubLine and
// gives it the phone's printers.
public final class PrintService extends Service {

    /**
     * On Android 8 and later, the channel is made in onCreate before any notice uses it. Low
     * importance makes no sound.
     */
    private static final String CHANNEL = "printing";
    private static final int NOTIFICATION_ID = 7101;

    // Read by the activity to show what the service is doing, so opening,
    // closing, or rotating the page never loses what is actually happening.
    private static volatile boolean running;
    private static volatile boolean statusOk;
    private static volatile String status = "Not running";
    /**
     * GATE guards LOG. Watchers may be added or removed while changed() is going through them.
     */
    private static final java.util.LinkedList<String[]> LOG = new java.util.LinkedList<>();
    private static final Object GATE = new Object();
    private static final java.util.List<Runnable> WATCHERS =
            new java.util.concurrent.CopyOnWriteArrayList<>();

    private HubLine line;
    private PowerManager.WakeLock awake;
    /**
     * Set in onCreate and cleared in onDestroy, it lets the static refreshPrinters reach the live
     * line.
     */
    private static volatile PrintService current;

    public static void start(Context context) {
        Intent intent = new Intent(context, PrintService.class);
        // On Android 8 and later, a service started this way must call startForeground soon after,
        // which onStartCommand does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, PrintService.class));
    }

    public static boolean isRunning() { return running; }
    public static String status() { return status; }
    public static boolean statusOk() { return statusOk; }

    public static java.util.List<String[]> activity() {
        synchronized (GATE) { return new java.util.ArrayList<>(LOG); }
    }

    public static void watch(Runnable listener) { WATCHERS.add(listener); }
    public static void unwatch(Runnable listener) { WATCHERS.remove(listener); }

    private static void changed() {
        // Listeners run on the caller's thread, which may be a background one.
        for (Runnable listener : WATCHERS) listener.run();
    }

    // Adds an entry to the recent activity, newest first, keeping the last 30.
    public static void note(String line, boolean ok) {
        synchronized (GATE) {
            LOG.addFirst(new String[]{line, ok ? "ok" : "bad"});
            while (LOG.size() > 30) LOG.removeLast();
        }
        changed();
    }

    // Tells the running line that the chosen printers have changed.
    public static void refreshPrinters() {
        // It is read once into a local, because onDestroy can clear it on another thread.
        PrintService service = current;
        if (service != null) {
            HubLine line = service.line;
            if (line != null) line.refreshPrinters();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        current = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL,
                        "Printing", NotificationManager.IMPORTANCE_LOW);
                channel.setDescription("Shows that Cyvolix can print on this phone's printers.");
                nm.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PrintSettings settings = PrintSettings.load(this);
        if (!settings.isPaired()) {
            // There is nothing to do before this phone is paired. A start through
            // startForegroundService still owes Android its foreground notice before it stops.
            try {
                startForeground(NOTIFICATION_ID, notice(settings, "Not paired"));
            } catch (Exception ignored) {
            }
            stopSelf();
            return START_NOT_STICKY;
        }

        // Android requires this quickly after the service is asked to start.
        try {
            // From Android 10 (Q), startForeground takes a service type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notice(settings, "Connecting…"),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            } else {
                startForeground(NOTIFICATION_ID, notice(settings, "Connecting…"));
            }
        } catch (Exception error) {
            // Starting in the foreground can be refused; report it and stop.
            android.util.Log.e("Cyvolix", "Printing could not start in the foreground", error);
            setStatus("Permission needed", false);
            stopSelf();
            return START_NOT_STICKY;
        }

        // A later start command does not take a second lock. The lock has no timeout and is held
        // until onDestroy.
        if (awake == null) {
            PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
            if (power != null) {
                awake = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Cyvolix:printing");
                awake.acquire();
            }
        }

        // One line serves each service instance, and later start commands reuse it. The host
        // reloads settings on every call, so edits from the page are seen.
        if (line == null) {
            final Context app = getApplicationContext();
            HubLine.Host host = new HubLine.Host() {
                @Override public PrintSettings settings() {
                    return PrintSettings.load(app);
                }
                @Override public void forget() {
                    PrintSettings.load(app).forget(app);
                }
                @Override public void print(String target, byte[] data) throws java.io.IOException {
                    PrinterOutput.send(app, target, data);
                }
                @Override public String machineName() {
                    return PrinterOutput.machineName();
                }
            };
            line = new HubLine(host, version(), new HubLine.Listener() {
                @Override public void status(String words, boolean ok) {
                    setStatus(words, ok);
                    notifyStatus(words);
                }
                @Override public void activity(String words, boolean ok) {
                    PrintService.note(words, ok);
                }
                @Override public void removed() {
                    // This phone was removed on the Printers page, so nothing
                    // will print to it any more. Say so and stop.
                    PrintService.note(HubLine.time() + "  This phone was removed on the Printers page", false);
                    setStatus("Not connected", false);
                    stopSelf();
                }
            });
            line.start();
        }

        // This is set only once setup is done. A refused foreground start never marks the service
        // as running.
        running = true;
        changed();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null; // started, not bound
    }

    @Override
    public void onDestroy() {
        HubLine done = line;
        // The field is cleared before stopping, so refreshPrinters cannot reach a line that is
        // stopping.
        line = null;
        if (done != null) done.stop();
        if (awake != null && awake.isHeld()) awake.release();
        awake = null;
        running = false;
        current = null;
        setStatus("Not running", false);
        super.onDestroy();
    }

    private static void setStatus(String words, boolean ok) {
        status = words;
        statusOk = ok;
        changed();
    }

    private void notifyStatus(String words) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The notice is updated only while running. A status before setup ends, or after
        // onDestroy, does not post it again.
        if (nm != null && running) {
            nm.notify(NOTIFICATION_ID, notice(PrintSettings.load(this), words));
        }
    }

    private Notification notice(PrintSettings settings, String words) {
        Intent open = new Intent(this, PrintActivity.class);
        // The same request code and intent reuse one PendingIntent. FLAG_IMMUTABLE is required
        // from Android 12.
        PendingIntent tap = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        return builder
                .setContentTitle("Printing for "
                        + (settings.cafeName == null ? "Cyvolix" : settings.cafeName))
                .setContentText(words)
                .setSmallIcon(R.drawable.ic_stat_cyvolix)
                .setContentIntent(tap)
                .setOngoing(true)
                .build();
    }

    private String version() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignored) {
            // HubLine is given "0.0.0" when the version cannot be read.
            return "0.0.0";
        }
    }
}
