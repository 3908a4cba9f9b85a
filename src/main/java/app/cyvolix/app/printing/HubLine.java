/*
 * Keeps a print helper linked to a SignalR-style hub over plain HTTP. A worker thread negotiates a
 * connection token, opens a server-sent-events stream with GET, posts a JSON handshake, and reads
 * frames until the stream ends, then retries with a growing delay. Incoming print invocations are
 * queued on one printing thread, which renders each job with EscPos, hands the bytes to the Host
 * and reports the result through acknowledged invocations. The reader thread matches those replies
 * to their waiting callers through shared latch and error maps keyed by invocation id. Pings and
 * the Hello/About announcement start only after the handshake reply arrives.
 */
package app.cyvolix.app.printing;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Android take on the SignalR hub line.  It negotiates a connection token,
 * streams the hub over server sent events, and writes back with one HTTP POST
 * a frame.
 */
final class HubLine {

    /**
     * Supplies pairing settings, printer output and the machine name; settings() is read again on
     * every connect and every send, so changed settings apply without a restart.
     */
    interface Host {
        PrintSettings settings();

        void print(String printer, byte[] bytes) throws IOException;

        void forget();

        String machineName();
    }

    /**
     * Called from the worker, printing and reader threads, not from one fixed thread.
     */
    interface Listener {
        void status(String text, boolean connected);

        void activity(String text, boolean ok);

        void removed();
    }

    /**
     * ASCII record separator that ends every hub message, outgoing and incoming alike.
     */
    private static final char RS = 0x1e;
    private static final String KEY_HEADER = "X-Print-Helper-Key";

    private final Host host;
    private final Listener listener;
    private final String version;
    private final ExecutorService printing = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService pinger =
            Executors.newSingleThreadScheduledExecutor();
    /**
     * Latches for acknowledged invocations keyed by invocation id; handle() counts them down on
     * the reader thread when a completion frame arrives.
     */
    private final Map<String, CountDownLatch> waiting = new ConcurrentHashMap<>();
    private final Map<String, String> waitingErrors = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    /**
     * The last 500 job ids in arrival order, with recentSet for fast lookup; both are guarded by
     * locking recentSet, so a job delivered twice is not printed twice.
     */
    private final ArrayDeque<Long> recent = new ArrayDeque<>();
    private final HashSet<Long> recentSet = new HashSet<>();

    private volatile boolean stopped;
    private volatile HttpURLConnection stream;
    private volatile String token;
    private volatile boolean connected;
    /** Whether the current try's line came up, even if it then fell through an exception. */
    private boolean reached;
    private Thread worker;

    HubLine(Host host, String version, Listener listener) {
        this.host = host;
        this.version = version;
        this.listener = listener;
    }

    boolean isConnected() {
        return connected;
    }

    /**
     * Clears the stop flag and runs the reconnect loop on a new named thread.
     */
    void start() {
        stopped = false;
        worker = new Thread(this::run, "cyvolix-printing");
        worker.start();
    }

    /**
     * Disconnecting the live stream unblocks the reader's readLine, interrupting the worker wakes
     * it from the backoff sleep, and shutdownNow interrupts an answer() retry that is sleeping on
     * the printing thread.
     */
    void stop() {
        stopped = true;
        connected = false;
        HttpURLConnection line = stream;
        if (line != null) line.disconnect();
        Thread t = worker;
        if (t != null) t.interrupt();
        pinger.shutdownNow();
        printing.shutdownNow();
    }

    /** Ask the panel to pick up a changed printer list. */
    void refreshPrinters() {
        // Queued behind any pending print jobs; hello() does nothing while the line is down.
        printing.execute(this::hello);
    }

