/*
 * Runs a local HTTP server that hands out a key for a matching pairing code, then lets a holder of
 * that key negotiate a connection token, read frames from a server-sent event stream and post
 * record-separated JSON frames back. Each token owns a queue that print and removed fill for every
 * open line, while invocations posted by phones land in one shared queue that next drains in
 * arrival order. Negotiate has to come before the hub, because a token only exists once negotiate
 * stores its queue, and the token's queue is dropped when its stream ends.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stand-in for the cloud's print-helper endpoints, not the real server: pairing with a code, and
 * the hub (negotiate, a server-sent event stream, one POST a frame) as the app's PrintActivity and
 * HubLine use them. It listens on 127.0.0.1 only. Run by hand it takes commands on its console:
 * {@code print JOBID PRINTER [PAPER-JSON]}, {@code removed}, {@code quit}; the tests drive the same
 * class.
 */
public final class PrintHelperStub {
    private static final char RS = 0x1e;
    private static final String KEY_HEADER = "X-Print-Helper-Key";

    private final HttpServer server;
    private final String code;
    private final String cafeName;
    private final Set<String> keys = ConcurrentHashMap.newKeySet();
    private final AtomicInteger helpers = new AtomicInteger();
    /** What is waiting to go down each open line, by connection token. */
    private final Map<String, BlockingQueue<String>> lines = new ConcurrentHashMap<>();
    /** Every invocation a phone sent, in order. */
    private final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
    private volatile boolean running = true;

    public PrintHelperStub(int port, String code, String cafeName) throws IOException {
        this.code = plain(code);
        this.cafeName = cafeName;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/api/print-helper/pair", x -> handle(x, this::pair));
        server.createContext("/print-helper/hub/negotiate", x -> handle(x, this::negotiate));
        server.createContext("/print-helper/hub", x -> handle(x, this::hub));
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        running = false;
        server.stop(0);
    }

    /** Sends a print job down every open line. */
    public void print(long jobId, String printer, JSONObject paper) throws JSONException {
        JSONObject job = new JSONObject().put("jobId", jobId).put("printer", printer).put("paper", paper);
        invokeAll(new JSONObject().put("type", 1).put("target", "print")
                .put("arguments", new JSONArray().put(job)));
    }

    /** Tells every open line that its phone was removed. */
    public void removed() throws JSONException {
        invokeAll(new JSONObject().put("type", 1).put("target", "removed").put("arguments", new JSONArray()));
    }

