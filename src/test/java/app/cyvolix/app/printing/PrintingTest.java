/*
 * Covers pairing through PrintActivity, PrintService talking to a PrintHelperStub server, and
 * restarting after boot, all under Robolectric. Most tests pair by opening the print page with a
 * code and the stub's address, then start the service with startCommand and wait for the stub to
 * record a "Hello" message. until idles the main looper and polls for up to 20 seconds, because
 * the page and the service finish their work asynchronously. The page is read by walking its view
 * tree for TextViews and tapped by matching their exact text. Two tests use a raw ServerSocket in
 * place of the stub to script the HTTP answers by hand.
 */
package app.cyvolix.app.printing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPowerManager;

import stubs.PrintHelperStub;

/** Jobs 5-12: pairing, the print service against the print-helper stand-in, and the print page. */
@RunWith(RobolectricTestRunner.class)
public class PrintingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Made anew for each test; it accepts the code "ABCD-EFGH" and reports the cafe name given
     * here.
     */
    private PrintHelperStub cloud;
    /**
     * Set only by tests that start the service, so stop destroys it only in those tests.
     */
    private ServiceController<PrintService> service;

    @Before
    public void start() throws Exception {
        cloud = new PrintHelperStub(0, "ABCD-EFGH", "Corner Cafe");
    }

    @After
    public void stop() {
        // Null when the test never started the service.
        if (service != null) service.destroy();
        cloud.stop();
    }

    private PrintActivity open(String code) {
        // The page gets the code and the stub's address as extras, just as the Printing plugin's
        // open passes them.
        return Robolectric.buildActivity(PrintActivity.class, new Intent(app, PrintActivity.class)
                .putExtra("code", code).putExtra("server", cloud.address())).setup().get();
    }

    private PrintActivity paired() {
        PrintActivity page = open("ABCD-EFGH");
        // The page is paired once it shows the line naming the cafe.
        until(() -> shown(page).contains("Printing for Corner Cafe"));
        return page;
    }

    private JSONArray running() throws Exception {
        // Creates the service and delivers one start command with flags 0 and start id 1.
        service = Robolectric.buildService(PrintService.class).create().startCommand(0, 1);
        // Waits up to 10 s for the stub to record a Hello and returns its arguments. A null here
        // means none came.
        JSONArray hello = cloud.next("Hello", 10000);
        assertNotNull("no Hello", hello);
        return hello;
    }

    private static void until(BooleanSupplier done) {
        // The deadline is checked before every poll, so a condition that never holds fails after
        // 20 s instead of hanging.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); ) {
            assertTrue("waited too long", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    private static List<String> shown(PrintActivity page) {
        List<String> words = new ArrayList<>();
        for (TextView view : texts(page)) words.add(view.getText().toString());
        return words;
    }

    private static void tap(PrintActivity page, String words) {
        // Clicks every TextView whose text matches exactly, then idles so work the click handlers
        // posted runs before the test reads the page.
        for (TextView view : texts(page)) if (view.getText().toString().equals(words)) view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page's text views, buttons and check boxes included, once the main looper is idle. */
    private static List<TextView> texts(PrintActivity page) {
        // Idling first lets pending view updates land before the tree is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<TextView> found = new ArrayList<>();
        collect(page.getWindow().getDecorView(), found);
        return found;
    }

    /**
     * Walks the tree depth first. Buttons and check boxes are TextView subclasses, so they are
     * collected too.
     */
    private static void collect(View view, List<TextView> found) {
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
        }
    }

    private boolean said(String start) {
        // Looks at the first string of each activity entry and matches it anywhere in that string,
        // not only at its start.
        for (String[] entry : PrintService.activity()) if (entry[0].contains(start)) return true;
        return false;
    }

    @Test
    public void pairsWithTheCodeAndStartsPrinting() {
        PrintActivity page = paired();
        PrintSettings settings = PrintSettings.load(app);
        assertEquals(cloud.address(), settings.server);
        // Pairing enables BootReceiver, so the service comes back after a restart.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, BootReceiver.class)));
        // Both permissions are asked for together in one request.
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(page).getLastRequestedPermission().requestedPermissions);
        assertEquals(PrintService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void showsWhyACodeDidNotPair() {
        // A code of the wrong length is refused on the page before any request, so the message
        // shows without waiting.
        assertTrue(shown(open("ABC")).contains("The code has eight letters and numbers, like ABCD-EFGH."));
        PrintActivity refused = open("WXYZ-WXYZ");
        // The stub does not know this code. The page says so and nothing is saved as paired.
        until(() -> shown(refused).contains("That code is not known. Make a new one on the Printers page."));
        assertFalse(PrintSettings.load(app).isPaired());
    }

    @Test
    public void connectsSaysHelloAndStopsWhenRemoved() throws Exception {
        PrintActivity page = paired();
        JSONArray hello = running();
        // The running service holds a wake lock.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        until(() -> shown(page).contains("● Connected, ready to print"));
        // The foreground notification, id 7101, shows the same status as the page.
        assertEquals("Connected", shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(7101).extras.getString(Notification.EXTRA_TEXT));
        // Hello carries the machine name and the chosen printer names, none yet.
        assertEquals(PrinterOutput.machineName(), hello.getString(0));
        assertEquals(0, hello.getJSONArray(1).length());
        assertEquals("Android", cloud.next("About", 5000).getString(1));
        assertEquals("Connected", PrintService.status());

        // Once the stub removes this phone, the service stops itself, forgets the pairing and
        // disables BootReceiver.
        cloud.removed();
        until(() -> shadowOf(service.get()).isStoppedBySelf());
        assertFalse(PrintSettings.load(app).isPaired());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, BootReceiver.class)));
    }

    @Test
    public void aKeyTheHubRefusesKeepsTheLineOfflineAndSaysWhy() {
        // The stub answers 401 for a key it did not issue. The service logs this, keeps running
        // and shows its retry status.
        PrintSettings.load(app).pair(app, cloud.address(), 1, "not-issued", "Corner Cafe");
        service = Robolectric.buildService(PrintService.class).create().startCommand(0, 1);
        until(() -> said("Could not reach Cyvolix: Cyvolix answered 401."));
        until(() -> PrintService.status().equals("Offline, trying again…"));
        assertTrue(PrintService.isRunning());
    }

    /** Reads one request's head and body from a phone, then answers it with this status and body. */
    private static void answer(Socket phone, String status, String body) throws Exception {
        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(phone.getInputStream(), "UTF-8"));
        int length = 0;
        // Reads header lines up to the blank line that ends them. For "Content-Length: 42",
        // substring(15) drops the 15-character name and colon, which leaves " 42", and trim gives
        // 42.
        for (String line; !(line = in.readLine()).isEmpty(); ) {
            if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
        }
        in.skip(length);
        // A Content-Length header and a close header are sent only when there is a body. The 503
        // answer below has neither.
        phone.getOutputStream().write(("HTTP/1.1 " + status + "\r\n" + (body.isEmpty() ? ""
                : "Content-Length: " + body.length() + "\r\nConnection: close\r\n") + "\r\n" + body).getBytes("UTF-8"));
    }

    @Test
    public void aStreamTheHubRefusesIsClosedBeforeTheNextTry() throws Exception {
        // A backlog of 5 lets the service's negotiate and stream connections wait in the queue
        // until accept takes them.
        try (ServerSocket hub = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            PrintSettings.load(app).pair(app, "http://127.0.0.1:" + hub.getLocalPort(), 1, "key", "Corner Cafe");
            service = Robolectric.buildService(PrintService.class).create().startCommand(0, 1);
            try (Socket negotiate = hub.accept()) {
                // The first request gets a connection token; the second connection then opens the
                // stream.
                answer(negotiate, "200 OK", "{\"connectionToken\":\"t\"}");
            }
            try (Socket stream = hub.accept()) {
                answer(stream, "503 Service Unavailable", "");
                // read gives -1 within 1.5 s only if the service closes the refused stream. A
                // timeout throws instead and fails the test.
                stream.setSoTimeout(1500);
                assertEquals(-1, stream.getInputStream().read());
            }
        }
    }

    @Test
    public void printsEachJobOnceAndAnswersTheHub() throws Exception {
        PrintActivity page = paired();
        running();
        JSONObject paper = new JSONObject("{\"lines\":[{\"text\":\"Table 4\",\"big\":true},{\"text\":\"1 x Soup\"}]}");
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String target = "net:127.0.0.1:" + printer.getLocalPort();
            // Job 7 goes to a loopback listener standing in for a network printer.
            cloud.print(7, target, paper);
            try (Socket slip = printer.accept()) {
                // The printer must receive exactly the bytes EscPos.build makes from the same
                // receipt.
                assertArrayEquals(EscPos.build(paper), slip.getInputStream().readAllBytes());
            }
            assertEquals(7, cloud.next("Printed", 10000).getLong(0));
            // The same job id is answered as printed again, but no second connection arrives
            // within 300 ms, so each job id prints once.
            cloud.print(7, target, paper);
            assertEquals(7, cloud.next("Printed", 10000).getLong(0));
            printer.setSoTimeout(300);
            assertThrows(SocketTimeoutException.class, printer::accept);
        }
        // Nothing listens on loopback port 1, so the job fails and the stub records the reason the
        // service reports.
        cloud.print(8, "net:127.0.0.1:1", paper);
        JSONArray failed = cloud.next("Failed", 10000);
        assertEquals(8, failed.getLong(0));
        assertEquals("The printer at 127.0.0.1 could not be reached. Check it is switched on and its IP address is right.",
                failed.getString(1));
        // The page's activity list ends that line with the target and the failure text. An earlier
        // line shows the success, preceded by two spaces and followed by a port number.
        until(() -> shown(page).stream().anyMatch(t -> t.endsWith("Not printed on 127.0.0.1:1: " + failed.optString(1))));
        assertTrue(shown(page).stream().anyMatch(t -> t.matches(".*  Printed on 127\\.0\\.0\\.1:\\d+")));
    }

    @Test
    public void choosesABluetoothPrinterAndPrintsATestSlipOnIt() throws Exception {
        // Both permissions are granted so the Bluetooth path can run.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        BluetoothDevice kitchen = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(kitchen).setName("Kitchen");
        // Kitchen is the only bonded device, so it is the only Bluetooth printer the page can
        // offer.
        shadowOf(PrinterOutput.adapter(app)).setBondedDevices(Set.of(kitchen));
        shadowOf(PrinterOutput.adapter(app)).setEnabled(true);
        PrintActivity page = paired();
        running();

        // Tapping the device name saves it with its address and sends a new Hello that lists its
        // name.
        tap(page, "Kitchen");
        assertEquals("00:11:22:33:44:55", PrintSettings.load(app).printers.get(0).address);
        assertEquals("[\"Kitchen\"]", cloud.next("Hello", 10000).getJSONArray(1).toString());

        tap(page, "Print a test slip");
        until(() -> said("Test printed on Kitchen"));
        // The socket the shadow gives for this device and UUID exposes, through its output sink,
        // the bytes the test slip wrote.
        BluetoothSocket socket = kitchen.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        String slip = new String(sink.readNBytes(sink.available()), "US-ASCII");
        assertTrue(slip, slip.startsWith("\u001b@") && slip.contains("Printer: Kitchen"));
        until(() -> shown(page).stream().anyMatch(t -> t.endsWith("Test printed on Kitchen")));
    }

    @Test
    public void asksForPermissionsAndRestartsPrintingAndGivesBackgroundHints() {
        // The manufacturer is set so the page shows its extra background hint for that maker.
        ShadowBuild.setManufacturer("Xiaomi");
        PrintActivity page = paired();
        shadowOf(app).clearStartedServices();
        // Allow asks again for both permissions.
        tap(page, "Allow");
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(page).getLastRequestedPermission().requestedPermissions);
        // Granting a permission through request code 41 makes the page stop PrintService and start
        // it again.
        page.onRequestPermissionsResult(41, new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(PrintService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(PrintService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // One button opens the battery optimisation settings and another opens the app's own
        // details page, addressed by its package URI.
        tap(page, "Open battery settings");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(page).getNextStartedActivity().getAction());
        assertTrue(shown(page).contains("On Xiaomi phones, also turn on Autostart (or allow background activity) for Cyvolix in its settings."));
        tap(page, "Open Cyvolix's settings");
        assertEquals("package:app.cyvolix.app", shadowOf(page).getNextStartedActivity().getDataString());
    }

    @Test
    public void stopPrintingForgetsThePairingOnceConfirmed() {
        PrintActivity page = paired();
        // Stop asks for confirmation first. Confirming stops the service, forgets the pairing and
        // brings back the Connect button.
        tap(page, "Stop printing on this phone");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PrintService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(PrintSettings.load(app).isPaired());
        assertTrue(shown(page).contains("Connect"));
    }

    /** Delivers BOOT_COMPLETED as Android does: to each enabled receiver of this app that asks for it. */
    private void boot() throws Exception {
        // setPackage limits the query to this app's receivers. Each one is built by reflection and
        // called directly.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName());
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(boot, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance())
                    .onReceive(app, boot);
        }
    }

    @Test
    public void anUnpairedStartGoesToTheForegroundBeforeItStops() {
        // Even with nothing paired, the service posts its foreground notification before it stops
        // itself.
        service = Robolectric.buildService(PrintService.class).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void startsPrintingAfterARebootOnlyWhenPaired() throws Exception {
        // Before pairing, boot starts nothing.
        boot();
        assertNull(shadowOf(app).getNextStartedService());
        // Pairing saved through PrintSettings is enough for the next boot to start PrintService.
        PrintSettings.load(app).pair(app, cloud.address(), 1, "key", "Corner Cafe");
        boot();
        assertEquals(PrintService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
