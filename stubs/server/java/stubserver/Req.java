/*
 * Part of the stand-in for the app's own server (see StubServer): one parsed HTTP request, with
 * the path split into decoded segments (double slashes collapsed), query, form fields, JSON body
 * and multipart parts.
 */
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Req {

    /** One part of a multipart/form-data body. */
    static final class Part {
        final String contentType;
        final byte[] bytes;

        Part(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    final String method;
    final String path;
    final List<String> seg = new ArrayList<>();
    final Map<String, String> query = new HashMap<>();
    final Map<String, String> form = new HashMap<>();
    final Map<String, Part> parts = new HashMap<>();
    /** Base address the client used to reach this server, ending in "/". */
    final String base;
    JsonNode json;
    String token;
    String clientId;
    private List<String> args = new ArrayList<>();

    Req(String method, String rawPath, String rawQuery, String base) {
        this.method = method;
        this.base = base;
        String collapsed = rawPath == null ? "" : rawPath.replaceAll("/{2,}", "/");
        collapsed = collapsed.replaceAll("^/|/$", "");
        path = collapsed;
        if (!collapsed.isEmpty()) {
            for (String s : collapsed.split("/")) {
                seg.add(decode(s.replace("+", "%2B")));
            }
        }
        parsePairs(rawQuery, query);
    }

    /**
     * True when the method matches and the path has the pattern's shape; "*" matches any one
     * segment and is then available through {@link #arg(int)}.
     */
    boolean on(String method, String pattern) {
        String[] p = pattern.split("/");
        if (!this.method.equals(method) || p.length != seg.size()) {
            return false;
        }
        List<String> found = new ArrayList<>();
        for (int i = 0; i < p.length; i++) {
            if ("*".equals(p[i])) {
                found.add(seg.get(i));
            } else if (!p[i].equals(seg.get(i))) {
                return false;
            }
        }
        args = found;
        return true;
    }

    String arg(int i) {
        return args.get(i);
    }

    /** A query parameter, else a form field, else null. */
    String p(String name) {
        String v = query.get(name);
        return v != null ? v : form.get(name);
    }

    Long longParam(String name) {
        String v = p(name);
        try {
            return v == null || v.isEmpty() ? null : Long.valueOf(v.trim());
        } catch (NumberFormatException e) {
            throw new StubServer.ApiError(400, "Bad number in " + name + ": " + v);
        }
    }

    /** The request's JSON object: the body, or the form/query field "json" the app's requests use. */
    ObjectNode obj() throws IOException {
        JsonNode node = json;
        String field = p("json");
        if (field != null) {
            node = StubServer.JSON.readTree(field);
        }
        if (node == null) {
            return StubServer.JSON.createObjectNode();
        }
        if (!node.isObject()) {
            throw new StubServer.ApiError(400, "A JSON object was expected");
        }
        return (ObjectNode) node;
    }

    static void parsePairs(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            into.put(decode(key), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    static void parseMultipart(Req r, byte[] body, String contentType) {
        String boundary = contentType.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            int headersEnd = indexOf(body, headerEnd, start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("(?i)[; ]name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) {
                at = next;
                continue;
            }
            String type = headers.matches("(?is).*content-type:.*")
                    ? headers.replaceAll("(?is).*content-type:\\s*([^\\r\\n]+).*", "$1").trim()
                    : "application/octet-stream";
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2));
            r.parts.put(name.group(1), new Part(type, content));
            if (type.startsWith("text/") || !headers.toLowerCase().contains("content-type")) {
                r.form.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
