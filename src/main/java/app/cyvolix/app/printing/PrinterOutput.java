package app.cyvolix.app.printing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Writes raw printer bytes to a printer.
 *
 *  <p>Two transports: Bluetooth RFCOMM ({@code win:} names, matched against the chosen and bonded
 *  Bluetooth printers) and raw TCP ({@code net:} addresses, port {@code 9100} by default). */
public final class PrinterOutput {
    /** The Bluetooth Serial Port Profile UUID. */
    private static final UUID SERIAL_PORT =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** Serialises sends so only one print is written at a time. */
    private static final Object LINE = new Object();

    private PrinterOutput() {}

    /** A readable name for this phone: the model, with the make put in front when the model does
     *  not already start with it, capitalised. */
    public static String machineName() {
        // A null make counts as empty, and every model starts with "", so an empty make leaves the
        // model unchanged. Example: make "acme" and model "X1" give "acme X1", then "Acme X1".
        String make = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        // A null model still gets the make in front, so make "acme" gives "Acme Android phone".
        String model = Build.MODEL == null ? "Android phone" : Build.MODEL;
        if (!model.toLowerCase(Locale.ROOT).startsWith(make.toLowerCase(Locale.ROOT))) {
            model = (make + " " + model).trim();
        }
        // Only reached when both make and model are empty.
        if (model.isEmpty()) return "Android phone";
        return Character.toUpperCase(model.charAt(0)) + model.substring(1);
    }

    /** Send these bytes to the named printer. Throws on any failure. */
    public static void send(Context ctx, String printerName, byte[] data) throws IOException {
        // The lock is held through the retries and the drain pause, so a second sender can wait
        // many seconds.
        synchronized (LINE) {
            // Prefixes are case-sensitive, and any other name is rejected below.
            if (printerName.startsWith("net:")) {
                sendToNetwork(printerName.substring("net:".length()), data);
            } else if (printerName.startsWith("win:")) {
                sendToBluetooth(ctx, printerName.substring("win:".length()), data);
            } else {
                throw new IOException("\"" + printerName
                        + "\" is not a printer this phone knows how to reach.");
            }
        }
    }

    /** The phone's Bluetooth adapter, or null if it has none / Bluetooth is unavailable. */
    public static BluetoothAdapter adapter(Context ctx) {
        BluetoothManager manager = (BluetoothManager)
                ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        // getSystemService can return null when the service is not available.
        return manager == null ? null : manager.getAdapter();
    }

    private static void sendToBluetooth(Context ctx, String printerName,
                                        byte[] data) throws IOException {
        BluetoothAdapter adapter = adapter(ctx);
        if (adapter == null) throw new IOException("This phone has no Bluetooth.");
        if (!adapter.isEnabled()) {
            throw new IOException("Bluetooth is off on this phone. Turn it on to print.");
        }

        // Match by exact name against the chosen printers.
        String address = null;
        // Settings are reloaded on every send so a newly chosen printer is found. With duplicate
        // names, the first saved one wins.
        for (PrintSettings.Chosen p : PrintSettings.load(ctx).printers) {
            if (p.name.equals(printerName)) {
                address = p.address;
                break;
            }
        }
        // Fall back to the bonded devices, matched by name.
        if (address == null && adapter.getBondedDevices() != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                if (printerName.equals(device.getName())) {
                    address = device.getAddress();
                    break;
                }
            }
        }
        if (address == null) {
            throw new IOException(printerName + " is not paired with this phone. "
                    + "Pair it in the phone's Bluetooth settings.");
        }

