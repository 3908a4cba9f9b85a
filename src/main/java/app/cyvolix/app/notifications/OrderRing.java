/*
 * Posts a high-priority notification with a repeating sound for an online order pushed while
 * MainActivity.onScreen is false, and cancels it when an answer for the same order arrives. ring
 * and stop both key the notification by TAG and the parsed order id, so a stop only silences the
 * matching ring. An id that is missing, non-numeric or not positive makes both do nothing. The
 * channel is created on the first ring, and from Android 8 its sound and vibration settings take
 * precedence over the builder's.
 */
package app.cyvolix.app.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.cyvolix.app.MainActivity;
import app.cyvolix.app.R;

import java.util.Map;

/**
 * Rings the phone when a guest orders online, and goes quiet as soon as somebody answers it.
 */
public final class OrderRing {

    /**
     * Channel id checked in makeChannel, so a different value creates a fresh channel even on
     * devices that already have this one.
     */
    static final String CHANNEL = "online-orders";
    /**
     * Values of the push's kind field that OrderRingService matches to choose between ring and
     * stop.
     */
    static final String WAITING = "OnlineOrderWaiting";
    static final String ANSWERED = "OnlineOrderAnswered";

    /**
     * Notification tag, which together with the order id identifies one ring, so cancel must use
     * the same pair.
     */
    private static final String TAG = "online-order";

    /** A ring nobody cancels stops by itself after this long. */
    private static final long RING_FOR_MS = 10 * 60 * 1000L;

    private OrderRing() {}

    /**
     * Returns without ringing when the order id is not positive or the app is on screen, and
     * copies the whole payload map into the tap intent.
     */
    static void ring(Context context, Map<String, String> data) {
        int orderId = orderIdOf(data);
        if (orderId <= 0) return;

        // Not while the app is on screen.
        if (MainActivity.onScreen) return;

        // Created before notify because from Android 8 a notification posted to a channel that
        // does not exist is not shown.
        makeChannel(context);

        Intent tap = new Intent(context, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                // Marks the tap as coming from a push, and the payload travels along as extras.
                .putExtra("google.message_id", "online-order-" + orderId);
        // Every payload pair becomes an extra, so the opened activity receives the same keys the
        // push carried.
        for (Map.Entry<String, String> entry : data.entrySet()) {
            tap.putExtra(entry.getKey(), entry.getValue());
        }
        // Using the order id as the request code keeps each order's pending intent distinct, and
        // UPDATE_CURRENT refreshes its extras if the same order rings again.
        PendingIntent onTap = PendingIntent.getActivity(context, orderId, tap,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // A payload with an empty title gets "New online order", the same as a missing one,
        // through valueOr.
        Notification note = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_cyvolix)
                .setColor(context.getColor(R.color.ic_launcher_background))
                .setContentTitle(valueOr(data.get("title"), "New online order"))
                .setContentText(valueOr(data.get("body"), "Tap to accept"))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSound(soundUri(context))
                .setVibrate(new long[]{0, 800, 400, 800})
                .setContentIntent(onTap)
                .setAutoCancel(true)
                .setTimeoutAfter(RING_FOR_MS)
                .build();

        // Keep repeating the sound until the notification is answered or cancelled.
        note.flags |= Notification.FLAG_INSISTENT;

        // Notifying can throw SecurityException when notification permission is refused, and
        // catching it keeps the push handler going.
        try {
            NotificationManagerCompat.from(context).notify(TAG, orderId, note);
        } catch (SecurityException ignored) {
            // Not allowed to notify. There is nothing to ring with.
        }
    }

    /**
     * Cancels by the tag and id that ring used; for an orderId of "abc", orderIdOf yields 0 and
     * nothing is cancelled.
     */
    static void stop(Context context, Map<String, String> data) {
        int orderId = orderIdOf(data);
        if (orderId <= 0) return;
        NotificationManagerCompat.from(context).cancel(TAG, orderId);
    }

    /**
     * Builds the channel only when none exists with this id, since an existing channel keeps its
     * sound and vibration whatever later calls ask for.
     */
    private static void makeChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null || manager.getNotificationChannel(CHANNEL) != null) return;

        NotificationChannel channel = new NotificationChannel(CHANNEL, "New online orders", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Rings until somebody accepts or declines a guest's order");
        channel.setSound(soundUri(context), new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[]{0, 800, 400, 800});
        // Show it on the lock screen.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
    }

    /**
     * Points at the bundled raw sound through an android.resource URI built from the package name
     * and the resource id.
     */
    private static Uri soundUri(Context context) {
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.new_online_order);
    }

    /**
     * A missing or empty orderId becomes "0" and a non-numeric one is caught, so callers see 0 and
     * treat it as no order; "42" gives 42.
     */
    private static int orderIdOf(Map<String, String> data) {
        try {
            return Integer.parseInt(valueOr(data.get("orderId"), "0"));
        } catch (NumberFormatException notAnOrder) {
            return 0;
        }
    }

    /**
     * Treats an empty string the same as null.
     */
    private static String valueOr(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }
}
