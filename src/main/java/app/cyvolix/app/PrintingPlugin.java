/*
 * Gives the web layer a read of the printing setup and a way into the pairing screen. state
 * reloads saved settings and asks the print service for its status on every call, so it reflects
 * the latest save. open starts PrintActivity with whatever extras the caller supplied.
 */
package app.cyvolix.app;

import android.content.Intent;

import app.cyvolix.app.printing.PrintActivity;
import app.cyvolix.app.printing.PrintService;
import app.cyvolix.app.printing.PrintSettings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** The bridge's view of pairing. Nothing in here prints. */
@CapacitorPlugin(name = "Printing")
public class PrintingPlugin extends Plugin {

    @PluginMethod
    public void state(PluginCall call) {
        PrintSettings settings = PrintSettings.load(getContext());
        JSObject result = new JSObject();
        result.put("paired", settings.isPaired());
        result.put("cafeName", settings.cafeName);
        result.put("running", PrintService.isRunning());
        result.put("status", PrintService.status());
        call.resolve(result);
    }

    @PluginMethod
    public void open(PluginCall call) {
        Intent intent = new Intent(getContext(), PrintActivity.class);
        String code = call.getString("code");
        String server = call.getString("server");
        // A value the caller left out is not put on the intent at all, rather than being added as
        // a null extra.
        if (code != null) intent.putExtra("code", code);
        if (server != null) intent.putExtra("server", server);
        getActivity().startActivity(intent);
        // Resolves once the activity is started, not when pairing finishes.
        call.resolve();
    }
}
