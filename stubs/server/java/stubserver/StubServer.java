/*
 * Stand-in for the app's own server: the HTTP API the app calls under v2/, v1/registerforpush,
 * programs/v1/ and appsupport/. The real service cannot be had, so this small program listens on
 * 127.0.0.1 only, keeps what clients send it in memory and answers in the shapes the app's request
 * classes parse (always a JSON body; errors as {"error":{"code":..,"errorDetail":".."}} with a
 * non-2xx status). Content a real server would hold (app settings, articles, workout programs,
 * device services, meal-plan files, texts) is read from plain JSON files in its data directory.
 */
package stubserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public final class StubServer {

    static final ObjectMapper JSON = new ObjectMapper();

    /** One endpoint group: answers a request it knows (JsonNode or Raw), or null to pass it on. */
    interface Api {
        Object handle(Req r) throws Exception;
    }

    /** An answer with its status and type: JSON errors, images, HTML pages, static files. */
    static final class Raw {
        final int status;
        final String contentType;
        final byte[] body;

        Raw(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    /** Ends a request with the error shape the app's parsers look for. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiError(int code, String detail) {
            super(detail);
            this.code = code;
        }
    }

    private final ServerSocket socket;
    private final ExecutorService pool;
    private final Set<Socket> open = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final Store store;
    private final List<Api> apis;

    private StubServer(int port, File dataDir) throws IOException {
        store = new Store(dataDir);
        CheckInApi checkIns = new CheckInApi(store);
        // Social first: it owns v2/checkins/{id}/comments and /likes before the check-in routes.
        apis = Arrays.asList(new AccountApi(store), new SocialApi(store, checkIns), checkIns, new ContentApi(store, checkIns),
                new PlacesApi(store),
                // the content hosts' files (secret settings' content host)
                new ContentHostApi(store));
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        pool = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stubserver");
            thread.setDaemon(true);
            return thread;
        });
        pool.execute(this::acceptLoop);
    }

    /** Starts on the given port (0 = any free port) with the data directory from {@link #defaultDataDir()}. */
    public static StubServer start(int port) {
        return start(port, defaultDataDir());
    }

    public static StubServer start(int port, File dataDir) {
        try {
            return new StubServer(port, dataDir);
        } catch (IOException e) {
            throw new IllegalStateException("Could not start the stub server", e);
        }
    }

    /** System property stubserver.data, else stubs/server/data relative to the working directory. */
    public static File defaultDataDir() {
        return new File(System.getProperty("stubserver.data", "stubs/server/data"));
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void stop() {
        try {
            socket.close();
            for (Socket s : open) {
                s.close();
            }
        } catch (IOException ignored) {
            // already closed
        }
        pool.shutdownNow();
    }

    /** Grants or withdraws premium for a user (id or e-mail). Only callable from Java, e.g. by a test. */
    public void setPremium(String userIdOrEmail, boolean premium) {
        synchronized (store) {
            Store.Account account = store.account(userIdOrEmail);
            account.premiumSince = premium && !account.premium ? System.currentTimeMillis() : account.premiumSince;
            account.premium = premium;
        }
    }

    /** Adds referral credits to a user (id or e-mail), as a completed referral would. Java only. */
    public void addReferralCredits(String userIdOrEmail, int credits) {
        synchronized (store) {
            store.account(userIdOrEmail).credits += credits;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer server = start(port, args.length > 1 ? new File(args[1]) : defaultDataDir());
        System.out.println("Stub server listening on http://127.0.0.1:" + server.getPort() + "/");
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket connection = socket.accept();
                open.add(connection);
                pool.execute(() -> serve(connection));
            } catch (IOException | RuntimeException e) {
                // closed by stop(), or the pool was shut down
            }
        }
    }

    /**
     * A small HTTP/1.1 connection loop (keep-alive; Content-Length or chunked bodies). The JDK's
     * own HttpServer refuses request paths that begin with "//", which the app sends.
     */
    private void serve(Socket connection) {
        try (Socket s = connection; InputStream in = new BufferedInputStream(s.getInputStream());
             OutputStream out = new BufferedOutputStream(s.getOutputStream())) {
            String line;
            while ((line = readLine(in)) != null) {
                String[] request = line.split(" ");
                if (request.length < 3) {
                    continue;
                }
                Map<String, String> headers = new HashMap<>();
                for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
                    int colon = h.indexOf(':');
                    if (colon > 0) {
                        headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
                    }
                }
                byte[] body = readBody(in, headers);
                Raw answer = answer(request[0], request[1], headers, body, s.getLocalPort());
                String reason = answer.status < 300 ? "OK" : "Error";
                if (answer.status >= 300) {
                    String detail = JSON.readTree(answer.body).path("error").path("errorDetail").asText(reason);
                    reason = detail.replaceAll("[^\\x20-\\x7e]", " ");
                }
                boolean close = "close".equalsIgnoreCase(headers.get("connection")) || request[2].endsWith("1.0");
                out.write(("HTTP/1.1 " + answer.status + " " + reason + "\r\nContent-Type: " + answer.contentType
                        + "\r\nContent-Length: " + answer.body.length + (close ? "\r\nConnection: close" : "")
                        + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(answer.body);
                out.flush();
                if (close) {
                    break;
                }
            }
        } catch (IOException ignored) {
            // the client went away
        } finally {
            open.remove(connection);
        }
    }

    private Raw answer(String method, String target, Map<String, String> headers, byte[] body, int port) {
        try {
            Object answer;
            Req r = parse(method, target, headers, body, port);
            synchronized (store) {
                answer = null;
                for (Api api : apis) {
                    if ((answer = api.handle(r)) != null) {
                        break;
                    }
                }
            }
            if (answer == null) {
                throw new ApiError(404, "No such endpoint: " + r.method + " " + r.path);
            }
            return answer instanceof Raw ? (Raw) answer
                    : new Raw(200, "application/json; charset=utf-8", JSON.writeValueAsBytes(answer));
        } catch (ApiError e) {
            return error(e.code, e.getMessage());
        } catch (Exception e) {
            boolean badRequest = e instanceof IOException || e instanceof IllegalArgumentException;
            return error(badRequest ? 400 : 500, String.valueOf(e));
        }
    }

    static Raw error(int code, String detail) {
        byte[] body = JSON.createObjectNode().set("error",
                JSON.createObjectNode().put("code", code).put("errorDetail", detail)).toString()
                .getBytes(StandardCharsets.UTF_8);
        return new Raw(code, "application/json; charset=utf-8", body);
    }

    private static Req parse(String method, String target, Map<String, String> headers, byte[] body, int port)
            throws IOException {
        String host = headers.containsKey("host") ? headers.get("host") : "127.0.0.1:" + port;
        String pathAndQuery = target.replaceFirst("^[a-zA-Z]+://[^/]*", "");
        int q = pathAndQuery.indexOf('?');
        Req r = new Req(method.toUpperCase(), q < 0 ? pathAndQuery : pathAndQuery.substring(0, q),
                q < 0 ? null : pathAndQuery.substring(q + 1), "http://" + host + "/");
        String auth = headers.containsKey("authorization") ? headers.get("authorization") : headers.get("authentication");
        if (auth != null && auth.regionMatches(true, 0, "OAuth ", 0, 6)) {
            r.token = auth.substring(6).trim();
        } else if (r.query.containsKey("access_token")) {
            r.token = r.query.get("access_token");
        }
        r.clientId = headers.get("x-client-id");
        if ("gzip".equalsIgnoreCase(headers.get("content-encoding")) && body.length > 0) {
            body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
        }
        String type = String.valueOf(headers.get("content-type")).toLowerCase();
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (type.startsWith("multipart/")) {
            Req.parseMultipart(r, body, headers.get("content-type"));
        } else if (type.contains("x-www-form-urlencoded")) {
            Req.parsePairs(text, r.form);
        } else if (text.startsWith("{") || text.startsWith("[")) {
            r.json = JSON.readTree(text);
        }
        return r;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) {
                return line.size() == 0 ? null : line.toString("ISO-8859-1");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("ISO-8859-1");
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            for (int size; (size = Integer.parseInt(readLine(in).replaceAll(";.*", "").trim(), 16)) > 0; ) {
                body.write(readN(in, size));
                readLine(in);
            }
            while (!readLine(in).isEmpty()) {
                // trailers
            }
        } else if (headers.containsKey("content-length")) {
            body.write(readN(in, Integer.parseInt(headers.get("content-length").trim())));
        }
        return body.toByteArray();
    }

    private static byte[] readN(InputStream in, int n) throws IOException {
        byte[] data = new byte[n];
        for (int done = 0, got; done < n; done += got) {
            if ((got = in.read(data, done, n - done)) < 0) {
                throw new IOException("Body ended early");
            }
        }
        return data;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
