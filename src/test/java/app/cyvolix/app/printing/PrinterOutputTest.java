/*
 * Checks where PrinterOutput.send delivers a slip, and the messages it throws when it cannot.
 * Network targets of the form "net:host" or "net:host:port" are checked against a loopback
 * ServerSocket that reads the whole stream. Bluetooth state is driven through Robolectric's shadow
 * of the adapter PrinterOutput uses. The last test saves PrintSettings through pair and forget and
 * loads them again.
 */
package app.cyvolix.app.printing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Where a job goes: the chosen printers, and what PrinterOutput says when it cannot reach one. */
@RunWith(RobolectricTestRunner.class)
public class PrinterOutputTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The bytes a delivery must carry exactly, byte for byte.
     */
    private final byte[] slip = {0x1B, '@', 'H', 'i', '\n'};

    private void arrives(String printer, ServerSocket listener) throws Exception {
        // send runs on its own thread because it must connect while this thread waits in accept.
        Thread sender = new Thread(() -> {
            try { PrinterOutput.send(app, printer, slip); } catch (IOException e) { throw new AssertionError(e); }
        });
        sender.start();
        try (Socket from = listener.accept()) {
            // readAllBytes returns only once send closes the connection, so the slip must arrive
            // whole and the socket must then be closed.
            assertArrayEquals(slip, from.getInputStream().readAllBytes());
        }
        // Waits for send to finish before the next delivery reuses the listener.
        sender.join();
    }

    @Test
    public void networkPrintersTakeTheGivenPortOr9100() throws Exception {
        // Port 0 lets the system pick a free port, and the target names it.
        try (ServerSocket given = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            arrives("net:127.0.0.1:" + given.getLocalPort(), given);
        }
        // With no port, or with a port that is not a number such as "nine", send falls back to
        // 9100. The test therefore needs that port free on the machine.
        try (ServerSocket standard = new ServerSocket(9100, 1, InetAddress.getLoopbackAddress())) {
            arrives("net:127.0.0.1", standard);
            arrives("net:127.0.0.1:nine", standard);
        }
    }

    @Test
    public void refusesWhatItCannotReach() {
        // An unknown scheme is refused with a message that quotes the whole target.
        assertEquals("\"usb:Bar\" is not a printer this phone knows how to reach.",
                assertThrows(IOException.class, () -> PrinterOutput.send(app, "usb:Bar", slip)).getMessage());
        // "win:" targets go through the phone's Bluetooth adapter. With the adapter off, the
        // message asks to turn it on. With it on but no bonded device named Bar, it asks to pair.
        shadowOf(PrinterOutput.adapter(app)).setEnabled(false);
        assertEquals("Bluetooth is off on this phone. Turn it on to print.",
                assertThrows(IOException.class, () -> PrinterOutput.send(app, "win:Bar", slip)).getMessage());
        shadowOf(PrinterOutput.adapter(app)).setEnabled(true);
        assertEquals("Bar is not paired with this phone. Pair it in the phone's Bluetooth settings.",
                assertThrows(IOException.class, () -> PrinterOutput.send(app, "win:Bar", slip)).getMessage());
    }

    @Test
    public void choosesPrintersByDistinctSortedNamesAndForgetsOnlyThePairing() {
        PrintSettings settings = PrintSettings.load(app);
        settings.pair(app, "http://127.0.0.1:1", 3, "key", "Corner Cafe");
        // Two entries share the name Bar, so printerNames must list Bar only once.
        settings.printers.addAll(Arrays.asList(new PrintSettings.Chosen("Kitchen", "A"),
                new PrintSettings.Chosen("Bar", "B"), new PrintSettings.Chosen("Bar", "C")));
        // forget saves the printer list as it stands and clears the pairing and cafe name, yet the
        // server address stays.
        settings.forget(app);
        PrintSettings again = PrintSettings.load(app);
        assertFalse(again.isPaired());
        assertNull(again.cafeName);
        assertEquals("http://127.0.0.1:1", again.server);
        // Names come back sorted and without duplicates.
        assertEquals(Arrays.asList("Bar", "Kitchen"), again.printerNames());
    }
}
