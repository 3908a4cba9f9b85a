/*
 * Checks each incoming push: a data-only waiting message rings, an answered message stops the
 * ring, and every message is then passed to the parent handler.
 */
package app.cyvolix.app.notifications;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class OrderRingService extends MessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String kind = data.get("kind");

        // A message carrying a notification block is not rung here, even if its kind is waiting.
        if (message.getNotification() == null && OrderRing.WAITING.equals(kind)) {
            OrderRing.ring(this, data);
        } else if (OrderRing.ANSWERED.equals(kind)) {
            OrderRing.stop(this, data);
        }

        // Capacitor's own handling still sees every message.
        super.onMessageReceived(message);
    }
}