    /** The arguments of the next invocation of this target, or null if none came in time. */
    public JSONArray next(String target, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        for (JSONObject frame; (frame = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (target.equals(frame.optString("target"))) return frame.optJSONArray("arguments");
        }
        return null;
    }

    private void invokeAll(JSONObject frame) {
        for (BlockingQueue<String> line : lines.values()) line.add(frame.toString());
    }

    private interface Handler {
        void handle(HttpExchange x) throws Exception;
    }

    private void handle(HttpExchange x, Handler handler) throws IOException {
        try {
            handler.handle(x);
        } catch (Exception e) {
            answer(x, 500, "{\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        } finally {
            x.close();
        }
    }

    private void pair(HttpExchange x) throws Exception {
        JSONObject asked = new JSONObject(body(x));
        if (!code.equals(plain(asked.optString("code")))) {
            say("Refused pairing code " + asked.optString("code"));
            answer(x, 404, "{\"message\":\"That code is not known. Make a new one on the Printers page.\"}");
            return;
        }
        String key = UUID.randomUUID().toString();
        keys.add(key);
        int helperId = helpers.incrementAndGet();
        say("Paired " + asked.optString("machineName") + " as helper " + helperId);
        answer(x, 200, new JSONObject().put("helperId", helperId).put("key", key)
                .put("cafeName", cafeName).toString());
    }

    private void negotiate(HttpExchange x) throws Exception {
        if (!keys.contains(String.valueOf(x.getRequestHeaders().getFirst(KEY_HEADER)))) {
            answer(x, 401, "{\"message\":\"Unknown print helper key.\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        lines.put(token, new LinkedBlockingQueue<>());
        // The reply carries only the version and the token, without the connectionId and
        // availableTransports list that a SignalR server sends, so a client has to know beforehand
        // to use server-sent events.
        answer(x, 200, new JSONObject().put("negotiateVersion", 1).put("connectionToken", token).toString());
    }

    private void hub(HttpExchange x) throws Exception {
        String query = String.valueOf(x.getRequestURI().getQuery());
        String token = query.startsWith("id=") ? query.substring(3) : "";
        BlockingQueue<String> line = lines.get(token);
        if (line == null || !keys.contains(String.valueOf(x.getRequestHeaders().getFirst(KEY_HEADER)))) {
            answer(x, 404, "{\"message\":\"No such line.\"}");
        } else if ("GET".equals(x.getRequestMethod())) {
            stream(x, token, line);
        } else {
            for (String message : body(x).split(String.valueOf(RS))) {
                if (!message.trim().isEmpty()) take(new JSONObject(message), line);
            }
            answer(x, 200, "");
        }
    }

    /** The server-sent event stream: each message as one event, ended by the record separator. */
    private void stream(HttpExchange x, String token, BlockingQueue<String> line) throws Exception {
        x.getResponseHeaders().set("Content-Type", "text/event-stream");
        x.sendResponseHeaders(200, 0);
        OutputStream out = x.getResponseBody();
        out.flush();
        say("Line open");
        try {
            while (running) {
                String message = line.poll(1, TimeUnit.SECONDS);
                // A comment line when idle finds out a phone that has gone.
                out.write((message == null ? ":\n" : "data: " + message + RS + "\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException gone) {
            say("Line closed");
        } finally {
            lines.remove(token);
        }
    }

    private void take(JSONObject frame, BlockingQueue<String> line) throws JSONException {
        if (frame.has("protocol")) {
            say("Handshake, protocol " + frame.optString("protocol"));
            line.add("{}");
            return;
        }
        if (frame.optInt("type") != 1) return; // pings
        say(frame.optString("target") + " " + frame.optJSONArray("arguments"));
        received.add(frame);
        // Every invocation that carries an id gets a completion whose result is always null,
        // whereas a SignalR hub sends back whatever the called hub method returned.
        if (frame.has("invocationId")) {
            line.add(new JSONObject().put("type", 3).put("invocationId", frame.getString("invocationId"))
                    .put("result", JSONObject.NULL).toString());
        }
    }

    private static String body(HttpExchange x) throws IOException {
        return new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange x, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) x.getResponseBody().write(bytes);
    }

    private static String plain(String code) {
        return code.replace("-", "").replace(" ", "").toUpperCase();
    }

    private static void say(String words) {
        System.out.println("[print-helper] " + words);
    }

    /** Arguments: port, pairing code, cafe name. */
    public static void main(String[] args) throws Exception {
        PrintHelperStub stub = new PrintHelperStub(Integer.parseInt(args[0]), args[1], args[2]);
        say("Listening on " + stub.address() + " for code " + args[1]);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String command; (command = console.readLine()) != null; ) {
            String[] words = command.trim().split(" ", 4);
            if (words[0].equals("print") && words.length >= 3) {
                stub.print(Long.parseLong(words[1]), words[2], new JSONObject(words.length > 3 ? words[3]
                        : "{\"lines\":[{\"text\":\"Job " + words[1] + "\",\"big\":true}]}"));
            } else if (words[0].equals("removed")) {
                stub.removed();
            } else if (words[0].equals("quit")) {
                break;
            } else if (!words[0].isEmpty()) {
                say("Commands: print JOBID PRINTER [PAPER-JSON] | removed | quit");
            }
        }
        stub.stop();
        System.exit(0);
    }
}