    private void run() {
        // Backoff in milliseconds: 2000, 4000, 8000, 16000, 32000, then min(60000, 64000) = 60000
        // from there on, unless a try that came up resets it to 2000.
        long delay = 2000;
        while (!stopped) {
            reached = false;
            try {
                reached = connectOnce();
            } catch (Removed removed) {
                // The settings are no longer paired, so the loop ends for good instead of
                // retrying.
                stopped = true;
                listener.removed();
                return;
            } catch (Exception e) {
                // An exception caused by stop() disconnecting the stream ends the loop quietly.
                if (stopped) return;
                Log.w("Cyvolix", "Printing line: " + e);
                listener.activity(time() + "  Could not reach Cyvolix: " + e.getMessage(), false);
            }
            connected = false;
            if (stopped) return;
            listener.status("Offline, trying again…", false);
            // A line that came up starts the backoff over.
            if (reached) delay = 2000;
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                return;
            }
            delay = Math.min(60000, delay * 2);
        }
    }

    /** One line.  Returns true if it actually came up before it fell. */
    private boolean connectOnce() throws Exception {
        // Read on each try, so a new server or key is picked up on the next connect.
        PrintSettings s = host.settings();
        if (!s.isPaired()) throw new Removed();
        String server = trim(s.server);

        listener.status("Connecting…", false);

        String negotiated = post(server + "/print-helper/hub/negotiate?negotiateVersion=1",
                s.helperKey, "");
        JSONObject info = new JSONObject(negotiated);
        // Uses connectionToken, or connectionId when the server does not send one.
        String connectionToken = info.optString("connectionToken",
                info.optString("connectionId", ""));
        if (connectionToken.isEmpty())
            throw new IOException("Cyvolix did not open a line.");
        token = connectionToken;
        String line = server + "/print-helper/hub?id=" + URLEncoder.encode(connectionToken, "UTF-8");

        HttpURLConnection c = (HttpURLConnection) new URL(line).openConnection();
        c.setRequestProperty("Accept", "text/event-stream");
        c.setRequestProperty(KEY_HEADER, s.helperKey);
        c.setConnectTimeout(20000);
        c.setReadTimeout(45000);
        // Published before the response code is read, so stop() can also disconnect a connection
        // that is still opening.
        stream = c;
        try {
            int status = c.getResponseCode();
            if (status != 200) throw new IOException("Cyvolix answered " + status + ".");

            // Posted only after the stream has answered 200, so the handshake reply arrives on a
            // stream that is already open.
            String handshake = "{\"protocol\":\"json\",\"version\":1}" + RS;
            post(line, s.helperKey, handshake);
        } catch (Exception e) {
            // A stream that never got going is closed here; the read loop's finally closes the rest.
            c.disconnect();
            stream = null;
            throw e;
        }

        boolean settled = false;
        ScheduledFuture<?> pings = null;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
            // Data lines are joined into pending, minus "data:" and one optional space; a blank
            // line ends the event, so "data: {"type":6}" followed by "" yields the payload
            // {"type":6}.
            StringBuilder pending = new StringBuilder();
            String raw;
            while (!stopped && (raw = reader.readLine()) != null) {
                if (raw.startsWith("data:")) {
                    pending.append(raw.substring(raw.startsWith("data: ") ? 6 : 5));
                    continue;
                }
                // Other lines, such as SSE comments or event fields, are dropped, as are blank
                // lines with nothing pending.
                if (!raw.isEmpty() || pending.length() == 0) continue;
                String payload = pending.toString();
                pending.setLength(0);

                // One event can carry several messages; split drops the empty piece after the last
                // separator, and blank pieces are skipped.
                for (String message : payload.split(String.valueOf(RS))) {
                    if (message.trim().isEmpty()) continue;
                    JSONObject frame = new JSONObject(message);
                    // The first message is the handshake reply; only a reply without an error
                    // marks the line as up.
                    if (!settled) {
                        if (frame.has("error"))
                            throw new IOException(frame.optString("error"));
                        settled = true;
                        reached = true;
                        connected = true;
                        listener.status("Connected", true);
                        pings = pinger.scheduleAtFixedRate(this::ping, 15, 15, TimeUnit.SECONDS);
                        printing.execute(this::hello);
                    } else if (!handle(frame)) {
                        // Returning from inside the try still runs the finally block, which stops
                        // the pings and closes the stream.
                        return settled;
                    }
                }
            }
        } finally {
            if (pings != null) pings.cancel(false);
            connected = false;
            c.disconnect();
            stream = null;
        }
        return settled;
    }

    /** Do what the hub asked.  False means the line has to be gone. */
    private boolean handle(JSONObject frame) {
        // Hub message types: 1 is an invocation, 3 a completion and 7 a close; pings (6) and other
        // types fall through and keep the line open.
        int type = frame.optInt("type");
        if (type == 1) {
            String target = frame.optString("target");
            JSONArray args = frame.optJSONArray("arguments");
            if ("print".equalsIgnoreCase(target)
                    && args != null && args.optJSONObject(0) != null) {
                JSONObject job = args.optJSONObject(0);
                // Printing off the reader thread keeps frames flowing while a job prints; the
                // job's acknowledgment wait depends on this thread delivering the completion.
                printing.execute(() -> print(job));
            } else if ("removed".equalsIgnoreCase(target)) {
                // The server dropped this helper: the pairing is forgotten and the false result
                // ends connectOnce, after which run() sees stopped and exits.
                host.forget();
                stopped = true;
                listener.removed();
                return false;
            }
        } else if (type == 3) {
            String id = frame.optString("invocationId");
            // The error is stored before the countdown, so invoke() finds it as soon as its await
            // returns.
            if (frame.has("error")) waitingErrors.put(id, frame.optString("error"));
            CountDownLatch waiter = waiting.remove(id);
            if (waiter != null) waiter.countDown();
        } else if (type == 7) {
            return false;
        }
        return true;
    }

    private void ping() {
        try {
            // Errors are ignored; a dead line shows up instead through the 45 s read timeout on
            // the stream.
            send("{\"type\":6}");
        } catch (Exception ignored) {
        }
    }

    private void hello() {
        if (!connected) return;
        try {
            invoke("Hello", false, host.machineName(),
                    new JSONArray(host.settings().printerNames()));
            invoke("About", false, version, "Android");
        } catch (Exception ignored) {
        }
    }

    private void print(JSONObject job) {
        // A job without a jobId counts as id 0 for duplicate checks.
        long id = job.optLong("jobId");
        synchronized (recentSet) {
            if (!recentSet.add(id)) {
                // A repeat delivery is acknowledged as printed without printing again.
                answer("Printed", id, null);
                return;
            }
            recent.add(id);
            while (recent.size() > 500) recentSet.remove(recent.poll());
        }
        String selector = job.optString("printer");
        // The "net:" or "win:" prefix is removed only for display; the Host receives the full
        // selector.
        String name = selector.startsWith("net:") || selector.startsWith("win:")
                ? selector.substring(4) : selector;
        try {
            JSONObject paper = job.optJSONObject("paper");
            // A job without paper is rendered from an empty object.
            byte[] bytes = EscPos.build(paper != null ? paper : new JSONObject());
            host.print(selector, bytes);
            listener.activity(time() + "  Printed on " + name, true);
            answer("Printed", id, null);
        } catch (Exception e) {
            // Forget the job so a retry gets printed again.
            synchronized (recentSet) {
                recentSet.remove(id);
            }
            listener.activity(time() + "  Not printed on " + name + ": " + e.getMessage(), false);
            answer("Failed", id, e.getMessage());
        }
    }

    /**
     * Tries up to 30 times, 2 s apart, and sends only while connected; it returns on the first
     * accepted reply and otherwise gives up silently. Because it runs on the printing thread, the
     * next job waits until it finishes.
     */
    private void answer(String method, long id, String reason) {
        for (int attempt = 0; attempt < 30 && !stopped; attempt++) {
            if (connected) {
                try {
                    boolean accepted = "Printed".equals(method)
                            ? invoke("Printed", true, id)
                            : invoke("Failed", true, id, reason);
                    if (accepted) return;
                } catch (Exception ignored) {
                }
            }
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Without ack it just sends and returns true. With ack it registers the latch before sending,
     * so a fast completion is not missed, and it returns false on a 10 s timeout or an error
     * completion.
     */
    private boolean invoke(String method, boolean ack, Object... arguments) throws Exception {
        JSONObject call = new JSONObject().put("type", 1).put("target", method);
        JSONArray args = new JSONArray();
        for (Object a : arguments) args.put(a == null ? JSONObject.NULL : a);
        call.put("arguments", args);
        if (!ack) {
            send(call.toString());
            return true;
        }
        // Ids come from an atomic counter, so they stay unique across threads.
        String id = String.valueOf(ids.incrementAndGet());
        call.put("invocationId", id);
        CountDownLatch waiter = new CountDownLatch(1);
        waiting.put(id, waiter);
        try {
            send(call.toString());
            return waiter.await(10, TimeUnit.SECONDS) && waitingErrors.remove(id) == null;
        } finally {
            waiting.remove(id);
        }
    }

    private void send(String message) throws IOException {
        String t = token;
        // The token is kept after a drop, so this fails only before the first successful
        // negotiate.
        if (t == null) throw new IOException("Not connected.");
        PrintSettings s = host.settings();
        post(trim(s.server) + "/print-helper/hub?id=" + URLEncoder.encode(t, "UTF-8"),
                s.helperKey, message + RS);
    }

    /**
     * Sends body as UTF-8 text, throws on any status outside 2xx, returns the whole response body,
     * and always disconnects.
     */
    private static String post(String url, String key, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(20000);
            c.setReadTimeout(30000);
            c.setRequestProperty("Content-Type", "text/plain;charset=UTF-8");
            if (key != null) c.setRequestProperty(KEY_HEADER, key);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = c.getOutputStream()) {
                out.write(bytes);
            }
            int status = c.getResponseCode();
            if (status < 200 || status >= 300)
                throw new IOException("Cyvolix answered " + status + ".");
            return read(c.getInputStream());
        } finally {
            c.disconnect();
        }
    }

    static String read(InputStream in) throws IOException {
        // A null stream yields an empty string.
        if (in == null) return "";
        StringBuilder sb = new StringBuilder();
        // Every line read gets '\n' appended, so a non-empty result ends in a newline.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) sb.append(line).append('\n');
        }
        return sb.toString();
    }

    static String trim(String server) {
        String s = server == null || server.trim().isEmpty()
                ? "https://api.example" : server.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    static String time() {
        // Formats a 12-hour time such as "3:07 PM". A new formatter is built on each call because
        // SimpleDateFormat is not thread-safe and this runs on several threads.
        return new SimpleDateFormat("h:mm a", Locale.US).format(new Date());
    }

    /**
     * Thrown only when the settings are not paired, which ends the reconnect loop.
     */
    private static final class Removed extends Exception {
    }
}
