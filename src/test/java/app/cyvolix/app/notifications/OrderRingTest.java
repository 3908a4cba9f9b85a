/*
 * Feeds Firebase RemoteMessage data straight to a newly created OrderRingService and reads what it
 * posts through Robolectric's notification manager shadow. Each test starts with the activity
 * marked off screen and Capacitor's push plugin holding no static bridge, since both are static
 * fields that outlive a single test. A waiting order posts an insistent notification on the
 * "online-orders" channel under tag "online-order" and the order id. An answered order cancels it.
 * Nothing is posted while the app is on screen, when the order id is missing or not a number, or
 * when the message carries the gcm.n keys.
 */
package app.cyvolix.app.notifications;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import app.cyvolix.app.MainActivity;
import app.cyvolix.app.R;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Job 13: a push message rings for an online order until it is answered. */
@RunWith(RobolectricTestRunner.class)
public class OrderRingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of the app's notification manager, used to read back posted notifications by tag
     * and id.
     */
    private final ShadowNotificationManager notes = shadowOf(app.getSystemService(NotificationManager.class));

    @Before
    public void offScreenWithNoBridge() {
        // An on-screen flag left set by another test would silence every ring here.
        MainActivity.onScreen = false;
        // With no bridge, the push plugin behaves as if the app's web side is not running. The
        // last test checks that the message is still recorded then.
        PushNotificationsPlugin.staticBridge = null;
    }

    /** Hands a message to the app's messaging service as Firebase Messaging does. */
    private RemoteMessage deliver(String... entries) {
        Bundle bundle = new Bundle();
        // Entries alternate key and value, so an even count is expected.
        for (int i = 0; i < entries.length; i += 2) bundle.putString(entries[i], entries[i + 1]);
        RemoteMessage message = new RemoteMessage(bundle);
        // A new service is built and created for each delivery, so no service object is shared
        // between messages.
        Robolectric.buildService(OrderRingService.class).create().get().onMessageReceived(message);
        return message;
    }

    @Test
    public void ringsForEachWaitingOrderAndOpensTheAppOnTap() {
        deliver("kind", "OnlineOrderWaiting", "orderId", "12", "title", "Table 4", "body", "2 x Soup");
        // The notification is found by tag "online-order" and the order number as its id, here 12.
        Notification ring = notes.getNotification("online-order", 12);
        assertEquals("online-orders", ring.getChannelId());
        assertEquals("Table 4", ring.extras.getString(Notification.EXTRA_TITLE));
        // FLAG_INSISTENT makes the alert sound repeat until the notification is cancelled or
        // opened.
        assertTrue((ring.flags & Notification.FLAG_INSISTENT) != 0);
        NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel("online-orders");
        // The channel's sound is the raw resource addressed by package name and resource id.
        assertEquals("android.resource://app.cyvolix.app/" + R.raw.new_online_order, String.valueOf(channel.getSound()));
        assertTrue(channel.shouldVibrate());
        // Tapping opens MainActivity with the order id and a google.message_id made from
        // "online-order-" and the id, so order 12 gives "online-order-12".
        Intent tap = shadowOf(ring.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("12", tap.getStringExtra("orderId"));
        assertEquals("online-order-12", tap.getStringExtra("google.message_id"));

        // Another order id posts a second notification rather than replacing the first, even
        // without a title or body.
        deliver("kind", "OnlineOrderWaiting", "orderId", "13");
        assertEquals(2, notes.size());
    }

    @Test
    public void anAnswerStopsTheRing() {
        deliver("kind", "OnlineOrderWaiting", "orderId", "12");
        // An answer with the same order id cancels the notification under that tag and id.
        deliver("kind", "OnlineOrderAnswered", "orderId", "12");
        assertNull(notes.getNotification("online-order", 12));
    }

    @Test
    public void staysQuietOnScreenWithoutAnOrderOrWithANotificationBlock() {
        // None of the four deliveries may post anything.
        MainActivity.onScreen = true;
        deliver("kind", "OnlineOrderWaiting", "orderId", "12");
        MainActivity.onScreen = false;
        deliver("kind", "OnlineOrderWaiting");
        deliver("kind", "OnlineOrderWaiting", "orderId", "twelve");
        deliver("kind", "OnlineOrderWaiting", "orderId", "14", "gcm.n.e", "1", "gcm.n.title", "New order");
        assertEquals(0, notes.size());
    }

    @Test
    public void capacitorsPluginStillGetsTheMessage() {
        RemoteMessage message = deliver("kind", "OnlineOrderWaiting", "orderId", "12");
        // The push plugin receives the very same message object that was delivered.
        assertSame(message, PushNotificationsPlugin.lastMessage);
    }
}
