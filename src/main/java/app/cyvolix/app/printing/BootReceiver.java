package app.cyvolix.app.printing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Starts printing again after the phone restarts. PrintSettings enables it only while paired. */
public final class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                && PrintSettings.load(context).isPaired()) {
            PrintService.start(context);
        }
    }
}