        BluetoothDevice device = adapter.getRemoteDevice(address);
        // Two attempts, with a pause before the second.
        IOException lastError = null;
        // Each attempt tries the secure socket and then the insecure one, each for up to 10
        // seconds. An unreachable printer can take about 41.5 seconds to fail.
        for (int attempt = 0; attempt < 2; attempt++) {
            if (attempt > 0) sleep(1500);
            BluetoothSocket socket = null;
            try {
                socket = connect(device, printerName);
                OutputStream out = socket.getOutputStream();
                // Write in 512-byte chunks.
                for (int offset = 0; offset < data.length; offset += 512) {
                    // The last chunk is the remainder: 1,300 bytes go as 512, 512 and 276. Empty
                    // data writes nothing but still gets the pause.
                    out.write(data, offset, Math.min(512, data.length - offset));
                    out.flush();
                }
                // Give it time to drain its buffer and print before the socket closes on it.
                sleep(Math.min(4000, 800 + data.length / 4));
                // The pause above is 800 ms plus 1 ms per 4 bytes, capped at 4 s. 2,000 bytes wait
                // 1,300 ms, and 12,800 bytes or more wait the full 4,000 ms. The finally still
                // closes the socket after this return.
                return;
            } catch (IOException e) {
                // Only the latest failure is kept, so the error thrown comes from the second
                // attempt.
                lastError = e;
            } catch (RuntimeException e) {
                // A RuntimeException from the Bluetooth stack is reported as an IOException.
                lastError = new IOException(printerName
                        + " did not answer. Check it is switched on, has paper, and is near this phone.", e);
            } finally {
                if (socket != null) {
                    try { socket.close(); } catch (IOException ignored) { /* best effort */ }
                }
            }
        }
        // Never null here, because each of the two passes either returns or sets lastError.
        throw lastError;
    }

    /** Open an RFCOMM socket, trying the secure variant first and then the insecure one, each
     *  connect bounded by a 10-second timeout. */
    private static BluetoothSocket connect(BluetoothDevice device, String name)
            throws IOException {
        // Held as Exception because the timed wait fails with timeout or execution exceptions, not
        // only IOException.
        Exception lastError = null;
        for (int attempt = 0; attempt < 2; attempt++) {
            BluetoothSocket socket;
            try {
                socket = attempt == 0
                        ? device.createRfcommSocketToServiceRecord(SERIAL_PORT)
                        : device.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT);
            } catch (IOException e) {
                lastError = e;
                continue;
            }
            // connect() has no timeout of its own, so it runs on a worker while this thread waits
            // at most 10 seconds.
            ExecutorService pool = Executors.newSingleThreadExecutor();
            try {
                pool.submit(() -> { socket.connect(); return null; })
                        .get(10, TimeUnit.SECONDS);
                // Returned open; the caller owns it and must close it.
                return socket;
            } catch (Exception e) {
                try {
                    socket.close();          // unblocks a connect() that is still hanging
                } catch (IOException ignored) { }
                lastError = e;
            } finally {
                pool.shutdownNow();          // never leave a hung worker behind
            }
        }
        throw new IOException(name + " did not answer. Check it is switched on, has paper, "
                + "and is near this phone.", lastError);
    }

    /** Send the bytes over raw TCP. The address is {@code host} or {@code host:port} (port 9100 by
     *  default); connect and read are bounded by 8-second timeouts. */
    private static void sendToNetwork(String address, byte[] data) throws IOException {
        int colon = address.lastIndexOf(':');
        String host = colon > 0 ? address.substring(0, colon) : address;
        int port = 9100;
        if (colon > 0) {
            try { port = Integer.parseInt(address.substring(colon + 1)); }
            catch (NumberFormatException ignored) { /* keep the default */ }
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 8000);
            socket.setSoTimeout(8000);
            OutputStream out = socket.getOutputStream();
            out.write(data);
            out.flush();
        } catch (SocketTimeoutException e) {
            // This catch has to stay before the general IOException one, since
            // SocketTimeoutException is a subclass of it. Neither catch keeps the original
            // exception as the cause.
            throw new IOException("The printer at " + host
                    + " did not answer. Check it is switched on and on the same network.");
        } catch (IOException e) {
            throw new IOException("The printer at " + host
                    + " could not be reached. Check it is switched on and its IP address is right.");
        }
    }

    /**
     * An interrupt is not thrown here; the flag is set again, so any later sleep on this thread
     * returns at once.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
